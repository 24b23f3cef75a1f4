/*
 * Builds and shows a dialog that edits the page-key overlay settings, with a live preview inside
 * the dialog. The constructor copies the values from SettingsStore into fields, builds the
 * controls and fills them from those fields, shows the dialog, and only then attaches listeners,
 * so the initial fill runs no handler. Each listener updates its field and re-applies the part of
 * the preview it affects; the preview methods all read the same fields and the overlay views that
 * updateLayout creates. Nothing is written back until the positive button copies the fields into
 * SettingsStore and calls the ApplyListener.
 */
package app.dialog;

import com.veltazo.comicscreen.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import app.prefs.SettingsStore;

/* Settings for the page browsing menu keys */
public class DisplayOptionsDialog extends AlertDialog.Builder {

        /**
         * Called after the positive button has stored every field in SettingsStore.
         */
        public interface ApplyListener {
                void onApply();}

        /**
         * Created in the constructor; it must be shown before setupListeners, because getButton
         * only returns the neutral button after show.
         */
        AlertDialog dialog;

        /**
         * When false, setControlsEnabled disables the other controls and hides the two preview
         * labels.
         */
        boolean enabled;
        boolean invertedA;
        boolean invertedB;
        boolean mirrored;
        int layoutMode;       // selects one of four overlay layouts (0-3)
        boolean bottomGravity;
        boolean leftGravity;
        /**
         * Opacity from 0 to 1, held as the alpha seek bar's progress divided by 100, so progress
         * 75 gives 0.75.
         */
        float alpha;
        /**
         * Fraction of the preview frame's height or width used for the key size; applySize picks
         * the dimension by layoutMode.
         */
        float sizeScale;
        boolean locked;
        /**
         * Kept as shown to the user; the screen size seek bar runs the other way, with progress
         * equal to its max minus this value.
         */
        int screenSize;

        /**
         * Inflated in bindViews; also used to post the first preview pass and to find the preview
         * frame.
         */
        View contentView;

        final Activity activity;
        final SettingsStore settings;

        /**
         * Read only by updateSigns: in modes 0 and 2 an unmirrored overlay is turned 180 degrees
         * unless this is true.
         */
        final boolean upright;

	//Pagebrowsing menukeys
        CheckBox enabledCheck;
        CheckBox invertCheckA;
        CheckBox invertCheckB;
        CheckBox mirrorCheck;
        RadioGroup layoutModeGroup;
        RadioButton layoutMode0Button;
        RadioButton layoutMode1Button;
        RadioButton layoutMode2Button;
        RadioButton layoutMode3Button;

        RadioGroup verticalGravityGroup;
        RadioButton bottomGravityButton;
        RadioButton topGravityButton;

 	RadioGroup horizontalGravityGroup;
        RadioButton leftGravityButton;
        RadioButton rightGravityButton;

        SeekBar alphaSeekBar;
        TextView alphaValueText;
        SeekBar sizeSeekBar;
        TextView sizeValueText;

	//Option
        CheckBox lockCheck;
        SeekBar screenSizeSeekBar;
        TextView screenSizeText;

        /**
         * Host for the preview; looked up again on every updateLayout call.
         */
        FrameLayout layoutFrame;
        /**
         * Overlay for the current layout mode; null until the first updateLayout call, and every
         * apply method dereferences it.
         */
        ViewGroup overlayView;
        /**
         * Set by updateLayout from the current overlay, so these change whenever the layout mode
         * changes.
         */
        TextView firstSignLabel;
        TextView secondSignLabel;

        public DisplayOptionsDialog(Activity act, boolean isKit, boolean isUpright, ApplyListener listener){
                super(act);
                activity = act;
                upright = isUpright;

                settings = new SettingsStore(activity);
                enabled = settings.getMenuPagekeyUse();
                invertedA = settings.getMenuPagekeyPlpl();
                invertedB = settings.getMenuPagekeyReserve();
                mirrored = settings.getMenuPagekeyFix();
                layoutMode = settings.getMenuPagekeyType();
                bottomGravity = settings.getMenuPagekeyBottom();
                leftGravity = settings.getMenuPagekeyLeft();
                alpha = settings.getMenuPagekeyAlpha();
                sizeScale = settings.getMenuPagekeyThick();
                locked = settings.getMenuPagekeySmooth();
                screenSize = settings.getMenuPagekeyOffset();

                // setupDialog binds and fills the views before create, so their setChecked and
                // setProgress calls happen while no listener is attached.
                setupDialog(activity, isKit, listener);
                dialog = create();
                dialog.show();
                // Must follow show: AlertDialog creates its buttons during show, so getButton
                // before it returns null.
                setupListeners();
                // Posted so the preview runs after layout; before that the frame's width and
                // height are zero and applySize would size the keys to zero. updateLayout goes
                // first because the later steps use overlayView and the sign labels it sets.
                contentView.post(new Runnable() {
                        @Override
                        public void run() {
                                updateLayout();
                                updateSigns();
                                applyGravity();
                                applyAlpha();
                                applySize();
				syncLockCheck();
                                // Also after updateLayout, because it changes the sign labels'
                                // visibility.
                                setControlsEnabled(enabled);}});}

