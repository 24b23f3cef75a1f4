package app.dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decides how a 7z book is opened. A 7z archive is unpacked whole before its pages show, so a
 * large book, or one that must first be fetched from a server, is opened only after the reader
 * agrees.
 */
public class ChoiceDialog {

	/** Answers of showChoice: broken or not a 7z archive, open at once, ask first. */
	public static final int CHOICE_BROKEN = -1;
	public static final int CHOICE_OPEN = 0;
	public static final int CHOICE_ASK = 1;

	/** Source of books on the device's own storage; every other source is a server or a tree. */
	static final int SOURCE_LOCAL = 1;
	/** Books larger than this are unpacked only after the reader agrees. */
	static final long ASK_SIZE = 64L * 1024 * 1024;

	private static final byte[] SIGNATURE = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};

	public interface ArchiveCheckCallback {
		void onChoice(int choice);
	}

	/**
	 * Checks the book at path (size in bytes as listed) and tells the callback CHOICE_BROKEN,
	 * CHOICE_OPEN or CHOICE_ASK.
	 */
	public static void showChoice(int source, String path, String folder, long size, ArchiveCheckCallback callback) {
		if (source != SOURCE_LOCAL) {
			callback.onChoice(CHOICE_ASK);
			return;
		}
		File file = new File(path);
		if (!isSevenZip(file)) {
			callback.onChoice(CHOICE_BROKEN);
			return;
		}
		callback.onChoice(Math.max(size, file.length()) > ASK_SIZE ? CHOICE_ASK : CHOICE_OPEN);
	}

	static boolean isSevenZip(File file) {
		byte[] head = new byte[SIGNATURE.length];
		try (InputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < head.length) {
				int n = in.read(head, read, head.length - read);
				if (n < 0) return false;
				read += n;
			}
		} catch (IOException e) {
			return false;
		}
		for (int i = 0; i < head.length; i++) {
			if (head[i] != SIGNATURE[i]) return false;
		}
		return true;
	}
}
