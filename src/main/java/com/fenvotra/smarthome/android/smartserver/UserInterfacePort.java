package com.fenvotra.smarthome.android.smartserver;

import com.fenvotra.smarthome.android.common.Observable;
import com.fenvotra.smarthome.android.smartserver.protocol.FilePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.ImageCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.KeepAlivePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.MainConfigFilePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.SetIntegerPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.StringCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.UserPortPdu;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

public class UserInterfacePort extends UserPort {

	private int portNumber;
	private String ipAddress;
	private Socket clientSocket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private long lastKeepAlive = 0;
	private Thread keepAliveThread = null;

	public UserInterfacePort(String ipAddress, int portNumber) {
		this.portNumber = portNumber;
		this.ipAddress = ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	@Override
	protected void init() {
		try {

			// CONNECTED is only set later, in runProtected, on the first received PDU. A
			// successful TCP connect alone is not enough.
			setConnectionState(ConnectionState.CONNECTING);

			// CREATE A SOCKET AND CONNECT TO THE SERVER
			clientSocket = new Socket(ipAddress, portNumber);

			inputStream = clientSocket.getInputStream();
			outputStream = clientSocket.getOutputStream();

			state = UserPortState.STARTED;

			// Start Keep alive thread
			keepAliveThread = new Thread(keepAliveRunnable);
			// The keep-alive thread must start after outputStream is assigned, because it sends
			// immediately.
			keepAliveThread.start();

		} catch (UnknownHostException e) {
			restart(e, ipAddress);
		} catch (IOException e) {
			restart(e, ipAddress);
		}
	}

	@Override
	protected void shutdown() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected Runnable keepAliveRunnable = new Runnable() {

		@Override
		public void run() {
			lastKeepAlive = System.currentTimeMillis();

			while (state == UserPortState.STARTED) {
				sendPdu(KeepAlivePdu.Create());

				long currentTime = System.currentTimeMillis();

				// Pings go every 10 s and the link restarts after 20 s without any received PDU.
				// That is roughly two missed intervals. Any incoming PDU counts, not just
				// keep-alives.
				if ((currentTime - lastKeepAlive) > 20 * 1000) { //Milliseconds
					// IF DID not receive keep alive for a long time then make a restart
					restart(new Exception("Missing keepalive"), ipAddress);
				}

				try {
					Thread.sleep(10 * 1000); //10 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	};
	
	@Override
	protected void runProtected() {
		try {
			UserPortPdu pdu = UserPortPdu.createFromPacket(inputStream);
			long currentTime = System.currentTimeMillis();
			
			if (pdu != null) {
				// Any decoded PDU proves the link is alive, so it refreshes lastKeepAlive
				// regardless of type.
				setConnectionState(ConnectionState.CONNECTED); // As soon as we receive one packet we set this.
				lastKeepAlive = currentTime;
				if (pdu instanceof KeepAlivePdu) {
					System.out.println("KeepAlive: "+lastKeepAlive);
				} else if (pdu instanceof MainConfigFilePdu) {					
					byte[] xmlFileCompressedFile = ((MainConfigFilePdu) pdu).getFileBytes();
					
					String xmlFile = uncompressZipFile(xmlFileCompressedFile);
					if (xmlFile == null){
						// A decompression failure is still reported, with an empty string, so
						// listeners are not left waiting for the config.
						notifyObservers(Observable.NotificationType.EDIT, "MainConfigFile", "");
					}
					else{						
						notifyObservers(Observable.NotificationType.EDIT, "MainConfigFile", xmlFile);
					}

				} else if (pdu instanceof SetIntegerPdu) { // New/Set Variables
					System.out.println("SetIntegerPdu: ID: "+((SetIntegerPdu) pdu).getId()+" value:"+((SetIntegerPdu) pdu).getValue());
					// The numeric id is converted to a string to match the idname keys that
					// observers register with.
					notifyObservers(Observable.NotificationType.EDIT, ((SetIntegerPdu) pdu).getId()+"", ((SetIntegerPdu) pdu).getValue());
				} else if (pdu instanceof StringCommandPdu) { // Notifications
					notifyObservers(Observable.NotificationType.NEW, ((StringCommandPdu) pdu).getNotificationName(), ((StringCommandPdu) pdu).getNotificationData());
				} else if (pdu instanceof ImageCommandPdu) { // Notifications Images
					// Image notifications are not processed
				} else if (pdu instanceof FilePdu) { // Notifications Files
					// Right now we only process VideoDoorImage files
					String fileName = ((FilePdu) pdu).getFilename();
					if (fileName.startsWith("VideoDoorUndecodedImage")) { 
						notifyObservers(Observable.NotificationType.NEW, fileName, ((FilePdu) pdu).getFiledata());
					}
				}
			} else {
				// A null PDU, for example a closed stream or an unrecognised frame, forces a
				// reconnect.
				restart(new Exception("PDU Null..Restart!"), ipAddress);
			}
		} catch (IOException e) {
			restart(e, ipAddress);
		}
	}

	/**
	 * Bad input yields four zero bytes rather than an error. Values above 255 wrap, for example
	 * 300 becomes 44.
	 */
	public static byte[] convertIpV4ToBytes(String ip) {
		String[] ipComponents = ip.split("\\.");
		byte[] ipBytes = new byte[4];
		if (ipComponents.length == 4) {
			try {
				ipBytes[0] = (byte) Integer.parseInt(ipComponents[0]);
				ipBytes[1] = (byte) Integer.parseInt(ipComponents[1]);
				ipBytes[2] = (byte) Integer.parseInt(ipComponents[2]);
				ipBytes[3] = (byte) Integer.parseInt(ipComponents[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ipBytes;
	}

	/**
	 * sendPdu is called from the keep-alive thread and from callers concurrently, so each frame is
	 * written under the port's lock. It returns false after triggering a restart on I/O failure.
	 */
	public synchronized boolean sendPdu(UserPortPdu pdu) {
		
		try {
			outputStream.write(pdu.getRawBytes());
			outputStream.flush();
			return true;
		} catch (IOException e) {
			restart(e, ipAddress);
		}

		return false;
	}
	
	public static String uncompressZipFile(byte[] file) {
	    try {
	        ByteArrayInputStream bais = new ByteArrayInputStream(file);
	        GZIPInputStream gzis = new GZIPInputStream(bais);
	        InputStreamReader reader = new InputStreamReader(gzis, "UTF-8");
	        BufferedReader in = new BufferedReader(reader);
	        StringBuffer readedBuffer = new StringBuffer();
	        String readed = "";
	        try {
	            // readLine strips line terminators, so the returned text has all lines joined
	            // without newlines. A mid-stream read error returns null, as bad GZIP does.
	            while ((readed = in.readLine()) != null) {
	                readedBuffer.append(readed);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        }
	        return readedBuffer.toString();
	    } catch(IOException e) {
	        e.printStackTrace();
	        // null means the data was not valid GZIP, or could not be opened or read whole.
	        return null;
	    }
	}
}
