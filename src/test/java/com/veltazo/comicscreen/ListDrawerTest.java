/*
 * Robolectric tests that drive ListActivity through real menu, key, touch and drag events sent to
 * its window, checking two things: the left drawer (detailPanel) and the move/copy drawer
 * (loadingTask) open and close, and afterwards a tap on a list row still opens that folder. Shared
 * static helpers build each case: frames draws the decor repeatedly so pending work and animations
 * advance, touch sends a finger down and optionally up at a view's vertical middle, and row finds
 * a shown child by its texts. openComicsWithFavourite stores a favourite through FavoriteDao, and
 * openDrawer opens the drawer and waits for its rows. Each wait polls with frames until its
 * condition holds or five seconds pass, and only then asserts.
 */
package com.veltazo.comicscreen;

import static com.veltazo.comicscreen.ListBrowserTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import app.archive.FavoriteDao;
import app.prefs2.TransferInfo;

/** The left drawer and the move/copy drawer: opened, closed, a book dragged onto a favourite, a favourite renamed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ListDrawerTest {

    /** Lets the drawers slide as the window draws its frames. */
    static void frames(ListActivity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the window must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Each of the six rounds sleeps 50 ms of real time, runs idle, then draws the whole decor.
        // One call therefore spends about 300 ms of wall time and gives drawing-driven work six
        // chances to move.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            idle();
            decor.draw(frame);
        }
    }

    /** A finger on the window at the middle of the view's height, at x px: down, held for the time, then up if asked. */
    static void touch(ListActivity activity, View view, float x, long hold, boolean up) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The y is window-relative: the view's top in the window plus half its height. For
        // example, a row at window y 200 and 100 px high gives y 250. The x is taken as given,
        // already in window pixels.
        float y = at[1] + view.getHeight() / 2f;
        // The down event uses this time as both down time and event time. The up event keeps it as
        // down time but takes the clock after idleFor, so the gesture lasts the hold.
        long time = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        // The event goes to the decor rather than the view, so parents such as an open drawer can
        // intercept it as a real touch would.
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A long hold, such as 1000 ms, runs the looper past the long-press delay. With up false
        // the finger stays down, which the drag test relies on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(hold));
        if (up) decor.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The shown row of the list whose texts hold the name. */
    static View row(android.widget.AbsListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            // The match is on the list's toString, so the name can be a substring of any text in
            // the row. Only children currently on screen are searched, and the first match wins.
            ListFileOpsTest.collectTexts(list.getChildAt(i), texts);
            if (texts.toString().contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not shown");
    }

    /** Comics/ listed, with its folder Artbook a favourite named Shelf. */
    static ListActivity openComicsWithFavourite() throws Exception {
        ListActivity activity = ListBrowserTest.openComics();
        // The favourite points at the Artbook subfolder of the listed Comics folder. It is stored
        // after the activity has opened.
        TransferInfo shelf = new TransferInfo();
        shelf.name = "Shelf";
        shelf.url = ListBrowserTest.comics.getPath();
        shelf.path = new File(ListBrowserTest.comics, "Artbook").getPath();
        shelf.retries = 1;
        FavoriteDao dao = FavoriteDao.getInstance(RuntimeEnvironment.getApplication(), true);
        dao.addFavorite(shelf);
        // The DAO is closed right after the insert, and the instance is not kept.
        dao.close();
        return activity;
    }

    /** Home opens the drawer with its favourite row, and the list shrinks beside it. */
    static ListView openDrawer(ListActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(activity);
        ListView slides = activity.detailPanel.slideList;
        long deadline = System.currentTimeMillis() + 5000;
        // This waits until the drawer has at least one child and a child for every adapter item,
        // i.e. every row is laid out, or until five seconds pass.
        while ((slides.getChildCount() == 0 || slides.getChildCount() < slides.getCount()) && System.currentTimeMillis() < deadline) {
            frames(activity);
        }
        assertTrue(activity.detailPanel.isDrawerOpen());
        // An open drawer also shows as the content layout scaled below full size.
        assertTrue(activity.contentLayout.getScaleX() < 1);
        return slides;
    }

    @Test
    public void homeOpensTheDrawerATapBesideOrHomeClosesItThenTheListTakesTouches() throws Exception {
        ListActivity activity = ListBrowserTest.openComics();
        // The first round closes the drawer with a tap beside it; the second closes it with Home
        // again. Both rounds must leave slidePanel invisible.
        for (int i = 0; i < 2; i++) {
            ListView slides = openDrawer(activity);
            if (i == 0) {
                // The tap lands 30 px right of the drawer's width at the drawer's mid-height. For
                // a 300 px drawer that is x 330, outside the drawer, over the shrunken list.
                touch(activity, slides, slides.getWidth() + 30, 50, true);
            } else {
                shadowOf(activity).clickMenuItem(android.R.id.home);
            }
            frames(activity);
            assertTrue(!activity.detailPanel.isDrawerOpen());
            assertEquals(View.INVISIBLE, activity.slidePanel.getVisibility());
        }
        // After both closes, a tap on the Volume 2 row must open it and list its two books. This
        // proves that no leftover drawer state swallows the touch.
        touch(activity, row(activity.listView, "Volume 2"), 300, 50, true);
        assertEquals("[v1.cbz, v2.cbz]", ListBrowserTest.waitForRows(activity, "v1.cbz").toString());
    }

    @Test
    public void theMoveCopyDrawerClosedByBackOrAfterAMoveLeavesTheListItsTouches() throws Exception {
        ListActivity activity = ListBrowserTest.openComics();
        frames(activity);
        // The first round closes the move/copy drawer with Back; the second closes it by
        // completing a move of a.cbz into Artbook.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.edit_button).performClick();
            idle();
            // The row is tapped by its index among the listed names, which marks a.cbz for the
            // transfer.
            ListBrowserTest.tap(activity.listView, ListBrowserTest.waitForRows(activity).indexOf("a.cbz"));
            activity.findViewById(R.id.transfer_button).performClick();
            frames(activity);
            assertTrue(activity.loadingTask.isDrawerOpen());
            if (i == 0) {
                // A full key press is sent, down then up.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                // Into Artbook: its row, then its own row (the first) as the destination.
                ListView drawerList = activity.loadingTask.getView().findViewById(R.id.list);
                // The old adapter is kept so that entering Artbook can be detected by the drawer
                // swapping in a new one.
                Object before = drawerList.getAdapter();
                touch(activity, row(drawerList, "Artbook"), 350, 50, true);
                long deadline = System.currentTimeMillis() + 5000;
                // The loop waits for both a new adapter and currentPath ending in Artbook, since
                // either alone could come from the earlier listing.
                while ((drawerList.getAdapter() == before || !activity.loadingTask.currentPath.endsWith("Artbook")) && System.currentTimeMillis() < deadline) {
                    frames(activity);
                }
                touch(activity, drawerList.getChildAt(0), 350, 50, true);
                // The positive button confirms the move.
                ListBrowserTest.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
                ListBrowserTest.waitForRows(activity);
            }
            frames(activity);
            assertTrue(!activity.loadingTask.isDrawerOpen());
            assertEquals(View.INVISIBLE, activity.transferLayout.getVisibility());
        }
        // Only the second round moved the file, so it must now sit under Artbook.
        assertTrue(new File(ListBrowserTest.comics, "Artbook/a.cbz").isFile());
        // The list is scrolled back to the top so that the Volume 2 row is among the shown
        // children that row searches.
        activity.listView.setSelection(0);
        frames(activity);
        touch(activity, row(activity.listView, "Volume 2"), 300, 50, true);
        assertEquals("[v1.cbz, v2.cbz]", ListBrowserTest.waitForRows(activity, "v1.cbz").toString());
    }

    @Test
    public void aBookLongPressedBesideTheOpenDrawerAndDroppedOnAFavouriteMovesIntoIt() throws Exception {
        ListActivity activity = openComicsWithFavourite();
        ListView slides = openDrawer(activity);
        View book = row(activity.listView, "a.cbz");
        // The finger is held 1000 ms and not lifted, so a long press starts the drag and hides the
        // row.
        touch(activity, book, 300, 1000, false);
        assertEquals(View.INVISIBLE, book.getVisibility());
        // The drag started (the row hides); the window has no surface here, so the system's drag
        // session is not made, and the test hands the window its events, the clip holding the row.
        android.content.ClipData clip = android.content.ClipData.newPlainText("position",
                String.valueOf(ListBrowserTest.waitForRows(activity).indexOf("a.cbz")));
        // The drop point is 20 px right of and below the Shelf row's top-left corner in the
        // window, inside that row.
        int[] at = new int[2];
        row(slides, "Shelf").getLocationInWindow(at);
        // The events go in the order of a real drag: start, location, drop, end. Each carries the
        // clip with the dragged row's position as text.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(at[0] + 20).setY(at[1] + 20).setClipDescription(clip.getDescription()).setClipData(clip).build());
        }
        File moved = new File(ListBrowserTest.comics, "Artbook/a.cbz");
        long deadline = System.currentTimeMillis() + 5000;
        // The move may finish after the events, so the file's arrival is polled.
        while (!moved.exists() && System.currentTimeMillis() < deadline) {
            frames(activity);
        }
        assertTrue(moved.exists());
    }

    @Test
    public void aFavouritesFirstMenuItemEditsItsNameAndTheMenuSaysWhatEachDoes() throws Exception {
        ListActivity activity = openComicsWithFavourite();
        ListView slides = openDrawer(activity);
        // A long click on the favourite row opens a dialog listing its actions.
        row(slides, "Shelf").performLongClick();
        idle();
        ListView menu = ListBrowserTest.dialog().getListView();
        assertEquals("Rename favorite", menu.getAdapter().getItem(0).toString());
        assertEquals("Remove favorite", menu.getAdapter().getItem(1).toString());
        ListBrowserTest.tap(menu, 0);
        android.app.AlertDialog ask = ListBrowserTest.dialog();
        // The rename dialog's view is an EditText prefilled with the current name.
        android.widget.EditText name = (android.widget.EditText) shadowOf(ask).getView();
        assertEquals("Shelf", name.getText().toString());
        name.setText("Art shelf");
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        // This polls until the drawer item at index 1 has a subtitle starting with the new name,
        // i.e. until the rename has reached the drawer's data.
        while (!activity.detailPanel.items.get(1).subtitle.startsWith("Art shelf") && System.currentTimeMillis() < deadline) {
            frames(activity);
        }
        // The drawer's shown rows must also carry the new name; row throws if none does.
        row(slides, "Art shelf");
        FavoriteDao dao = FavoriteDao.getInstance(activity, false);
        // The stored favourite read back through getLatest(1) must carry the new name.
        assertEquals("Art shelf", dao.getLatest(1)[0].name);
        dao.close();
    }
}
