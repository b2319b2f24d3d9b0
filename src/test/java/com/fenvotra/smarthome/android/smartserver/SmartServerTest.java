/*
 * Runs a SmartServer against a FakeGateway on a free loopback port. Outgoing commands are checked
 * as the text FakeGateway.next decodes from their frames. Incoming frames are checked as the text
 * a RecordingObserver records. A dropped link is checked as a reconnect that identifies itself
 * again.
 */
package com.fenvotra.smarthome.android.smartserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvotra.smarthome.android.common.RecordingObserver;
import com.fenvotra.smarthome.android.smartserver.protocol.FilePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.KeepAlivePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.StringCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.UserPortPdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SmartServerTest {

	private static SmartServer startServer(FakeGateway gateway) throws InterruptedException {
		SmartServer server = new SmartServer("Casa");
		server.setIpAddress(new byte[] {127, 0, 0, 1});
		// The gateway was made with port 0, so the system picked a free port, read back here.
		server.setPort(gateway.getPort());
		server.start();
		// Returns only after the port has connected and sent its first keepalive, so commands sent
		// next go over a live link.
		gateway.awaitConnection();
		return server;
	}

	@Test
	public void commandsReachTheGatewayAsTheirFrames() throws Exception {
		try (FakeGateway gateway = new FakeGateway(0)) {
			SmartServer server = startServer(gateway);
			// Sent as yyyyMMdd.HHmmss with seconds zero and each field padded. So 2024, 3, 7, 9, 5
			// gives 20240307.090500, and month 3 becomes 03.
			server.setDateTime(2024, 3, 7, 9, 5);
			assertEquals("SetDateTime=20240307.090500", gateway.next());
			// Two-digit fields need no padding: 11, 17, 23, 45 give 20241117.234500.
			server.setDateTime(2024, 11, 17, 23, 45);
			assertEquals("SetDateTime=20241117.234500", gateway.next());
			server.requestImage("porta.jpg");
			assertEquals("get image porta.jpg", gateway.next());
			server.requestService("Alarm");
			assertEquals("RequestService=Alarm", gateway.next());
			server.unrequestService("Alarm");
			assertEquals("UnrequestService=Alarm", gateway.next());
			server.sendCommandDataImage("Snapshot", new byte[] {1, 2, 3});
			assertEquals("image Snapshot [1, 2, 3]", gateway.next());
			server.stop();
			// Stopping closes the link even while the port waits to read.
			assertTrue(gateway.awaitClose());
		}
	}

	@Test
	public void gatewayFramesReachTheObservers() throws Exception {
		try (FakeGateway gateway = new FakeGateway(0)) {
			SmartServer server = startServer(gateway);
			RecordingObserver observer = new RecordingObserver();
			server.addObserver(observer);

			gateway.send(StringCommandPdu.Create("Alarm", "Fire"));
			assertTrue(observer.await("NEW Alarm Fire"));
			// The observer was added after the connection came up, yet the test expects the
			// ConnectionState EDIT to be the first thing it heard.
			assertEquals("EDIT ConnectionState CONNECTED", observer.heard.get(0));

			// A gzipped config is unpacked and told without its line breaks: <config>\n</config>
			// becomes <config></config>.
			gateway.send(mainConfig(FakeGateway.gzip("<config>\n</config>")));
			assertTrue(observer.await("EDIT MainConfigFile <config></config>"));
			// Bytes that are not gzip are told as a MainConfigFile EDIT with an empty value.
			gateway.send(mainConfig("<config/>".getBytes()));
			assertTrue(observer.await("EDIT MainConfigFile "));

			// Of the files, only the undecoded video door images are told.
			gateway.send(FilePdu.Create("musica.mp3", new byte[] {1}));
			gateway.send(FilePdu.Create("VideoDoorUndecodedImage1", new byte[] {2}));
			assertTrue(observer.await("NEW VideoDoorUndecodedImage1 [2]"));
			// The mp3 file, sent first, must not show up in anything heard.
			assertFalse(observer.heard.toString().contains("musica.mp3"));
			server.stop();
		}
	}

	@Test
	public void aDroppedLinkConnectsAgainAndIdentifiesItself() throws Exception {
		try (FakeGateway gateway = new FakeGateway(0)) {
			SmartServer server = startServer(gateway);
			// Closing from the gateway side makes the port reconnect; awaitConnection allows 15 s
			// for that.
			gateway.dropConnection();
			// After its restart wait the port connects again and sends a keepalive at once.
			gateway.awaitConnection();
			// The port answers the gateway's keepalive by identifying itself: a SetUsername
			// string, then a main config ask, in that order.
			gateway.send(KeepAlivePdu.Create());
			assertEquals("SetUsername=SDK", gateway.next());
			assertEquals("main config ask", gateway.next());
			server.stop();
		}
	}

	/**
	 * Builds the frame by hand. The data is the file followed by the end flag. The header is the
	 * start flag, 1, 0, the message id and a two-byte length whose high byte is fixed at 0, so the
	 * data must stay under 256 bytes.
	 */
	private static UserPortPdu mainConfig(byte[] file) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(file);
		data.write(UserPortPdu.MESSAGE_CONTROL_END_DATA_FLAG);
		byte[] header = {UserPortPdu.MESSAGE_CONTROL_START_FLAG, 1, 0, UserPortPdu.MESSAGE_ID_MAIN_CONFIG_FILE, 0, (byte) data.size()};
		return new UserPortPdu(header, data.toByteArray());
	}
}
