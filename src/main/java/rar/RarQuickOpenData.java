/*
 * Parses consecutive quick-open cache entries from a little-endian buffer until it runs out or an
 * entry looks corrupt, and returns the entries read so far. Each entry is a CRC32, a size VINT,
 * then VINTs for flags, data offset and cached-data size, followed by the cached bytes. The parser
 * compares the parsed length with the declared size and recomputes the CRC, but mismatches are
 * only logged and the entry is still kept. A stopping condition ends the loop without adding the
 * current entry.
 */
package rar;

import app.archive.FileUtils;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RarQuickOpenData {
    long structureCrc32;
    long structureSize;
    int  structureSizeVintLength;
    long flags;

    // Fields read after the flags
    public long dataOffset;
    /**
     * Value of the cached-data size VINT; cachedData holds that many bytes, or an empty array when
     * it is zero.
     */
    long cachedDataSize;
    public byte[] cachedData;

    /**
     * Parses a series of QuickOpenDataCache entries from the provided ByteBuffer.
     * The buffer must contain complete entries. The buffer's position will be
     * advanced after parsing.
     *
     * @param buffer The ByteBuffer containing the data, expected to be in Little-Endian order.
     * @return A list of RarQuickOpenData objects.
     * @throws IllegalStateException if the buffer is malformed or insufficient.
     * @throws IllegalArgumentException if buffer is not in LITTLE_ENDIAN order.
     */
    public static List parseEntries(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer must be in Little-Endian order.");
        }

        List cacheEntries = new ArrayList<>();
        int[] currentVintBytesRead = new int[1]; // To capture VINT length

        while (buffer.hasRemaining()) {
            // Fewer than eight remaining bytes are treated as trailing data, so the loop ends and
            // the entries parsed earlier are returned.
            if (buffer.remaining() < 8) { // StructureCRC32 (4) + StructureSize VINT (min 1) + some min content
                Log.e("debug RarQuickOpenData", "Warning: Not enough bytes remaining (" + buffer.remaining() + ") for a new structure. Stopping parse.");
                break;
            }

            RarQuickOpenData entry = new RarQuickOpenData();

            entry.structureCrc32 = RarBufferReader.readUInt32(buffer);

            // Start of the size VINT, which is also where the CRC-covered range begins, because
            // the CRC field itself has just been consumed.
            int actualContentStartPositionInBuffer = buffer.position();
            entry.structureSize = RarBufferReader.readVintWithLength(buffer, currentVintBytesRead);
            entry.structureSizeVintLength = currentVintBytesRead[0];

            // Start of the content that the declared structure size measures, running from the
            // flags through the end of the cached data.
            int actualContentValueAfterStructureSize = buffer.position();
            entry.flags = RarBufferReader.readVint(buffer);

            entry.dataOffset = RarBufferReader.readVint(buffer);

            entry.cachedDataSize = RarBufferReader.readVint(buffer);

            if (entry.cachedDataSize < 0) {
                 Log.e("debug RarQuickOpenData", "Warning: Negative cachedDataSize (" + entry.cachedDataSize + "). Skipping entry.");
                 break;
            }
            // A cached-data size that would run past the buffer stops parsing before any
            // allocation, so the read below never asks for more bytes than remain.
            if (entry.cachedDataSize > buffer.remaining()) {
                Log.e("debug RarQuickOpenData", "Warning: Declared cachedDataSize (" + entry.cachedDataSize + ") is larger than remaining buffer (" + buffer.remaining() + "). Potentially corrupt. Stopping.");
                if (entry.cachedDataSize > buffer.capacity() - buffer.position()) {
                     Log.e("debug RarQuickOpenData", "Fatal: cachedDataSize exceeds buffer capacity. Stopping.");
                     break;
                }
                break;
            }

            if (entry.cachedDataSize > 0) {
                entry.cachedData = new byte[(int) entry.cachedDataSize];
                try {
                    buffer.get(entry.cachedData);
                } catch (BufferUnderflowException e) {
                    Log.e("debug RarQuickOpenData", "Buffer underflow while reading cachedData. Declared size: " + entry.cachedDataSize + ". Entry corrupt. Stopping.");
                    break;
                }
            } else {
                entry.cachedData = new byte[0];
            }

            int entryEndPositionInBuffer = buffer.position();

            // For example, one-byte flags, offset and size VINTs plus 3 cached bytes give a
            // content length of 6, which must equal structureSize.
            long actualParsedStructureContentLength = entryEndPositionInBuffer - actualContentValueAfterStructureSize;
            if (actualParsedStructureContentLength != entry.structureSize) {
                Log.e("debug RarQuickOpenData", "Warning: Actual parsed content length (from Flags to Data end: " + actualParsedStructureContentLength +
                      ") of QO cache entry does not match declared StructureSize value (" + entry.structureSize + "). Entry: " + entry.toString());
            }

            // The CRC covers everything after the CRC field up to the end of the entry
            long crcDataLength = entryEndPositionInBuffer - actualContentStartPositionInBuffer;

            // A duplicate shares the bytes but has its own position and limit, so reading the CRC
            // range does not move the main buffer away from the next entry.
            ByteBuffer structureSliceForCrc = buffer.duplicate();
            structureSliceForCrc.position(actualContentStartPositionInBuffer).limit(entryEndPositionInBuffer);

            if (crcDataLength >= 0 && crcDataLength <= structureSliceForCrc.remaining()) {
                byte[] dataForCrc = new byte[(int)crcDataLength];
                structureSliceForCrc.get(dataForCrc);

                // java.util.zip.CRC32 returns the unsigned 32-bit value as a long, so it compares
                // directly with the value from readUInt32.
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(dataForCrc);
                long calculatedCrc = crc.getValue();

                if (calculatedCrc != entry.structureCrc32) {
                    Log.e("debug RarQuickOpenData", String.format("QuickOpenDataCache CRC mismatch! Declared: 0x%08X, Calculated: 0x%08X. CRC calculated over %d bytes. Entry: %s",
                            entry.structureCrc32, calculatedCrc, crcDataLength, entry.toString()));
                }
            } else {
                 Log.e("debug RarQuickOpenData", "Error: Invalid crcDataLength ("+crcDataLength+") for CRC calculation. Skipping CRC check for this entry. Entry: "+ entry.toString());
            }

            // Entries reach this point even when the length or CRC checks above have failed.
            cacheEntries.add(entry);
        }
        return cacheEntries;
    }
    @Override
    public String toString() {
        // The hex preview is added only for non-empty cached data of at most 16 bytes.
        return "RarQuickOpenData{" +
               String.format("structureCRC32=0x%08X", structureCrc32) +
               ", structureDeclaredSize(Value)=" + structureSize +
               ", structureSizeVintLength=" + structureSizeVintLength +
               ", flags=" + flags +
               ", offsetToArchivedData=" + dataOffset +
               ", cachedDataSize(Value)=" + cachedDataSize +
               ", cachedDataActualLength=" + (cachedData != null ? cachedData.length : "null") +
               (cachedData != null && cachedData.length > 0 && cachedData.length <= 16 ? // Preview short data
                       ", cachedDataHexPreview=" + FileUtils.bytesToHex(java.util.Arrays.copyOf(cachedData, Math.min(cachedData.length, 16))) : "") +
               '}';
    }
}
