package app.dialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Decides how a 7z book is opened: refused when it is no readable 7z archive, opened at once, or
 * opened after its password is asked for. A 7z archive whose coders include AES needs the
 * password; the coders are listed in the archive's end header, in the clear even when the header
 * itself is packed and encrypted.
 */
public class ChoiceDialog {

	/** Answers of showChoice: broken or not a 7z archive, open at once, ask for the password. */
	public static final int CHOICE_BROKEN = -1;
	public static final int CHOICE_OPEN = 0;
	public static final int CHOICE_PASSWORD = 1;

	/** Source of books on the device's own storage; the others are read by their loaders. */
	static final int SOURCE_LOCAL = 1;

	private static final byte[] SIGNATURE = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};
	/** The 7z coder id of AES-256 + SHA-256. */
	private static final byte[] AES_CODER = {0x06, (byte) 0xF1, 0x07, 0x01};
	/** End headers larger than this are not searched; such archives are taken as unencrypted. */
	private static final long MAX_HEADER = 16L * 1024 * 1024;

	public interface ArchiveCheckCallback {
		void onChoice(int choice);
	}

	/** Checks the book at path and tells the callback CHOICE_BROKEN, CHOICE_OPEN or CHOICE_PASSWORD. */
	public static void showChoice(int source, String path, String folder, long size, ArchiveCheckCallback callback) {
		if (source != SOURCE_LOCAL) {
			callback.onChoice(CHOICE_OPEN);
			return;
		}
		callback.onChoice(check(new File(path)));
	}

	static int check(File file) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] start = new byte[32];
			in.readFully(start);
			for (int i = 0; i < SIGNATURE.length; i++) {
				if (start[i] != SIGNATURE[i]) return CHOICE_BROKEN;
			}
			long offset = readLong(start, 12), length = readLong(start, 20);
			if (offset < 0 || length < 0 || 32 + offset + length > in.length()) return CHOICE_BROKEN;
			if (length > MAX_HEADER) return CHOICE_OPEN;
			byte[] header = new byte[(int) length];
			in.seek(32 + offset);
			in.readFully(header);
			return contains(header, AES_CODER) ? CHOICE_PASSWORD : CHOICE_OPEN;
		} catch (IOException e) {
			return CHOICE_BROKEN;
		}
	}

	private static long readLong(byte[] b, int at) {
		long value = 0;
		for (int i = 7; i >= 0; i--) value = (value << 8) | (b[at + i] & 0xFF);
		return value;
	}

	private static boolean contains(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return true;
		}
		return false;
	}
}
