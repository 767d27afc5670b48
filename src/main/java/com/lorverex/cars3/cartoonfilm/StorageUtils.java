/*
 * Answers whether external storage can be written.
 */
package com.lorverex.cars3.cartoonfilm;

import android.os.Environment;

/**
 * External storage checks
 */
public final class StorageUtils
{
    private StorageUtils()
    {
    }

    /**
     * @return true if external storage is mounted and writable
     */
    public static boolean isWritable()
    {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which does not match, so the answer
        // is false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isWritable()

} // class StorageUtils
