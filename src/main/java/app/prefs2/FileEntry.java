package app.prefs2;

/**
 * One step of a copy or move job: type 0 makes the folder at srcPath, 1 copies the file srcPath
 * to dstPath, 2 removes the emptied source folder srcPath after a move.
 */
public class FileEntry {

	public int type;
	public String name;
	public String srcPath;
	public String dstPath;

	public FileEntry(int type, String name, String srcPath, String dstPath) {
		this.type = type;
		this.name = name;
		this.srcPath = srcPath;
		this.dstPath = dstPath;
	}
}
