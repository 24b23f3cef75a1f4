package rar;

import android.util.Log;

import com.veltazo.compression.ndkrar.FileHeaderN;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RarFileHeader {

    long headerCrc32;
    long headerSize;
    int headerSizeVintLength;
    public long headerType;
    long headerFlags;

    // Optional fields, present depending on the header flags
    long extraAreaSize; // Size of extra area data if present
    public long dataSize; // Size of data area (packed size) if present

    long fileFlags;
    long unpackedSize;
    long attributes;
    long modificationTime;
    long dataCrc32;
    long compressionInfo;
    long hostOs;
    long nameLength;
    byte[] name;
    List extraAreaRecords = new ArrayList<>();
    long headerPhysicalSize;

    /**
     * Parses a RAR header from the provided ByteBuffer.
     * The buffer must contain the complete header block.
     * The buffer's position will be advanced to the end of the parsed header.
     *
     * @param buffer The ByteBuffer containing the header data, expected to be in Little-Endian order.
     * @return A RarFileHeader object populated with the parsed data.
     * @throws IllegalStateException if the buffer is malformed or insufficient.
     */
    public static RarFileHeader parse(ByteBuffer buffer) {
        // All fixed-width fields are read with getInt, which follows the buffer's byte order, so a
        // big-endian buffer would misread the CRCs.
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer must be in Little-Endian order to parse RAR header.");
        }

        RarFileHeader header = new RarFileHeader();

        // Array to capture number of bytes consumed by VINT reader
        int[] vintBytesRead = new int[1];
        // Kept so the total bytes consumed can be checked against headerPhysicalSize at the end.
        int initialBufferPosition = buffer.position();

        // 1. Parse common fields
        header.headerCrc32 = readUInt32(buffer);
        // The length of this VINT is captured because headerSize counts only the bytes after it,
        // and the physical size must add the VINT back.
        header.headerSize = readVintWithLength(buffer, vintBytesRead);
        header.headerSizeVintLength = vintBytesRead[0];

        // Position where the header content starts (right after the headerSize VINT)
        int offsetToEndOfContent = buffer.position();

        // Order is fixed: type, flags, then the optional extra-area size and data size, each
        // present only when its flag bit is set.
        header.headerType = readVint(buffer);
        header.headerFlags = readVint(buffer);

        // Check if extra area exists (Flag 0x0001)
        if (header.hasExtraArea()) {
            header.extraAreaSize = readVint(buffer);
        } else {
            header.extraAreaSize = 0;
        }

        // Check if data area exists (Flag 0x0002)
        if (header.hasDataArea()) {
            header.dataSize = readVint(buffer);
        } else {
            header.dataSize = 0;
        }

        // 2. Parse type-specific fields (for File/Service headers)
        if (header.headerType == 2 || header.headerType == 3) { // Type 2: File Header, Type 3: Service Header
            header.fileFlags = readVint(buffer);
            header.unpackedSize = readVint(buffer);
            header.attributes = readVint(buffer);

            // The mtime and data CRC are fixed 4-byte fields rather than VINTs, and they are read
            // only when their fileFlags bits are set.
            if (header.hasModificationTime()) {
                header.modificationTime = readUInt32(buffer);
            } else {
                header.modificationTime = 0;
            }

            if (header.hasDataCrc()) {
                header.dataCrc32 = readUInt32(buffer);
            } else {
                header.dataCrc32 = 0;
            }

            header.compressionInfo = readVint(buffer);
            header.hostOs = readVint(buffer);
            header.nameLength = readVint(buffer);

            if (header.nameLength > 0) {
                // The length is checked before the cast to int so that an oversized name throws
                // here instead of allocating.
                if (buffer.remaining() < header.nameLength) {
                    throw new IllegalStateException("Buffer underflow while reading name. Needed: "
                            + header.nameLength + ", Remaining: " + buffer.remaining());
                }
                header.name = new byte[(int) header.nameLength];
                buffer.get(header.name);
            } else {
                header.name = new byte[0];
            }
        } else if (header.hasExtraArea()) {
            // Type-specific fields of other header types are not parsed; the extra area sits at
            // the end of the header, so jump to its start.
            buffer.position(offsetToEndOfContent + (int) (header.headerSize - header.extraAreaSize));
        }

        // 3. Parse extra area records if present
        if (header.hasExtraArea() && header.extraAreaSize > 0) {
            int extraAreaDataStartPosition = buffer.position();
            // The end of the extra area is fixed before the loop, so every exit path can
            // resynchronise the position to it.
            int extraAreaDataEndPosition = extraAreaDataStartPosition + (int) header.extraAreaSize;

            while (buffer.position() < extraAreaDataEndPosition) {
                // Fewer than 2 bytes cannot hold both a size VINT and a type VINT, so the rest is
                // skipped.
                if (extraAreaDataEndPosition - buffer.position() < 2) {
                    Log.e("debug RarFileHeader", "Warning: Insufficient bytes in extra area for a new record. Skipping rest. Pos: " + buffer.position() + ", ExpectedEnd: " + extraAreaDataEndPosition);
                    buffer.position(extraAreaDataEndPosition);
                    break;
                }

                // A bad record drops the rest of the extra area but keeps the header parse alive
                // by jumping to the area's end.
                try {
                    RarExtraAreaRecord record = RarExtraAreaRecord.read(buffer);
                    header.extraAreaRecords.add(record);
                } catch (Exception e) {
                    Log.e("debug RarFileHeader", "Error parsing an extra area record: " + e.getMessage() + ". Skipping rest of extra area.");
                    buffer.position(extraAreaDataEndPosition);
                    break;
                }
            }

            // An overshoot is only logged and not rewound, so later reads start past the declared
            // area.
            if (buffer.position() > extraAreaDataEndPosition) {
                Log.e("debug RarFileHeader", "Warning: Buffer overshot expected end of extra area. Pos: " + buffer.position() + ", ExpectedEnd: " + extraAreaDataEndPosition);
            }
            if (buffer.position() < extraAreaDataEndPosition) {
                Log.e("debug RarFileHeader", "Warning: Buffer did not reach expected end of extra area. Pos: " + buffer.position() + ", ExpectedEnd: " + extraAreaDataEndPosition);
                buffer.position(extraAreaDataEndPosition);
            }
        }

        // headerPhysicalSize is CRC (4) + headerSize VINT length + value of headerSize field
        // The "headerSize" field's VINT consists of 'headerSizeVintLength' bytes.
        header.headerPhysicalSize = 4 + header.headerSizeVintLength + header.headerSize;

        // Fields left unparsed are skipped so the buffer ends at the declared header end.
        if (buffer.position() - offsetToEndOfContent < header.headerSize) {
            buffer.position(offsetToEndOfContent + (int) header.headerSize);
        }

        int finalBufferPosition = buffer.position();
        long actualContentSizeParsed = finalBufferPosition - offsetToEndOfContent;

        // Mismatches are only logged; the header is still returned with the buffer at its parsed
        // position.
        if (actualContentSizeParsed != header.headerSize) {
            Log.e("debug RarFileHeader", "Warning: Bytes consumed for header content (" + actualContentSizeParsed
                    + ") do not match declared headerSize value (" + header.headerSize + "). "
                    + "Possible parsing error or malformed header.");
        }

        long totalConsumedDuringParse = finalBufferPosition - initialBufferPosition;
        if (totalConsumedDuringParse != header.headerPhysicalSize) {
            Log.e("debug RarFileHeader", "Warning: Total physically consumed bytes for header ("
                    + totalConsumedDuringParse + ") do not match calculated headerPhysicalSizeOnDisk ("
                    + header.headerPhysicalSize + ").");
        }

        return header;
    }

    // --- Helper methods ---
    // These delegate to RarBufferReader

    private static long readUInt32(ByteBuffer buffer) {
        return RarBufferReader.readUInt32(buffer);
    }

    private static long readVint(ByteBuffer buffer) {
        // This basic 'readVint' does not capture bytes read.
        // The caller (parse method) will use the version that captures bytes read.
        // For flags/sizes, the number of bytes read from stream isn't directly tracked
        // here as headerPhysicalSize is calculated using the total headerSizeVintLength.
        return RarBufferReader.readVintWithLength(buffer, null); // Pass null if count not needed
    }

    private static long readVintWithLength(ByteBuffer buffer, int[] bytesReadCount) {
        return RarBufferReader.readVintWithLength(buffer, bytesReadCount);
    }
    /**
     * packSize is set to the header block size and unpSize to the data area size. Encryption,
     * solid and offset values are copied from the passed-in header, and isUnicode is always false.
     */
    public FileHeaderN toFileHeader(FileHeaderN fileHeader, long fileHeaderStartOffset) {
        String fileName = new String(this.name, java.nio.charset.StandardCharsets.UTF_8);
        long packSize = this.headerPhysicalSize; //This is the size of the *entire header block*
        long unpSize = this.dataSize;
        FileHeaderN fileHeaderN = fileHeader;
        long headerQuickOpenOffset = fileHeaderN.getHeaderQuickOpenOffset();
        long headerRecoverOffset = fileHeaderN.getHeaderRecoverOffset();
        boolean encrypted = fileHeaderN.isEncrypted();
        boolean solid     = fileHeaderN.isSolid();
        boolean isDirectory = isDirectory();
        boolean isUnicode = false;

        return new FileHeaderN(fileName, fileHeaderStartOffset, packSize, unpSize, headerQuickOpenOffset,
                headerRecoverOffset, encrypted, solid, isDirectory, isUnicode);

    }

    // --- Helper methods for flag checking and type conversion ---

    public boolean hasExtraArea() {
        return (this.headerFlags & 0x0001) != 0;
    }

    public boolean hasDataArea() {
        return (this.headerFlags & 0x0002) != 0;
    }

    // File flags (bitmask in fileFlags field)
    public boolean hasModificationTime() {
        // File flag bits are meaningful only for types 2 and 3, so other headers report false even
        // if fileFlags is set.
        return (this.headerType == 2 || this.headerType == 3) && (this.fileFlags & 0x0002) != 0;
    }
    public boolean hasDataCrc() {
        return (this.headerType == 2 || this.headerType == 3) && (this.fileFlags & 0x0004) != 0;
    }

    private String getTypeName() {
        switch ((int)this.headerType) {
            case 1: return "Main archive header";
            case 2: return "File header";
            case 3: return "Service header";
            case 4: return "Archive encryption header";
            case 5: return "End of archive header";
            default: return "Unknown (" + this.headerType + ")";
        }
    }
    private String getHostOsName() {
        if (this.headerType == 2 || this.headerType == 3) {
            switch ((int) this.hostOs) {
                case 0: return "Windows";
                case 1: return "Unix";
                default: return "Unknown (" + this.hostOs + ")";
            }
        }
        return "N/A";
    }

    public boolean isDirectory() {
        // A file header (type 2) with flag 0x0001 set in fileFlags
        return this.headerType == 2 && (this.fileFlags & 0x0001) != 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RarFileHeader {\n");

        sb.append(String.format("  headerCRC32 = 0x%08X\n", this.headerCrc32));
        sb.append("  headerSize (value) = ").append(this.headerSize).append(" (bytes for content after headerSize VINT)\n");
        sb.append("  headerSizeVintLength = ").append(this.headerSizeVintLength).append(" (bytes for VINT field itself)\n");
        sb.append("  headerPhysicalSizeOnDisk = ").append(this.headerPhysicalSize).append(" (total bytes for this header block, excluding DataArea)\n");
        sb.append("  headerType = ").append(this.headerType).append(" (").append(getTypeName()).append(")\n");
        sb.append(String.format("  headerFlags = 0x%04X\n", this.headerFlags));
        sb.append("    hasExtraArea = ").append(hasExtraArea()).append("\n");
        sb.append("    hasDataArea = ").append(hasDataArea()).append("\n");

        if (hasExtraArea()) {
            sb.append("  extraAreaSize = ").append(this.extraAreaSize).append("\n");
        }
        if (hasDataArea()) {
            sb.append("  dataSize (Packed) = ").append(this.dataSize).append(" (bytes for DataArea after this header block)\n");
        }

        if (this.headerType == 2 || this.headerType == 3) {
            sb.append(String.format("  fileFlags = 0x%04X\n", this.fileFlags));
            sb.append("  unpackedSize = ").append(this.unpackedSize).append("\n");
            sb.append(String.format("  attributes = 0x%X\n", this.attributes));
            if (hasModificationTime()) {
                sb.append(String.format("  mtime (Unix) = %d (0x%08X)\n", this.modificationTime, this.modificationTime));
            }
            if (hasDataCrc()) {
                sb.append(String.format("  dataCRC32 (Unpacked) = 0x%08X\n", this.dataCrc32));
            }
            sb.append(String.format("  compressionInformation = 0x%X\n", this.compressionInfo));
            sb.append("  hostOS = ").append(this.hostOs).append(" (").append(getHostOsName()).append(")\n");
            sb.append("  nameLength = ").append(this.nameLength).append("\n");
            sb.append("  name = \"").append(this.name != null && this.name.length > 0 ? new String(this.name, java.nio.charset.StandardCharsets.UTF_8) : "").append("\"\n");
        }

        if (hasExtraArea() && this.extraAreaRecords != null && !this.extraAreaRecords.isEmpty()) {
            sb.append("  extraAreaRecords = [\n");
            for (RarExtraAreaRecord record : (List<RarExtraAreaRecord>) this.extraAreaRecords) {
                sb.append("    ").append(record.toString()).append("\n");
            }
            sb.append("  ]\n");
        } else if (hasExtraArea()) {
             sb.append("  extraAreaRecords = [] (Declared extraAreaSize: ")
                    .append(this.extraAreaSize).append(")\n");
        }


        sb.append("}");
        return sb.toString();
    }
}
