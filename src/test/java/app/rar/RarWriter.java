/*
 * Assembles uncompressed RAR byte images in memory. Each archive is a marker, a main header, then
 * one header per entry with its raw bytes right behind it, and finally an end header. RAR 4
 * headers go through block4, which prefixes a 16-bit CRC and a 7-plus-body size. RAR 5 headers go
 * through block5, which prefixes a CRC32 and a vint-coded length.
 */
package app.rar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Writes stored (method 0) RAR 4 and RAR 5 archives after the format's published description,
 * for the tests. Entries are name and data pairs; null data makes a directory.
 */
public final class RarWriter {
    /**
     * Packs a DOS date into the high 16 bits (year minus 1980 from bit 9, month from bit 5, day in
     * the low five bits) and leaves the time of day zero.
     */
    private static final int DOS_TIME = ((2024 - 1980) << 9 | 1 << 5 | 1) << 16;

    private RarWriter() {
    }

    public static byte[] rar4(Object... nameData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'R', 'a', 'r', '!', 0x1a, 0x07, 0x00});
        block4(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < nameData.length; i += 2) {
            // RAR 4 names use backslashes, yet the reading test expects book/p1.jpg, so slashes
            // come back on reading.
            byte[] name = ((String) nameData[i]).replace('/', '\\').getBytes(StandardCharsets.UTF_8);
            byte[] data = (byte[]) nameData[i + 1];
            boolean directory = data == null;
            data = directory ? new byte[0] : data;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            le(body, data.length, 4);
            le(body, data.length, 4);
            body.write(2);                       // host OS Win32
            le(body, crc(data), 4);
            le(body, DOS_TIME, 4);
            body.write(29);                      // version
            body.write(0x30);                    // store
            le(body, name.length, 2);
            le(body, directory ? 0x10 : 0x20, 4);
            body.writeBytes(name);
            // Flag 0x8000 marks a block with added data whose length is the first body field, the
            // packed size, so the raw bytes written next belong to this entry; directories also
            // set the 0x00e0 bits.
            block4(out, 0x74, 0x8000 | (directory ? 0x00e0 : 0), body.toByteArray());
            out.writeBytes(data);
        }
        block4(out, 0x7b, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    /** A stored RAR 4 file split in two volumes (new numbering), the first holding its first bytes. */
    public static byte[][] rar4Volumes(String name, byte[] data, int first) {
        byte[][] volumes = new byte[2][];
        for (int v = 0; v < 2; v++) {
            byte[] part = v == 0 ? Arrays.copyOf(data, first) : Arrays.copyOfRange(data, first, data.length);
            ByteArrayOutputStream out = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
            out.writeBytes(new byte[] {'R', 'a', 'r', '!', 0x1a, 0x07, 0x00});
            // The first volume's main header adds 0x0100 to the volume and new-numbering bits
            // 0x0011.
            block4(out, 0x73, v == 0 ? 0x0111 : 0x0011, new byte[6]);
            le(body, part.length, 4);
            le(body, data.length, 4);
            body.write(2);
            le(body, crc(v == 0 ? part : data), 4); // a part not last holds its own CRC
            le(body, DOS_TIME, 4);
            body.write(29);
            body.write(0x30);
            le(body, name.length(), 2);
            le(body, 0x20, 4);
            body.writeBytes(name.getBytes(StandardCharsets.UTF_8));
            // 0x0002 says the file continues in the next volume, and 0x0001 says it continues from
            // the previous one.
            block4(out, 0x74, 0x8000 | (v == 0 ? 0x0002 : 0x0001), body.toByteArray());
            out.writeBytes(part);
            // Only the first volume's end block sets 0x0001, saying that another volume follows.
            block4(out, 0x7b, 0x4000 | (v == 0 ? 0x0001 : 0), new byte[0]);
            volumes[v] = out.toByteArray();
        }
        return volumes;
    }

    public static byte[] rar5(Object... nameData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'R', 'a', 'r', '!', 0x1a, 0x07, 0x01, 0x00});
        block5(out, cat(vint(1), vint(0), vint(0)));
        for (int i = 0; i < nameData.length; i += 2) {
            byte[] name = ((String) nameData[i]).getBytes(StandardCharsets.UTF_8);
            byte[] data = (byte[]) nameData[i + 1];
            boolean directory = data == null;
            data = directory ? new byte[0] : data;
            ByteArrayOutputStream crc = new ByteArrayOutputStream();
            if (!directory) le(crc, crc(data), 4);
            // File header: type 2, header flag 0x0002 for a data area of data.length bytes, and
            // file flag 0x0001 for a directory or 0x0004 for a CRC32 placed after the attributes.
            // A zero compression info marks the data as stored, followed by host OS 0 and the name
            // with its length.
            block5(out, cat(vint(2), vint(0x0002), vint(data.length),
                    vint(directory ? 0x0001 : 0x0004), vint(data.length), vint(directory ? 0x10 : 0x20),
                    crc.toByteArray(), vint(0), vint(0), vint(name.length), name));
            out.writeBytes(data);
        }
        block5(out, cat(vint(5), vint(0), vint(0)));
        return out.toByteArray();
    }

    private static void block4(ByteArrayOutputStream out, int type, int flags, byte[] body) {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(type);
        le(rest, flags, 2);
        // The 7 counts the CRC, type, flags and size fields: 2 + 1 + 2 + 2 bytes.
        le(rest, 7 + body.length, 2);
        rest.writeBytes(body);
        // The CRC covers everything after its own field and keeps only the low 16 bits.
        le(out, crc(rest.toByteArray()) & 0xffff, 2);
        out.writeBytes(rest.toByteArray());
    }

    private static void block5(ByteArrayOutputStream out, byte[] fields) {
        // The length counts only the fields, while the CRC written before it also covers the
        // length.
        byte[] head = cat(vint(fields.length), fields);
        le(out, crc(head), 4);
        out.writeBytes(head);
    }

    private static byte[] vint(long n) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        do {
            // Seven bits go into each byte, low bits first, and the top bit is set while more
            // bytes follow: 300 becomes 0xAC and then 0x02.
            b.write((int) (n & 0x7f) | (n > 0x7f ? 0x80 : 0));
            n >>>= 7;
        } while (n != 0);
        return b.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    private static int crc(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return (int) crc.getValue();
    }

    private static void le(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) out.write((int) (v >>> (8 * i)) & 0xff);
    }
}
