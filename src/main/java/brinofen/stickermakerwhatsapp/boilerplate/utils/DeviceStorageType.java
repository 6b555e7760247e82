/*
 * Models two storage locations, each lazily caching its root path, its total size and an icon
 * loaded from assets. Because enum constants are singletons, these caches are shared across the
 * whole process. getAvailableDeviceStorages works out once whether a separate SD card exists and
 * orders the storages with the larger one first, caching both the list and its size.
 * formatFilePathToFriendlyString relies on that count to decide whether to strip the root from a
 * path or replace it with a "Main : " or "External : " prefix.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum DeviceStorageType {

	MAIN_STORAGE, EXTERNAL_STORAGE;

	public static final String DEFAULT_STORAGE_TYPE = "DEFAULT_STORAGE_TYPE";
	/**
	 * Built on the first call and then returned as is.
	 */
	static List<DeviceStorageType> availableDeviceStorageTypes = null;
	/**
	 * Stays -1 until getAvailableDeviceStorages() has run, which formatFilePathToFriendlyString
	 * uses to trigger that call.
	 */
	public static int noOfStorages = -1;

	/**
	 * Stays -1 until getTotalSizeInGb() measures more than 1 byte.
	 */
	private long totalSizeInBytes = -1;
	private String totalSizeInGb;
	private String fullPath;
	private Drawable drawable;

	public double totalSpaceAvailable;

	public static List<DeviceStorageType> getAvailableDeviceStorages() {

		if (availableDeviceStorageTypes != null) {
			return availableDeviceStorageTypes;
		}
		availableDeviceStorageTypes = new ArrayList<>();

		String sdCardDirectoryPath = FbbFileSystem.getSdCardDirectoryPath();
		if (sdCardDirectoryPath != null) {

			File rootFile = MAIN_STORAGE.getRootFileObject();

			File sdCardFile = new File(sdCardDirectoryPath);
			// If the SD card path is the same as the main root, only one storage is listed.
			if (rootFile.getPath().equalsIgnoreCase(sdCardFile.getPath()) || rootFile.getAbsolutePath().equalsIgnoreCase(sdCardFile.getAbsolutePath())) {
				availableDeviceStorageTypes.add(MAIN_STORAGE);
			} else {

				// getTotalSizeInGb() is called only for its side effect of setting
				// totalSizeInBytes. If the measurement fails, the size stays -1.
				if (MAIN_STORAGE.totalSizeInBytes == -1) {
					MAIN_STORAGE.getTotalSizeInGb();
				}
				if (EXTERNAL_STORAGE.totalSizeInBytes == -1) {
					EXTERNAL_STORAGE.getTotalSizeInGb();
				}

				// larger storage first
				if (MAIN_STORAGE.totalSizeInBytes > EXTERNAL_STORAGE.totalSizeInBytes) {
					availableDeviceStorageTypes.add(MAIN_STORAGE);
					availableDeviceStorageTypes.add(EXTERNAL_STORAGE);
				} else {
					availableDeviceStorageTypes.add(EXTERNAL_STORAGE);
					availableDeviceStorageTypes.add(MAIN_STORAGE);
				}
			}

		} else {
			availableDeviceStorageTypes.add(MAIN_STORAGE);
		}

		noOfStorages = availableDeviceStorageTypes.size();
		return availableDeviceStorageTypes;
	}

	/**
	 * MAIN_STORAGE prefers Environment.getExternalStorageDirectory(). EXTERNAL_STORAGE sets no
	 * path in the switch, so it falls through to the SD card path and then to the environment
	 * directory. Once fullPath is non-empty it is kept for good.
	 */
	public File getRootFileObject() {

		switch (this) {

			case MAIN_STORAGE:
				if (TextUtils.isEmpty(fullPath)) {

					if (Environment.getExternalStorageDirectory() == null) {
						fullPath = FbbFileSystem.getSdCardDirectoryPath();
					} else {
						fullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
				}
				break;

			case EXTERNAL_STORAGE:
				break;

			default:
				break;
		}

		if (TextUtils.isEmpty(fullPath)) {
			fullPath = FbbFileSystem.getSdCardDirectoryPath();
		}

		if (TextUtils.isEmpty(fullPath)) {
			fullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		return new File(fullPath);
	}


	public static DeviceStorageType getDefaultStorageType(Context con) {
		// Only the exact words "main" or "external", in any case, are recognised. The default
		// value is toString() output such as "Main [ 32 GB]", which matches neither and so maps to
		// MAIN_STORAGE, as does any other unknown value.
		return DeviceStorageType.from(FbbUtils.getStringFromSharedPreferences(con, DEFAULT_STORAGE_TYPE, MAIN_STORAGE.toString()));
	}

	private static DeviceStorageType from(String string) {

		switch (string.toLowerCase(Locale.ENGLISH)) {

			case "main":
				return MAIN_STORAGE;

			case "external":
				return EXTERNAL_STORAGE;

			default:
				break;
		}
		return MAIN_STORAGE;
	}

	@Override
	public String toString() {
		switch (this) {
			case MAIN_STORAGE:
				// The first call can trigger a StatFs measurement through getTotalSizeInGb().
				return "Main [ " + MAIN_STORAGE.getTotalSizeInGb() + "]";

			case EXTERNAL_STORAGE:
				return "External [ " + EXTERNAL_STORAGE.getTotalSizeInGb() + "]";
		}
		return "";
	}

	@TargetApi(18)
	public String getTotalSizeInGb() {

		try {
			// The empty string is stored before measuring, so a failed or tiny measurement leaves
			// it empty and the next call measures again.
			if (TextUtils.isEmpty(totalSizeInGb)) {
				totalSizeInGb = "";

				StatFs stats = new StatFs(getRootFileObject().getAbsolutePath());
				long totalBytes;

				if(FbbApplication.isAndroidJellyBean4_3OrGreater) {
					totalBytes = stats.getTotalBytes();
				} else {
					// Casting to long before multiplying avoids int overflow. Example: 8,000,000
					// blocks of 4096 bytes is about 32.8 billion bytes, far beyond the int range.
					totalBytes = (long) stats.getBlockCount() * (long) stats.getBlockSize();
				}

				if (totalBytes > 1) {
					totalSizeInBytes = totalBytes;
					this.totalSizeInGb = FbbUtils.convertBytesToGigaBytesWithFormatting(totalBytes) + " GB";
				}
			}
			return totalSizeInGb;

		} catch (Exception ex) {
			return "";
		}
	}

	public String getFullPath() {
		if (TextUtils.isEmpty(fullPath)) {
			getRootFileObject();
		}
		return fullPath;
	}

	public String getFriendlyPrefix() {
		switch (this) {
			case EXTERNAL_STORAGE:
				return "External : ";

			default:
				break;
		}
		return "Main : ";
	}

	public static String formatFilePathToFriendlyString(String origPath) {

		String path = null;
		if (noOfStorages == -1) {
			DeviceStorageType.getAvailableDeviceStorages();
		}

		if (noOfStorages == 1) {
			// With one storage the root is simply removed. Example: root "/storage/emulated/0" and
			// path "/storage/emulated/0/Pictures/a.png" give "/Pictures/a.png", which the code
			// below trims to "/Pictures". With two storages the same path becomes "Main :
			// /Pictures".
			path = origPath.replace(MAIN_STORAGE.getFullPath(), "");
		} else {
			if (origPath.startsWith(MAIN_STORAGE.getFullPath())) {
				path = origPath.replace(MAIN_STORAGE.getFullPath(), MAIN_STORAGE.getFriendlyPrefix());
			} else {
				path = origPath.replace(EXTERNAL_STORAGE.getFullPath(), EXTERNAL_STORAGE.getFriendlyPrefix());
			}
		}

		int index = path.lastIndexOf("/");
		// Drops the last path segment. When the only slash is at index 0 or 1, as in "/a.png", the
		// path is kept whole.
		if (index > 1) {
			path = path.substring(0, index);
		}
		return path;
	}

	public Drawable getDefaultIconDrawable(Context icon_con) {
		if (drawable == null) {
			try {
				// The asset name comes from the lowercase constant name, for example
				// device_storage_types/main_storage.png. A load that fails leaves drawable null,
				// so the next call tries again.
				InputStream inputStream = icon_con.getAssets().open("device_storage_types/" + name().toLowerCase(Locale.ENGLISH) + ".png");
				try {
					drawable = Drawable.createFromStream(inputStream, null);
				} finally {
					inputStream.close();
				}
				FbbUtils.log("Getting for " + this);
			} catch (IOException e) {
				e.printStackTrace();
				drawable = null;
			}
		}
		return drawable;
	}
}
