package app.sort;

import app.prefs2.FileObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the size of a TIFF image from the first image directory of its header, without decoding
 * the pixels.
 */
public class TiffReader {

    private final byte[] data;
    private boolean bigEndian;
    private int width = -1;
    private int height = -1;

    public TiffReader(byte[] data) throws IOException {
        this.data = data;
        parse();
    }

    public TiffReader(InputStream in) throws IOException {
        this(readAll(in));
    }

    public TiffReader(File file) throws IOException {
        this(readFile(file));
    }

    public TiffReader(FileObject file) throws IOException {
        this(readAll(new FileInputStream(file.getFileDescriptor2())));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return "image/tiff";
    }

    private void parse() throws IOException {
        if (data.length < 8) {
            throw new IOException("not a TIFF file");
        }
        if (data[0] == 'I' && data[1] == 'I') {
            bigEndian = false;
        } else if (data[0] == 'M' && data[1] == 'M') {
            bigEndian = true;
        } else {
            throw new IOException("not a TIFF file");
        }
        if (u16(2) != 42) {
            throw new IOException("not a TIFF file");
        }
        int ifd = (int) u32(4);
        int count = u16(ifd);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            int tag = u16(entry);
            int type = u16(entry + 2);
            // SHORT values sit in the first two bytes of the value field, LONG values fill it.
            int value = type == 3 ? u16(entry + 8) : (int) u32(entry + 8);
            if (tag == 256) {
                width = value;
            } else if (tag == 257) {
                height = value;
            }
        }
    }

    private int u16(int pos) throws IOException {
        check(pos, 2);
        int a = data[pos] & 0xff;
        int b = data[pos + 1] & 0xff;
        return bigEndian ? (a << 8) | b : (b << 8) | a;
    }

    private long u32(int pos) throws IOException {
        check(pos, 4);
        long hi = u16(bigEndian ? pos : pos + 2);
        long lo = u16(bigEndian ? pos + 2 : pos);
        return (hi << 16) | lo;
    }

    private void check(int pos, int len) throws IOException {
        if (pos < 0 || pos + len > data.length) {
            throw new IOException("TIFF header cut short");
        }
    }

    private static byte[] readFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
