package app.sort;

import app.archive.FileUtils;
import app.prefs2.FileStatus;

import java.util.ArrayList;

/**
 * Keeps the archive files of a document folder. getMimeType() is the display name and isHidden()
 * tells a file from a folder.
 */
public class ChildMediaFilter {

    public FileStatus[] filter(FileStatus[] all) {
        ArrayList<FileStatus> kept = new ArrayList<>();
        for (FileStatus item : all) {
            if (item.isHidden() && !item.getMimeType().startsWith(".") && FileUtils.isArchiveFile(item.getMimeType())) {
                kept.add(item);
            }
        }
        return kept.toArray(new FileStatus[kept.size()]);
    }
}
