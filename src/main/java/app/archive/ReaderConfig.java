/*
 * Fills public reader options from SettingsStore according to filetype and applies some screen
 * effects along the way. Every call first sets screen brightness from the light settings for the
 * current theme. Type 0 copies a few menu and list settings. Type 1 copies the image settings,
 * resolves orientation from the intent or the display, requests an orientation on the activity,
 * sets keep-screen-on and resolves a page mode. Type 2 copies only the crop settings, and any
 * other value leaves all fields at Java defaults. Each field holds the setting whose getter is on
 * its line, so read the getter rather than the field name.
 */
package app.archive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import app.prefs.BaseDataPrefs;
import app.prefs.SettingsStore;

import java.util.Set;

public class ReaderConfig {
	public boolean autoSave;
	public boolean autoRotate;
	public boolean autoBright;
	public boolean pageMode;
	public boolean bold;
	public boolean keepAwake;
	public boolean useFullscreen;
	public boolean useCustomFont;
	public boolean smoothFonts;
	public boolean smoothScroll;
	
	public boolean showBattery;
	public boolean showPageNumber;
	public boolean showProgress;
	public boolean showTitle;
	public boolean showClock;
	public boolean showStatusBar;
	public boolean showNavBar;
	public boolean tapToTurn;
	public boolean wrapText;
	public boolean tapEnabled;
	public boolean invertTap;
	public boolean volumeKeyScroll;
	public boolean keepTitle;
	public boolean twoPage;
	public boolean loopPages;
	public boolean immersive;
	public boolean showCover;

	public boolean flipHorizontal;
	public boolean forcePortrait;
	public boolean sensorLock;
	public int orientation;
	public boolean reversePortrait;
	public boolean reverseLandscape;

	public int columnGap;
	public int pageGap;
	public float scrollSpeed;
	public int columns;
	
	public String prefKey;
	public int highlightColor;
	public boolean indentFirst;
	public boolean hyphenation;
	public int textColor;
	public int textAlign;
	public boolean nightMode;
	public int lineSpacing;
	public int paddingTop;

	public int fontSize;
	
	public int marginSize;
	public float[] margins;
	public int columnWidth;
	public int maxWidth;
	public float dimAmount;
	public boolean invertColors;
	public int padding;

	public Set<String> highlights;
	public Set<String> notes;
	public Set<String> bookmarks;
	public Set<String> tags;
	public Set<String> favorites;

	public boolean showSpine;
	public boolean trackReading;

	public float scaleFactor;
	public boolean forcedOrientation;
	public boolean tapSound;
	public float volume;
	public int rotationMode;
	public int flipMode;
	
	public int brightnessLevel;
	public int zoomLevel;
	public int orientationMode;
	public int animationStyle;

