/*
 * Shows upload progress on the sheet's progress bar every 500 ms, using the number of bytes
 * written to the stream so far. It runs while the item key prefix_suffix stays in selectedItems,
 * then closes both streams.
 */
package com.dralevan.griddlersplus;

import java.io.DataOutputStream;
import java.io.InputStream;

public class UploadProgressThread extends Thread {
	private final String prefix;
	private final char suffix;
	private final int total;
	private final DataOutputStream stream;
	private final InputStream input;
	private final RequestHandler requestHandler;

	public UploadProgressThread(RequestHandler requestHandler, String prefix, char suffix, int total, DataOutputStream stream, InputStream input) {
		this.prefix = prefix;
		this.suffix = suffix;
		this.total = total;
		this.stream = stream;
		this.input = input;
		this.requestHandler = requestHandler;
	}

	@Override
	public void run() {
		GriddlerUtils.loopWithDelay(500, () -> {
			if (requestHandler.server.sheet.selectedItems.contains(prefix + "_" + suffix)) {
				requestHandler.server.sheet.activity.runOnUiThread(() -> {
					requestHandler.server.sheet.progressBar.setMax(total);
					requestHandler.server.sheet.progressBar.setIndeterminate(false);
					// DataOutputStream.size() counts the bytes written through this stream and
					// stops at Integer.MAX_VALUE.
					requestHandler.server.sheet.progressBar.setProgress(stream.size());
				});
				return true;
			}
			return false;
		});
		// Errors from closing are ignored, so a stream that is already closed does no harm.
		try {
			input.close();
			stream.close();
		} catch (Exception ignored) {}
	}
}
