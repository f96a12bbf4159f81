package com.huaban.bizhi.download;

/** Download state of one pin: the file (or live folder) once finished, and the progress 0..1. */
public class DownloadItem {
	public String fileName;
	public float percent;
}
