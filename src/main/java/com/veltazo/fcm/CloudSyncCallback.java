/*
 * Syncs a local folder with files kept in Google Drive's app data space, and keeps a separate
 * TokenList folder whose file names are read back as a set. Before any Drive call,
 * initDriveService must build the shared drive client from a token, either directly through
 * testConnection or through signInSilently once authorization succeeds. Work is expressed as Drive
 * query strings, and bulk deletes and downloads run in parallel through runAll. syncFromDrive
 * downloads recent files and prunes the local folder to match them, while uploadFile replaces a
 * remote file that has the same name.
 */
package com.veltazo.fcm;

import N1.b_2;

import app.reader.PathUtils;

import android.content.Context;
import android.content.IntentSender;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.api.client.http.HttpRequestInitializer;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import com.google.auth.oauth2.GoogleCredentials;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import t2.g_2;
import t2.h_2;
import t2.l_2;

public class CloudSyncCallback {

    /**
     * Null until initDriveService runs, and every Drive method dereferences it.
     */
    private Drive drive;
    private Context context;
    /**
     * Passed to L() on every list request in this class, and compared in getComicFolderId and
     * getTokenListFolderId.
     */
    private String spaceName ="appDataFolder";
    private String scopeUrl ="https://www.googleapis.com/auth/drive.appdata";
    private List scopes =Collections.singletonList(new Scope(scopeUrl));
    private AuthorizationRequest authRequest;
    private N1.a_2 signInClient;

    public CloudSyncCallback(Context context) {
        this.context = context;
        // The authorization request and client are built once here and reused by signIn,
        // requestSignIn and signInSilently.
        authRequest = AuthorizationRequest.q().g(scopes).b();
        signInClient = N1.c_2.a(context);

    }

    public interface SignInCallback {
        void onResolution(IntentSenderRequest request);
        void onFailure();
        void onUnresolved();
    }

