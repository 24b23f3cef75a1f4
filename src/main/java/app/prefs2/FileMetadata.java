/*
 * Plain mutable bean describing a file: each field has a matching getter and setter that store and
 * return the value with no checks or conversion.
 */
package app.prefs2;

public class FileMetadata {

	public String name;
	public String mimeType;
	public String path;
	public String checksum;
	public long lastModified;
	public int depth;
	public boolean hidden;
	public int rank;
	public int kind;

	public String getChecksum() {
		return checksum;
	}

	public long getLastModified() {
		return lastModified;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getPath() {
		return path;
	}

	public int getRank() {
		return rank;
	}

	public int getKind() {
		return kind;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * The argument is stored as-is into hidden, so setHidden(true) makes isHidden() return true
	 * despite the parameter name.
	 */
	public void setHidden(boolean visibility) {
		this.hidden= visibility;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

}
