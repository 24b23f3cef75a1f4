/*
 * Checks on a background thread whether a list item can be opened, reading its archive type in a
 * different way for each storage source. It sends the result to LoadHandler on the main looper as
 * one message code. After a successful check it may store the item's list index, records the file
 * path as the recent path in the current profile, and starts ArchiveOpenTask on a new thread to
 * write history.
 */
package com.veltazo.comicscreen;

import app.prefs.ComicItem;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import androidx.documentfile.provider.DocumentFile;

import app.prefs2.ItemChooser;


import app.archive.FileUtils;
import app.archive.UriUtils;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

import net.socket.FtpClient;

class LoadItemTask implements Runnable {
    final ListActivity activity;
    final ComicItem item;
    /**
     * When true, LoadHandler.openReader keeps the item's saved page fields instead of resetting
     * them.
     */
    final boolean keepPosition;
    /**
     * Page modes 0 to 3 cause the list index lookup, and mode 11 passes lists and the search key
     * to the reader.
     */
    final int pageMode;
    /**
     * Passed to the reader as singleLists in page mode 11.
     */
    final ArrayList lists;
    /**
     * Sent to the reader as ListPosition.
     */
    final int position;
    /**
     * Created in the constructor on the main looper, so check results are handled on the main
     * thread.
     */
    Handler handler;

    LoadItemTask(ListActivity activity, ComicItem item, boolean keepPosition, int pageMode, ArrayList lists, int position) {
        this.activity = activity;
        this.item = item;
        this.keepPosition = keepPosition;
        this.pageMode = pageMode;
        this.lists = lists;
        this.position = position;
        this.handler = new LoadHandler(this, Looper.getMainLooper());
    }

    @Override
    public void run() {
        DocumentFile docInfo;
        // 0 when the item can be opened, otherwise the string resource of the error
        int resourceStatus = 2131886325;
        // Source 1 is a local path, 2 and 5 use SmbFile or SmbFile from serverManager, 3 is FTP,
        // and 4 is a content Uri stored in folder. Any other source is treated as openable without
        // a check.
        if (this.item.source == 1) {
            File file = new File(this.item.filePath);
            // A missing file sets one error code; an existing file that cannot be read falls
            // through and keeps the initial code from the declaration.
            if (!file.exists()) {
                resourceStatus = 2131886319;
            } else if (file.canRead()) {
                FileUtils.readLocalArchiveType(this.item);
                resourceStatus = 0;
            }
        } else if (this.item.source == 2) {
            try {
                // The SMB server is chosen by item.position; an SmbException, a malformed URL or a
                // missing resource all give the same code, and a missing file gives the same code
                // as a missing local path.
                SmbFile document = new SmbFile(this.item.filePath, this.activity.comicSource.selectSmbServer(this.item.position));
                if (document.exists()) {
                    FileUtils.readSmb1ArchiveType(this.item, document);
                    resourceStatus = 0;
                } else {
                    resourceStatus = 2131886319;
                }
            } catch (SmbException de) {
                resourceStatus = 2131886314;
            } catch (MalformedURLException mue) {
                resourceStatus = 2131886314;
            } catch (Resources.NotFoundException nfe) {
                resourceStatus = 2131886314;
            }
        } else if (this.item.source == 5) {
            try {
                // Same flow as source 2, but with the server from selectSmb2Server and
                // readSmb2ArchiveType.
                SmbFile entry = new SmbFile(this.item.filePath, this.activity.comicSource.selectSmb2Server(this.item.position));
                if (entry.exists()) {
                    FileUtils.readSmb2ArchiveType(this.item, entry);
                    resourceStatus = 0;
                } else {
                    resourceStatus = 2131886319;
                }
            } catch (SmbException ae) {
                resourceStatus = 2131886314;
            } catch (MalformedURLException mue) {
                resourceStatus = 2131886314;
            } catch (Resources.NotFoundException nfe) {
                resourceStatus = 2131886314;
            }
        } else if (this.item.source == 3) {
            // The opening has the shared FTP session to itself: it waits for a cover read in progress.
            synchronized (this.activity.comicSource.getFtpClient()) {
                this.activity.comicSource.prepareFtp();
                // The FTP session is reconnected only when there is no volume info or it belongs
                // to another position; otherwise the existing session is reset and reused.
                if (this.activity.comicSource.getVolumeInfo() == null || this.activity.comicSource.getVolumeInfo().getPosition() != this.item.position) {
                    this.activity.comicSource.connectFtp(this.activity.archivePassword, this.item.position);
                } else {
                    this.activity.comicSource.resetSession();
                }
                FtpClient ftpClient = this.activity.comicSource.getFtpClient();
                ItemChooser pf = new ItemChooser(ftpClient, this.item.filePath);
                // A path that ensureExists rejects gives an error code; for a present container,
                // the archive type is read again only when isExtensionChanged reports a change,
                // and non-containers are accepted as they are.
                if (!pf.ensureExists()) {
                    resourceStatus = 2131886315;
                } else {
                    if (this.item.isContainer) {
                        this.activity.getSharedPreferences(String.valueOf(this.item.id), 0);
                        if (FileUtils.isExtensionChanged(this.activity, this.item.id)) {
                            FileUtils.readFtpArchiveType(this.item, ftpClient);
                        }
                    }
                    resourceStatus = 0;
                }
            }
        } else if (this.item.source == 4) {
            // Source 4 resolves the content Uri from folder, not filePath; an unreadable document
            // sets the same code as the initial value.
            docInfo = UriUtils.getDocumentFile(this.activity, Uri.parse(this.item.folder));
            if (!docInfo.exists()) {
                resourceStatus = 2131886319;
            } else if (!docInfo.canRead()) {
                resourceStatus = 2131886325;
            } else {
                FileUtils.readContentArchiveType(this.activity, this.item);
                resourceStatus = 0;
            }
        } else {
            resourceStatus = 0;
        }

        // The list index is looked up only after success, for non-containers in page modes 0, 1, 2 or
        // 3.
        if (resourceStatus == 0 && !this.item.isContainer && (this.pageMode == 0 || this.pageMode == 1 || this.pageMode == 2 || this.pageMode == 3)) {
            // The index is stored in status, which openReader copies into pageIndex for
            // non-containers.
            this.item.status = FileUtils.findItemIndex(this.activity, this.item.source, this.item.category, this.item.fileName, this.activity.sortField, this.activity.comicSource);
        }

        // The status goes to the main thread first, so setting the recent path and writing history
        // may overlap with opening the reader.
        this.handler.sendEmptyMessage(resourceStatus);
        if (resourceStatus == 0) {
            this.activity.currentProfile.setMenuRecentPath(this.item.filePath);
            new Thread(new ArchiveOpenTask(this)).start();
        }
    }
}
