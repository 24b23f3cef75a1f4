package rar;

import java.nio.ByteBuffer;

public abstract class RarBufferReader {

    /**
     * Reads a uint32 value from the buffer.
     *
     * @param buffer The ByteBuffer from which to read, assumed to be in LITTLE_ENDIAN order.
     * @return The uint32 value as a long.
     * @throws IllegalStateException if the buffer does not contain enough remaining bytes.
     */
    public static long readUInt32(ByteBuffer buffer) {
        if (buffer.remaining() < 4) {
            throw new IllegalStateException("Buffer underflow while reading uint32.");
        }
        // The mask keeps the unsigned value, so 0xFFFFFFFF becomes 4294967295 instead of -1.
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    /**
     * Reads a variable-size integer (VINT) from the buffer. This method advances
     * the buffer's position.
     *
     * @param buffer The ByteBuffer from which to read.
     * @return The decoded VINT as a long.
     * @throws IllegalStateException if the buffer underflows or VINT is malformed (e.g., too long).
     */
    public static long readVint(ByteBuffer buffer) {
        return readVintWithLength(buffer, null); // Pass null if length is not needed
    }

    /**
     * Reads a variable-size integer (VINT) from the buffer.
     * If {@code outLengthArray} is provided and has a capacity of at least 1,
     * the number of bytes read to decode the VINT will be stored in {@code outLengthArray[0]}.
     *
     * @param buffer The ByteBuffer from which to read.
     * @param outLengthArray An optional array of size 1 to store the number of bytes read for the VINT.
     * Can be null if the length is not needed.
     * @return The decoded VINT as a long.
     * @throws IllegalStateException if the buffer underflows or VINT is malformed (e.g., too long).
     */
    public static long readVintWithLength(ByteBuffer buffer, int[] outLengthArray) {
        // Each byte contributes its low 7 bits, least significant group first. For example, bytes
        // 0x96 0x01 give 0x16 + (1 << 7) = 150.
        long result = 0;
        int shift = 0;
        int bytesRead = 0;

        while (buffer.hasRemaining()) {
            byte b = buffer.get();
            result |= (long) (b & 0x7f) << shift;
            shift += 7;
            bytesRead++;

            // The tenth byte shifts by 63, so only its lowest bit can land in the long and any
            // higher bits are lost; an eleventh byte is rejected.
            if (bytesRead > 10) { // At most 10 bytes are accepted for a VINT.
                throw new IllegalStateException("VINT is too long (more than 10 bytes read).");
            }

            if ((b & 0x80) == 0) { // If the most significant bit is not set, this is the last byte
                // The length is written only on success, so after an exception the array keeps its
                // earlier value.
                if (outLengthArray != null && outLengthArray.length > 0) {
                    outLengthArray[0] = bytesRead;
                }
                return result;
            }
        }

        // If we reached here, the buffer finished before the VINT was properly terminated.
        throw new IllegalStateException("Buffer underflow while reading VINT.");
    }
}
