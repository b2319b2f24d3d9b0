package com.fenvotra.smarthome.android.smartserver;

import static org.junit.Assert.assertNotNull;

import com.fenvotra.smarthome.android.smartserver.protocol.GetImagePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.ImageCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.SetIntegerPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.StringCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.UserPortPdu;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * A gateway on 127.0.0.1 for the tests: it takes one connection at a time, keeps the frames it
 * gets and sends the test's.
 */
public class FakeGateway implements Closeable {

	private final ServerSocket server;
	private final BlockingQueue<UserPortPdu> received = new LinkedBlockingQueue<UserPortPdu>();
	/**
	 * Volatile because the serving thread writes it while send and dropConnection read it on the
	 * test thread. It is null until the first connection and then holds the latest one.
	 */
	private volatile Socket socket;
	private final Semaphore closes = new Semaphore(0);

	public FakeGateway(int port) throws IOException {
		// Port 0 takes any free port, which getPort gives back. Binding to loopback keeps other
		// hosts out.
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		try {
			while (true) {
				socket = server.accept();
				// One connection at a time: the next accept waits until readFrames returns when
				// this connection closes.
				readFrames(new DataInputStream(socket.getInputStream()));
			}
		} catch (IOException e) {
			// the gateway was closed
		}
	}

	private void readFrames(DataInputStream in) {
		try {
			while (true) {
				// The header comes first, then exactly the data length it announces. readFully
				// throws on a short stream, and that ends the connection.
				byte[] header = new byte[UserPortPdu.HEADER_EXPECTED_LENGH];
				in.readFully(header);
				// A header-only frame is built just to read its data length.
				byte[] data = new byte[new UserPortPdu(header, null).getDataLenght()];
				in.readFully(data);
				received.add(new UserPortPdu(header, data));
			}
		} catch (IOException e) {
			// the connection was closed: the next one is taken
			closes.release();
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Waits for the keepalive that a port sends as soon as it has connected, long enough for a
	 * port's 10 s restart wait.
	 */
	public void awaitConnection() throws InterruptedException {
		assertNotNull(received.poll(15, TimeUnit.SECONDS));
	}

	/** True once a connection has been closed, false after five seconds without. */
	public boolean awaitClose() throws InterruptedException {
		return closes.tryAcquire(5, TimeUnit.SECONDS);
	}

	/** Closes the connection the gateway holds; the port's next one is taken. */
	public void dropConnection() throws IOException {
		socket.close();
	}

	/** The next frame that is not a keepalive, as text, or null after five seconds. */
	public String next() throws InterruptedException {
		UserPortPdu pdu;
		do {
			// Each skipped keepalive starts a fresh five-second wait.
			pdu = received.poll(5, TimeUnit.SECONDS);
		} while (pdu != null && pdu.getMessageID() == UserPortPdu.MESSAGE_ID_KEEPALIVE);
		if (pdu == null) {
			return null;
		}
		byte[] header = pdu.getHeader();
		byte[] data = pdu.getData();
		int id = pdu.getMessageID();
		if (id == UserPortPdu.MESSAGE_ID_SET_INTEGER_32) {
			SetIntegerPdu setInteger = new SetIntegerPdu(header, data);
			return "set " + setInteger.getId() + "=" + setInteger.getValue();
		} else if (id == UserPortPdu.MESSAGE_ID_STRING_NOTIFICATION) {
			StringCommandPdu command = new StringCommandPdu(header, data);
			return command.getNotificationName() + "=" + command.getNotificationData();
		} else if (id == UserPortPdu.MESSAGE_ID_MAIN_CONFIG_FILE_ASK) {
			return "main config ask";
		} else if (id == UserPortPdu.MESSAGE_ID_GET_IMAGE) {
			return "get image " + new GetImagePdu(header, data).getImageName();
		} else if (id == UserPortPdu.MESSAGE_ID_IMAGE_NOTIFICATION) {
			ImageCommandPdu image = new ImageCommandPdu(header, data);
			return "image " + image.getNotificationName() + " " + Arrays.toString(image.getNotificationImage());
		}
		// Other ids come back as their number, so a failed assertion shows which frame came.
		return "frame " + id;
	}

	public void send(UserPortPdu pdu) throws IOException {
		// Writes to the most recent connection only.
		socket.getOutputStream().write(pdu.getRawBytes());
	}

	@Override
	public void close() throws IOException {
		// Closing the server socket first makes accept throw and ends serve. Closing the open
		// connection then ends readFrames.
		server.close();
		if (socket != null) {
			socket.close();
		}
	}

	public static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, which must happen before toByteArray.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}
}
