package com.fenvotra.smarthome.android.smartserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvotra.smarthome.android.common.RecordingObserver;
import com.fenvotra.smarthome.android.smartserver.protocol.IpConfigAsk;
import com.fenvotra.smarthome.android.smartserver.protocol.IpConfigSend;
import com.fenvotra.smarthome.android.smartserver.protocol.SetIntegerPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.UserPortPdu;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;

public class SmartServerManagerTest {

	/** Answers each search on 127.0.0.1:27101 with the fake gateway's address, once a reply is allowed. */
	private static void answerSearches(DatagramSocket responder, Semaphore replies, int port) {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				DatagramPacket ask = new DatagramPacket(buffer, buffer.length);
				responder.receive(ask);
				// Only IpConfigAsk frames get a reply; any other datagram is read and dropped.
				if (UserPortPdu.createFromPacket(buffer) instanceof IpConfigAsk) {
					// Blocks until a permit is free. The semaphore starts with one, so the first
					// search is answered at once and the second waits for replies.release().
					replies.acquire();
					byte[] ip = {127, 0, 0, 1};
					// The arguments are name, ip, mask, gateway, dns and port: loopback for ip,
					// gateway and dns, with mask 255.0.0.0. The port is the FakeGateway's, so the
					// server found connects there.
					byte[] reply = IpConfigSend.Create("Casa", ip, new byte[] {(byte) 255, 0, 0, 0}, ip, ip, port).getRawBytes();
					responder.send(new DatagramPacket(reply, reply.length, ask.getSocketAddress()));
				}
			}
		} catch (Exception e) {
			// the responder was closed
		}
	}

	/**
	 * Polls every 100 ms for about five seconds, then asserts, so a list that never settles fails
	 * with its last size.
	 */
	private static void awaitSize(List<SmartServer> servers, int size) throws InterruptedException {
		for (int i = 0; i < 50 && servers.size() != size; i++) {
			Thread.sleep(100);
		}
		assertEquals(size, servers.size());
	}

	@Test
	public void searchFindsGatewaysAndSwitchingStopsTheServerLeft() throws Exception {
		System.setProperty("smartserver.search.address", "127.0.0.1");
		Semaphore replies = new Semaphore(1);
		try (FakeGateway gateway = new FakeGateway(0);
				DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.1", 27101))) {
			Thread thread = new Thread(() -> answerSearches(responder, replies, gateway.getPort()));
			thread.setDaemon(true);
			thread.start();

			SmartServerManager manager = SmartServerManager.getInstance();
			RecordingObserver managerObserver = new RecordingObserver();
			manager.addObserver(managerObserver);
			List<SmartServer> servers = manager.getKnownSmartServers();
			manager.start();
			// Two entries: the gateway found first, then the offline demo entry. The checks below
			// rely on that order.
			awaitSize(servers, 2);
			SmartServer found = servers.get(0);
			assertEquals("Casa", found.getName());
			assertEquals("127.0.0.1", found.getIpAddressString());
			assertEquals(gateway.getPort(), found.getPort());
			assertTrue(servers.get(1).isOffLineDemoMode());
			// The manager's observer hears a NEW notification with id SmartServer and the found
			// server as its value.
			assertTrue(managerObserver.await("NEW SmartServer " + found));

			// A new search cuts the list to the demo entry at once. The responder is still held by
			// the semaphore, so this size check cannot race the reply.
			manager.SearchSmartGateways();
			assertEquals(1, servers.size());
			assertTrue(servers.get(0).isOffLineDemoMode());
			replies.release();
			awaitSize(servers, 2);
			found = servers.get(0);
			assertEquals("Casa", found.getName());

			// Clears whatever start and the searches left, so the next check sees only
			// setActiveSmartServer's effect.
			manager.wasTheServerChangedClearFlag();
			manager.setActiveSmartServer(found);
			// The chosen server becomes the one SmartServer.getInstance returns.
			assertSame(found, SmartServer.getInstance());
			assertTrue(manager.wasTheServerChanged());
			manager.wasTheServerChangedClearFlag();
			assertFalse(manager.wasTheServerChanged());

			found.start();
			gateway.awaitConnection();
			RecordingObserver serverObserver = new RecordingObserver();
			found.addObserver(serverObserver);
			// Id 33 set to 1 reaches the server's observer as an EDIT with id 33 and value 1.
			gateway.send(SetIntegerPdu.Create(33, 1));
			assertTrue(serverObserver.await("EDIT 33 1"));

			// After switching to the demo entry, a frame for id 34 must go unheard for 500 ms.
			manager.setActiveSmartServer(servers.get(1));
			gateway.send(SetIntegerPdu.Create(34, 1));
			Thread.sleep(500);
			assertFalse(serverObserver.heard.contains("EDIT 34 1"));
			manager.stop();
		}
	}
}