    public interface SyncCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Matches untrashed non-folder files whose name equals any entry in set, joined with "or"
     * inside parentheses: {"a","b"} gives "... and (name='a' or name='b')", in the set's iteration
     * order.
     */
    private String buildNameQuery(HashSet set) {

        String query;

        if (set.isEmpty()) {
            query = "mimeType!='application/vnd.google-apps.folder' and trashed=false" +
                    " and name=" + null;
        } else {

            StringJoiner namesJoiner = new StringJoiner(" or ", "(", ")");
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                namesJoiner.add("name=" + "'" + escapeQuery(name) + "'");
            }
            query = "mimeType!='application/vnd.google-apps.folder' and trashed=false" +
                    " and " + namesJoiner.toString();
        }
        return query;
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private String escapeQuery(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; reversing the order would double the
        // backslash added for each quote. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Writes into tmp_<name> in the same folder, stamps that file with the remote time and then
     * renames it to the final name, so the final name appears only once the content is complete.
     */
    private void downloadFile(File f1, String path) throws IOException {

        String id = f1.getId();
        String name = f1.getName();
        String fullpath = path + "/" + name;
        String temppath = path + "/tmp_" + name;
        long miliseconds = f1.getModifiedTime().getValue();
        java.io.File finalFile = new java.io.File(fullpath);
        java.io.File tempFile = new java.io.File(temppath);

        // Skip the download when the local copy has about the same modification time
        if (finalFile.exists() && Math.abs(miliseconds - finalFile.lastModified())<=10000) {
            // Example: a remote time of 1,000,000 ms and a local time of 992,000 ms differ by
            // 8,000, which is within 10,000, so nothing is fetched; a 12,000 ms gap downloads the
            // file again.
            return;
        }

        try (FileOutputStream fos = new FileOutputStream(tempFile.getPath())) {
            drive.files().get(id).executeMediaAndDownloadTo(fos);
        }
        // Copying the remote time onto the local file makes the comparison above match on the next
        // sync.
        tempFile.setLastModified(miliseconds);
        tempFile.renameTo(finalFile);
    }

    /**
     * Runs all tasks on a pool sized to the processor count plus one, and waits because invokeAll
     * returns only after every task has finished. An exception thrown by a task stays in its
     * Future and is not rethrown here.
     */
    private void runAll(List callables) {

        try {
            ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()+1);
            executorService.invokeAll(callables);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every non-folder file directly under the comic folder, using one parallel task per
     * file.
     */
    public void clearFolder() throws IOException {

        String folderId = getComicFolderId();
        String query ="mimeType != 'application/vnd.google-apps.folder' and '" + folderId + "' in parents" +
                " and trashed = false";
        FileList result =  (FileList) drive.files().list().setQ(query).setSpaces(spaceName).setFields("files(id)").execute();
        List<Callable<Void>> callbacks = new ArrayList<>();

        for (File file : (List<File>) result.getFiles()) {
            callbacks.add(() -> {
                        drive.files().delete(file.getId()).execute();
                        return null;
                    });
        }

        runAll(callbacks);
    }

    /**
     * Creates an empty text file with this name in the folder only when no untrashed file of that
     * name is already there, so repeated calls add no duplicates. An IOException is printed and
     * swallowed.
     */
    public void createTextFile(String folderId, String name) {

        try {

            String query= "'" + folderId + "' in parents" +
                    " and trashed=false" +
                    " and name='" + escapeQuery(name) + "'";

            FileList result =  (FileList) drive.files().list().setQ(query).setSpaces(spaceName).setFields("files(id, name)").execute();

            if (result.getFiles().size() <= 0) {

                File fileMetadata = new File();
                fileMetadata.setMimeType("text/plain");
                fileMetadata.setName(name);
                fileMetadata.setParents(Collections.singletonList(folderId));
                drive.files().create(fileMetadata).setFields("id").execute();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deleteFile(String fileId) {
        try {
            drive.files().delete(fileId).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFilesByNames(HashSet set) throws IOException {

        // An empty set returns here, so no query is sent.
        if (set.isEmpty()) {
            return;
        }

        String query = buildNameQuery(set);
        FileList result =  (FileList) drive.files().list().setQ(query).setSpaces(spaceName).setFields("files(id, name)")
                .execute();
        List<Callable<Void>> callbacks = new ArrayList<>();

        // Each matching file is deleted in its own task. Matching uses exact names across the
        // whole space, with no folder constraint.
        for (File file : (List<File>) result.getFiles()) {
            callbacks.add(() -> {
                drive.files().delete(file.getId()).execute();
                return null;
            });
        }

        runAll(callbacks);
    }

    /**
     * Mirrors the Drive folder into the local sync path: recent files are downloaded, older ones
     * are deleted from Drive, and afterwards any local file whose name was not recorded is
     * deleted.
     */
    public void syncFromDrive() throws IOException {

        java.util.Set set = Collections.synchronizedSet(new HashSet());
        AtomicInteger done = new AtomicInteger();

        Calendar calendar = Calendar.getInstance();
        // The cut-off is one year before now; a file whose timestamp is later than this is kept.
        calendar.add(Calendar.YEAR, -1);

        String path = PathUtils.getCloudSyncPath(context);

        String folderId = getComicFolderId();
        String query ="mimeType != 'application/vnd.google-apps.folder' and '" + folderId + "' in parents" +
                " and trashed = false";

        FileList result =  (FileList) drive.files().list().setQ(query).setSpaces(spaceName)
                .setFields("files(id, name, createdTime, modifiedTime, size)")
                .setOrderBy("modifiedTime desc")
                .setPageSize(1000)
                .execute();

        List<Callable<Void>> callbacks = new ArrayList<>();

        // Files modified within the last year are downloaded, older ones are deleted from Drive
        for (File file : (List<File>) result.getFiles()) {
            callbacks.add(() -> {

                if (file.getModifiedTime().getValue() > calendar.getTimeInMillis()) {
                    downloadFile(file, path);
                    // A name is recorded only after downloadFile returns, and a file skipped
                    // because its time already matches still counts as present.
                    set.add(file.getName());
                }  else {
                    drive.files().delete(file.getId()).execute();
                }
                done.incrementAndGet();
                return null;
            });
        }

        runAll(callbacks);

        if (done.get() != callbacks.size()) {
            throw new IOException("Sync did not complete");
        }

        // This runs after runAll has waited for every task, so set already holds every kept name
        // before local pruning starts.
        java.io.File f1 = new java.io.File(path);
        java.io.File[] files = f1.listFiles();

        if (files != null) {
            for (java.io.File file : files) {
                if (!set.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns "appDataFolder" as the parent id when working in the app data space. Otherwise it
     * finds a folder named comicscreen, ignoring case, or creates one, and returns null on
     * IOException.
     */
    public String getComicFolderId() {
        if (spaceName.equals("appDataFolder")) {
            return "appDataFolder";
        }

        String foldername = "comicscreen";

        try {

            String query = "mimeType='" + "application/vnd.google-apps.folder" + "'" +
                    " and trashed=false" +
                    " and name='" + foldername + "'";

            FileList result = (FileList) drive.files().list().setQ(query).setSpaces(spaceName)
                    .setFields("files(id, name)")
                    .execute();

            for (File file : (List<File>) result.getFiles()) {
                if (file.getName().equalsIgnoreCase(foldername)) {
                    return file.getId();
                }
            }

            File fileMetadata = new File();
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            fileMetadata.setName(foldername);

            if (spaceName.equals("appDataFolder")) {
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            }

            File file = (File) drive.files().create(fileMetadata)
                    .setFields("id")
                    .execute();

            return file.getId();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches the whole space for a non-folder file with this name. It returns the m() value of
     * the first result whose name equals name when case is ignored, or null when nothing matches
     * or the request fails.
     */
    public String findFileId(String name) {
        try {

            String query ="mimeType!='application/vnd.google-apps.folder' and trashed=false and name='" + escapeQuery(name) + "'";

            FileList result = (FileList) drive.files().list().setQ(query).setSpaces(spaceName)
                    .setFields("files(id, name)")
                    .execute();

            for (File file : (List<File>) result.getFiles()) {
                if (file.getName().equalsIgnoreCase(name)) {
                    return file.getId();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the first folder named TokenList, ignoring case, or creates it with the app data space
     * as its parent when spaceName is that space. Returns null on IOException.
     */
    public String getTokenListFolderId() {

        String foldername = "TokenList";

        try {

            String query = "mimeType='" + "application/vnd.google-apps.folder" + "'" +
                    " and trashed=false" +
                    " and name='" + foldername + "'";

            FileList result = (FileList) drive.files().list().setQ(query).setSpaces(spaceName)
                    .setFields("files(id, name)")
                    .execute();

            for (File file : (List<File>) result.getFiles()) {
                if (file.getName().equalsIgnoreCase(foldername)) {
                    return file.getId();
                }
            }

            File fileMetadata = new File();
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            fileMetadata.setName(foldername);

            if (spaceName.equals("appDataFolder")) {
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            }

            File file = (File) drive.files().create(fileMetadata)
                    .setFields("id")
                    .execute();

            return file.getId();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the client from account and returns true only when one list request completes without
     * throwing; the result itself is not inspected. This request uses the "drive" space rather
     * than spaceName.
     */
    public boolean testConnection(String account) {
        initDriveService(account);
        try {
            FileList result = (FileList) drive.files().list().setQ("trashed=false").setSpaces("drive")
                    .setPageSize(1)
                    .setFields("files(id, name)")
                    .execute();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Requests authorization and reports the outcome through callback: onResolution with a
     * launchable request when A() is true, onUnresolved otherwise, and onFailure when the task
     * fails.
     */
    public void signIn(ActivityResultLauncher launcher, SignInCallback callback) {

        l_2 task = signInClient.b(authRequest);

        task.g(new h_2() {

            @Override
            public void a(Object object) {
                handleResult((b_2) object);
            }

            public void handleResult(b_2 result) {
                if (result.A()) {
                    IntentSender intentSender = result.v()
                            .getIntentSender();
                    IntentSenderRequest request = new IntentSenderRequest.Builder(intentSender).build();
                    callback.onResolution(request);
                } else {
                    callback.onUnresolved();
                }

            }
        });

        task.e(new g_2() {

            @Override
            public void d(Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * Makes the same request as signIn but launches the resulting IntentSenderRequest directly.
     * Nothing happens when A() is false or launcher is null, and a failed task is not reported
     * because no failure listener is attached.
     */
    public void requestSignIn(ActivityResultLauncher launcher) {

        l_2 task = signInClient.b(authRequest);

        task.g(new h_2() {

            @Override
            public void a(Object object) {
                handleResult((b_2) object);
            }

            public void handleResult(b_2 result) {
                if (result.A()) {
                    IntentSender intentSender = result.v()
                            .getIntentSender();
                    IntentSenderRequest request = new IntentSenderRequest.Builder(intentSender).build();
                    if (launcher != null) {
                        launcher.launch(request);
                    }
                }

            }
        });
    }

    public void clearToken(String token) {
        try {
            L1.b_2.a(context, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared drive client. On API level 34 and above the credential is built from the
     * token through a separate path; below that level a GoogleCredential holds the token. Either
     * way, the client uses a new NetHttpTransport and GsonFactory.
     */
    public void initDriveService(String token) {
        HttpRequestInitializer credential;

        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = new GsonFactory();

        if (Build.VERSION.SDK_INT >= 34) {
            GoogleCredentials wrapper =  GoogleCredentials.create(com.google.auth.oauth2.AccessToken.newBuilder().setTokenValue(token).build());
            credential = new com.google.auth.http.HttpCredentialsAdapter(wrapper);
        } else {
            credential=new GoogleCredential.Builder().setTransport(transport)
                    .setJsonFactory(GsonFactory.getDefaultInstance())
                    .build()
                    .setAccessToken(token);
        }

        drive = new Drive.Builder(transport, jsonFactory, credential)
                .setApplicationName("ComicScreen")
                .setRootUrl(System.getProperty("comicscreen.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    public void signOut() {
        N1.c_2.b(context).f();
    }

    /**
     * When A() is true, the case that signIn turns into an intent request, this reports onFailure.
     * Otherwise the value from q() goes to initDriveService before onSuccess, so Drive calls are
     * ready by the time onSuccess runs; callback may be null.
     */
    public void signInSilently(SyncCallback callback) {

        l_2 task = signInClient.b(authRequest);

        task.g(new h_2() {

            @Override
            public void a(Object object) {
                handleResult((b_2) object);
            }

            public void handleResult(b_2 result) {
                if (result.A()) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else {
                    String token = result.q();
                    initDriveService(token);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        });

        task.e(new g_2() {

            @Override
            public void d(Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });

    }

    /**
     * Returns the names of files in the TokenList folder from a single request. Duplicate names
     * collapse into one entry, and the HashSet loses the requested order.
     */
    public HashSet listFileNames() throws IOException {

        String folderId = getTokenListFolderId();
        String query ="'" + folderId + "' in parents" +
                " and trashed = false";
        FileList result =  (FileList) drive.files().list().setQ(query).setSpaces(spaceName)
                .setFields("files(id, name, createdTime, modifiedTime, size)")
                .setOrderBy("modifiedTime desc")
                .setPageSize(1000)
                .execute();

        HashSet set = new HashSet();

        for (File file : (List<File>) result.getFiles()) {
            set.add(file.getName());
        }

        return set;
    }

    /**
     * Replaces a file of the same name in the comic folder: the first match is deleted and a new
     * file is created carrying the local modification time, which downloadFile later compares
     * against. When no match exists, it simply creates the file.
     */
    public void uploadFile(java.io.File f1) throws IOException {

        String folderId = getComicFolderId();

        String query = "name = '" + escapeQuery(f1.getName()) + "' and '" + folderId + "' in parents" +
                " and trashed = false";

        Drive.Files.List mdf = drive.files().list();
        mdf.setQ(query);
        mdf.setSpaces(spaceName);
        FileList result = (FileList) mdf.execute();
        File metadata = new File();
        metadata.setName(f1.getName());
        metadata.setParents(Collections.singletonList(folderId));
        metadata.setModifiedTime(new DateTime(f1.lastModified()));
        FileContent mediaContent = new FileContent("application/xml", f1);

        if (result.getFiles().size() > 0) {
            drive.files().delete(((File) result.getFiles().get(0)).getId()).execute();
            drive.files().create(metadata, mediaContent).execute();
        }  else {
            drive.files().create(metadata, mediaContent).execute();
        }
    }
}
