/*
 * Lets the user press a hardware key, pick one of five action types for it, and keep the result in
 * SettingsStore. The constructor inflates the layout, loads the stored bindings into a list sorted
 * by key code, and shows the dialog. Its key listener records the last key pressed into
 * selectedKeyCode. The save button adds or replaces the binding for that key, and each row's
 * delete menu removes one. After either change the whole list is split by type into five string
 * sets and written back through the five SettingsStore setters, and the header row is hidden while
 * the list is empty.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veltazo.comicscreen.R;

import app.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class KeyBindingDialog extends AlertDialog.Builder {
    /**
     * Last key captured by the dialog's key listener. It stays 0 until a key is pressed, and the
     * save button treats 0 as no key chosen.
     */
    private int selectedKeyCode;
    private TextView keyLabel;
    private RadioGroup keyTypeGroup;
    private RadioButton typeRadio1;
    private RadioButton typeRadio2;
    private RadioButton typeRadio3;
    private RadioButton typeRadio4;
    private RadioButton typeRadio5;
    private FloatingActionButton saveButton;
    private ListView bindingList;
    private KeyBindingAdapter bindingAdapter;
    /**
     * Replaced in setupList by the list from buildBindings, which the adapter then holds as items.
     * Save and delete both change this one list, so the adapter sees every change.
     */
    private ArrayList bindings = new ArrayList();
    private SettingsStore prefs;
    /**
     * Labels indexed directly by KeyBinding.type in getView, so the array needs an entry at each
     * type value a binding can carry.
     */
    private String[] typeNames;


    /**
     * One key-to-action pair. type is 1 to 5 from the checked radio button, or 0 if none was
     * checked when saved.
     */
    private class KeyBinding {
        final int keyCode;
        final int type;

        KeyBinding(int keyCode, int type) {
            this.keyCode = keyCode;
            this.type = type;
        }
    }

    /**
     * Renders each binding's key name and type label, plus a delete button whose popup removes
     * that row and stores all five sets again.
     */
    private class KeyBindingAdapter extends ArrayAdapter {

        private List items;
        private KeyBindingAdapter(Context context, int resource, List items) {
            super(context, resource, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so a layout is inflated only when the ListView offers
            // none.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_hardkey_item, parent, false);
            }

            KeyBinding item = (KeyBinding) items.get(position);

            if (item != null) {
                TextView keyName = (TextView) convertView.findViewById(R.id.dialog_input_hardkey_item_key_name);
                TextView keyType = (TextView) convertView.findViewById(R.id.dialog_input_hardkey_item_key_type);
                ImageButton deleteKey = (ImageButton) convertView.findViewById(R.id.dialog_input_hardkey_delete_key_button);

                // keyCodeToString yields names such as KEYCODE_VOLUME_UP; dropping the prefix
                // shows VOLUME_UP.
                keyName.setText(KeyEvent.keyCodeToString(item.keyCode).replace("KEYCODE_", ""));
                keyType.setText(typeNames[item.type]);

                // The listener is set again on every bind, so a recycled row's button acts on the
                // position that row shows now.
                deleteKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.widget.PopupMenu popup = new android.widget.PopupMenu(getContext(), v);
                        MenuInflater menuinflater = popup.getMenuInflater();
                        menuinflater.inflate(R.menu.menu_input_hardkey_delete_key_button, popup.getMenu());
                        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // position indexes the adapter's own list, since ListView counts
                                // the header outside this adapter. Any item of the popup menu
                                // removes the row, because the clicked item is not checked.
                                items.remove(position);
                                if (items.size() > 0) {
                                    // The header was added to bindingList in setupList, so it is
                                    // found there by id and shown only while at least one binding
                                    // remains.
                                    bindingList.findViewById(R.id.dialog_input_hardkey_title).setVisibility(View.VISIBLE);
                                } else {
                                    bindingList.findViewById(R.id.dialog_input_hardkey_title).setVisibility(View.INVISIBLE);
                                }
                                // Each set is rebuilt from the whole remaining list, so a removed
                                // key drops out of whichever stored set held it.
                                prefs.setHardbtnNext(keysOfType1(items));
                                prefs.setHardbtnPrev(keysOfType2(items));
                                prefs.setHardbtnFrwd(keysOfType3(items));
                                prefs.setHardbtnBack(keysOfType4(items));
                                prefs.setHardbtnNvol(keysOfType5(items));

                                // Redraws the rows after the removal. Indexes of the rows below
                                // shift up by one.
                                bindingAdapter.notifyDataSetChanged();

                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }

            return convertView;
        }
    }


    /**
     * Called once the dialog is dismissed by any path, through the AlertDialog's dismiss listener.
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Building the object also shows the dialog. bindViews must run before setupList and
     * setupSaveButton, because both use the views it looks up.
     */
    public KeyBindingDialog(final Context context, final DismissListener listener) {
        super(context);
        this.prefs = new SettingsStore(context);
        typeNames = context.getResources().getStringArray(R.array.prefs_entries_hardkey);

        bindViews(context);
        setCancelable(true);

        setupList(context);
        setupSaveButton(context);

        // create() uses the builder state set so far, so setView (inside bindViews) and
        // setCancelable must come first.
        final AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismissed();
            }

        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves Menu and Back to their default handling, so Back still
                // closes the dialog and neither key can be bound.
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Any other key is captured, on both down and up events, and consumed by returning
                // true. Only the last key is kept.
                selectedKeyCode = keyCode;
                keyLabel.setText(KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", ""));
                return true;
            }

        });
        dialog.show();
    }

    private void setupSaveButton(final Context context) {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 means no key captured yet. The label shakes and nothing is saved.
                if (selectedKeyCode == 0) {
                    Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.input_hardkey_shake_animation);
                    keyLabel.startAnimation(shakeAnimation);
                    return;
                }

                // Maps the checked radio button to type 1 to 5. With none checked, type stays 0.
                int type = 0;
                if (keyTypeGroup.getCheckedRadioButtonId() == typeRadio1.getId()) {
                    type = 1;
                } else if (keyTypeGroup.getCheckedRadioButtonId() == typeRadio2.getId()) {
                    type = 2;
                } else if (keyTypeGroup.getCheckedRadioButtonId() == typeRadio3.getId()) {
                    type = 3;
                } else if (keyTypeGroup.getCheckedRadioButtonId() == typeRadio4.getId()) {
                    type = 4;
                } else if (keyTypeGroup.getCheckedRadioButtonId() == typeRadio5.getId()) {
                    type = 5;
                }
                KeyBinding thisBinding = new KeyBinding(selectedKeyCode, type);
                int thisBindingAt = -1;
                // Linear search by key code, so saving a key already listed replaces its type
                // instead of adding a row. Example: the list holds (24, 1); saving key 24 with
                // radio 3 checked replaces it with (24, 3) at the same index.
                for (int i = 0; i < bindings.size(); i++) {
                    KeyBinding binding = (KeyBinding) bindings.get(i);
                    if (selectedKeyCode == ((KeyBinding) binding).keyCode) {
                        thisBindingAt = i;
                        break;
                    }
                }
                if (thisBindingAt == -1) {
                    // New bindings go at the end; the list is sorted only by buildBindings, on the
                    // next open.
                    bindings.add(thisBinding);
                    bindingAdapter.notifyDataSetChanged();
                } else {
                    bindings.set(thisBindingAt, thisBinding);
                    bindingAdapter.notifyDataSetChanged();
                    // Child views only cover the visible rows, so offset by the first visible one
                    View listItem = bindingList.getChildAt(thisBindingAt + bindingList.getHeaderViewsCount() - bindingList.getFirstVisiblePosition());
                    // getChildAt returns null for a row scrolled off screen, and then the flash is
                    // skipped. Example: binding index 5, one header, first visible position 3
                    // gives child 3.
                    if (listItem != null) {
                        // Fading from opaque to transparent over 300 ms flashes the row that was
                        // replaced.
                        Animation highlightAnimation = new AlphaAnimation(1.0f, 0.0f);
                        highlightAnimation.setDuration(300);
                        listItem.startAnimation(highlightAnimation);
                    }
                }
                if (bindings.size() > 0) {
                    bindingList.findViewById(R.id.dialog_input_hardkey_title).setVisibility(View.VISIBLE);
                } else {
                    bindingList.findViewById(R.id.dialog_input_hardkey_title).setVisibility(View.INVISIBLE);
                }
                // All five sets are written on every save, each holding only the keys of its own
                // type.
                prefs.setHardbtnNext(keysOfType1(bindings));
                prefs.setHardbtnPrev(keysOfType2(bindings));
                prefs.setHardbtnFrwd(keysOfType3(bindings));
                prefs.setHardbtnBack(keysOfType4(bindings));
                prefs.setHardbtnNvol(keysOfType5(bindings));
            }
        });
    }

    /**
     * Reads the five stored sets of key-code strings and tags each entry with type 1 to 5 in
     * setter order. An entry that is not a decimal integer makes Integer.parseInt throw, and a key
     * stored under two types yields two rows.
     */
    private ArrayList buildBindings() {
        ArrayList bindings = new ArrayList();
        Set keySetOne = prefs.getHardbtnNext();
        if (!keySetOne.isEmpty()) {
            Iterator it1 = keySetOne.iterator();
            while (it1.hasNext()) {
                bindings.add(new KeyBinding(Integer.parseInt((String) it1.next()), 1));
            }
        }
        Set keySetTwo = prefs.getHardbtnPrev();
        if (!keySetTwo.isEmpty()) {
            Iterator it2 = keySetTwo.iterator();
            while (it2.hasNext()) {
                bindings.add(new KeyBinding(Integer.parseInt((String) it2.next()), 2));
            }
        }
        Set keySetThree = prefs.getHardbtnFrwd();
        if (!keySetThree.isEmpty()) {
            Iterator it3 = keySetThree.iterator();
            while (it3.hasNext()) {
                bindings.add(new KeyBinding(Integer.parseInt((String) it3.next()), 3));
            }
        }
        Set keySetFour = prefs.getHardbtnBack();
        if (!keySetFour.isEmpty()) {
            Iterator it4 = keySetFour.iterator();
            while (it4.hasNext()) {
                bindings.add(new KeyBinding(Integer.parseInt((String) it4.next()), 4));
            }
        }
        Set keySetFive = prefs.getHardbtnNvol();
        if (!keySetFive.isEmpty()) {
            Iterator it5 = keySetFive.iterator();
            while (it5.hasNext()) {
                bindings.add(new KeyBinding(Integer.parseInt((String) it5.next()), 5));
            }
        }
        // Ascending by key code. Collections.sort is stable, so rows with equal codes keep the
        // order of the five reads.
        Collections.sort(bindings, new Comparator<KeyBinding>() {
                    @Override
                    public int compare(KeyBinding kb1, KeyBinding kb2) {
                        return kb1.keyCode - kb2.keyCode;
                    }
                }
        );
        return bindings;
    }

    /**
     * Collects the key codes of type 1 as decimal strings, the form buildBindings parses back. An
     * empty list or no match gives an empty set.
     */
    private Set<String> keysOfType1(List list) {
        Set keySetOne = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            KeyBinding binding = (KeyBinding) list.get(i);
            if (binding.type == 1) {
                keySetOne.add(String.valueOf(binding.keyCode));
            }
        }
        return keySetOne;
    }

    /**
     * Same as keysOfType1 but for type 2, the set stored with setHardbtnPrev.
     */
    private Set<String> keysOfType2(List list) {
        Set keySetTwo = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            KeyBinding binding = (KeyBinding) list.get(i);
            if (binding.type == 2) {
                keySetTwo.add(String.valueOf(binding.keyCode));
            }
        }
        return keySetTwo;
    }

    /**
     * Same as keysOfType1 but for type 3, the set stored with setHardbtnFrwd.
     */
    private Set<String> keysOfType3(List list) {
        Set keySetThree = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            KeyBinding binding = (KeyBinding) list.get(i);
            if (binding.type == 3) {
                keySetThree.add(String.valueOf(binding.keyCode));
            }
        }
        return keySetThree;
    }

    /**
     * Same as keysOfType1 but for type 4, the set stored with setHardbtnBack.
     */
    private Set<String> keysOfType4(List list) {
        Set keySetFour = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            KeyBinding binding = (KeyBinding) list.get(i);
            if (binding.type == 4) {
                keySetFour.add(String.valueOf(binding.keyCode));
            }
        }
        return keySetFour;
    }

    /**
     * Same as keysOfType1 but for type 5, the set stored with setHardbtnNvol.
     */
    private Set<String> keysOfType5(List list) {
        Set keySetFive = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            KeyBinding binding = (KeyBinding) list.get(i);
            if (binding.type == 5) {
                keySetFive.add(String.valueOf(binding.keyCode));
            }
        }
        return keySetFive;
    }

    /**
     * Adds the header before setAdapter, the order ListView requires on older platform levels.
     * INVISIBLE rather than GONE keeps the header's space while it is hidden.
     */
    private void setupList(Context context) {
        bindings = buildBindings();
        bindingAdapter = new KeyBindingAdapter(context, R.layout.dialog_input_hardkey_item, bindings);
        View header = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_input_hardkey_title, null);
        bindingList.addHeaderView(header);
        if (bindings.size() > 0) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.INVISIBLE);
        }
        bindingList.setAdapter(bindingAdapter);
    }

    /**
     * Inflates the dialog layout, gives it to the builder with setView, and looks up every widget
     * the other methods use. It must run before create().
     */
    private void bindViews(Context context) {
        View view = View.inflate(context, R.layout.dialog_input_hardkey, null);
        setView(view);

        keyLabel = ((TextView) view.findViewById(R.id.dialog_input_hardkey_current_key_name));
        keyTypeGroup = ((RadioGroup) view.findViewById(R.id.dialog_input_hardkey_group));
        typeRadio1 = ((RadioButton) view.findViewById(R.id.dialog_input_hardkey_radio_1));
        typeRadio2 = ((RadioButton) view.findViewById(R.id.dialog_input_hardkey_radio_2));
        typeRadio3 = ((RadioButton) view.findViewById(R.id.dialog_input_hardkey_radio_3));
        typeRadio4 = ((RadioButton) view.findViewById(R.id.dialog_input_hardkey_radio_4));
        typeRadio5 = ((RadioButton) view.findViewById(R.id.dialog_input_hardkey_radio_5));
        saveButton = ((FloatingActionButton) view.findViewById(R.id.dialog_input_hardkey_fab));
        bindingList = ((ListView) view.findViewById(R.id.dialog_input_hardkey_key_list_view));
    }

}
