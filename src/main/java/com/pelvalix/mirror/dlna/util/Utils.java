package com.pelvalix.mirror.dlna.util;

import java.util.Locale;

public class Utils {

	/**
	 * A position in the H:MM:SS form of UPnP's REL_TIME: 65000 ms gives "0:01:05".
	 */
	public static String getStringTime(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
