package com.obvirel.be2share.platform.DataManager;

import java.io.File;

/**
 * One file to send: the local file, the name and folder ("None" for none) it is sent under, and
 * its mode (0 whole file, 1 resume from offset).
 */
public class FileInformation {
	public File file;
	public String fileName;
	public String directory;
	public int mode;
	public long offset;
}
