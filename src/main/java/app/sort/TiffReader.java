/*
 * Checks the byte-order mark and the magic number 42, then walks the entries of the first image
 * directory and keeps the width and height tags whose value is a short or a long. Every read goes
 * through check, so an offset past the data throws IOException instead of an index error. All
 * parsing runs in the constructor, so a reader that was built always holds both sizes at zero or
 * above.
 */
package app.sort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Reads the size of a TIFF image from the first image directory of its header. Data that is not
 * TIFF, or a directory without both sizes, throws IOException.
 */
public class TiffReader {
    private static final int TAG_IMAGE_WIDTH = 256;
    private static final int TAG_IMAGE_LENGTH = 257;
    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;

    private final byte[] data;
    private boolean bigEndian;
    private int width = -1;
    private int height = -1;

    public TiffReader(byte[] data) throws IOException {
        this.data = data;
        parse();
    }

    public TiffReader(File file) throws IOException {
        this(Files.readAllBytes(file.toPath()));
    }

    public TiffReader(InputStream in) throws IOException {
        this(in.readAllBytes());
    }

    public String getMimeType() {
        return "image/tiff";
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void parse() throws IOException {
        if (data.length < 8) {
            throw new IOException("not a TIFF file");
        }
        // II marks little-endian data, so bytes 2A 00 at offset 2 read as 42.
        if (data[0] == 'I' && data[1] == 'I') {
            bigEndian = false;
        } else if (data[0] == 'M' && data[1] == 'M') {
            bigEndian = true;
        } else {
            throw new IOException("not a TIFF file");
        }
        if (readShort(2) != 42) {
            throw new IOException("not a TIFF file");
        }
        // This is the offset of the first directory; a value of 2^31 or more reads as negative and
        // check refuses it.
        int ifd = readInt(4);
        int count = readShort(ifd);
        for (int i = 0; i < count; i++) {
            // Each entry is 12 bytes after the 2-byte count: tag, type, count, then the value
            // field at byte 8.
            int entry = ifd + 2 + i * 12;
            int tag = readShort(entry);
            int type = readShort(entry + 2);
            int value;
            if (type == TYPE_SHORT) {
                value = readShort(entry + 8);
            } else if (type == TYPE_LONG) {
                value = readInt(entry + 8);
            } else {
                // Entries of other types are skipped, and a repeated size tag keeps its last
                // value.
                continue;
            }
            if (tag == TAG_IMAGE_WIDTH) {
                width = value;
            } else if (tag == TAG_IMAGE_LENGTH) {
                height = value;
            }
        }
        if (width < 0 || height < 0) {
            throw new IOException("TIFF without image size");
        }
    }

    private int readShort(int offset) throws IOException {
        check(offset, 2);
        int a = data[offset] & 0xff;
        int b = data[offset + 1] & 0xff;
        return bigEndian ? (a << 8) | b : (b << 8) | a;
    }

    private int readInt(int offset) throws IOException {
        check(offset, 4);
        // The two 16-bit halves are read in the file's byte order: little-endian data keeps the
        // high half at offset+2.
        int hi = readShort(bigEndian ? offset : offset + 2);
        int lo = readShort(bigEndian ? offset + 2 : offset);
        return (hi << 16) | lo;
    }

    private void check(int offset, int length) throws IOException {
        if (offset < 0 || offset + length > data.length) {
            throw new IOException("truncated TIFF header");
        }
    }
}