	public ReaderConfig(Activity activity, Intent intent, int filetype) {
		final SettingsStore settings = new SettingsStore(activity);
		new BaseDataPrefs(activity);

		this.prefKey = settings.getMenuCharset();

		// The theme flag picks which brightness pair is read, here and again for flipHorizontal
		// and flipMode in the type 1 branch.
		boolean screenDimPrefsLight = FileUtils.isLightTheme(activity, settings.getSystemTheme());
		ScreenUtils.setScreenBrightness(activity, settings.getSystemLightAuto(screenDimPrefsLight),
				settings.getSystemLightValue(screenDimPrefsLight));

		// This branch fills only twelve fields. The rest, including the orientation and crop
		// fields, stay false, 0 or null.
		if (filetype == 0) {
			this.tapToTurn = settings.getMenuRecentFile();
			this.showTitle = settings.getMenuListQuickfab();
			this.showClock = settings.getMenuListPathview();
			this.pageMode = settings.getMenuListLeftscrollbar();
			this.fontSize = settings.getMenuListResumeType();
			this.lineSpacing = settings.getMenuListSort();
			this.marginSize = settings.getMenuListMode();
			this.nightMode = settings.getMenuCloudSync();
			this.brightnessLevel = settings.getMenuGridColumn();
			this.autoRotate = settings.getMenuGridTextVisible();
			this.keepAwake = settings.getMenuGridSquareCell();
			this.textColor = settings.getMenuGridBackground();
		} else if (filetype == 1) {
			this.nightMode = settings.getMenuCloudSync();
			this.showPageNumber = settings.getMenuImgFullscreen();
			this.showProgress = settings.getMenuImg2PageLine();
			this.twoPage = settings.getMenuImgVpageline();
			this.smoothScroll = settings.getMenuImgCutoutPort();
			this.showBattery = settings.getMenuImgCutoutLand();
			this.zoomLevel = settings.getMenuImgResumeType();
			this.rotationMode = settings.getImgFitscreen();
			this.immersive = settings.getImgPageDirectionPager();
			this.showStatusBar = settings.getImgPageDirectionRight();
			this.showNavBar = settings.getImgPageDirectionVertical();
			this.forcePortrait = settings.getImgOrientSensorYn();
			this.sensorLock = settings.getImgOrientSensorLock();

			// The display's current orientation and reversal are the defaults for the three
			// orientation fields below.
			int curOri = ScreenUtils.getOrientation(activity);
			boolean curInverse = ScreenUtils.isDisplayReversed(activity);
			// Unless the intent carries opt_orient_info as true, the values come straight from the
			// display. Otherwise each intent extra overrides the display, and any extra that is
			// absent falls back to the display value.
			if (!intent.getBooleanExtra("opt_orient_info", false)) {
				this.orientation = curOri;
				this.reversePortrait = ScreenUtils.isPortraitAndFlag(curOri, curInverse);
				this.reverseLandscape = ScreenUtils.isLandscapeAndFlag(curOri, curInverse);
			} else {
				this.orientation = intent.getIntExtra("opt_orient_cur", curOri);
				this.reversePortrait = intent.getBooleanExtra("opt_orient_manual_reverse_port",
						ScreenUtils.isPortraitAndFlag(curOri, curInverse));
				this.reverseLandscape = intent.getBooleanExtra("opt_orient_manual_reverse_land",
						ScreenUtils.isLandscapeAndFlag(curOri, curInverse));
			}
			// There are four outcomes. forcePortrait with sensorLock locks the orientation, and
			// forcePortrait alone allows full sensor rotation. Without forcePortrait, the system
			// auto-rotate setting picks sensor landscape when on and a lock when off.
			if (this.forcePortrait) {
				if (this.sensorLock) {
					ScreenUtils.lockOrientation(activity);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}
			} else {
				if (ScreenUtils.isAutoRotateOn(activity)) {
					ScreenUtils.setSensorLandscape(activity);
				} else {
					ScreenUtils.lockOrientation(activity);
				}
			}
			this.volumeKeyScroll = settings.getImgScaleKeep();
			this.scrollSpeed = settings.getImgScaleValue();
			this.animationStyle = settings.getImgPageColor();
			this.tapEnabled = settings.getImgFilterGrayYn();
			this.invertColors = settings.getImgFilterContrastYn();
			this.autoBright = settings.getImgFilterUpscaleYn();
			this.highlightColor = settings.getImgFilterUpscaleMode();
			this.bold = settings.getImgFilterSharpYn();
			this.textAlign = settings.getImgFilterSharpLevel();
			this.hyphenation = settings.getImgFilterInvertYn();
			this.indentFirst = settings.getImgFilterNightYn();
			this.paddingTop = settings.getImgFilterNightLevel();
			this.keepTitle = settings.getImgPaddingYn();
			this.dimAmount = settings.getImgPaddingRatio();

			this.columns = settings.getImgDoubleTapMode();
			this.columnGap = settings.getImgDoubleTapScale();
			this.useFullscreen = settings.getMenuImgFullscreen();
			// These reuse the theme-dependent brightness settings already applied at the top of
			// the constructor.
			this.flipHorizontal = settings.getSystemLightAuto(screenDimPrefsLight);
			this.flipMode = settings.getSystemLightValue(screenDimPrefsLight);
			// The flag comes from getMenuImgFullscreen, the same setting that also fills
			// showPageNumber.
			ScreenUtils.keepScreenOn(activity, this.useFullscreen);
			this.bookmarks = settings.getHardbtnNext();
			this.highlights = settings.getHardbtnPrev();
			this.notes = settings.getHardbtnFrwd();
			this.tags = settings.getHardbtnBack();
			this.favorites = settings.getHardbtnNvol();
			this.wrapText = settings.getMenuPagekeyUse();
			this.smoothFonts = settings.getMenuPagekeyPlpl();
			this.useCustomFont = settings.getMenuPagekeyReserve();
			this.showCover = settings.getMenuPagekeyFix();
			this.pageGap = settings.getMenuPagekeyType();
			this.invertTap = settings.getMenuPagekeyBottom();
			this.loopPages = settings.getMenuPagekeyLeft();
			this.scaleFactor = settings.getMenuPagekeyAlpha();
			this.volume = settings.getMenuPagekeyThick();
			this.tapSound = settings.getMenuPagekeySmooth();
			this.padding = settings.getMenuPagekeyOffset();

			int view_default = settings.getImgPagemodeDefault();
			// Mode 3 picks mode 1 or 2 from the current orientation.
			if (view_default == 3) {
				// This must run after the orientation block, because it tests this.orientation,
				// which may come from the intent. Worked cases: with a default of 3 and a
				// first-mode orientation, the result is mode 1 with forcedOrientation true. With a
				// default of 2, the result is mode 2 with forcedOrientation false.
				if (ScreenUtils.isFirstMode(this.orientation)) {
					this.orientationMode = 1;
				} else {
					this.orientationMode = 2;
				}
				this.forcedOrientation = true;
			} else {
				this.orientationMode = view_default;
				this.forcedOrientation = false;
			}
			// These six lines are the same as the whole type 2 branch, so a change to crop fields
			// belongs in both places.
			this.showSpine = settings.getImgCropYn();
			this.trackReading = settings.getImgCropAuto();
			this.autoSave = settings.getImgCropDual();
			this.margins = settings.getImgCropRatio();
			this.columnWidth = settings.getImgCropAutoPadV();
			this.maxWidth = settings.getImgCropAutoPadH();
		} else if (filetype == 2) {
			this.showSpine = settings.getImgCropYn();
			this.trackReading = settings.getImgCropAuto();
			this.autoSave = settings.getImgCropDual();
			this.margins = settings.getImgCropRatio();
			this.columnWidth = settings.getImgCropAutoPadV();
			this.maxWidth = settings.getImgCropAutoPadH();
		}
	}
}
