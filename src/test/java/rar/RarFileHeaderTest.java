/*
 * Builds a RAR 5 file header block by hand and checks that RarFileHeader.parse reads its fields
 * back. The block has vint fields, little-endian four-byte fields, one extra record and a UTF-8
 * name. The test also checks that parse consumes the whole block and converts it to a FileHeaderN
 * whose offset and sizes reach the next block. Further cases cover multi-byte vints, a truncated
 * name and a buffer in big-endian order.
 */
package rar;

import com.veltazo.compression.ndkrar.FileHeaderN;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

/** A RAR 5 file header block, laid out as the format describes it, read back field by field. */
public class RarFileHeaderTest {

    /**
     * Writes seven bits at a time, lowest first, setting the top bit on every byte but the last;
     * 200 becomes 0xC8 then 0x01. Zero still writes one byte, because the body runs before the
     * test.
     */
    private static void vint(ByteArrayOutputStream out, long v) {
        do {
            int b = (int) (v & 0x7f);
            v >>>= 7;
            out.write(v != 0 ? b | 0x80 : b);
        } while (v != 0);
    }

    /**
     * Four bytes, least significant first.
     */
    private static void u32(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 4; i++) out.write((int) (v >>> (8 * i)) & 0xff);
    }

    /** A file header with an extra area (one record) and a data area; dirFlag marks a folder. */
    private static byte[] fileHeader(String name, long dataSize, long unpacked, int dirFlag) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        vint(extra, 1 + 8);        // record size: the type and its data
        vint(extra, 3);            // file time record
        // Eight distinct bytes, checked back as the record's data.
        for (int i = 0; i < 8; i++) extra.write(0x10 + i);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        vint(body, 2);             // file header
        vint(body, 0x0003);        // extra area and data area follow
        // The extra area's size is written before the name, though its bytes come last, so the
        // extra area is built first to know its size.
        vint(body, extra.size());
        vint(body, dataSize);
        vint(body, 0x0006 | dirFlag); // mtime and data CRC present
        vint(body, unpacked);
        vint(body, 0x20);          // attributes
        // Modification time and data CRC are fixed four-byte fields, present because of the flags
        // above.
        u32(body, 1700000000L);
        u32(body, 0xCAFEBABEL);
        vint(body, 0);             // stored
        vint(body, 1);             // Unix
        vint(body, nameBytes.length);
        body.write(nameBytes, 0, nameBytes.length);
        // The extra area ends the header body, after the name.
        body.write(extra.toByteArray(), 0, extra.size());

        ByteArrayOutputStream block = new ByteArrayOutputStream();
        u32(block, 0x12345678L);   // header CRC, not checked here
        // The size covers the body only, not the CRC or this size field itself.
        vint(block, body.size());
        block.write(body.toByteArray(), 0, body.size());
        return block.toByteArray();
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void readsNameSizesFlagsAndExtraRecords() {
        byte[] block = fileHeader("vol1/page 01.png", 300, 200, 0);
        ByteBuffer buffer = le(block);
        RarFileHeader h = RarFileHeader.parse(buffer);

        // parse must leave the buffer just past the block, and the physical size counts the CRC
        // and size field as well as the body.
        assertEquals(block.length, buffer.position());
        assertEquals(block.length, h.headerPhysicalSize);
        assertEquals(2, h.headerType);
        assertTrue(h.hasExtraArea());
        assertTrue(h.hasDataArea());
        assertTrue(h.hasModificationTime());
        assertTrue(h.hasDataCrc());
        assertFalse(h.isDirectory());
        assertEquals(300, h.dataSize);
        assertEquals(200, h.unpackedSize);
        assertEquals(1700000000L, h.modificationTime);
        assertEquals(0xCAFEBABEL, h.dataCrc32);
        assertEquals(1, h.hostOs);
        assertEquals("vol1/page 01.png", new String(h.name, StandardCharsets.UTF_8));
        assertEquals(1, h.extraAreaRecords.size());
        RarExtraAreaRecord record = (RarExtraAreaRecord) h.extraAreaRecords.get(0);
        assertEquals(3, record.recordType);
        // declaredSize is the record size as written: one type byte plus eight data bytes.
        assertEquals(9, record.declaredSize);
        assertArrayEquals(new byte[] {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17}, record.data);

        // 8 is passed as the block's offset in the file; the assert below adds it to the header
        // and data sizes.
        FileHeaderN n = h.toFileHeader(new FileHeaderN("", 0, 0, 0, 0, 0, false, false, false, false), 8);
        assertEquals("vol1/page 01.png", n.getHeaderName());
        assertFalse(n.isDirectory());
        // The scanner finds the next block after this header and its data.
        assertEquals(8 + block.length + 300, n.getHeaderOffset() + n.getHeaderHdSize() + n.getHeaderPackSize());
    }

    @Test
    public void aLargeNameLengthNeedsMultiByteVints() {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 200; i++) name.append('x');
        // 2^33 needs 34 bits, so five vint bytes, and the 200-byte name length needs two; flag
        // 0x0001 marks a folder.
        RarFileHeader h = RarFileHeader.parse(le(fileHeader(name.toString(), 1L << 33, 5, 0x0001)));
        assertEquals(200, h.nameLength);
        assertEquals(1L << 33, h.dataSize);
        assertTrue(h.isDirectory());
    }

    @Test(expected = IllegalStateException.class)
    public void aNameCutShortIsRejected() {
        byte[] block = fileHeader("page.png", 1, 1, 0);
        // Drop the extra area and the last letters of the name.
        byte[] cut = java.util.Arrays.copyOf(block, block.length - 9 - 2 - 3);
        RarFileHeader.parse(le(cut));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBigEndianBufferIsRefused() {
        // ByteBuffer.wrap gives big-endian order by default; parse must refuse it rather than
        // misread the little-endian fields.
        RarFileHeader.parse(ByteBuffer.wrap(fileHeader("a", 1, 1, 0)));
    }
}
