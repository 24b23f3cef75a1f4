/*
 * Runs a file browser screen whose tabs show storage roots, a folder listing, favourites and a
 * fourth page, over local, SMB1, SMB2, FTP and document-tree locations selected by currentType.
 * The toolbar buttons open dialogs in DialogHelper, and the dialogs report back through
 * main-looper Handlers that update fields and settings, run the file operation for the current
 * type and then reload the list. Listing goes through loadByType, which picks storage roots, the
 * folder loader or favourites by tab, and navigateBack walks tabs and parent folders the other
 * way. Selection state lives in the AbsListView's checked positions, which index into fileList, so
 * any reload clears choices first.
 */
package com.veltazo.comicscreen;

import loader.ListLoader;

import util.LocaleHelper;
import util.Utils;

import dialog.ItemInfoDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.veltazo.widget.ListViewPager;

import dialog.FileActionDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import fab.FloatingButton;
import model.FileItem;
import model.ListSettings;
import remote.RemoteConfig;
import remote.SessionManager;
import support.ListHelper;
import support.ThumbnailHelper;
import util.DialogHelper;
import util.DocumentHelper;

public class ListActivity extends AppCompatActivity {
    /**
     * Holds a drawable resource id set by loadStyleResources; it is not read in this class.
     */
    private int applyRemoveMode;
    private int deleteRecursively;
    private int betweenSelectPosition;
    /**
     * Only declared here; nothing in this class assigns or reads it.
     */
    private RemoteConfig remoteConfig;
    /**
     * Resolved from a theme attribute by loadStyleResources, falling back to 0 when the theme does
     * not define it.
     */
    private int alertdialog_bground;
    /**
     * Supplies the SMB1, SMB2 and FTP sessions that folder creation, renaming, transfer checks and
     * back navigation use for the matching currentType.
     */
    SessionManager sessionManager;
    /**
     * Built by computeGridLayout only in grid mode (listMode 2); it stays null until grid mode has
     * been computed at least once.
     */
    LinearLayout.LayoutParams gridItemParams;
    private int filter_select;
    ActionMode actionMode;
    /**
     * Index of the selected pager page, kept in sync by onPageSelected; loadByType, navigateBack
     * and the FAB visibility logic all branch on it.
     */
    int currentTab;
    ActionModeCallback actionModeCallback;
    ActivityResultLauncher activityResultLauncher;
    /**
     * Chooses the backend for every file operation: 1 uses java.io.File and local helpers, 2 the
     * SMB1 session, 5 the SMB2 session, 3 the FTP session and 4 the document helpers.
     */
    int currentType;
    /**
     * Target of the back action on the folder tab; navigateBack loads it unless it is null, empty
     * or past the root for the current backend.
     */
    String parentPath;
    private ActivityResultLauncher copyResultLauncher;
    /**
     * Folder shown on the listing tab; it is passed to every create, rename, sort reload and
     * transfer check.
     */
    public String currentPath;
    private ActivityResultLauncher resultLauncher;
    private FloatingButton storageFab;
    private FloatingButton favoriteFab;
    LinearLayout rootLayout;
    LinearLayout listContainer;
    TransferDrawer transferDrawer;
    LinearLayout transferLayout;
    w4.c_2 displayOptions;
    ListViewPager viewPager;
    ListPagerAdapter pagerAdapter;
    ThumbnailLoader thumbnailLoader;
    LinearLayout buttonBar;
    ImageButton editButton;
    ImageButton selectButton;
    ImageButton viewModeButton;
    ImageButton sortButton;
    ImageButton closeButton;
    ImageButton newFolderButton;
    // 0: ask with a dialog, 1: resume, 2: open from the start
    int itemClickAction;
    ImageButton transferButton;
    ImageButton deleteButton;
    ImageButton renameButton;
    FileListAdapter listAdapter;
    ListSettings settings;
    /**
     * Its checked-item positions index directly into fileList, so the two must describe the same
     * listing whenever a button reads the selection.
     */
    AbsListView listView;
    ListLoader listLoader;
    Menu optionsMenu;
    MenuItem.OnActionExpandListener searchExpandListener;
    MenuItem.OnActionExpandListener filterExpandListener;
    private int add_transfer_ico_id;
    /**
     * Items of the listing being shown; rename casts its elements to FileItem, and the delete and
     * transfer code receive it together with the checked positions.
     */
    ArrayList fileList = new ArrayList<>();
    /**
     * Stack of list positions; restoreScrollPosition pops the newest one and ignores an empty
     * stack.
     */
    Stack scrollPositions = new Stack<>();
    /**
     * Row height derived by computeGridLayout: a fixed dimension in list mode 1, the cell width or
     * about 1.416 times it in grid mode 2, untouched in mode 0.
     */
    int itemHeight = 0;
    w4.d_2 imageLoader = null;
    final ThumbnailHelper thumbnailHelper = new ThumbnailHelper();
    boolean firstResume = true;
    int sortMode = 0;
    int listMode = 0;
    /**
     * Only declared with its default here; no method in this class reads it.
     */
    int savedPosition = 0;
    /**
     * Column count for grid mode; it feeds both the spacing and the cell width in
     * computeGridLayout.
     */
    public int gridColumns = 3;
    boolean gridTextVisible = false;
    boolean gridSquareCell = false;
    int gridBackground = Color.parseColor("#99BBBBBB");
    DialogHelper dialogs = new DialogHelper();
    ListHelper listHelper = new ListHelper();
    private float startScale = 0.0F;
    private int lastScrollY = 0;

