/*
 * Resolves a media file path: the path is returned unchanged when a file exists there, otherwise
 * an empty string.
 */
package com.velreren.houdask.video;

import android.content.Context;

import java.io.File;

public class MyVideoDec {

	public MyVideoDec(Context context) throws Exception {

	}

	/**
	 * Any exception while checking the file counts as absent.
	 */
	private boolean fileIsExists(String OrigFile) {
		try {
			File f = new File(OrigFile);
			if (f.exists()) {
				return true;
			}
		} catch (Exception e) {

			return false;
		}
		return false;
	}

	public String playVideo(String OrigFile) throws Exception {
		if (!fileIsExists(OrigFile)) {
			return "";
		}
		return OrigFile;
	}

	public String RestoreVideo(String OrigFile) {
		if (!fileIsExists(OrigFile)) {
			return "";
		}
		return OrigFile;
	}

}
