/*
 * connect() opens a socket, a UTF-8 writer and a reader thread bound to that socket. The thread
 * cuts the stream into frames at '#', parses each one and hands every non-null packet to all
 * listeners on the reader thread. sendPacket, connect and disconnect share the object lock, so a
 * write can't overlap a reconnect. Read and write failures are only logged, and nothing in this
 * class reconnects.
 */
package com.telvirix.pn;

import cn.com.dallanor.util.Log;

import com.telvirix.pn.packet.Packet;
import com.telvirix.pn.util.PacketParserUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>与push服务器的TCP连接：收到的每一帧（以#结尾）解析后交给所有监听器，发送的包写出其toString()</p>
 */
public class Connection {

	private String host;
	private int port;
	private Socket socket;
	private Writer writer;
	private List<PacketListener> packetListeners = new CopyOnWriteArrayList<PacketListener>();

	public Connection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public synchronized void connect() throws IOException {
		// Closing the old socket first makes its reader thread's blocking read fail, so that
		// thread ends before the new one starts reading.
		disconnect();
		final Socket socket = new Socket(host, port);
		this.socket = socket;
		writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		new Thread("pn-reader") {
			@Override
			public void run() {
				readPackets(socket);
			}
		}.start();
	}

	private void readPackets(Socket socket) {
		try {
			Reader reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
			StringBuilder frame = new StringBuilder();
			// The '#' stays in the frame passed to the parser. End of stream ends the loop without
			// a log entry.
			for (int c; (c = reader.read()) != -1;) {
				frame.append((char) c);
				if (c == '#') {
					Packet packet = PacketParserUtils.parsePacket(frame.toString());
					frame.setLength(0);
					if (packet != null) {
						for (PacketListener listener : packetListeners) {
							listener.processPacket(packet);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.ceratePNLog("reader stopped: " + e);
		}
		// a lost connection is found by the ping task, which then reconnects
	}

	public boolean isConnected() {
		// The field is read once into a local because disconnect may set it to null meanwhile.
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	public synchronized void sendPacket(Packet packet) {
		try {
			writer.write(packet.toString());
			writer.flush();
		} catch (Exception e) {
			Log.ceratePNLog("sendPacket failed: " + e);
		}
	}

	public synchronized void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	public void addPacketListener(PacketListener packetListener) {
		packetListeners.add(packetListener);
	}
}
