/*
 * Stand-in for the smart-home gateway, an embedded device that this machine lacks. It is not the
 * device: it keeps a table of device values and speaks the gateway's frames (0xFA, version, 16-bit
 * id, 16-bit length, data) on 127.0.0.1 only, so the bridge and the library can be run here.
 *
 * java --class-path target/classes stubs/GatewayStandIn.java [tcp port (8080)] [name]
 * Typed lines: "<id> <value>" changes a device and tells every client; "say <name> <text>" sends a
 * string notification.
 */
import com.fenvotra.smarthome.android.smartserver.protocol.GetImagePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.ImageCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.IpConfigSend;
import com.fenvotra.smarthome.android.smartserver.protocol.KeepAlivePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.MainConfigFilePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.SetIntegerPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.StringCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.UserPortPdu;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public class GatewayStandIn {

	static final Map<Long, Integer> devices = new TreeMap<Long, Integer>();
	static final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String name = args.length > 1 ? args[1] : "GatewayStandIn";
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket server = new ServerSocket(port, 50, local);
		DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(local, 27101));
		System.out.println(name + " on 127.0.0.1:" + port + ", discovery on udp 127.0.0.1:27101");

		daemon(() -> answerSearches(discovery, name, port));
		daemon(GatewayStandIn::readConsole);
		while (true) {
			Socket socket = server.accept();
			daemon(() -> serve(socket));
		}
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	static void answerSearches(DatagramSocket discovery, String name, int port) {
		byte[] buffer = new byte[1024];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				discovery.receive(packet);
				if (buffer[0] == UserPortPdu.MESSAGE_CONTROL_START_FLAG && buffer[3] == UserPortPdu.MESSAGE_ID_IP_CONFIG_ASK) {
					byte[] ip = {127, 0, 0, 1};
					byte[] mask = {(byte) 255, 0, 0, 0};
					byte[] reply = IpConfigSend.Create(name, ip, mask, ip, ip, port).getRawBytes();
					discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					System.out.println("search from " + packet.getSocketAddress());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static void serve(Socket socket) {
		System.out.println("client " + socket.getRemoteSocketAddress());
		OutputStream out = null;
		try {
			out = socket.getOutputStream();
			clients.add(out);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] header = new byte[UserPortPdu.HEADER_EXPECTED_LENGH];
				in.readFully(header);
				byte[] data = new byte[new UserPortPdu(header, null).getDataLenght()];
				in.readFully(data);
				handle(new UserPortPdu(header, data), out);
			}
		} catch (IOException e) {
			System.out.println("client gone " + socket.getRemoteSocketAddress());
		} finally {
			clients.remove(out);
		}
	}

	static void handle(UserPortPdu frame, OutputStream out) throws IOException {
		byte[] header = frame.getHeader();
		byte[] data = frame.getData();
		int id = frame.getMessageID();
		if (id == UserPortPdu.MESSAGE_ID_KEEPALIVE) {
			send(out, KeepAlivePdu.Create());
		} else if (id == UserPortPdu.MESSAGE_ID_SET_INTEGER_32) {
			SetIntegerPdu pdu = new SetIntegerPdu(header, data);
			synchronized (devices) {
				devices.put(pdu.getId(), pdu.getValue());
			}
			System.out.println("set " + pdu.getId() + " = " + pdu.getValue());
		} else if (id == UserPortPdu.MESSAGE_ID_STRING_NOTIFICATION) {
			StringCommandPdu pdu = new StringCommandPdu(header, data);
			System.out.println(pdu.getNotificationName() + "=" + pdu.getNotificationData());
		} else if (id == UserPortPdu.MESSAGE_ID_MAIN_CONFIG_FILE_ASK) {
			send(out, mainConfig());
			System.out.println("main config sent");
		} else if (id == UserPortPdu.MESSAGE_ID_GET_IMAGE) {
			System.out.println("get image " + new GetImagePdu(header, data).getImageName());
		} else if (id == UserPortPdu.MESSAGE_ID_IMAGE_NOTIFICATION) {
			System.out.println("image " + new ImageCommandPdu(header, data).getNotificationName());
		} else {
			System.out.println("frame id " + id + " length " + data.length);
		}
	}

	/** The device table as XML, gzipped, then the end flag. */
	static MainConfigFilePdu mainConfig() throws IOException {
		StringBuilder xml = new StringBuilder("<config>");
		synchronized (devices) {
			for (Map.Entry<Long, Integer> device : devices.entrySet()) {
				xml.append("<device id=\"" + device.getKey() + "\" value=\"" + device.getValue() + "\"/>");
			}
		}
		xml.append("</config>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(xml.toString().getBytes("UTF-8"));
		}
		bytes.write(UserPortPdu.MESSAGE_CONTROL_END_DATA_FLAG);
		byte[] data = bytes.toByteArray();
		byte[] header = {UserPortPdu.MESSAGE_CONTROL_START_FLAG, 1, 0, UserPortPdu.MESSAGE_ID_MAIN_CONFIG_FILE,
				(byte) (data.length >> 8), (byte) data.length};
		return new MainConfigFilePdu(header, data);
	}

	static void readConsole() {
		try {
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = console.readLine()) != null) {
				String[] words = line.trim().split("\\s+", 3);
				try {
					if (words[0].equals("say") && words.length == 3) {
						sendAll(StringCommandPdu.Create(words[1], words[2]));
					} else if (words.length == 2) {
						long id = Long.parseLong(words[0]);
						int value = Integer.parseInt(words[1]);
						synchronized (devices) {
							devices.put(id, value);
						}
						sendAll(SetIntegerPdu.Create(id, value));
					} else if (!line.isBlank()) {
						System.out.println("type <id> <value> or say <name> <text>");
					}
				} catch (NumberFormatException e) {
					System.out.println("type <id> <value> or say <name> <text>");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void sendAll(UserPortPdu pdu) {
		for (OutputStream out : clients) {
			try {
				send(out, pdu);
			} catch (IOException e) {
				clients.remove(out);
			}
		}
	}

	static void send(OutputStream out, UserPortPdu pdu) throws IOException {
		synchronized (out) {
			out.write(pdu.getRawBytes());
			out.flush();
		}
	}
}
