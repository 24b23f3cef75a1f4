/*
 * Holds storage constants read once when the class initialises, plus an array of eleven
 * 32-character hex strings; being abstract, it cannot be instantiated itself.
 */
package app.prefs2;

import android.os.Environment;

public abstract class StorageConstants {

    /**
     * Full path of the primary external storage directory.
     */
    public static final String storageDir = Environment.getExternalStorageDirectory().getPath();
    /**
     * Only the last segment of that same directory's path.
     */
    public static final String storageName = Environment.getExternalStorageDirectory().getName();
    // Known 32-digit hex digests
    public static final String[] hashes = new String[]{
            "0FEDE60761C1DE7855F52B3726796582",
            "08968239A68C260D8C9C1F16F7740CBC",
            "3E1D9E0CDDF7C9868351C3EDA8E6B1FB",
            "CA57602BB56230FB886D6AA927EA2E20",
            "3D97F616DC4E360B5871523157E74338",
            "21DB3C806E72800FE38DBB9F340240BC",
            "6A9DF2D0280DB984856ECC7EC67A88D1",
            "913BE808CA4F8AE6E498DA9EC0B82B8A",
            "FA4B866457B85AFF1AFC7AEF08BA1909",
            "663000D8EC6CCC165249C67431A19548",
            "2C56611C1FE8B128DF705CC5ACC61AC6"
    };

}
