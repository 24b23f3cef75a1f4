/*
 * Declares static native methods with no Java body; each call goes through JNI to a library that
 * must be loaded first, or the call throws UnsatisfiedLinkError.
 */
package com.veltazo.comicscreen;

import com.veltazo.compression.ndkrar.FileHeaderN;

import java.util.ArrayList;

/**
 * Abstract and holding only static members, it is used through the class and cannot be
 * instantiated directly.
 */
public abstract class NdkStaticUtil {
    public static native long nCloseFileHeader(long handle);

    /**
     * The five extract methods are static synchronized, so a call to any of them locks the class
     * and they run one at a time; the header, handle and version methods take no lock.
     */
    public static synchronized native byte[] nExtractHeaderB(String filePath, long start, String filename, String salt, long size);

    public static synchronized native int nExtractHeaderF(String filePath, long start, String filename, String salt, long size, String outputPath);

    public static synchronized native int nExtractHeaderS(String filePath, long start, String filename, String salt, long size);

    public static synchronized native byte[] nExtractSolidB(String filePath, String filename, String salt);

    public static synchronized native int nExtractSolidF(String filePath, String outputPath, String filename, String salt);

    public static native ArrayList<FileHeaderN> nGetFileHeaders(String filePath);

    public static native FileHeaderN nGetInitHeader(String filePath);

    public static native FileHeaderN nGetSingleHeader(String filePath, long filesize, long type);

    public static native String nGetVersion();

    public static native boolean nIsFormatRar50();

    public static native long nOpenFileHeader(String filePath);
}
