package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The reader's own features, used on a book of four coloured pages opened as the start command opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFeaturesTest {
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Test
    public void aKeyBoundToNextPageTurnsThePage() throws Exception {
        ImgActivity activity = open();
        shadowOf(activity).clickMenuItem(2131296781);
        Dialog dialog = ShadowDialog.getLatestDialog();
        bind(dialog, KeyEvent.KEYCODE_VOLUME_DOWN, R.id.dialog_input_hardkey_radio_1);
        bind(dialog, KeyEvent.KEYCODE_VOLUME_UP, R.id.dialog_input_hardkey_radio_2);
        dialog.dismiss();
        idle();
        // The pages turn one at a time (the pager direction, the default).
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, activity.pager.getCurrentItem());
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, activity.pager.getCurrentItem());
    }

    @Test
    public void draggingTheSeekBarShowsThatPage() throws Exception {
        ImgActivity activity = open();
        View bar = activity.findViewById(R.id.page_seek_bar);
        // A tap in the middle of the page shows the bars.
        tap(activity, 0.5f);
        assertTrue(bar.isShown());
        drag(bar, 0.05f, 0.7f);
        assertEquals(2, activity.pager.getCurrentItem());
    }

    @Test
    public void thePageTurnButtonsTurnThePages() throws Exception {
        ImgActivity activity = open();
        // At the start the buttons lie along the bottom, above the ad banner: the pages run
        // rightward (the default direction), so the right-hand one turns to the next page.
        tap(activity, 0.9f, 0.85f);
        assertEquals(1, activity.pager.getCurrentItem());
        assertFalse(activity.autoAdvance);
        shadowOf(activity).clickMenuItem(2131296784);
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog scrolls, so each of its rows keeps its height.
        for (int row : new int[] {R.id.dialog_key_layout_mode3, R.id.dialog_key_lock_check, R.id.dialog_key_mirror_check,
                R.id.dialog_key_size_seek, R.id.dialog_key_size_ssize_seek, R.id.dialog_key_use_check}) {
            assertTrue(dialog.findViewById(row).getHeight() > 0);
        }
        // Along the top, below the toolbar.
        dialog.findViewById(R.id.dialog_key_gravity_top).performClick();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tap(activity, 0.1f, 0.17f);
        assertEquals(0, activity.pager.getCurrentItem());
        // At one side, the left: a strip along the left edge, the next-page button in its lower half.
        shadowOf(activity).clickMenuItem(2131296784);
        idle();
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_key_layout_mode1).performClick();
        dialog.findViewById(R.id.dialog_key_gravity_left).performClick();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tap(activity, 0.05f, 0.7f);
        assertEquals(1, activity.pager.getCurrentItem());
        tap(activity, 0.05f, 0.3f);
        assertEquals(0, activity.pager.getCurrentItem());
        // At one side, side by side: two narrow columns along the left edge, the next-page one inside.
        shadowOf(activity).clickMenuItem(2131296784);
        idle();
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_key_layout_mode2).performClick();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        android.graphics.Rect next = new android.graphics.Rect();
        activity.findViewById(R.id.menukey_right_label).getGlobalVisibleRect(next);
        View window = activity.getWindow().getDecorView();
        assertTrue(next.left > 0 && next.right < window.getWidth() / 4 && next.height() > window.getHeight() / 2);
        tap(activity, next.exactCenterX() / window.getWidth(), 0.5f);
        assertEquals(1, activity.pager.getCurrentItem());
    }

    @Test
    public void pickingADirectionLaysThePagesOutAgain() throws Exception {
        ImgActivity activity = open();
        // The first page shows upright: its black corner at the top left.
        assertEquals(Color.BLACK, screenPixel(activity, 0.15f, 0.17f));
        assertEquals(Color.RED, screenPixel(activity, 0.85f, 0.83f));
        tap(activity, 0.5f);
        activity.findViewById(R.id.direction_button).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        // The pages are laid out again the new way round, and the choice is kept.
        assertTrue(activity.pager.findViewWithTag(100000000).isShown());
        assertFalse(activity.getSharedPreferences("system", 0).getBoolean("set_img_page_direction_right", true));
        assertTrue(activity.findViewById(R.id.keep_scale_button).isEnabled());
        // Leftward, the page still shows upright; a swipe to the right turns to the next page, and
        // the page-turn buttons swap sides: the right-hand one turns back.
        long deadline = System.currentTimeMillis() + 5000;
        while (screenPixel(activity, 0.15f, 0.17f) != Color.BLACK && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(Color.BLACK, screenPixel(activity, 0.15f, 0.17f));
        drag(activity.findViewById(R.id.touch_frame), 0.2f, 0.8f);
        assertEquals(1, activity.pager.getCurrentItem());
        tap(activity, 0.5f);
        tap(activity, 0.9f, 0.85f);
        assertEquals(0, activity.pager.getCurrentItem());

        // A scroll direction moves the pages onto the recycler, where keep-scale has no use.
        tap(activity, 0.5f);
        activity.findViewById(R.id.direction_button).performClick();
        list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        deadline = System.currentTimeMillis() + 5000;
        while (screenPixel(activity, 0.2f, 0.5f) != Color.RED && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(activity.pager.getViewRecycler().isShown());
        // The first page shows in place of its placeholder, as high as the recycler.
        assertTrue(activity.pager.findViewWithTag(100000000).findViewById(R.id.iv_photo).isShown());
        assertEquals(Color.RED, screenPixel(activity, 0.2f, 0.5f));
        assertFalse(activity.findViewById(R.id.keep_scale_button).isEnabled());
    }

    @Test
    public void thePageListShowsTheBookmarksAndJumpsToOne() throws Exception {
        ImgActivity activity = open();
        for (int page : new int[] {1, 3}) {
            activity.jumpToPage(page);
            idle();
            shadowOf(activity).clickMenuItem(2131296776);
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        activity.jumpToPage(0);
        idle();
        shadowOf(activity).clickMenuItem(2131296777);
        idle();
        android.view.ViewGroup sheet = activity.findViewById(R.id.comics_fragment_container);
        android.view.ViewGroup items = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) sheet.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertTrue(items.isShown());
        assertEquals(2, items.getChildCount());
        android.widget.Button second = (android.widget.Button) items.getChildAt(1);
        assertTrue(second.getText().toString().startsWith("P. 4"));
        second.performClick();
        idle();
        assertEquals(3, activity.pager.getCurrentItem());
    }

    @Test
    public void aLongPressInThePageListDeletesTheBookmark() throws Exception {
        ImgActivity activity = open();
        activity.jumpToPage(1);
        idle();
        shadowOf(activity).clickMenuItem(2131296776);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        app.archive.BookmarkDao db = app.archive.BookmarkDao.open(activity, false);
        assertEquals(1, db.getBookmarksByType(2).length);
        db.close();
        shadowOf(activity).clickMenuItem(2131296777);
        idle();
        android.view.ViewGroup sheet = activity.findViewById(R.id.comics_fragment_container);
        android.view.ViewGroup items = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) sheet.getChildAt(0)).getChildAt(0)).getChildAt(0);
        items.getChildAt(0).performLongClick();
        idle();
        // The button goes, and so does the bookmark it stood for.
        assertEquals(0, items.getChildCount());
        db = app.archive.BookmarkDao.open(activity, false);
        assertEquals(0, db.getBookmarksByType(2).length);
        db.close();
    }

    @Test
    public void theFiltersChangeTheShownPage() throws Exception {
        ImgActivity activity = open();
        tap(activity, 0.5f);
        activity.findViewById(R.id.filter_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The red first page is decoded again through the filter: its red turns to a gray.
        dialog.findViewById(R.id.dialog_img_filter_gray).performClick();
        int pixel = shownPixel(activity, Color.RED);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
        // Gray off and invert on: the red turns to an opaque cyan.
        dialog.findViewById(R.id.dialog_img_filter_gray).performClick();
        dialog.findViewById(R.id.dialog_img_filter_invert).performClick();
        pixel = shownPixel(activity, pixel);
        assertEquals(Color.CYAN, pixel);
        // Night tints the page darker.
        dialog.findViewById(R.id.dialog_img_filter_night).performClick();
        idle();
        assertTrue(((android.widget.ImageView) activity.pager.findViewWithTag(100000000).findViewById(R.id.img_img)).getColorFilter() != null);
    }

    /** The shown first page's middle pixel, once it is no longer the given one. */
    private static int shownPixel(ImgActivity activity, int before) throws Exception {
        int pixel = before;
        long deadline = System.currentTimeMillis() + 5000;
        while (pixel == before && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
            android.widget.ImageView page = activity.pager.findViewWithTag(100000000).findViewById(R.id.img_img);
            if (page.getDrawable() == null) continue;
            Bitmap shown = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
            page.getDrawable().setBounds(0, 0, 60, 90);
            page.getDrawable().draw(new android.graphics.Canvas(shown));
            pixel = shown.getPixel(30, 45);
        }
        return pixel;
    }

    @Test
    public void aSavedCropCutsThePagesAndTheCropButtonThenTogglesIt() throws Exception {
        ImgActivity activity = open();
        tap(activity, 0.5f);
        activity.findViewById(R.id.crop_button).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        for (int i = 0; i < 20 && ((android.widget.ImageView) cropper.findViewById(R.id.CropImageView)).getDrawable() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        // A landscape frame on the tall page keeps a band across its middle.
        cropper.findViewById(R.id.Crop_Ratio_Landscape).performClick();
        cropper.findViewById(R.id.Crop_Do).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        android.widget.ImageView page = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
            page = activity.pager.findViewWithTag(100000000).findViewById(R.id.img_img);
            if (page.getDrawable() != null && page.getDrawable().getIntrinsicHeight() < 80) break;
        }
        assertTrue(activity.cropEnabled);
        assertTrue(page.getDrawable().getIntrinsicWidth() < 60 && page.getDrawable().getIntrinsicHeight() < 80);
        // Now the button turns the crop off and on, with no crop screen.
        activity.findViewById(R.id.crop_button).performClick();
        assertFalse(activity.cropEnabled);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theCropButtonsSheetCapturesThePageIntoPictures() throws Exception {
        ImgActivity activity = open();
        tap(activity, 0.5f);
        activity.findViewById(R.id.crop_button).performLongClick();
        android.app.AlertDialog sheet = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        sheet.getListView().performItemClick(sheet.getListView().getAdapter().getView(1, null, sheet.getListView()), 1, 1);
        android.app.AlertDialog capture = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 50 && !capture.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled(); i++) {
            idle();
            Thread.sleep(20);
        }
        // The "after" toggle has the crop screen make the cut version of the page.
        android.widget.CheckBox after = capture.findViewById(R.id.before_after_toggle);
        after.performClick();
        Intent cut = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(1, cut.getIntExtra("intent_caller", 0));
        after.performClick();
        capture.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        File[] saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Capture").listFiles();
        assertEquals(1, saved.length);
        assertEquals(Color.RED, android.graphics.BitmapFactory.decodeFile(saved[0].getPath()).getPixel(30, 45));
    }

    @Test
    public void theDisplayPanelSetsTheWindowsBrightness() throws Exception {
        ImgActivity activity = open();
        tap(activity, 0.5f);
        activity.findViewById(R.id.display_settings_button).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        android.widget.CheckBox automatic = panel.findViewById(R.id.highlightCheck);
        // Brightness follows the system until the user turns that off.
        assertTrue(automatic.isChecked());
        automatic.performClick();
        android.widget.SeekBar level = panel.findViewById(R.id.brightnessBar);
        // The level is an offset from the middle of the bar: 80 is +30%, the window's 0.3.
        level.setProgress(80);
        assertEquals("30%", ((android.widget.TextView) panel.findViewById(R.id.brightnessText)).getText().toString());
        panel.dismiss();
        idle();
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(activity.getSharedPreferences("system", 0).getBoolean("set_system_light_auto_light", true)
                && activity.getSharedPreferences("system", 0).getBoolean("set_system_light_auto_dark", true));
    }

    @Test
    public void paddingNarrowsThePageBox() throws Exception {
        ImgActivity activity = open();
        shadowOf(activity).clickMenuItem(2131296779);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View box = activity.pager.getView();
        assertEquals(0, box.getPaddingRight());
        dialog.findViewById(R.id.enableCheck).performClick();
        ((android.widget.SeekBar) dialog.findViewById(R.id.paddingBar)).setProgress(100);
        idle();
        // A tenth of the page's width, on one side.
        assertEquals(box.getMeasuredWidth() / 10, box.getPaddingLeft() + box.getPaddingRight());
    }

    /** A tap at a fraction of the window's width, half way down. */
    static void tap(ImgActivity activity, float x) {
        tap(activity, x, 0.5f);
    }

    /** A tap at fractions of the window's width and height. */
    static void tap(ImgActivity activity, float x, float y) {
        View window = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, window.getWidth() * x, window.getHeight() * y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, window.getWidth() * x, window.getHeight() * y, 0));
        idle();
    }

    /** The colour the window shows at fractions of its width and height. */
    static int screenPixel(ImgActivity activity, float x, float y) {
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(screen));
        return screen.getPixel((int) (window.getWidth() * x), (int) (window.getHeight() * y));
    }

    static void drag(View view, float from, float to) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, view.getWidth() * to, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
        idle();
    }

    private static void bind(Dialog dialog, int keyCode, int radio) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.dialog_input_hardkey_fab).performClick();
        idle();
    }

    private static void press(ImgActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static boolean shown(View page) {
        return page != null && ((android.widget.ImageView) page.findViewById(R.id.img_img)).getDrawable() != null;
    }

    /** Opens a CBZ of four solid pages (red, green, blue, yellow) and waits for its first page. */
    static ImgActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File book = new File(app.getCacheDir(), "book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (int i = 0; i < COLORS.length; i++) {
                zip.putNextEntry(new ZipEntry("00" + (i + 1) + ".png"));
                Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
                page.eraseColor(COLORS[i]);
                // The first page's top left corner is black, so the way up it shows is seen.
                if (i == 0) new android.graphics.Canvas(page).drawRect(0, 0, 20, 20, new android.graphics.Paint());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
                zip.write(out.toByteArray());
                zip.closeEntry();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/zip")
                .setClass(app, ImgActivity.class);
        ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        while (!shown(activity.pager.findViewWithTag(100000000)) && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(activity.isFinishing());
        assertEquals(4, activity.pageCount);
        return activity;
    }

    @Test
    public void theReadersButtonsShowApart() throws Exception {
        ImgActivity activity = open();
        tap(activity, 0.5f);
        // Every button of the bottom row is laid out, with a word and a look of its own.
        android.view.ViewGroup row = activity.findViewById(R.id.menu_buttons);
        java.util.Set<String> looks = new java.util.HashSet<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            android.widget.ImageButton button = (android.widget.ImageButton) row.getChildAt(i);
            android.graphics.drawable.GradientDrawable look = (android.graphics.drawable.GradientDrawable) button.getDrawable();
            assertTrue(i + " is " + button.getWidth() + " px wide", button.getWidth() > 0 && button.getContentDescription() != null);
            looks.add(look.getShape() + " " + look.getColor().getDefaultColor() + " " + look.getIntrinsicWidth() + "x" + look.getIntrinsicHeight() + " " + look.getCornerRadius());
        }
        assertEquals(row.getChildCount(), looks.size());
        // The menu pager's previous-page button takes its icon from the theme.
        assertTrue(activity.prevButton.getDrawable() != null);
    }

    @Test
    public void pageJumpShowsTheTypedPageAndTheSnackbarLeadsBack() throws Exception {
        ImgActivity activity = open();
        activity.jumpToPage(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_img_page_jump);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("4");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        long deadline = System.currentTimeMillis() + 5000;
        while (!shown(activity.pager.findViewWithTag(100000003)) && System.currentTimeMillis() < deadline) {
            // The looper's clock stands, so the snackbar stays (it closes itself after 4.5 s).
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, activity.pager.getCurrentItem());
        assertTrue(shown(activity.pager.findViewWithTag(100000003)) && activity.pager.findViewWithTag(100000003).isShown());
        // The snackbar's back button returns to the page the jump left.
        android.view.ViewGroup bar = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.page_frame)).getChildAt(0);
        android.graphics.Rect back = new android.graphics.Rect();
        assertTrue(bar.getChildAt(1).getGlobalVisibleRect(back));
        View window = activity.getWindow().getDecorView();
        tap(activity, back.exactCenterX() / window.getWidth(), back.exactCenterY() / window.getHeight());
        assertEquals(1, activity.pager.getCurrentItem());
    }
}
