package app.sort;

import app.archive.FileUtils;
import app.prefs2.FileStatus;

import java.util.ArrayList;

/**
 * Keeps the image files of a document folder. getMimeType() is the display name and isHidden()
 * tells a file from a folder.
 */
public class FolderMediaFilter {

    public FileStatus[] filter(FileStatus[] all) {
        ArrayList<FileStatus> kept = new ArrayList<>();
        for (FileStatus item : all) {
            if (item.isHidden() && !item.getMimeType().startsWith(".") && FileUtils.isImageFile(item.getMimeType())) {
                kept.add(item);
            }
        }
        return kept.toArray(new FileStatus[kept.size()]);
    }
}
