package com.be2lab_file.utils;

import com.obvirel.be2share.fileshare.app.R;

public class FilenameUtils {
	/**
	 * The text after the last dot of the file name, or "" when it has none.
	 */
	public static String getExtension(String fileName) {
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		return dot > slash ? fileName.substring(dot + 1) : "";
	}

	/**
	 * The icon drawable for a file by its extension; unknown kinds get icon_etc.
	 */
	public static int getExtensionImg(String path) {
		String ext = getExtension(path).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg")) return R.drawable.icon_jpg;
		if (ext.equals("png")) return R.drawable.icon_png;
		if (ext.equals("tif") || ext.equals("tiff")) return R.drawable.icon_tif;
		if (ext.equals("psd")) return R.drawable.icon_psd;
		if (ext.equals("ai")) return R.drawable.icon_ai;
		if (ext.equals("mp3")) return R.drawable.icon_mp3;
		if (ext.equals("mov") || ext.equals("mp4") || ext.equals("avi")) return R.drawable.icon_mov;
		if (ext.equals("pdf")) return R.drawable.icon_pdf;
		if (ext.equals("zip")) return R.drawable.icon_zip;
		if (ext.equals("doc") || ext.equals("docx")) return R.drawable.icon_docx;
		if (ext.equals("xls") || ext.equals("xlsx")) return R.drawable.icon_xlsx;
		if (ext.equals("ppt") || ext.equals("pptx")) return R.drawable.icon_ppt;
		if (ext.equals("hwp")) return R.drawable.icon_hwp;
		return R.drawable.icon_etc;
	}
}
