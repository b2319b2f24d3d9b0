/*
 * Checks the frame classes of the gateway protocol. Each factory-built frame is parsed back from a
 * byte array and from a stream. Both must give the same class and identical raw bytes, and the
 * getters must return the values the frame was built from. Further checks cover length fields that
 * count encoded bytes, so non-ASCII text survives. They also cover malformed or oversize frames,
 * config data that is not gzip, and IP strings that do not parse.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvotra.smarthome.android.smartserver.FakeGateway;
import com.fenvotra.smarthome.android.smartserver.UserInterfacePort;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class UserPortPduTest {

	/** Parses the frame's bytes from an array and from a stream; both must give it back whole. */
	@SuppressWarnings("unchecked")
	private static <T extends UserPortPdu> T roundTrip(T pdu) throws IOException {
		byte[] bytes = pdu.getRawBytes();
		UserPortPdu fromArray = UserPortPdu.createFromPacket(bytes);
		UserPortPdu fromStream = UserPortPdu.createFromPacket(new ByteArrayInputStream(bytes));
		assertEquals(pdu.getClass(), fromArray.getClass());
		assertEquals(pdu.getClass(), fromStream.getClass());
		assertArrayEquals(bytes, fromArray.getRawBytes());
		assertArrayEquals(bytes, fromStream.getRawBytes());
		// The cast matches, since both parsed classes were just asserted equal to pdu's class.
		return (T) fromArray;
	}

	@Test
	public void everyKnownFrameComesBackAsItsClassWithItsValues() throws IOException {
		byte[] ip = {(byte) 192, (byte) 168, 1, 20};
		byte[] mask = {(byte) 255, (byte) 255, (byte) 255, 0};
		byte[] gateway = {(byte) 192, (byte) 168, 1, 1};
		byte[] dns = {8, 8, 8, 8};

		// These frames carry no fields to read back, so parsing back as their class is the whole
		// check.
		roundTrip(KeepAlivePdu.Create());
		roundTrip(IpConfigAsk.Create());
		roundTrip(MainConfigFilePduAsk.Create());

		// Sixteen characters repeated ten times gives a 160-character server name.
		String longName = "Gateway da casa ".repeat(10);
		IpConfigSend send = roundTrip(IpConfigSend.Create(longName, ip, mask, gateway, dns, 8080));
		assertEquals(longName, send.getServerName());
		assertArrayEquals(ip, send.getIp());
		assertArrayEquals(mask, send.getMask());
		assertArrayEquals(gateway, send.getGateway());
		assertArrayEquals(dns, send.getDns());
		assertEquals(8080, send.getPort());

		// 40000 exceeds Short.MAX_VALUE, so a port read as a signed 16-bit value would come back
		// negative and fail here.
		IpConfigSet set = roundTrip(IpConfigSet.Create(ip, mask, gateway, dns, 40000));
		assertArrayEquals(ip, set.getIp());
		assertArrayEquals(mask, set.getMask());
		assertArrayEquals(gateway, set.getGateway());
		assertArrayEquals(dns, set.getDns());
		assertEquals(40000, set.getPort());

		assertEquals("<config/>", roundTrip(MainConfigFilePdu.Create("<config/>")).getFile());

		// 0x81020304 has its top bit set, so the id must come back as the long 2164392708, not as
		// a negative int.
		SetIntegerPdu setInteger = roundTrip(SetIntegerPdu.Create(0x81020304L, 40000));
		assertEquals(0x81020304L, setInteger.getId());
		assertEquals(40000, setInteger.getValue());

		StringCommandPdu command = roundTrip(StringCommandPdu.Create("RequestService", "Alarm"));
		assertEquals("RequestService", command.getNotificationName());
		assertEquals("Alarm", command.getNotificationData());

		ImageCommandPdu image = roundTrip(ImageCommandPdu.Create("Snapshot", new byte[] {1, 2, 3}));
		assertEquals("Snapshot", image.getNotificationName());
		assertArrayEquals(new byte[] {1, 2, 3}, image.getNotificationImage());

		StartIRLearnPdu startLearn = roundTrip(StartIRLearnPdu.Create(1, 2, "Power"));
		assertEquals(1, startLearn.getIRLearnerResourceId());
		assertEquals(2, startLearn.getDeviceId());
		assertEquals("Power", startLearn.getCommandName());

		// Distinct bytes 01 02 03 04 show that all four come back in their order.
		assertEquals(0x01020304, roundTrip(StopIRLearnPdu.Create(0x01020304)).getIRLearnerResourceID());

		CreateIRDevicePdu createDevice = roundTrip(CreateIRDevicePdu.Create(7, "TV", "Sala"));
		// Create gives the command state EXECUTE.
		assertEquals(CommandPdu.EXECUTE, createDevice.getCommandState());
		assertEquals(7, createDevice.getId());
		assertEquals("TV", createDevice.getDevType());
		assertEquals("Sala", createDevice.getDeviceName());

		assertEquals(9, roundTrip(DeleteIRDevicePdu.Create(9)).getId());

		FilePdu file = roundTrip(FilePdu.Create("porta.jpg", new byte[] {4, 5}));
		assertEquals("porta.jpg", file.getFilename());
		assertArrayEquals(new byte[] {4, 5}, file.getFiledata());

		MediaPdu created = MediaPdu.Create("musica", new byte[] {6, 7});
		byte[] mediaHeader = created.getHeader();
		// Index 3 is the message-id byte, as the hand-built headers show. The test sets it to
		// MESSAGE_ID_MEDIA_PDU so that createFromPacket yields a MediaPdu.
		mediaHeader[3] = UserPortPdu.MESSAGE_ID_MEDIA_PDU;
		MediaPdu media = roundTrip(new MediaPdu(mediaHeader, created.getData()));
		assertEquals("musica", media.getMedianame());
		assertArrayEquals(new byte[] {6, 7}, media.getMediadata());

		AudioMediaPdu audio = roundTrip(AudioMediaPdu.Create(new byte[] {1, 2, 3}, new byte[] {5, 6}));
		assertArrayEquals(new byte[] {1, 2, 3}, audio.getAudioPacket());
		// Peer ids are given as bytes and read back as ints with the same values.
		assertArrayEquals(new int[] {5, 6}, audio.getPeerIds());
	}

	@Test
	public void textLengthsCountEncodedBytes() throws IOException {
		// In UTF-8, portão.jpg is 10 characters but 11 bytes. A length counted in characters would
		// cut the name and shift the file data that follows.
		FilePdu file = roundTrip(FilePdu.Create("portão.jpg", new byte[] {4, 5}));
		assertEquals("portão.jpg", file.getFilename());
		assertArrayEquals(new byte[] {4, 5}, file.getFiledata());

		CreateIRDevicePdu createDevice = roundTrip(CreateIRDevicePdu.Create(7, "Televisão", "Salão"));
		assertEquals("Televisão", createDevice.getDevType());
		assertEquals("Salão", createDevice.getDeviceName());

		// "Ligar " repeated 30 times gives a 180-character command name.
		String longCommand = "Ligar ".repeat(30);
		assertEquals(longCommand, roundTrip(StartIRLearnPdu.Create(1, 2, longCommand)).getCommandName());
	}

	@Test
	public void malformedInputIsRejected() throws IOException {
		byte[] wrongFlag = KeepAlivePdu.Create().getRawBytes();
		// Byte 0 must be the start flag; with it zeroed, both parsers return null rather than
		// throwing.
		wrongFlag[0] = 0;
		assertNull(UserPortPdu.createFromPacket(wrongFlag));
		assertNull(UserPortPdu.createFromPacket(new ByteArrayInputStream(wrongFlag)));

		byte[] zeroLength = KeepAlivePdu.Create().getRawBytes();
		// Byte 5 is the low byte of the data length. Zeroing it leaves the keepalive with a zero
		// data length, which both parsers refuse.
		zeroLength[5] = 0;
		assertNull(UserPortPdu.createFromPacket(zeroLength));
		assertNull(UserPortPdu.createFromPacket(new ByteArrayInputStream(zeroLength)));

		// createFromPacket returns a KeepAlivePdu for a GetImagePdu's bytes, which is why
		// get-image frames are not round-tripped above.
		assertTrue(UserPortPdu.createFromPacket(GetImagePdu.Create("a.png").getRawBytes()) instanceof KeepAlivePdu);
		// The header's size has 16 bits: a file that would pass them makes no frame.
		assertNull(FilePdu.Create("video.mp4", new byte[0x10000]));

		// After gunzipping, line breaks are dropped: <a>\n<b/>\n</a> gives <a><b/></a>. Bytes that
		// are not gzip give null.
		assertEquals("<a><b/></a>", UserInterfacePort.uncompressZipFile(FakeGateway.gzip("<a>\n<b/>\n</a>")));
		assertNull(UserInterfacePort.uncompressZipFile("<a/>".getBytes()));

		// An address that does not parse gives four zero bytes, not an exception. This holds
		// whether one part is not a number or the whole string is a host name.
		assertArrayEquals(new byte[4], UserInterfacePort.convertIpV4ToBytes("x.0.0.81"));
		assertArrayEquals(new byte[4], UserInterfacePort.convertIpV4ToBytes("gateway.local"));
	}
}
