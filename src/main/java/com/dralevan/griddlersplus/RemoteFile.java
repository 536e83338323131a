/*
 * Backup source for a remote device. Each operation opens a TCP connection to port 20000 on the
 * host held in title and sends a numeric request code followed by a UTF entry name. Entry names
 * arrive as "host/name", so the host part is cut off before sending. Streaming reads and writes
 * keep their socket and streams in fields until reset closes them.
 */
package com.dralevan.griddlersplus;

import com.dralevan.griddlersplus.BackupRestoreSheet.BackupSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteFile extends BackupSource {
	public Socket socket;
	public OutputStream output;
	public DataInputStream input;
	private final DeviceDiscoveryThread discovery;

	public RemoteFile(DeviceDiscoveryThread discovery, String host, String name) {
		super(host, name);
		this.discovery = discovery;
	}

	@Override
	public void reset() {
		// Each close has its own try, so a null field or a failed close does not stop the others
		// from being closed.
		try {
			input.close();
		} catch (Exception e) {}
		try {
			output.close();
		} catch (Exception e) {}
		try {
			socket.close();
		} catch (Exception e) {}
	}

	@Override
	public void deleteEntry(String file) throws IOException {
		try (Socket socket = new Socket(title, 20000)) {
			DataOutputStream stream = new DataOutputStream(socket.getOutputStream());
			// Request 100 is sent and the connection closed without waiting for a reply.
			stream.writeChar(100);
			stream.writeUTF(file.substring(file.indexOf("/") + 1));
			stream.close();
		}
	}

	@Override
	public boolean entryExists(String file) throws IOException {
		boolean result;
		try (Socket socket = new Socket(title, 20000)) {
			DataOutputStream stream = new DataOutputStream(socket.getOutputStream());
			stream.writeChar(101);
			// Request 101 returns one boolean; everything up to the last "/" is removed from the
			// name.
			stream.writeUTF(file.substring(file.lastIndexOf("/") + 1));
			stream.flush();
			DataInputStream receiver = new DataInputStream(socket.getInputStream());
			result = receiver.readBoolean();
			receiver.close();
		}
		return result;
	}

	@Override
	public InputStream openEntryStream(String file) throws IOException {
		// The socket and stream stay open after return, and reset is what closes them.
		socket = new Socket(title, 20000);
		DataOutputStream stream = new DataOutputStream(socket.getOutputStream());
		stream.writeChar(114);
		stream.writeUTF(file.substring(file.indexOf("/") + 1));
		stream.flush();
		input = new DataInputStream(socket.getInputStream());
		// The length that precedes the data is read and discarded, so the caller's stream starts
		// at the content.
		input.readLong(); //get length
		return input;
	}

	@Override
	public boolean verifyEntry(String file) {
		return true;
	}

	@Override
	public long getEntrySize(String file) throws IOException {
		long result;
		try (Socket socket = new Socket(title, 20000)) {
			DataOutputStream stream = new DataOutputStream(socket.getOutputStream());
			// Request 108 returns the size as one long.
			stream.writeChar(108);
			stream.writeUTF(file.substring(file.indexOf("/") + 1));
			stream.flush();
			DataInputStream receiver = new DataInputStream(socket.getInputStream());
			result = receiver.readLong();
			receiver.close();
		}
		return result;
	}

	@Override
	public OutputStream openEntryOutput(String filename, long size) throws IOException {
		socket = new Socket(title, 20000);
		DataOutputStream stream = new DataOutputStream(socket.getOutputStream());
		// The header (code 115, name, size) is sent before return, and the caller then writes
		// exactly the content into the same stream.
		stream.writeChar(115);
		stream.writeUTF(filename.substring(filename.lastIndexOf("/") + 1));
		stream.writeLong(size);
		stream.flush();
		output = stream;
		return stream;
	}
}