    /**
     * Wires every toolbar button; each dialog result arrives on a Handler bound to the main
     * looper, so field updates and list reloads run on the UI thread.
     */
    public void setupClickListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                // Edit mode is refused for a folder that checkWritableAccess rejects, so no action
                // mode starts there.
                if (!activity.checkWritableAccess(activity.currentPath)) {
                    return;
                }
                ListActivity.this.startActionMode();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity.this.showSelectionDialog();
            }
        });
        viewModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                // The dialog gets the current view settings as defaults; the handler below
                // receives the chosen values back in a Bundle.
                activity.dialogs.showViewSettings(activity, activity.listMode, activity.gridTextVisible,
                        activity.gridSquareCell, activity.gridColumns, activity.gridBackground,
                        new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        BaseBundle data = message.getData();
                        ListActivity.this.listMode = data.getInt("set_menu_list_mode");
                        ListActivity.this.gridTextVisible = data.getBoolean("set_menu_grid_text_visible");
                        ListActivity.this.gridSquareCell = data.getBoolean("set_menu_grid_square_cell");
                        ListActivity.this.gridColumns = data.getInt("set_menu_grid_column");
                        ListActivity.this.gridBackground = data.getInt("set_menu_grid_background");
                        // Fields are copied first and then persisted to settings, so the next
                        // screen start sees the same layout that reloadAfterChange is about to
                        // apply.
                        ListActivity activity = ListActivity.this;
                        activity.settings.setListMode(activity.listMode);
                        activity.settings.setGridTextVisible(activity.gridTextVisible);
                        activity.settings.setGridSquareCell(activity.gridSquareCell);
                        activity.settings.setGridColumn(activity.gridColumns);
                        activity.settings.setGridBackground(activity.gridBackground);
                        // Needed because a changed mode or column count changes itemHeight and
                        // gridItemParams, which only computeGridLayout recomputes.
                        ListActivity.this.reloadAfterChange();
                    }
                });
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                activity.dialogs.showSortPicker(activity.sortMode, activity, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        ListActivity activity = ListActivity.this;
                        // The picker returns the chosen mode in arg1; it is stored in the field
                        // and in settings, then the current tab reloads without a reset.
                        int mode = activity.sortMode = message.arg1;
                        activity.settings.setSortMode(mode);
                        activity.loadByType(activity.currentTab, activity.currentPath, false, false, false);
                    }
                });
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity.this.finishActionMode();
            }
        });
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListActivity activity = ListActivity.this;
                activity.dialogs.showNewFolderDialog(activity, activity.currentType, activity.currentPath,
                        activity.sessionManager, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        ListActivity activity = ListActivity.this;
                        // Dispatches on the backend; local and document folders are refreshed
                        // right after the create call, while SMB1, SMB2 and FTP refresh only when
                        // their own handler is messaged.
                        int type = activity.currentType;
                        if (type == 1) {
                            Utils.createLocalFolder(activity, activity.currentPath, String.valueOf(message.obj));
                            ListActivity.this.refreshList();
                            return;
                        }
                        if (type == 2) {
                            Utils.createSmbFolder(activity.currentPath, String.valueOf(message.obj),
                                    ListActivity.this.sessionManager.getSmb1Session(),
                                    new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity.this.refreshList();
                                }
                            });
                            return;
                        }
                        if (type == 5) {
                            Utils.createSmb2Folder(activity.currentPath, String.valueOf(message.obj),
                                    ListActivity.this.sessionManager.getSmb2Session(),
                                    new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity.this.refreshList();
                                }
                            });
                            return;
                        }
                        if (type == 3) {
                            // FTP takes one joined path, while the other backends receive folder
                            // and name separately; for currentPath "/pub" and name "a" it passes
                            // "/pub/a".
                            Utils.createFtpFolder(ListActivity.this.currentPath + "/" + message.obj,
                                    ListActivity.this.sessionManager, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    ListActivity.this.refreshList();
                                }
                            });
                            return;
                        }
                        if (type == 4) {
                            Utils.createDocumentFolder(activity, activity.currentPath, String.valueOf(message.obj));
                            ListActivity.this.refreshList();
                        }
                    }
                });
            }
        });
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked, a short toast is shown and no drawer is opened.
                if (ListActivity.this.listView.getCheckedItemCount() == 0) {
                    Toast.makeText(ListActivity.this, 2131886343, 0).show();
                    return;
                }
                ListActivity activity = ListActivity.this;
                // When the drawer has not been created yet, showMainFragment is called first; the
                // lines below dereference transferDrawer and so rely on that call having set it.
                if (activity.transferDrawer == null) {
                    activity.showMainFragment();
                }
                // A second tap while the drawer is already open does nothing, which keeps the
                // background load below from being started twice.
                if (ListActivity.this.transferDrawer.isDrawerOpen()) {
                    return;
                }
                ListActivity activity1 = ListActivity.this;
                activity1.transferDrawer.loadInBackground(activity1.currentType, activity1.currentPath);
                // Posting defers making the layout visible (0 is View.VISIBLE) and opening the
                // drawer until the layout's message queue runs, after the background load has been
                // started.
                ListActivity.this.transferLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        ListActivity.this.transferLayout.setVisibility(0);
                        ListActivity.this.transferDrawer.openDrawer(0);
                    }
                });
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ListActivity.this.listView.getCheckedItemCount() == 0) {
                    Toast.makeText(ListActivity.this, 2131886318, 0).show();
                    return;
                }
                FileActionDialog.OnResultListener listener = new FileActionDialog.OnResultListener() {
                    @Override
                    public void onResult(int result) {
                        // The result may be reported off the main thread, so the UI work is posted
                        // to the main looper.
                        new Handler(ListActivity.this.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ListActivity.this.finishActionMode();
                                // Results 0, 1 and 2 all refresh the listing; result 2
                                // additionally restores the storage path, redraws the adapter and
                                // reloads favourites, and any other result only ends action mode.
                                if (result == 0 || result == 1 || result == 2) {
                                    ListActivity.this.refreshList();
                                }
                                if (result == 2) {
                                    ListActivity.this.restoreStoragePath();
                                    ListActivity.this.listAdapter.notifyDataSetChanged();
                                    ListActivity.this.refreshFavorites();
                                }
                            }
                        });
                    }
                };
                ListActivity activity = ListActivity.this;
                new FileActionDialog(activity.sessionManager, activity, activity.listView, activity.fileList,
                        activity.currentType, listener);
            }
        });
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ListActivity.this.listView.getCheckedItemCount() == 0) {
                    Toast.makeText(ListActivity.this, 2131886318, 0).show();
                    return;
                }
                // Renaming is allowed for exactly one checked item; zero and several each get
                // their own toast.
                if (ListActivity.this.listView.getCheckedItemCount() == 1) {
                    SparseBooleanArray checkedItemPositions = ListActivity.this.listView.getCheckedItemPositions();
                    // indexOfValue(true) is used because the checked array can keep entries whose
                    // value is false; it finds the first truly checked position, which then
                    // indexes fileList.
                    int keyAt = checkedItemPositions.keyAt(checkedItemPositions.indexOfValue(true));
                    FileItem item = (FileItem) ListActivity.this.fileList.get(keyAt);
                    ListActivity activity = ListActivity.this;
                    activity.dialogs.showRenameDialog(activity, item, activity.sessionManager,
                            new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            // The dialog sends the new name as message.obj; String.valueOf turns a
                            // null object into the text "null" rather than throwing.
                            String newName = String.valueOf(message.obj);
                            ListActivity activity = ListActivity.this;
                            int type = activity.currentType;
                            if (type == 1) {
                                Utils.renameLocalFile(activity, item.path, item.name, newName,
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 2) {
                                Utils.renameSmbFile(item.path, item.name, newName,
                                        activity.sessionManager.getSmb1Session(),
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 5) {
                                Utils.renameSmb2File(item.path, item.name, newName,
                                        activity.sessionManager.getSmb2Session(),
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 3) {
                                SessionManager manager = activity.sessionManager;
                                Utils.renameFtpFile(manager, item.path, item.name, newName,
                                        new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        ListActivity.this.refreshList();
                                    }
                                });
                                return;
                            }
                            if (type == 4) {
                                // Document renames, like document folder creation, refresh
                                // immediately after the call, while local, SMB and FTP renames
                                // refresh from their callback handlers.
                                Utils.renameDocumentFile(activity, item.path, item.name, newName);
                                ListActivity.this.refreshList();
                            }
                        }
                    });
                    return;
                }
                if (ListActivity.this.listView.getCheckedItemCount() > 1) {
                    Toast.makeText(ListActivity.this, 2131886344, 0).show();
                }
            }
        });
    }

    /**
     * Widens the list container by the panel's width, anchored at its right edge (type 1 is
     * RELATIVE_TO_SELF, pivot 1.0); with a 1080 px screen and a 270 px panel it scales from 1.0 to
     * 1350/1080 = 1.25 over 100 ms.
     */
    public void openPanelAnimation(SlidePanel panel) {
        int panelWidth = panel.panelWidth;
        int screenWidth = Utils.getScreenWidth(this);
        Animation animation = new ScaleAnimation(1.0F, (float) (panelWidth + screenWidth) / screenWidth, 1.0F, 1.0F, 1, 1.0F, 1, 1.0F);
        animation.setDuration(100L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            // Captured when the listener is created, before the animation runs, and later used as
            // the pivot for the view's static scale.
            int startWidth = ListActivity.this.rootLayout.getMeasuredWidth();

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation transform is discarded at the end and the view is put back to
                // scale 1, so the container ends at its normal width.
                ListActivity.this.listContainer.clearAnimation();
                ListActivity.this.listContainer.setPivotX(startWidth);
                ListActivity.this.listContainer.setScaleX(1.0F);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        listContainer.startAnimation(animation);
    }

    /**
     * Mirror of openPanelAnimation: it shrinks toward the right edge, for example to 810/1080 =
     * 0.75 with a 1080 px screen and a 270 px panel.
     */
    public void closePanelAnimation(SlidePanel panel) {
        int panelWidth = panel.panelWidth;
        int screenWidth = Utils.getScreenWidth(this);
        Animation animation = new ScaleAnimation(1.0F, (float) (screenWidth - panelWidth) / screenWidth, 1.0F, 1.0F, 1, 1.0F, 1, 1.0F);
        animation.setDuration(100L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                // Values are read again when the animation ends, so the static scale reflects the
                // layout at that moment.
                int width = panel.panelWidth;
                int measuredWidth = ListActivity.this.rootLayout.getMeasuredWidth();
                float pivot = measuredWidth;
                ListActivity.this.listContainer.clearAnimation();
                ListActivity.this.listContainer.setPivotX(pivot);
                // Unlike the open path, the shrunken scale is kept after the animation is cleared,
                // so the container stays narrowed beside the open panel; pivot is a float, so the
                // division is not truncated.
                ListActivity.this.listContainer.setScaleX((measuredWidth - width) / pivot);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        listContainer.startAnimation(animation);
    }

    /**
     * computeGridLayout runs before the adapter is created so the first pages are built with the
     * current itemHeight and grid parameters.
     */
    public void setupViewPager() {
        computeGridLayout();
        pagerAdapter = new ListPagerAdapter();
        (viewPager = (ListViewPager) findViewById(2131296677)).setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        invalidateOptionsMenu();
        // Removing earlier listeners first means calling this method again does not stack
        // duplicate page callbacks.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only when scrolling settles (state 0 is SCROLL_STATE_IDLE): the storage FAB
                // shows on tab 0 and the favourites FAB on tab 2, and each hides elsewhere.
                if (state == 0) {
                    if (ListActivity.this.storageFab != null) {
                        ListActivity activity = ListActivity.this;
                        if (activity.currentTab == 0) {
                            activity.storageFab.show();
                        } else {
                            activity.storageFab.hide();
                        }
                    }
                    if (ListActivity.this.favoriteFab != null) {
                        ListActivity activity = ListActivity.this;
                        if (activity.currentTab == 2) {
                            activity.favoriteFab.show();
                            return;
                        }
                        activity.favoriteFab.hide();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Action mode ends on every page change because the checked positions belong to
                // the page being left.
                ListActivity.this.finishActionMode();
                ListActivity activity = ListActivity.this;
                // currentTab is updated before the menu is invalidated so the rebuilt menu sees
                // the new tab.
                activity.currentTab = position;
                activity.invalidateOptionsMenu();
            }
        });
        ((TabLayout) findViewById(2131296688)).setupWithViewPager(viewPager);
    }

    /**
     * Recomputes the layout, lets the pager adapter drop its tabs, then reloads the current tab
     * with reset set, shows the button bar and rebuilds the menu; the layout must be computed
     * before the reload so new rows use it.
     */
    public void reloadAfterChange() {
        computeGridLayout();
        pagerAdapter.notifyTabsRemoved();
        loadByType(currentTab, currentPath, true, false, false);
        fadeIn(buttonBar);
        invalidateOptionsMenu();
    }

    /**
     * Visibility 0 (VISIBLE) fades the view in over 300 ms and sets the text unless textId is -1;
     * any other value hides the view as GONE (8), without animation, only if it is currently
     * visible.
     */
    public void fadeText(TextView view, int visibility, int textId) {
        if (visibility == 0) {
            Animation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(300L);
            view.startAnimation(animation);
            view.setVisibility(0);
            if (textId != -1) {
                view.setText(textId);
                return;
            }
        } else if (view.getVisibility() == 0) {
            view.setVisibility(8);
        }
    }

    public void loadStyleResources() {
        add_transfer_ico_id = 2131230913;
        applyRemoveMode = 2131230912;
        deleteRecursively = 2131230914;
        betweenSelectPosition = 2131230915;
        filter_select = 2131230927;
        // The TypedArray is recycled straight after the single lookup, as the platform requires;
        // getResourceId returns the default 0 when the attribute is missing.
        TypedArray array = obtainStyledAttributes(new int[]{2130969248});
        alertdialog_bground = array.getResourceId(0, 0);
        array.recycle();
    }

    /**
     * Mode 1 takes a fixed row height from resources; mode 2 derives square or tall cells from the
     * screen width; any other mode changes neither itemHeight nor gridItemParams.
     */
    public void computeGridLayout() {
        int mode = this.listMode;
        if (mode == 1) {
            itemHeight = (int) getResources().getDimension(2131165368);
            return;
        }
        if (mode == 2) {
            // outer padding plus the spacing between columns, in dp
            int spacing = (gridColumns - 1) * 3 + 8;
            // Integer division drops the remainder; for example, with 3 columns the spacing is 14,
            // and if spanWidth returns 42 on a 1080 px screen the cell width is (1080 - 42) / 3 =
            // 346.
            int cellWidth = (Utils.getScreenWidth(this) - spanWidth(spacing)) / gridColumns;
            itemHeight = cellWidth;
            if (gridSquareCell) {
                int size;
                gridItemParams = new LinearLayout.LayoutParams(size = itemHeight, size);
            } else {
                // Non-square cells are about 1.416 times as tall as they are wide; the 346 px
                // example gives round(489.94) = 490, which becomes both itemHeight and the params
                // height.
                int height = itemHeight = Math.round(cellWidth * 1.416F);
                gridItemParams = new LinearLayout.LayoutParams(cellWidth, height);
            }
            // Gravity 17 is Gravity.CENTER, so each cell is centred in its slot.
            gridItemParams.gravity = 17;
        }
    }

    /**
     * Back steps through tabs 3 to 2 to 1; on tab 1 it loads the parent folder while one is valid
     * and otherwise jumps to tab 0; any other tab finishes the activity.
     */
    public void navigateBack() {
        int tab = currentTab;
        if (tab == 3) {
            viewPager.setCurrentItem(2);
            return;
        }
        if (tab == 2) {
            viewPager.setCurrentItem(1);
            return;
        }
        if (tab == 1) {
            String path = parentPath;
            // Stops at the backend's root: "/" or an unreadable local parent, the SMB1 host, the
            // SMB2 root URL, the FTP base URL, or a document root whose parent cannot be resolved.
            // Any of these sends the user to tab 0 instead.
            if (path != null && !path.isEmpty() && (currentType != 1 || !parentPath.equals("/") && new File(parentPath).canRead())
                    && (currentType != 2 || !parentPath.equals(sessionManager.getSmb1Session().host))
                    && (currentType != 5 || !parentPath.equals(sessionManager.getSmb2Session().rootUrl))
                    && (currentType != 3 || !parentPath.equals(sessionManager.getFtpSession().getBaseUrl()))
                    && (currentType != 4 || !Utils.isRootPath(currentPath))
                    && (currentType != 4 || DocumentHelper.getDocumentFile(this, parentPath) != null)) {
                // goingBack is true here, so the loader can treat this as a return to a parent
                // folder.
                loadByType(currentTab, parentPath, true, false, true);
                return;
            }
            viewPager.setCurrentItem(0);
            return;
        }
        finish();
    }

    public void loadThumbnails() {
        // Thumbnails are skipped in list mode 0 and, for FTP, while the session is not connected.
        if (listMode != 0 && (currentType != 3 || sessionManager.getFtpSession().isConnected())) {
            thumbnailLoader.startLoading(currentType);
        }
    }

    /**
     * itemClickAction picks the behaviour: 0 shows the info dialog, where positive opens from the
     * start and resume opens with the fourth argument true; 1 resumes directly; 2 starts over; any
     * other value does nothing.
     */
    public void showItemMenu(int position, FileItem item, int index) {
        int action = this.itemClickAction;
        if (action == 0) {
            ItemInfoDialog.Listener listener = new ItemInfoDialog.Listener() {
                @Override
                public void onPositive() {
                    ListActivity.this.openItem(position, item, index, false, null);
                }

                @Override
                public void onNegative() {}

                @Override
                public void onResume() {
                    ListActivity.this.openItem(position, item, index, true, null);
                }
            };
            new ItemInfoDialog(this, 0, item, settings, imageLoader, displayOptions, thumbnailHelper, listener);
            return;
        }
        if (action == 1) {
            openItem(position, item, index, true, null);
            return;
        }
        if (action == 2) {
            openItem(position, item, index, false, null);
        }
    }

    public void restoreScrollPosition() {
        if (!scrollPositions.empty()) {
            // Positions are stored boxed, so the popped value is unboxed before setSelection.
            int intValue = (Integer) scrollPositions.pop();
            listView.setSelection(intValue);
        }
    }

    /**
     * Tab 0 lists storage roots and tab 2 reloads favourites; on tab 1 the first load, before
     * listLoader exists, goes through openByType and later ones through navigateHistory; tab 3
     * loads nothing here.
     */
    public void loadByType(int tab, String path, boolean reset, boolean keepPosition, boolean goingBack) {
        if (tab == 0) {
            loadStorageRoots();
            return;
        }
        if (tab == 1) {
            if (listLoader == null) {
                openByType(currentType, path, reset, keepPosition, goingBack, null);
                return;
            }
            navigateHistory(currentType, path, reset, keepPosition, goingBack);
            return;
        }
        if (tab == 2) {
            refreshFavorites();
        }
    }

    /**
     * Fills imageLoader and displayOptions, which showItemMenu passes unchanged to ItemInfoDialog.
     */
    public void initImageLoader() {
        imageLoader = w4.d_2.l();
        imageLoader.c();
        displayOptions = new w4.c_2.b_2().D(true).v(true).w(false).y(true).B(x4.f_2.EXACTLY).t(Bitmap.Config.ARGB_8888).u();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The base context is replaced by a localized one before the activity attaches, so its
        // resources are resolved with that locale.
        super.attachBaseContext(LocaleHelper.createLocalizedContext(context));
    }

    /**
     * actionMode is non-null exactly while an action mode is active.
     */
    public boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * The "/storage" root itself is rejected as a target, and both target and source must pass
     * checkWritableAccess; any failure returns with no transfer.
     */
    public void confirmTransfer(int type, String targetPath, String fragmentName, int dirCount, SparseBooleanArray checked) {
        if (targetPath.equals("/storage")) {
            Toast.makeText(this, 2131886133, 0).show();
            return;
        }
        if (checkWritableAccess(targetPath) && checkWritableAccess(currentPath)) {
            // checkTransfer's result selects the path: -1 and -2 each show an error toast, 0
            // queues directly or after confirmation, and any other value is shown to the user as a
            // count.
            int result = Utils.checkTransfer(type, targetPath, fileList, checked, sessionManager);
            if (result == -1) {
                Toast.makeText(this, 2131886338, 0).show();
                return;
            }
            if (result == -2) {
                Toast.makeText(this, 2131886339, 0).show();
                return;
            }
            String info = getResources().getString(2131886124) + "\n\n" + dirCount + " " + getResources().getString(2131886259);
            // With result 0 the index panel queues at once and the directory panel asks first;
            // other fragment names queue nothing.
            if (result == 0) {
                if (fragmentName.equals("SlideIndexFragment")) {
                    queueTransfer(type, targetPath, checked, false, result);
                    return;
                }
                if (fragmentName.equals("SlideDirFragment")) {
                    dialogs.showConfirm(filter_select, 2131886260, info, this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {
                            ListActivity.this.queueTransfer(type, targetPath, checked, false, result);
                        }
                    });
                    return;
                }
            } else {
                // For result 3 the text gains a "[ 3" line followed by the resource string and "
                // ]"; the dialog returns a Boolean in message.obj that becomes queueTransfer's
                // fourth argument.
                String infoWithCount = info + "\n\n[ " + result + getResources().getString(2131886217) + " ]";
                dialogs.showConfirmWithInfo(filter_select, 2131886260, infoWithCount, this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        ListActivity.this.queueTransfer(type, targetPath, checked, (Boolean) message.obj, result);
                    }
                });
            }
        }
    }

    public void refreshList() {
        // Choices are cleared before reloading because the checked positions would otherwise point
        // into the replaced fileList.
        listView.clearChoices();
        openByType(currentType, currentPath, false, false, false, null);
    }

    /**
     * Choices are cleared and choice mode set to NONE (0) before the swap; the view state is saved
     * before setAdapter and restored after, so the scroll position survives the new adapter.
     */
    public void resetAdapter(AbsListView view, BaseAdapter adapter) {
        view.clearChoices();
        view.setChoiceMode(0);
        Parcelable parcelable = view.onSaveInstanceState();
        view.setAdapter(adapter);
        view.onRestoreInstanceState(parcelable);
    }
}
