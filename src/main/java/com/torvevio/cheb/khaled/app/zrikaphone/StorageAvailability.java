package com.torvevio.cheb.khaled.app.zrikaphone;

import android.os.Environment;
import android.os.StatFs;

/**
 * Whether the external storage can take downloads.
 */
public final class StorageAvailability {
    // Storage with no more free bytes than this counts as low
    private static final long LOW_STORAGE_BYTES = 10L * 1024 * 1024;

    private StorageAvailability() {
    }

    /** True when external storage is mounted writable and is not low on space. */
    public static boolean isAvailable() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize() > LOW_STORAGE_BYTES;
    }
}
