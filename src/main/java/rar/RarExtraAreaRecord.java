/*
 * Decodes one record of a RAR header's extra area from a little-endian buffer: a size VINT, a type
 * VINT, then a payload whose length is the size minus the bytes the type VINT took, leaving the
 * buffer just past the record.
 */
package rar;

import app.archive.FileUtils;

import android.util.Log;

import java.nio.ByteBuffer;

public class RarExtraAreaRecord {
    long declaredSize; // Total size of this record starting from type field
    long recordType;
    byte[] data;     // Data after the type field

    public RarExtraAreaRecord(long declaredSize, long recordType, byte[] dataPayload) {
        this.declaredSize = declaredSize;
        this.recordType = recordType;
        this.data = dataPayload;
    }

    public static RarExtraAreaRecord read(ByteBuffer buffer) {
        long declaredRecordSize = RarBufferReader.readVint(buffer);

        int typeFieldStartPosition = buffer.position();
        long recordTypeVal = RarBufferReader.readVint(buffer);
        // The type VINT's byte count comes from the position change, since its value alone does
        // not tell how many bytes it occupied.
        int typeFieldActualLength = buffer.position() - typeFieldStartPosition;

        // For example, a declared size of 5 with a one-byte type leaves a 4-byte payload, while a
        // size of 1 with that type leaves 0 and no payload is read.
        int bytesForDataPayload = (int) (declaredRecordSize - typeFieldActualLength);

        byte[] dataPayloadBytes = null;
        if (bytesForDataPayload > 0) {
            if (buffer.remaining() < bytesForDataPayload) {
                throw new IllegalStateException("Buffer underflow while reading ExtraAreaRecord data. Needed: "
                        + bytesForDataPayload + ", Remaining: " + buffer.remaining()
                        + ". RecordType: " + recordTypeVal);
            }
            dataPayloadBytes = new byte[bytesForDataPayload];
            buffer.get(dataPayloadBytes);
        } else if (bytesForDataPayload < 0) {
            // A negative length, where the size is smaller than the type field, is only logged;
            // the buffer is not moved and the record keeps a null payload.
            Log.e("debug RarExtraAreaRecord", "Warning: Calculated data length for ExtraAreaRecord is negative. RecordType: " + recordTypeVal + ", DeclaredSize: " + declaredRecordSize + ", TypeFieldBytesConsumed: " + typeFieldActualLength);
        }

        return new RarExtraAreaRecord(
                declaredRecordSize,
                recordTypeVal,
                dataPayloadBytes // Null when there is no payload
        );
    }

    @Override
    public String toString() {
        return "RarExtraAreaRecord{"
                + "recordDeclaredSize=" + declaredSize
                + ", type=" + recordType
                + ", dataLength=" + (data != null ? data.length : "null (or 0)")
                + (data != null && data.length > 0 && data.length <= 16 ? ", dataHex=" + FileUtils.bytesToHex(data) : "")
                + '}';
    }
}
