/*
 * Drives ListActivity through its UI on a tall 411 by 2400 dp screen, so the rows of the Comics
 * folder can be laid out at once. The tests cover listing, back, new folder, rename, delete, move,
 * the sources drawer, covers, shortcuts, menus, the view and sort settings, the history count and
 * the last-read button. start fills external storage with a fixed Comics tree and launches the
 * activity. openComics then reaches that folder through the Device row of tab 0 and the Comics
 * row. waitForRows, tap and idle are the shared waits, and read, started and readToTheEndAndBack
 * open a book from the list and leave it. Each wait advances the main looper by 400 ms and sleeps,
 * because listing, cover making and file work do not finish on the main thread at once.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.prefs.ComicItem;

/** The file browser as its user runs it: the tab-0 rows, the file list, back, the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
public class ListBrowserTest {

    /**
     * The Comics folder set by the latest start call. It is static so the static helpers and every
     * test reach it without the activity.
     */
    static File comics;

    /**
     * Grants storage, builds the Comics tree on external storage and launches ListActivity as the
     * launcher would, visible. It is called again inside tests to stand for a restart on the same
     * files and settings.
     */
    static ListActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Uses native graphics once on the test thread before the activity starts its background
        // work. This is the same first-use step ImgActivityStartTest takes before its folder test.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new ByteArrayOutputStream());
        comics = new File(Environment.getExternalStorageDirectory(), "Comics");
        new File(comics, "Artbook").mkdirs();
        new File(comics, "Volume 2").mkdirs();
        // A book's id is its size, so each book gets a comment of its own length.
        String[] books = {"b.cbz", "a.cbz", "c.cbz", "Volume 2/v1.cbz", "Volume 2/v2.cbz"};
        for (int b = 0; b < books.length; b++) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(comics, books[b])))) {
                // Book b gets b '#' characters. b.cbz gets none, a.cbz one, and so on up to four
                // for Volume 2/v2.cbz, so with equal entries each file is one byte longer than the
                // one before it.
                zip.setComment("#".repeat(b));
                for (int i = 1; i <= 2; i++) {
                    // Entries 001.png in blue and 002.png in red give each book two pages, which
                    // readToTheEndAndBack relies on.
                    zip.putNextEntry(new ZipEntry("00" + i + ".png"));
                    zip.write(ImgActivityStartTest.png(i == 1 ? Color.BLUE : Color.RED));
                }
            }
        }
        // A loose picture and a folder of two images, all green, sit beside the books. notes.txt
        // below adds a file that is not an image, which the listing and the delete test use.
        for (String name : new String[]{"cover.png", "Artbook/1.png", "Artbook/2.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(comics, name))) {
                out.write(ImgActivityStartTest.png(Color.GREEN));
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(comics, "notes.txt"))) {
            out.write("notes".getBytes());
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ListActivity.class);
        // visible() attaches the window so rows are laid out and drawn, which tap and the cover
        // checks need.
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    /**
     * idleFor moves the main looper's clock 400 ms ahead and runs what falls due, so delayed posts
     * run too, which a plain idle would leave queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** Waits on the main looper until the file list holds the given names. */
    static List<String> waitForRows(ListActivity activity, String... names) throws Exception {
        List<String> rows = new ArrayList<>();
        // Eight seconds is longer than the other waits here. If time runs out, the last rows read
        // are returned, so the caller's assertion shows the actual list. With no names,
        // containsAll is true on the first pass, so the call returns the current rows after one
        // idle.
        long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
            rows.clear();
            for (Object entry : activity.entries) {
                rows.add(((ComicItem) entry).fileName);
            }
            if (rows.containsAll(java.util.Arrays.asList(names))) {
                break;
            }
        }
        return rows;
    }

    /** Taps a row of a list as the user does: with the row view its adapter made and drew. */
    static void tap(android.widget.AbsListView list, int position) {
        // setSelection scrolls the position into view so getChildAt finds a real row. The child
        // index is the position minus the first visible position, so position 5 with first visible
        // 3 is child 2.
        list.setSelection(position);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Passes the row view and its adapter id, as a touch would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Lists Comics/ as its user gets there: the Device row of tab 0, then the Comics row. */
    static ListActivity openComics() throws Exception {
        // Each call starts a new activity over a freshly written tree.
        ListActivity activity = start();
        String device = Environment.getExternalStorageDirectory().getPath();
        int row = -1;
        // Scans tab 0's items for an Options whose tag is the external storage path, skipping
        // index 0. The last match wins, and row stays -1 if nothing matches.
        for (int i = 0; i < activity.allItems.size(); i++) {
            app.prefs2.Options option = (app.prefs2.Options) activity.allItems.get(i);
            if (i > 0 && device.equals(option.tag)) {
                row = i;
            }
        }
        tap(activity.folderList, row);
        List<String> rows = waitForRows(activity, "Comics");
        // The Comics row's index is taken from the rows the wait returned, because the list's
        // order decides it.
        tap(activity.listView, rows.indexOf("Comics"));
        waitForRows(activity, "a.cbz", "Volume 2");
        return activity;
    }

    @Test
    public void theDeviceRowListsAFolderInOrderAndBackGoesUp() throws Exception {
        ListActivity activity = openComics();
        // Opening a folder from tab 0 is expected to switch the pager to tab 1.
        assertEquals(1, activity.viewPager.getCurrentItem());
        List<String> rows = waitForRows(activity, "a.cbz");
        // Folders come first and then files by name, so books created in the order b, a, c list as
        // a, b, c.
        assertEquals("[Artbook, Volume 2, a.cbz, b.cbz, c.cbz, cover.png, notes.txt]", rows.toString());
        assertTrue(activity.listView.getChildCount() >= rows.size());

        tap(activity.listView, rows.indexOf("Volume 2"));
        assertEquals("[v1.cbz, v2.cbz]", waitForRows(activity, "v1.cbz").toString());
        // A back key down and up is expected to go up from Volume 2 to Comics.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(waitForRows(activity, "a.cbz").contains("Volume 2"));
        assertEquals(comics.getPath(), activity.currentPath);
    }

    /**
     * The latest dialog shown by any code, cast to the platform AlertDialog. Each question below
     * reads its field and buttons through it.
     */
    static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void theBarsRenameMakeAFolderAndDelete() throws Exception {
        ListActivity activity = openComics();
        activity.findViewById(R.id.new_folder_button).performClick();
        idle();
        android.app.AlertDialog ask = dialog();
        ((android.widget.EditText) shadowOf(ask).getView()).setText("Extras");
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitForRows(activity, "Extras").contains("Extras"));
        // Checks the disk as well as the list: Extras must exist as a directory under Comics.
        assertTrue(new File(comics, "Extras").isDirectory());

        activity.findViewById(R.id.edit_button).performClick();
        idle();
        assertTrue(activity.selectionMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selection_panel).getVisibility());
        // With no names given, waitForRows returns after one pass, giving the current rows so
        // b.cbz's index can be found.
        List<String> rows = waitForRows(activity);
        // In selection mode the tap checks the row rather than opening it, which the rename button
        // then acts on.
        tap(activity.listView, rows.indexOf("b.cbz"));
        activity.renameButton.performClick();
        idle();
        ask = dialog();
        ((android.widget.EditText) shadowOf(ask).getView()).setText("b2.cbz");
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        rows = waitForRows(activity, "b2.cbz");
        // Passes only if b2.cbz is a file and b.cbz is gone; the rows are the failure message.
        assertTrue(rows.toString(), new File(comics, "b2.cbz").isFile() && !new File(comics, "b.cbz").exists());

        idle();
        // The edit button is pressed again before notes.txt is tapped. The next assertion expects
        // exactly one checked row.
        activity.findViewById(R.id.edit_button).performClick();
        idle();
        assertTrue(activity.selectionMode);
        tap(activity.listView, rows.indexOf("notes.txt"));
        assertEquals(1, activity.listView.getCheckedItemCount());
        activity.deleteButton.performClick();
        idle();
        // The three choices say in words what each does.
        assertEquals("Delete the files", ((android.widget.TextView) dialog().findViewById(R.id.dialog_comic_action_option1)).getText().toString());
        assertTrue(((android.widget.TextView) dialog().findViewById(R.id.dialog_comic_action_option2)).getText().toString().startsWith("Clear their saved data"));
        assertEquals("Remove them from the reading history", ((android.widget.TextView) dialog().findViewById(R.id.dialog_comic_action_option3)).getText().toString());
        // The test expects pressing the positive button to delete notes.txt. The loop waits up to
        // five seconds for the file to disappear, because the deletion is not done at once.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        while (new File(comics, "notes.txt").exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(!new File(comics, "notes.txt").exists());
    }

    @Test
    public void homeOpensTheSourcesDrawer() throws Exception {
        ListActivity activity = start();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // ListDrawerTest.frames lets the drawer's slide play out before isDrawerVisible is
        // checked.
        ListDrawerTest.frames(activity);
        assertTrue(activity.detailPanel.drawerLayout.isDrawerVisible(android.view.Gravity.LEFT));

        // Its first row adds a folder of images under Pictures, with a sample picture in it.
        long deadline = System.currentTimeMillis() + 5000;
        // The slide list gets its adapter later, so the loop waits until the adapter exists and
        // has rows.
        while ((activity.detailPanel.slideList.getAdapter() == null || activity.detailPanel.slideList.getCount() == 0)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        // Row 0 asks for a folder name in a dialog whose view is an edit field.
        tap(activity.detailPanel.slideList, 0);
        android.app.AlertDialog ask = dialog();
        ((android.widget.EditText) shadowOf(ask).getView()).setText("Scans");
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Scans/sample.png").isFile());
    }

    @Test
    public void listingAFolderMakesTheCoversOfItsBooksAndShowsThem() throws Exception {
        ListActivity activity = openComics();
        // Covers go under PathUtils' thumb path. The loop counts regular files in its whole tree,
        // not just the top level.
        File thumbs = new File(app.reader.PathUtils.getThumbPath(activity));
        long deadline = System.currentTimeMillis() + 10000;
        int covers = 0;
        // Waits up to ten seconds for at least three cover files. a.cbz, b.cbz and c.cbz are the
        // three books directly in Comics.
        while (covers < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle();
            try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(thumbs.toPath())) { covers = (int) walk.filter(java.nio.file.Files::isRegularFile).count(); }
        }
        assertTrue("covers: " + covers, covers >= 3);
        int row = waitForRows(activity).indexOf("a.cbz");
        // A row's cover is the view with id fileCheck, which is expected to hold a BitmapDrawable.
        android.widget.ImageView cover = activity.listView.getChildAt(row - activity.listView.getFirstVisiblePosition())
                .findViewById(R.id.fileCheck);
        assertTrue(cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void theMoveCopyButtonsDrawerPutsTheCheckedRowsInThePickedFolder() throws Exception {
        ListActivity activity = openComics();
        // Enters selection mode so the tap below checks a.cbz instead of opening it.
        activity.findViewById(R.id.edit_button).performClick();
        idle();
        tap(activity.listView, waitForRows(activity).indexOf("a.cbz"));
        activity.findViewById(R.id.transfer_button).performClick();
        idle();
        // The drawer slides in as the window draws its frames.
        android.graphics.Canvas frame = new android.graphics.Canvas(Bitmap.createBitmap(411, 2400, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            idle();
            activity.getWindow().getDecorView().draw(frame);
        }
        assertEquals(View.VISIBLE, activity.transferLayout.getVisibility());
        assertTrue(activity.loadingTask.drawerLayout.isDrawerVisible(android.view.Gravity.RIGHT));
        android.widget.ListView drawerList = activity.loadingTask.getView().findViewById(R.id.list);
        assertTrue(drawerList.getAdapter().getCount() > 0);

        // Into "Volume 2", whose first row (the folder itself) is picked as the destination.
        int volume = -1;
        // Starts at 2, skipping the first two rows of the drawer list. If several rows are named
        // Volume 2, the last one wins.
        for (int i = 2; i < drawerList.getAdapter().getCount(); i++) {
            if ("Volume 2".equals(((ComicItem) drawerList.getAdapter().getItem(i)).fileName)) volume = i;
        }
        tap(drawerList, volume);
        long deadline = System.currentTimeMillis() + 5000;
        // The drawer's currentPath does not change at once after the tap. The loop waits until it
        // ends with Volume 2.
        while (!activity.loadingTask.currentPath.endsWith("Volume 2") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        // Row 0 is now the open folder, picked as the destination, which brings up the Transfer
        // question.
        tap(drawerList, 0);
        // The question is titled by its string (the drawable is its icon) and counts the checked rows.
        assertEquals("Transfer", shadowOf(dialog()).getTitle().toString());
        // The message ends with a blank line and the checked count, here 1 for a.cbz.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("\n\n1 checked item(s)"));
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Only checks that a.cbz exists under Volume 2. Whether Comics/a.cbz is still there is not
        // checked.
        File moved = new File(Environment.getExternalStorageDirectory(), "Comics/Volume 2/a.cbz");
        deadline = System.currentTimeMillis() + 5000;
        while (!moved.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(moved.exists());
    }

    @Test
    public void aShortcutsNewNameIsSaved() throws Exception {
        // A shortcut with pageIndex 2 is inserted straight into the host database before start.
        // The test then expects it as the last row of tab 0.
        app.prefs2.Options shortcut = new app.prefs2.Options();
        shortcut.pageIndex = 2;
        shortcut.label = "Old name";
        shortcut.tag = "127.0.0.1";
        shortcut.filter = "/comics";
        app.archive.HostConnectionDao dao = app.archive.HostConnectionDao.open(RuntimeEnvironment.getApplication(), true);
        dao.insertHost(shortcut);
        dao.close();
        ListActivity activity = start();
        // The last of allItems is expected to be the inserted shortcut.
        int row = activity.allItems.size() - 1;
        assertEquals("Old name", ((app.prefs2.Options) activity.allItems.get(row)).label);
        activity.folderList.setSelection(row);
        idle();
        View view = activity.folderList.getChildAt(row - activity.folderList.getFirstVisiblePosition());
        // A long press on the row is expected to open a dialog with a name field.
        view.performLongClick();
        idle();
        android.app.AlertDialog ask = dialog();
        ((android.widget.EditText) shadowOf(ask).getView()).setText("Comics share");
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new label must reach both the in-memory row and the database.
        assertEquals("Comics share", ((app.prefs2.Options) activity.allItems.get(row)).label);
        dao = app.archive.HostConnectionDao.open(activity, false);
        // The first host is read back; in this test it is the only one inserted.
        assertEquals("Comics share", dao.getAllHosts()[0].label);
        dao.close();
    }

    @Test
    public void eachTabHasItsOwnMenuWithEachItemOnce() throws Exception {
        ListActivity activity = start();
        List<String> menus = new ArrayList<>();
        // For each of the four tabs, the pager is switched without animation and the toolbar
        // menu's titles are read. The LinkedHashSet keeps their order, and a repeated title fails
        // the assertion on add.
        for (int tab = 0; tab < 4; tab++) {
            activity.viewPager.setCurrentItem(tab, false);
            idle();
            android.view.Menu menu = activity.toolbar.getMenu();
            java.util.Set<String> titles = new java.util.LinkedHashSet<>();
            for (int i = 0; i < menu.size(); i++) {
                assertTrue(titles.add(String.valueOf(menu.getItem(i).getTitle())));
            }
            menus.add(titles.toString());
        }
        assertTrue(menus.get(0), menus.get(0).contains("Add server") && !menus.get(0).contains("Search"));
        assertTrue(menus.get(1), menus.get(1).contains("Search") && menus.get(1).contains("Add shortcut"));
        // Three distinct menus over four tabs, so exactly two tabs share one menu.
        assertEquals(3, new java.util.HashSet<>(menus).size());

        activity.viewPager.setCurrentItem(1, false);
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_select);
        idle();
        // The select item is clicked on tab 1 and is expected to turn selectionMode on.
        assertTrue(activity.selectionMode);
    }

    /** The menu's Version item shows the app's version on the version line and the build on the build line. */
    @Test
    public void theVersionDialogShowsTheVersionAndTheBuildEachOnItsOwnLine() throws Exception {
        ListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_version);
        idle();
        assertEquals("Version 1.0", ((android.widget.TextView) dialog().findViewById(R.id.versionText)).getText().toString());
        assertEquals("Build ", ((android.widget.TextView) dialog().findViewById(R.id.buildText)).getText().toString());
    }

    /** Two books read and left with Back: the history tab counts both rows. */
    @Test
    public void twoBooksReadFromTheListAreCountedInTheHistoryTab() throws Exception {
        ListActivity activity = openComics();
        tap(activity.listView, waitForRows(activity, "a.cbz").indexOf("a.cbz"));
        readToTheEndAndBack(activity);
        tap(activity.listView, waitForRows(activity, "b.cbz").indexOf("b.cbz"));
        readToTheEndAndBack(activity);
        // countView2 is expected to show 2 after the two books are read.
        assertEquals("2", activity.countView2.getText().toString());
    }

    @Test
    public void aBookReadToItsLastPageAndLeftWithBackLeavesTheListOnItsFolder() throws Exception {
        ListActivity activity = start();
        // Opens a.cbz in the reader directly, not from the list, and clicks a menu item by its raw
        // id. The positive button of the dialog it shows is then pressed.
        shadowOf(read(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(new File(comics, "a.cbz")), "application/zip")
                .setClass(activity, ImgActivity.class))).clickMenuItem(2131296776);
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Started before the storage permission is granted, the list opens no folder; with it granted,
        // "Files detail" opens the bookmark.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(ListActivity.class, new Intent(Intent.ACTION_MAIN).setClass(activity, ListActivity.class)).setup().visible().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tab 3 holds detailList, and its row 1 is tapped to open the book.
        activity.viewPager.setCurrentItem(3, false);
        idle();
        tap(activity.detailList, 1);
        readToTheEndAndBack(activity);
        // With the permission and the book's folder open, the list stays on the folder and asks nothing.
        activity = openComics();
        tap(activity.listView, waitForRows(activity, "a.cbz").indexOf("a.cbz"));
        readToTheEndAndBack(activity);
        assertEquals(comics.getPath(), activity.currentPath);
        assertTrue(waitForRows(activity, "a.cbz").contains("b.cbz"));
        // No permission was requested, since it was already granted.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    /** Opens the book the list started, turns to its last page with next and leaves it with Back. */
    private static void readToTheEndAndBack(ListActivity list) throws Exception {
        // Reads the intent the list started and builds the reader from it.
        ImgActivity reader = read(started(list));
        ReaderFeaturesTest.tap(reader, 0.5f);
        reader.findViewById(R.id.next_button).performClick();
        idle();
        // Each book has two pages, so one press of next should reach position pageCount - 1, which
        // is 1.
        assertEquals(reader.pageCount - 1, reader.pager.getCurrentItem());
        reader.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        // Runs what the back keys posted before isFinishing is checked.
        idle();
        assertTrue(reader.isFinishing());
    }

    /** The reader's intent the list started: the book opens off the main thread; a list started without the permission asked for it first. */
    private static Intent started(ListActivity list) throws Exception {
        // getNextStartedActivity removes each intent it returns, so an intent with no component is
        // dropped and the next one is read.
        Intent book = null;
        long deadline = System.currentTimeMillis() + 5000;
        while ((book == null || book.getComponent() == null) && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
            book = shadowOf(list).getNextStartedActivity();
        }
        return book;
    }

    /**
     * Builds the reader for the intent and waits up to five seconds for page 0's view, tag
     * 100000000, so the reader's pages exist before any tap or key.
     */
    private static ImgActivity read(Intent intent) throws Exception {
        ImgActivity reader = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        while (reader.pager.findViewWithTag(100000000) == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        return reader;
    }

    @Test
    public void theViewDialogsGridShowsTheCoversInItsColumnsAndIsKeptAfterARestart() throws Exception {
        ListActivity activity = openComics();
        // The view button opens a dialog whose form's children are used by position below.
        activity.findViewById(R.id.view_mode_button).performClick();
        idle();
        android.view.ViewGroup form = (android.view.ViewGroup) shadowOf(dialog()).getView();
        ((android.view.ViewGroup) form.getChildAt(0)).getChildAt(2).performClick();
        // Names under the covers are on at first: the box turns them off.
        form.getChildAt(1).performClick();
        ((android.widget.NumberPicker) form.getChildAt(3)).setValue(2);
        // The form was set as follows: the third child of the group at 0 was clicked, the box at 1
        // was toggled, and the picker at 3 was set to 2 columns.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        int book = waitForRows(activity, "a.cbz").indexOf("a.cbz");
        // In grid mode listView is a GridView.
        android.widget.GridView grid = (android.widget.GridView) activity.listView;
        assertEquals(2, grid.getNumColumns());
        grid.setSelection(book);
        idle();
        View cell = grid.getChildAt(book - grid.getFirstVisiblePosition());
        assertEquals(View.GONE, cell.findViewById(R.id.fileSize).getVisibility());
        // The cover view's height must equal itemLayoutParams.height.
        assertEquals(activity.itemLayoutParams.height, cell.findViewById(R.id.fileCheck).getHeight());

        // After a restart the grid and the dialog show what was saved.
        activity = start();
        assertEquals(2, ((android.widget.GridView) activity.listView).getNumColumns());
        activity.findViewById(R.id.view_mode_button).performClick();
        idle();
        form = (android.view.ViewGroup) shadowOf(dialog()).getView();
        assertEquals(3, ((android.widget.RadioGroup) form.getChildAt(0)).getCheckedRadioButtonId());
        assertTrue(!((android.widget.CheckBox) form.getChildAt(1)).isChecked());
        assertEquals(2, ((android.widget.NumberPicker) form.getChildAt(3)).getValue());
    }

    @Test
    public void theSortDialogMarksTheSavedOrderAfterARestart() throws Exception {
        ListActivity activity = openComics();
        activity.findViewById(R.id.sort_button).performClick();
        idle();
        // Item 3 of the sort list is picked. The sort dialog of the new activity that start builds
        // is expected to mark the same position.
        shadowOf(dialog()).clickOnItem(3);
        idle();
        start().findViewById(R.id.sort_button).performClick();
        idle();
        assertEquals(3, dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void theSelectionBarsLastReadButtonOpensTheFoldersLastReadBookOrSaysThereIsNone() throws Exception {
        ListActivity activity = openComics();
        activity.findViewById(R.id.edit_button).performClick();
        View button = activity.findViewById(R.id.select_button);
        // The label is the second child of the button's parent.
        assertEquals("Last read", ((android.widget.TextView) ((android.view.ViewGroup) button.getParent()).getChildAt(1)).getText().toString());
        button.performClick();
        // With no book in Comics read yet, the button only shows a toast.
        assertEquals("No book of this folder read yet", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.close_button).performClick();

        tap(activity.listView, waitForRows(activity, "b.cbz").indexOf("b.cbz"));
        readToTheEndAndBack(activity);
        activity.findViewById(R.id.edit_button).performClick();
        // After b.cbz is read, the same button is expected to start the reader on it; started
        // returns that intent.
        button.performClick();
        assertEquals("b.cbz", ((ComicItem) started(activity).getParcelableExtra("ListDirItem")).fileName);
    }
}
