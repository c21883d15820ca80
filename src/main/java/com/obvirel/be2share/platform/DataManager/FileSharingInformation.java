/*
 * Describes one file or folder for display and selection, with extra fields that an offer entry
 * fills. The File constructor reads its path, name, kind and a rounded size, and getLocalSDcard
 * builds one for each folder entry.
 */
package com.obvirel.be2share.platform.DataManager;

import android.os.Environment;

import com.obvirel.be2share.fileshare.appt.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A file or folder as the explorer lists it, or an entry of a received offer.
 */
public class FileSharingInformation implements Cloneable {
	public String path;
	public String name;
	public String fileSize;
	public boolean isDirectroy;
	public boolean isCheck;
	public String hostFullPath;
	public String directoryName;
	public int mode;
	public long offset;

	public FileSharingInformation() {
	}

	public FileSharingInformation(File file) {
		path = file.getAbsolutePath();
		name = file.getName();
		isDirectroy = file.isDirectory();
		long size = file.length();
		// Integer division rounds down: 1536 bytes gives "1 KB" and 3,000,000 gives "2 MB".
		fileSize = isDirectroy ? "" : size < 1024 ? size + " B" : size < 1048576 ? size / 1024 + " KB" : size / 1048576 + " MB";
	}

	@Override
	public FileSharingInformation clone() {
		try {
			// Object.clone copies each field, so the copy shares the same String objects.
			return (FileSharingInformation) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The folder's entries sorted by name; an unreadable folder gives an empty list.
	 */
	public static ArrayList<FileSharingInformation> getLocalSDcard(File dir) {
		ArrayList<FileSharingInformation> list = new ArrayList<FileSharingInformation>();
		// listFiles returns null when dir is not a readable folder.
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : FileUtils.sortFileList(files, FileUtils.COMPARETYPE_NAME))
				list.add(new FileSharingInformation(file));
		return list;
	}

	public static ArrayList<FileSharingInformation> getRootSDcard() {
		return getLocalSDcard(Environment.getExternalStorageDirectory());
	}
}
