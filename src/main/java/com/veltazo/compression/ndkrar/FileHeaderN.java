/*
 * Holds the metadata of one archive entry (name, offsets, sizes and four flags) and converts it to
 * and from a single '#'-separated string. getHeaderString writes the fields from the
 * end-of-archive flag through to the name, and the string constructor reads them back by the same
 * positions, so the two must change together. Every field is fixed at construction except the
 * end-of-archive flag, which setEndArc can change later.
 */
package com.veltazo.compression.ndkrar;

public class FileHeaderN {

    private final String hdName;
    private final long hdOffset;
    private final long hdSize;
    private final long packSize;
    private final long qOpenOffset;
    private final long rrOffset;
    private final boolean hdEncrypted;
    private final boolean hdSolid;
    private final boolean hdDirectory;
    private boolean hdEndArc;


    public FileHeaderN(String hdName, long hdOffset, long hdSize, long packSize,
                       long qOpenOffset, long rrOffset,
                       boolean hdEncrypted, boolean hdSolid, boolean hdDirectory, boolean hdEndArc) {


        this.hdName = hdName;
        this.hdOffset = hdOffset;
        this.hdSize = hdSize;
        this.packSize = packSize;
        this.qOpenOffset = qOpenOffset;
        this.rrOffset = rrOffset;
        this.hdEncrypted = hdEncrypted;
        this.hdSolid = hdSolid;
        this.hdDirectory = hdDirectory;
        this.hdEndArc = hdEndArc;

    }

    public FileHeaderN(String headerString) {

        // The limit of 10 keeps everything after the ninth '#' in parts[9], so a name that itself
        // contains '#' survives: "0#0#0#0#1#2#3#4#5#a#b" gives the name "a#b". Fewer than ten
        // parts throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
        // NumberFormatException.
        String[] parts = headerString.split("#",10);

        this.hdName = parts[9];
        this.hdOffset = Long.parseLong(parts[8]);
        this.hdSize = Long.parseLong(parts[7]);
        this.packSize = Long.parseLong(parts[6]);
        this.qOpenOffset = Long.parseLong(parts[5]);
        this.rrOffset = Long.parseLong(parts[4]);
        this.hdEncrypted = chkBoolean(Integer.parseInt(parts[3]));
        this.hdSolid = chkBoolean(Integer.valueOf(parts[2]));
        this.hdDirectory = chkBoolean(Integer.valueOf(parts[1]));
        this.hdEndArc = chkBoolean(Integer.valueOf(parts[0]));


    }
    /**
     * Any nonzero value counts as true, so "2" parses as set even though getHeaderString only ever
     * writes 0 or 1.
     */
    private boolean chkBoolean(int bool){
        return bool != 0;
    }

    /**
     * Yields 1 or 0, and the byte cast leaves both values unchanged.
     */
    private int chkByte(boolean bool) {
        return (byte) (bool ? 1 : 0);
    }

    public String getFileNameAuto() {

        String filename = this.hdName;

        return filename;
    }

    public long getHeaderHdSize() {
        return this.hdSize;
    }

    public String getHeaderName() {
        return this.hdName;
    }

    public long getHeaderOffset() {
        return this.hdOffset;
    }

    public long getHeaderPackSize() {
        return this.packSize;
    }

    public long getHeaderQuickOpenOffset() {
        return this.qOpenOffset;
    }

    public long getHeaderRecoverOffset() {
        return this.rrOffset;
    }

    public String getHeaderString() {

        // Field order here is the reverse of the constructor's argument order and must match the
        // part indices read by the string constructor. The name goes last so that the split limit
        // keeps it whole.
        return chkByte(this.hdEndArc) + "#"
             + chkByte(this.hdDirectory) + "#"
             + chkByte(this.hdSolid) + "#"
             + chkByte(this.hdEncrypted) + "#"
             + this.rrOffset + "#"
             + this.qOpenOffset + "#"
             + this.packSize + "#"
             + this.hdSize  + "#"
             + this.hdOffset + "#"
             + this.hdName;

    }

    public boolean isDirectory() {
        return this.hdDirectory;
    }

    public boolean isEncrypted() {
        return this.hdEncrypted;
    }

    public boolean isEndArc() {
        return this.hdEndArc;
    }

    public boolean isSolid() {
        return this.hdSolid;
    }

    /**
     * The only mutator, so the end-of-archive flag is the one value that can differ from what was
     * parsed or passed in.
     */
    public void setEndArc(boolean endArchHeader) {
        hdEndArc = endArchHeader;
    }

    @Override
    public String toString() {

        return "hdName: " + hdName + " hdOffset: " + hdOffset + " hdSize: " + hdSize +
                " packSize: " + packSize + " qOpenOffset: " + qOpenOffset + " rrOffset: " +
                rrOffset + " hdEncrypted: " + hdEncrypted + " hdSolid: " + hdSolid +
                " hdDirectory: " + hdDirectory + " hdEndArc: " + hdEndArc;

    }
}
