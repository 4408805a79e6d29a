/*
 * Decides, from free space on the volume that holds the download directory, whether a download may
 * proceed or storage is low. Both checks read external or internal free KB through StorageSpace,
 * depending on whether the download path lies under external storage. A non-positive reading makes
 * hasEnoughSpace refuse and isLowStorage report not low.
 */
package com.qh.tesla.download;

import android.content.Context;

public class StorageChecker {
   // 检查存储空间是否足够
    public static boolean hasEnoughSpace(Context c, DownloadTask task) {
		long availableSpace = -1;
		if (StorageSpace.isOnExternalStorage(getDownloadPath(c))) {
			availableSpace = StorageSpace.getExternalAvailableKb();
		} else {
			availableSpace = StorageSpace.getDataAvailableKb();
		}
		if (availableSpace <= 0) {
			return false;
		}
		// KB still to download; for example, a 10485760-byte task at progress 40 needs 10485760 *
		// 60 / 102400 = 6144 KB, and the check passes only if the KB left after that exceeds
		// LOW_THRESHOLD.
		long taskFileSize = task.getSize() * (100 - task.getProgress()) / 102400;
		long remainedSize = availableSpace - taskFileSize;
		if (remainedSize > StorageSpace.LOW_THRESHOLD) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isLowStorage(Context c) {
		long availableSize = -1;
		if (StorageSpace.isOnExternalStorage(getDownloadPath(c))) {
			availableSize = StorageSpace.getExternalAvailableKb();
		} else {
			availableSize = StorageSpace.getDataAvailableKb();
		}

		if (availableSize > 0 && availableSize < StorageSpace.WARN_THRESHOLD) {
			return true;
		} else {
			return false;
		}
	}
    public static String getDownloadPath(Context context) {
        return DownloadManager.getInstance(context).getDownloadDir();
    }
}
