/*
 * Accepts file names that begin with the given prefix, used to list cached event files.
 */
package com.talrezo.mobile.android.sdk;

import java.io.File;
import java.io.FilenameFilter;

final class EventFileFilter implements FilenameFilter {
	private String prefix;

	EventFileFilter(String prefix) {
		this.prefix = prefix;
	}

	public final boolean accept(File dir, String filename) {
		return filename.startsWith(prefix);
	}
}
