/*
 * UDP client that finds gateways: init opens a datagram socket on a free local port and sends one
 * IpConfigAsk search, and each runProtected call waits for one reply, parses it and passes
 * IpConfigSend results to observers as NEW "SearchSmartServerResult" events. Socket and I/O errors
 * set the state to RESTARTING, and an interrupted sleep sets STOPPED.
 */
package com.fenvotra.smarthome.android.smartserver;

import com.fenvotra.smarthome.android.common.Observable;
import com.fenvotra.smarthome.android.smartserver.protocol.IpConfigAsk;
import com.fenvotra.smarthome.android.smartserver.protocol.IpConfigSend;
import com.fenvotra.smarthome.android.smartserver.protocol.UserPortPdu;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UserDiscoveryPort extends UserPort {

	private int serverPortNumber;
	private DatagramSocket clientSocket;

	public UserDiscoveryPort(int serverPortNumber) {
		this.serverPortNumber = serverPortNumber;
	}

	public int getServerPortNumber() {
		return serverPortNumber;
	}

	@Override
	protected void init() {
		try {
			System.out.println("UserDiscoveryPort::init");

			clientSocket = new DatagramSocket();
			// A timeout of 0 means receive blocks until a datagram arrives.
			clientSocket.setSoTimeout(0); // no time out

			SendSearchBroadcast();

			state = UserPortState.STARTED;

		} catch (SocketException e) {
			e.printStackTrace();
			state = UserPortState.RESTARTING;
		}
	}

	@Override
	protected void shutdown() {
		if (clientSocket != null) {
			clientSocket.close();
		}

	}

	/**
	 * Public so the manager can repeat the search; the target comes from the
	 * smartserver.search.address property or its default, and a call before init fails on the null
	 * socket and sets RESTARTING.
	 */
	public void SendSearchBroadcast() {
		try {
			InetAddress IPAddress = InetAddress.getByName(System.getProperty("smartserver.search.address", "255.255.255.255"));

			byte[] sendData = IpConfigAsk.Create().getRawBytes();
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, serverPortNumber);
			clientSocket.send(sendPacket);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			state = UserPortState.RESTARTING;
		} catch (IOException e) {
			e.printStackTrace();
			state = UserPortState.RESTARTING;
		} catch (Exception e) {
			e.printStackTrace();
			state = UserPortState.RESTARTING;
		}
	}

	@Override
	protected void runProtected() {
		try {
			try {
				System.out.println("Running UserDiscovery Port Client");

				// Datagrams longer than 1024 bytes are truncated, and getData hands the parser the
				// full 1024-byte buffer, not just the received length.
				byte[] receiveData = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket( receiveData, receiveData.length );
				clientSocket.receive(receivePacket);				

				UserPortPdu pdu = UserPortPdu.createFromPacket(receivePacket.getData());
				if ((pdu != null) && pdu instanceof IpConfigSend) {			
					notifyObservers(Observable.NotificationType.NEW, "SearchSmartServerResult", pdu);
				}

			} catch (SocketException se) {
				se.printStackTrace();
				state = UserPortState.RESTARTING;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				state = UserPortState.RESTARTING;
			}

			Thread.sleep(10L); // THIS IS GOOD TO RELEASE THE CPU WHILE THE TASK IS
								// NOT EXECUTING
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Interruption ends the port rather than restarting it.
			state = UserPortState.STOPPED;
		}
	}

}
