/*
 * Uses the same prefix test as EventFileFilter, to list session files when a send batch is built.
 */
package com.talrezo.mobile.android.sdk;

import java.io.File;
import java.io.FilenameFilter;

final class SendFileFilter implements FilenameFilter {
	private String prefix;

	SendFileFilter(String prefix) {
		this.prefix = prefix;
	}

	public final boolean accept(File dir, String filename) {
		return filename.startsWith(prefix);
	}
}