        private void setupListeners() {
                // Hooked here rather than in setNeutralButton so the dialog stays open: a listener
                // set on the button itself replaces the builder's click handling, which would
                // otherwise dismiss the dialog after the reset.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
				// Resets the working fields to fixed defaults; nothing is saved until the positive
				// button.
				enabled = true;
                                invertedA = false;
                                invertedB = false;
                                mirrored = false;
                                layoutMode = 0;
                                bottomGravity = true;
                                leftGravity = true;
                                alpha = 1.0f;
                                sizeScale = 0.1f;
                                locked = false;
                                screenSize = 23;
                                // With listeners now attached, loadSettings fires each one whose
                                // control value changes, e.g. a mode change rebuilds the preview
                                // and an unchecked enable box re-enables the controls; the calls
                                // that follow redo the whole preview whatever changed.
                                loadSettings();
                                updateLayout();
                                updateSigns();
                                applyGravity();
                                applyAlpha();
                                applySize();
				}});
                enabledCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                                enabled = isChecked;
                                // The enable box itself is never disabled, so the user can turn
                                // the rest back on.
                                setControlsEnabled(isChecked);}});
                invertCheckA.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                        @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
					invertedA = isChecked;
					updateSigns();}});
                invertCheckB.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                        @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
					invertedB = isChecked;
					updateSigns();}});
                mirrorCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
			@Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                                        mirrored = isChecked;
                                        updateSigns();}});
                layoutModeGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId){
                                // An id matching none of the four buttons leaves layoutMode
                                // unchanged.
                                if (checkedId == layoutMode0Button.getId()) layoutMode = 0;
				else if (checkedId == layoutMode1Button.getId()) layoutMode = 1; 
				else if (checkedId == layoutMode2Button.getId()) layoutMode = 2;
				else if (checkedId == layoutMode3Button.getId()) layoutMode = 3;
				// A new mode replaces the overlay, so every preview property is applied again to
				// the new views.
				updateLayout();
				updateSigns();
				applyGravity();
				applyAlpha();
				applySize();}});
		verticalGravityGroup.setOnCheckedChangeListener(
		new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This group is only visible in mode 0, the only mode where applyGravity reads
				// bottomGravity.
				if (checkedId == bottomGravityButton.getId()) bottomGravity = true;
				else if (checkedId == topGravityButton.getId()) bottomGravity = false;
                                applyGravity();}});
		horizontalGravityGroup.setOnCheckedChangeListener(
		new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This group is only visible in mode 1, the only mode where applyGravity reads
				// leftGravity.
				if (checkedId == leftGravityButton.getId()) leftGravity = true;
				else if (checkedId == rightGravityButton.getId()) leftGravity = false;
                                applyGravity();}});
		alphaSeekBar.setOnSeekBarChangeListener(
		new SeekBar.OnSeekBarChangeListener() {
	                @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
       	                        alphaValueText.setText(progress + "%");
       	                        // Integer progress over 100f: progress 40 gives 0.4 and the text
       	                        // "40%".
       	                        alpha = progress / 100f;
				 applyAlpha();}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
		sizeSeekBar.setOnSeekBarChangeListener(
		new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				sizeValueText.setText(progress + "%");
				// Progress 10 gives 0.1, which applySize multiplies by the frame's height or
				// width.
				sizeScale = progress / 100f;
				applySize();}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
		lockCheck.setOnCheckedChangeListener(
		new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 locked = isChecked;
				// setChecked with the value the box already has does not fire this listener again.
				syncLockCheck();}});
		screenSizeSeekBar.setOnSeekBarChangeListener(
		new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progressCurrent, boolean formUser) {
				// The bar is reversed: if its max were 30, progress 7 would give size 23.
				int size = bar.getMax() - progressCurrent;
				screenSizeText.setText("ScreenSize - " + size);
				screenSize = size;}
			@Override
			public void onStartTrackingTouch(SeekBar bar) {}
			@Override
			public void onStopTrackingTouch(SeekBar bar) {}});}

	/**
	 * Inflates the dialog body, looks up every control and fills them from the fields; the preview
	 * views are created later by updateLayout, not here.
	 */
	private void bindViews(Context context) {
                contentView = View.inflate(context, R.layout.dialog_display_options, null);
                enabledCheck = contentView.findViewById(R.id.dialog_key_use_check);
                invertCheckA = contentView.findViewById(R.id.dialog_key_invert_checkA);
                invertCheckB = contentView.findViewById(R.id.dialog_key_invert_checkB);
		mirrorCheck = contentView.findViewById(R.id.dialog_key_mirror_check);
		layoutModeGroup = contentView.findViewById(R.id.dialog_key_layout_mode_group);
		layoutMode0Button = contentView.findViewById(R.id.dialog_key_layout_mode0);
		layoutMode1Button = contentView.findViewById(R.id.dialog_key_layout_mode1);
		layoutMode2Button = contentView.findViewById(R.id.dialog_key_layout_mode2);
		layoutMode3Button = contentView.findViewById(R.id.dialog_key_layout_mode3);
		verticalGravityGroup = contentView.findViewById(R.id.dialog_key_gravity_group);
		bottomGravityButton = contentView.findViewById(R.id.dialog_key_gravity_bottom);
		topGravityButton = contentView.findViewById(R.id.dialog_key_gravity_top);
		horizontalGravityGroup = contentView.findViewById(R.id.dialog_key_gravity_hgroup);
		leftGravityButton = contentView.findViewById(R.id.dialog_key_gravity_left);
		rightGravityButton = contentView.findViewById(R.id.dialog_key_gravity_right);
		alphaSeekBar = contentView.findViewById(R.id.dialog_key_alpha_seek);
		alphaValueText = contentView.findViewById(R.id.dialog_key_alpha_text);
                sizeSeekBar = contentView.findViewById(R.id.dialog_key_size_seek);
                sizeValueText = contentView.findViewById(R.id.dialog_key_size_text);
		lockCheck = contentView.findViewById(R.id.dialog_key_lock_check);
		screenSizeSeekBar = contentView.findViewById(R.id.dialog_key_size_ssize_seek);
		screenSizeText = contentView.findViewById(R.id.dialog_key_size_ssize_text);
                // Runs before setupListeners, so filling the controls here triggers no handler.
                loadSettings();
                setView(contentView);}

        /**
         * Toggles every control except the enable box; the two preview labels are hidden with
         * INVISIBLE, keeping their space, instead of being disabled.
         */
        private void setControlsEnabled(boolean state) {
                invertCheckA.setEnabled(state);
                invertCheckB.setEnabled(state);
                mirrorCheck.setEnabled(state);
                layoutModeGroup.setEnabled(state);
                layoutMode0Button.setEnabled(state);
                layoutMode1Button.setEnabled(state);
                layoutMode2Button.setEnabled(state);
                layoutMode3Button.setEnabled(state);
                verticalGravityGroup.setEnabled(state);
                bottomGravityButton.setEnabled(state);
                topGravityButton.setEnabled(state);
		horizontalGravityGroup.setEnabled(state);
		leftGravityButton.setEnabled(state);
		rightGravityButton.setEnabled(state);
                alphaSeekBar.setEnabled(state);
		sizeSeekBar.setEnabled(state);
		if(state == true){
			firstSignLabel.setVisibility(View.VISIBLE);
			secondSignLabel.setVisibility(View.VISIBLE);}
		else{
			firstSignLabel.setVisibility(View.INVISIBLE);
			secondSignLabel.setVisibility(View.INVISIBLE);}
		
		lockCheck.setEnabled(state);
		screenSizeSeekBar.setEnabled(state);
                        }

        /**
         * The title is set only when isKit is true or the smallest screen width is at least 600
         * dp.
         */
        private void setupDialog(final Context context, final boolean isKit, final ApplyListener listener) {
                Resources resources = context.getResources();
                int width = resources.getConfiguration().smallestScreenWidthDp;
                if (isKit || width >= 600) setTitle(R.string.menukey_set_show);
                setCancelable(true);
		bindViews(context);
                // Copies all working fields into SettingsStore at once, then calls onApply;
                // leaving by the other buttons or by cancelling keeps the stored settings
                // unchanged.
                setPositiveButton(R.string.menukey_submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                settings.setMenuPagekeyUse(enabled);
                                settings.setMenuPagekeyPlpl(invertedA);
                                settings.setMenuPagekeyReserve(invertedB);
                                settings.setMenuPagekeyFix(mirrored);
                                settings.setMenuPagekeyType(layoutMode);
                                settings.setMenuPagekeyBottom(bottomGravity);
                                settings.setMenuPagekeyLeft(leftGravity);
                                settings.setMenuPagekeyAlpha(alpha);
                                settings.setMenuPagekeyThick(sizeScale);
				settings.setMenuPagekeySmooth(locked);
				settings.setMenuPagekeyOffset(screenSize);
                                listener.onApply();
                                }});
		setNegativeButton(R.string.menukey_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int id) {
                                        d.cancel();}});
		// No handler here; setupListeners installs the reset handler after the dialog is shown.
		setNeutralButton(R.string.menukey_neutral, null);}

		/**
		 * Replaces the preview overlay with the layout for the current mode, then shows only the
		 * option rows that apply to it. Mode 0 adds its root with full width and wrapped height;
		 * the others use addView's default params. A layoutMode outside 0 to 3 inflates nothing
		 * and leaves overlayView as it was.
		 */
		private void updateLayout() {
		layoutFrame = contentView.findViewById(R.id.dialog_key_layout_frame);
		// Takes out the overlay from the previous call before adding a new one, so switching modes
		// does not stack layouts.
		if (overlayView != null) layoutFrame.removeView(overlayView);
		if (layoutMode == 0) {
			View root = View.inflate(activity, R.layout.layout_menukey_bottom, null);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutFrame.addView(root, layoutParams);	
			overlayView = root.findViewById(R.id.layout_menukey_overlay);}
		else if (layoutMode == 1) {
			View root = View.inflate(activity, R.layout.layout_menukey_side, null);
			layoutFrame.addView(root);
			overlayView = root.findViewById(R.id.layout_menukey_overlay);}
		else if (layoutMode == 2) {
			View root = View.inflate(activity, R.layout.layout_menukey_bottom_reverse, null);
			layoutFrame.addView(root);
			overlayView = root.findViewById(R.id.layout_menukey_overlay);}
		else if (layoutMode == 3) {
			View root = View.inflate(activity, R.layout.layout_menukey_side_too, null);
			layoutFrame.addView(root);
			overlayView = root.findViewById(R.id.layout_menukey_overlay);}
		// Re-found in the new overlay, since references from the previous mode would point at
		// removed views.
		firstSignLabel = overlayView.findViewById(R.id.menukey_left_label);
		secondSignLabel = overlayView.findViewById(R.id.menukey_right_label);
		// Vertical gravity only for mode 0, horizontal only for mode 1; modes 2 and 3 show
		// neither, matching applyGravity.
		if (layoutMode == 0){
			verticalGravityGroup.setVisibility(View.VISIBLE);
			horizontalGravityGroup.setVisibility(View.GONE);}
		else if (layoutMode == 1) {
			verticalGravityGroup.setVisibility(View.GONE);
			horizontalGravityGroup.setVisibility(View.VISIBLE);}
		else{
			verticalGravityGroup.setVisibility(View.GONE);
			horizontalGravityGroup.setVisibility(View.GONE);}

		// INVISIBLE keeps the mirror box's space so the rows below do not shift between modes.
		if (layoutMode == 0 || layoutMode == 2) mirrorCheck.setVisibility(View.VISIBLE);
		else mirrorCheck.setVisibility(View.INVISIBLE);}

		private void applyAlpha() {
			overlayView.setAlpha(alpha);}

		/**
		 * Rotation is set only in modes 0 and 2; other modes keep the rotation their overlay was
		 * inflated with.
		 */
		private void updateSigns() {
		if (layoutMode == 0 || layoutMode == 2) {
			if (mirrored) overlayView.setRotation(0f);
			else if (upright) overlayView.setRotation(0f);
			else overlayView.setRotation(180f);}
		// With both flags off the first label shows "-" on signColor and the second "+" on red;
		// invertedA turns the template into "+" on another color, and invertedB swaps which label
		// gets the "+" on red, so with both on the first shows "+" on red and the second "+" on
		// the changed color.
		int signColor = Color.parseColor("#330091ea");
		int red = Color.parseColor("#33b71c1c");
		String template = "-";
		if (invertedA) {
			signColor = Color.parseColor("#33FF6F00");
			red = Color.parseColor("#33b71c1c");
			template = "+";}
		if (invertedB) {
			firstSignLabel.setText("+");
			firstSignLabel.setBackgroundColor(red);
			secondSignLabel.setText(template);
			secondSignLabel.setBackgroundColor(signColor);}
		else {
			firstSignLabel.setText(template);
			firstSignLabel.setBackgroundColor(signColor);
			secondSignLabel.setText("+");
			secondSignLabel.setBackgroundColor(red);}}

		/**
		 * Only modes 0 and 1 take a gravity; the cast expects the overlay to carry
		 * FrameLayout.LayoutParams.
		 */
		private void applyGravity() {
		if (layoutMode == 0) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
			if (bottomGravity) layoutParams.gravity = Gravity.BOTTOM;
			else layoutParams.gravity = Gravity.TOP;
			overlayView.setLayoutParams(layoutParams);}
		else if (layoutMode == 1){
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
			if (leftGravity) layoutParams.gravity = Gravity.LEFT;
			else layoutParams.gravity = Gravity.RIGHT;
			overlayView.setLayoutParams(layoutParams);}}
		
		private void syncLockCheck() {
			lockCheck.setChecked(locked);}

		/**
		 * Sizes the keys from the frame's measured size. Mode 0 gives both labels the full product
		 * as height, e.g. frame height 400 and sizeScale 0.1 give 40 px; mode 1 sets the overlay's
		 * width instead. Modes 2 and 3 halve the product per label: frame width 600 and sizeScale
		 * 0.25 give 150, then 75 px each.
		 */
		private void applySize() {
		if (layoutMode == 0) {
			int px = (int) (layoutFrame.getHeight() * sizeScale);
			ViewGroup.LayoutParams lpLeft = firstSignLabel.getLayoutParams();
			lpLeft.height = px;
			firstSignLabel.setLayoutParams(lpLeft);
			ViewGroup.LayoutParams lpRight = secondSignLabel.getLayoutParams();
			lpRight.height = px;
			secondSignLabel.setLayoutParams(lpRight);}
		else if (layoutMode == 1) {
			int px = (int) (layoutFrame.getWidth() * sizeScale);
			ViewGroup.LayoutParams layoutParams = overlayView.getLayoutParams();
			layoutParams.width = px;
			overlayView.setLayoutParams(layoutParams);}
		else if (layoutMode == 2) {
			 // The cast truncates before the integer halving, so a product of 151.6 becomes 151,
			 // then 75.
			 int px = (int) (layoutFrame.getWidth() * sizeScale) / 2;
                         ViewGroup.LayoutParams lpLeft = firstSignLabel.getLayoutParams();
                         lpLeft.width = px;
                         firstSignLabel.setLayoutParams(lpLeft);
                         ViewGroup.LayoutParams lpRight = secondSignLabel.getLayoutParams();
                         lpRight.width = px;
                         secondSignLabel.setLayoutParams(lpRight);}
		else if (layoutMode == 3) {
			int px = (int) (layoutFrame.getHeight() * sizeScale) / 2;
			ViewGroup.LayoutParams lpLeft = firstSignLabel.getLayoutParams();
			lpLeft.height = px;
			firstSignLabel.setLayoutParams(lpLeft);
			ViewGroup.LayoutParams lpRight = secondSignLabel.getLayoutParams();
                        lpRight.height = px;
                        secondSignLabel.setLayoutParams(lpRight);}}
		
		/**
		 * Pushes the fields into the controls. Once listeners are attached, each change here fires
		 * its handler, and the seek bar handlers recompute alpha and sizeScale from whole
		 * percents, so a stored 0.157 comes back as 0.15.
		 */
		private void loadSettings() {
		enabledCheck.setChecked(enabled);
                invertCheckA.setChecked(invertedA);
                invertCheckB.setChecked(invertedB);
		mirrorCheck.setChecked(mirrored);
		if (layoutMode == 0) layoutModeGroup.check(layoutMode0Button.getId());
		else if (layoutMode == 1) layoutModeGroup.check(layoutMode1Button.getId());
		else if (layoutMode == 2) layoutModeGroup.check(layoutMode2Button.getId());
                else if (layoutMode == 3) layoutModeGroup.check(layoutMode3Button.getId());
		if (bottomGravity) verticalGravityGroup.check(bottomGravityButton.getId());
		else verticalGravityGroup.check(topGravityButton.getId());
		if (leftGravity) horizontalGravityGroup.check(leftGravityButton.getId());
		else horizontalGravityGroup.check(rightGravityButton.getId());
		alphaSeekBar.setProgress((int) (alpha * 100f));
		sizeSeekBar.setProgress((int) (sizeScale * 100f));
		alphaValueText.setText(((int) (alpha * 100f)) + "%");
		sizeValueText.setText(((int) (sizeScale * 100f)) + "%");                
		lockCheck.setChecked(locked);
		// Reverses the stored value onto the bar, the inverse of the bar's change handler.
		int position = screenSizeSeekBar.getMax() - screenSize;
		screenSizeSeekBar.setProgress(position);
		 screenSizeText.setText("ScreenSize - " + screenSize);}}
