/*
 * Robolectric tests in which ListActivity reads storage through content providers instead of plain
 * files. Each test registers a fake provider over files it writes to the emulated external
 * storage. In the first test, a device with scoped storage and no all-files access sends the user
 * to the system folder picker; the test returns a tree URI for primary:Comics and checks that the
 * new folder entry lists its book and subfolder. In the second test, a media provider lists three
 * images in two folders, and the test checks that the drawer shows each folder with its image
 * count. collectTexts gathers every TextView text under a view, and ListDrawerTest.row uses it as
 * well.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Document-tree folders: a folder granted through the system's folder picker, listed through it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
public class ListFileOpsTest {

    /**
     * The device's storage documents as the system's storage provider serves them ("primary:Comics"),
     * over the test's files: a document, a folder's children, and a document's content.
     */
    /** A provider that only answers queries and file opens. */
    abstract static class ReadOnlyProvider extends ContentProvider {
        /**
         * Returning true marks the provider as loaded. The mutating methods below return null or
         * 0, meaning nothing was changed.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static class StorageDocuments extends ReadOnlyProvider {
        /**
         * The column order matches the values that row adds.
         */
        static final String[] COLUMNS = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_FLAGS};

        static File file(String id) {
            // The part after the first colon is a path under external storage. For example,
            // "primary:Comics" maps to Comics, and "primary:" maps to the storage directory
            // itself. An id with no colon gives indexOf -1 + 1 = 0, so the whole id is used as the
            // path.
            String relative = id.substring(id.indexOf(':') + 1);
            return relative.isEmpty() ? Environment.getExternalStorageDirectory()
                    : new File(Environment.getExternalStorageDirectory(), relative);
        }

        static void row(MatrixCursor cursor, String id) {
            File f = file(id);
            // Flags of 0 advertise no write, delete or thumbnail support. Folders report the
            // directory MIME type, which is how a reader tells them from files.
            cursor.addRow(new Object[]{id, f.getName(), f.length(), f.isDirectory()
                    ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream", f.lastModified(), 0});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            // Child-document URIs end in /children; any other query describes the one document.
            if (uri.getPath().endsWith("/children")) {
                for (String name : file(id).list()) {
                    // Child ids join the parent id and the name. Under the root, "primary:"
                    // becomes "primary:a.cbz"; elsewhere, "primary:Comics" becomes
                    // "primary:Comics/a.cbz".
                    row(cursor, id.endsWith(":") ? id + name : id + "/" + name);
                }
            } else if (file(id).exists()) {
                row(cursor, id);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's document id is mapped to its file, which is opened with the requested mode
            // string, such as "r".
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void aGrantedTreeFolderIsListedThroughItsDocuments() throws Exception {
        // The provider is registered under the system's external storage documents authority, so
        // tree URIs built for that authority resolve to it.
        Robolectric.buildContentProvider(StorageDocuments.class).create("com.android.externalstorage.documents");

        // A device with scoped storage and no all-files access: the list asks for storage.
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageLegacy(false);
        Application application = RuntimeEnvironment.getApplication();
        File device = org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        shadowOf(application.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new org.robolectric.shadows.StorageVolumeBuilder("primary", device, "Device",
                        android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // Ignoring the manage-external-storage op denies all-files access, so the app cannot
        // simply read the folder directly.
        shadowOf(application.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                application.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        File comics = new File(Environment.getExternalStorageDirectory(), "Comics");
        comics.mkdirs();
        // a.cbz is a real zip with one PNG page, so it is a readable book.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(comics, "a.cbz")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("001.png"));
            zip.write(ImgActivityStartTest.png(0xFF0000FF));
        }
        new File(comics, "Volume 2").mkdirs();
        ListActivity activity = Robolectric.buildActivity(ListActivity.class,
                new Intent(application, ListActivity.class)).setup().visible().get();
        ListBrowserTest.idle();
        ListBrowserTest.tap(activity.folderList, 1);
        // The storage dialog's folder button opens the system's folder picker; the user picks Comics.
        ListBrowserTest.dialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        ListBrowserTest.idle();
        // The picker may have been started with or without a result request, so whichever intent
        // was recorded is taken.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult() != null
                ? shadowOf(activity).peekNextStartedActivityForResult().intent : shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Comics");
        // The result carries the read and persistable grants that the system picker would give.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        ListBrowserTest.idle();

        // The granted folder is expected as the last entry in allItems, labelled Comics.
        int row = activity.allItems.size() - 1;
        assertEquals("Comics", ((app.prefs2.Options) activity.allItems.get(row)).label);
        ListBrowserTest.tap(activity.folderList, row);
        List<String> rows = ListBrowserTest.waitForRows(activity, "a.cbz", "Volume 2");
        assertTrue(rows.toString(), rows.contains("a.cbz") && rows.contains("Volume 2"));
        assertEquals(4, activity.currentType);
    }

    /** The device's media database: the images it has indexed, with their folders (buckets). */
    public static class MediaImages extends ReadOnlyProvider {
        /**
         * The list is static, so each test clears it before filling it.
         */
        static final List<File> images = new java.util.ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection but adds two values per row: the parent
            // folder's name, then the path. For example, Artbook/1.png yields a row of Artbook and
            // its full path. A projection of any other length makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File image : images) {
                cursor.addRow(new Object[]{image.getParentFile().getName(), image.getPath()});
            }
            return cursor;
        }
    }

    @Test
    public void theDrawerListsTheImageFolders() throws Exception {
        // Clearing the list drops images left by an earlier test.
        MediaImages.images.clear();
        for (String name : new String[]{"Artbook/1.png", "Artbook/2.png", "Scans/p1.png"}) {
            File image = new File(Environment.getExternalStorageDirectory(), name);
            image.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(image)) {
                out.write(ImgActivityStartTest.png(0xFF00FF00));
            }
            MediaImages.images.add(image);
        }
        // Registering under the media authority makes the app's image queries reach MediaImages.
        Robolectric.buildContentProvider(MediaImages.class).create("media");
        ListActivity activity = ListBrowserTest.start();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        List<String> names = new java.util.ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        // The loop polls until the Scans folder appears, rebuilding the names each round so they
        // reflect the adapter as it is now.
        while (!names.toString().contains("Scans") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ListBrowserTest.idle();
            names.clear();
            android.widget.ListView slides = activity.detailPanel.slideList;
            for (int i = 0; slides.getAdapter() != null && i < slides.getCount(); i++) {
                // Rows are built straight from the adapter with no recycled view, so items off
                // screen are counted too.
                View row = slides.getAdapter().getView(i, null, slides);
                collectTexts(row, names);
            }
        }
        // Each image folder shows with its number of images.
        assertTrue(names.toString(), names.contains("Artbook\n2") && names.contains("Scans\n1"));
    }

    /**
     * The walk is depth-first in child order: each TextView, including subclasses such as Button,
     * adds its text. Views that are neither a TextView nor a ViewGroup add nothing.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
