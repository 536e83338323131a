/*
 * Finds other devices on the local network and keeps sheet.sourcesByTitle in step with what each
 * one offers. It joins a multicast group and loops while the sheet is showing and the Wi-Fi switch
 * is on. Each pass waits briefly for a packet, handles it, pauses, then announces this device with
 * "+". A "*" packet removes its sender. Any other packet makes the thread ask the sender over TCP
 * for its entry list. Any change schedules reloadSources on the UI thread, and on exit the thread
 * sends "*" so that peers drop it.
 */
package com.dralevan.griddlersplus;

import com.dralevan.griddlersplus.BackupRestoreSheet.BackupSource;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceDiscoveryThread extends Thread {
	private final BackupRestoreSheet sheet;

	public DeviceDiscoveryThread(BackupRestoreSheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public void run() {
		try {
			try (MulticastSocket socket = new MulticastSocket(10000)) {
				// The one-second timeout makes receive return regularly, so the loop condition is
				// checked again even when no peer is sending; the resulting SocketTimeoutException
				// is caught and ignored below.
				socket.setSoTimeout(1000);
				socket.setLoopbackMode(true); // disables loopback of our own packets.
				InetAddress group = InetAddress.getByName("230.0.0.0");
				socket.joinGroup(group);
				byte[] buffer = new byte[10240];

				while (sheet.isShowing() && sheet.wifiSwitch.isChecked()) {
					boolean anyAdded = false;
					// getData returns the whole 10240-byte buffer, not just the received bytes, so
					// it is zeroed first; otherwise a short packet would carry leftovers from a
					// longer earlier one, and trim() removes the zero padding.
					Arrays.fill(buffer, (byte)0);
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
						String sender = packet.getAddress().getHostAddress();
						// The map lock is held for the whole TCP exchange below, so other code
						// that synchronizes on sourcesByTitle waits until it finishes.
						synchronized (sheet.sourcesByTitle) {
							if (new String(packet.getData()).trim().equals("*")) {
								sheet.sourcesByTitle.remove(sender);
								// A removal counts as a change so that the UI drops the departed
								// device.
								anyAdded = true;
							} else {
								boolean added = false;
								// Any payload other than "*" counts as an announcement: request
								// code 102 with an empty string goes to the sender on port 20000,
								// and one UTF string comes back.
								try (Socket client = new Socket(sender, 20000)) {
									DataOutputStream output = new DataOutputStream(client.getOutputStream());
									DataInputStream input = new DataInputStream(client.getInputStream());
									output.writeChar(102);
									output.writeUTF("");
									output.flush();
									String data = input.readUTF();
									if (!sheet.sourcesByTitle.containsKey(sender)) {
										sheet.sourcesByTitle.put(sender, new RemoteFile(this, sender, "Remote"));
										added = true;
									}
									BackupSource source = sheet.sourcesByTitle.get(sender);
									if (source != null) {
										// The old list is kept to detect changes. The reply is
										// split on commas, trimmed, stripped of empty parts and
										// prefixed with the sender, so " a, ,b" from host h
										// becomes ["h/a", "h/b"].
										List<Object> oldItems = new ArrayList<>(source.items);
										source.items.clear();
										for (String line : data.split(",")) {
											line = line.trim();
											if (!line.isEmpty())
												source.items.add(sender + "/" + line);
										}
										// Only a new device or a changed list triggers a reload,
										// so repeated identical announcements cause no UI work.
										if (!oldItems.equals(source.items))
											added = true;
									}
								} catch (Exception e2) {
									Log.e(BackupRestoreSheet.logTag, e2.getLocalizedMessage(), e2);
								}
								if (added)
									anyAdded = true;
							}
						}
						if (anyAdded) {
							sheet.activity.runOnUiThread(() -> {
								// The switch is checked again because it may have been turned off
								// while this task was queued.
								if (sheet.wifiSwitch.isChecked())
									sheet.reloadSources(false);
							});
						}
					} catch (SocketTimeoutException e1) {
						// no packet arrived within the timeout
					} catch (Exception e) {
						Log.i(BackupRestoreSheet.logTag, e.getLocalizedMessage(), e);
					}
					GriddlerUtils.sleepMillis(3000);
					try {
						// Emulator builds send the announcement to a fixed host and port instead
						// of the multicast group.
						if (sheet.isEmulatorBuild()) {
							socket.send(new DatagramPacket("+".getBytes(), 1,
									InetAddress.getByName("10.0.2.2"), 10002));
						} else {
							socket.send(new DatagramPacket("+".getBytes(), 1, group, 10000));
						}
					} catch (SocketTimeoutException e1) {
					} catch (Exception e) {
						sheet.activity.runOnUiThread(() -> sheet.statusText.setText(e.getLocalizedMessage()));
						Log.i(BackupRestoreSheet.logTag, e.getLocalizedMessage(), e);
					}
				}
				// After the loop ends, "*" tells peers this device has gone before the group is
				// left.
				GriddlerUtils.sleepMillis(500);
				socket.send(new DatagramPacket("*".getBytes(), 1, group, 10000));
				socket.leaveGroup(group);
			}
		} catch (BindException e) {
			// If the port is already bound, discovery cannot start, so the switch is turned back
			// off on the UI thread.
			sheet.activity.runOnUiThread(() -> sheet.wifiSwitch.setChecked(false));
			Log.e(BackupRestoreSheet.logTag, e.getLocalizedMessage(), e);
		} catch (Exception e) {
			Log.e(BackupRestoreSheet.logTag, e.getLocalizedMessage(), e);
		}
	}
}
