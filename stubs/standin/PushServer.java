package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.telvirix.pn.packet.Packet;

/**
 * Stand-in of the push server the push client (com.telvirix.pn) connects to: a plain TCP server on
 * 127.0.0.1 speaking the client's frames ("code|content#", codes from Packet). On connect it asks for the
 * device id (push-add), then sends the heartbeat interval; it answers pings with pongs (unless told not to),
 * sends the notifications its control input gives for a device id as JSON and matches the acks in order.
 */
public class PushServer {

	/** Heartbeat (ping) interval in seconds sent to each client. */
	public volatile int heartbeatInterval = 60;
	/** When false, pings get no pong (the client then finds the connection dead and reconnects). */
	public volatile boolean answerPings = true;
	/** Device ids in the order clients registered (one entry per connection). */
	public final List<String> registrations = new CopyOnWriteArrayList<>();
	/** Device ids that answered the heartbeat packet, in order. */
	public final List<String> heartbeatAcks = new CopyOnWriteArrayList<>();
	/** Number of pings received. */
	public volatile int pings;
	/** Notifications (JSON as sent) the clients acknowledged, in order. */
	public final List<String> acked = new CopyOnWriteArrayList<>();

	private final Map<String, Client> devices = new ConcurrentHashMap<>();
	private ServerSocket server;

	/** One connected client. */
	private class Client {
		final Socket socket;
		final Queue<String> unacked = new ConcurrentLinkedQueue<>();
		String deviceId = "";

		Client(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String code, String content) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write((code + "|" + content + "#").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void run() {
			try {
				send(Packet.PUSH_ADD, "");
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				StringBuilder frame = new StringBuilder();
				for (int c; (c = in.read()) != -1;) {
					if (c != '#') {
						frame.append((char) c);
						continue;
					}
					String f = frame.toString();
					frame.setLength(0);
					String code = f.substring(0, 1), content = f.substring(f.indexOf('|') + 1);
					if (code.equals(Packet.PUSH_ADD) && content.matches("[0-9a-f]+")) {
						deviceId = content;
						devices.put(deviceId, this);
						registrations.add(deviceId);
						send(Packet.HEARTBEAT, String.valueOf(heartbeatInterval));
					} else if (code.equals(Packet.HEARTBEAT)) {
						heartbeatAcks.add(deviceId);
					} else if (code.equals(Packet.PING)) {
						pings++;
						if (answerPings) {
							send(Packet.PING, "");
						}
					} else if (code.equals(Packet.NOTIFICATION) && !unacked.isEmpty()) {
						acked.add(unacked.poll());
					} else {
						System.out.println("push stand-in: unexpected frame " + f);
					}
				}
			} catch (IOException e) {
				// client gone
			} finally {
				devices.remove(deviceId, this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Starts listening on 127.0.0.1 (port 0 = any free port) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Client client = new Client(server.accept());
					new Thread(client::run, "push-standin-client").start();
				}
			} catch (IOException e) {
				// stopped
			}
		}, "push-standin");
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		for (Client client : devices.values()) {
			client.socket.close();
		}
	}

	/** Sends a notification to a connected device; false if the device is not connected. */
	public boolean notify(String deviceId, String type, int id, String title, String content, String detail,
			String cert) throws IOException {
		Client client = devices.get(deviceId);
		if (client == null) {
			return false;
		}
		String json;
		try {
			// '#' (the frame's end) can only stand in the strings as a unicode escape
			json = new JSONObject().put("type", type).put("id", id).put("title", title).put("content", content)
					.put("detail", detail).put("cert", cert).toString().replace("#", "\\u0023");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		client.unacked.add(json);
		client.send(Packet.NOTIFICATION, json);
		return true;
	}

	/**
	 * Runs by itself. Control input (stdin), one command a line:
	 * "notify deviceId<TAB>type<TAB>id<TAB>title<TAB>content<TAB>detail<TAB>cert", "pings off", "pings on".
	 */
	public static void main(String[] args) throws IOException {
		PushServer s = new PushServer();
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 5225);
		System.out.println("push stand-in on 127.0.0.1:" + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("notify ")) {
				String[] a = line.substring(7).split("\t", -1);
				boolean sent = a.length == 7 && s.notify(a[0], a[1], Integer.parseInt(a[2]), a[3], a[4], a[5], a[6]);
				System.out.println(sent ? "sent" : "not sent (device not connected or bad command)");
			} else if (line.startsWith("pings ")) {
				s.answerPings = line.endsWith("on");
			}
			System.out.println("registered " + s.registrations + ", heartbeat acks " + s.heartbeatAcks
					+ ", pings " + s.pings + ", acked " + s.acked);
		}
		s.stop();
	}
}
