package app.sort;

import app.archive.FileUtils;
import app.prefs2.FileStatus;

import java.util.ArrayList;

/**
 * Keeps the entries of a document folder search whose display name (getMimeType()) holds the
 * query, ignoring case: the folders (isVisible()) and the archive files, hidden names left out.
 */
public class MediaFilter {

    private final String query;

    public MediaFilter(String query) {
        this.query = query.toLowerCase();
    }

    public FileStatus[] filter(FileStatus[] all) {
        ArrayList<FileStatus> kept = new ArrayList<>();
        for (FileStatus item : all) {
            String name = item.getMimeType();
            if (name.startsWith(".") || !name.toLowerCase().contains(query)) continue;
            if (item.isVisible() || FileUtils.isArchiveFile(name)) kept.add(item);
        }
        return kept.toArray(new FileStatus[kept.size()]);
    }
}
