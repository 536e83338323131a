/*
 * Shows download progress on the sheet's progress bar every 500 ms. It reads the byte count from
 * the tracker for as long as the item key prefix_suffix stays in selectedItems. Afterwards it
 * closes both transfer streams.
 */
package com.dralevan.griddlersplus;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.ByteCounter;

public class DownloadProgressThread extends Thread {
	private final String prefix;
	private final char suffix;
	private final long total;
	private final ByteCounter tracker;
	private final DataInputStream input;
	private final DataOutputStream output;
	private final RequestHandler requestHandler;

	public DownloadProgressThread(RequestHandler requestHandler, String prefix, char suffix, long total, ByteCounter tracker, DataInputStream input, DataOutputStream output) {
		this.prefix = prefix;
		this.suffix = suffix;
		this.total = total;
		this.tracker = tracker;
		this.input = input;
		this.output = output;
		this.requestHandler = requestHandler;
	}

	@Override
	public void run() {
		GriddlerUtils.loopWithDelay(500, () -> {
			// The callback returns true after posting an update and false once the item is no
			// longer selected; the update itself runs on the UI thread.
			if (requestHandler.server.sheet.selectedItems.contains(prefix + "_" + suffix)) {
				requestHandler.server.sheet.activity.runOnUiThread(() -> {
					requestHandler.server.sheet.progressBar.setMax((int)total);
					requestHandler.server.sheet.progressBar.setIndeterminate(false);
					requestHandler.server.sheet.progressBar.setProgress((int) tracker.getCount());
				});
				return true;
			}
			return false;
		});
		// Once loopWithDelay returns, both streams are closed; errors from closing are ignored.
		try {
			input.close();
			output.close();
		} catch (Exception ignored) {}
	}
}
