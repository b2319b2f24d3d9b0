/*
 * Stand-in for the robot's client, which runs on the robot. It speaks the bridge's robot protocol
 * on port 6665: it sends set requests ('I', id name, int value) and prints the notifications that
 * come back ('1' id old new, or '2' type letter, id name, value).
 *
 * java stubs/RobotStandIn.java <bridge host> [id=value ...]
 * Each line typed on standard input, id=value, is sent too. It ends when the bridge closes.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class RobotStandIn {

	public static void main(String[] args) throws Exception {
		Socket socket = new Socket(args[0], 6665);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		for (int i = 1; i < args.length; i++) {
			set(out, args[i]);
		}
		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.isBlank()) {
						set(out, line.trim());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		console.setDaemon(true);
		console.start();

		DataInputStream in = new DataInputStream(socket.getInputStream());
		try {
			while (true) {
				int kind = in.readByte();
				if (kind == '1') {
					System.out.println(in.readUTF() + " " + in.readInt() + " " + in.readInt());
				} else if (kind == '2') {
					char type = (char) in.readByte();
					String name = type == 'N' ? "NEW" : type == 'E' ? "EDIT" : type == 'D' ? "DELETE" : "" + type;
					System.out.println(name + " " + in.readUTF() + " " + in.readUTF());
				} else {
					System.out.println("unknown notification " + kind);
					break;
				}
			}
		} catch (EOFException e) {
			System.out.println("bridge closed the connection");
		}
		socket.close();
	}

	static void set(DataOutputStream out, String request) throws IOException {
		String[] idValue = request.split("=", 2);
		int value;
		try {
			value = Integer.parseInt(idValue[1].trim());
		} catch (RuntimeException e) {
			System.out.println("type id=value");
			return;
		}
		synchronized (out) {
			out.writeByte('I');
			out.writeUTF(idValue[0].trim());
			out.writeInt(value);
			out.flush();
		}
	}
}
