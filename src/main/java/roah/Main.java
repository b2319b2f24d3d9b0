/*
 * Starts the smart server with fixed network settings, then accepts robot connections on TCP port
 * 6665 forever, handing each socket to Client.create.
 */
package roah;

import com.fenvotra.smarthome.android.smartserver.SmartServer;
import com.fenvotra.smarthome.android.smartserver.SmartServerManager;
import com.fenvotra.smarthome.android.smartserver.UserInterfacePort;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Main {

    public static void main(String argv[]) {
        SmartServer myServer = new SmartServer("HAN");

        // Default IPv4 address, replaced by the first command-line argument when one is given.
        byte[] ipAddress = {10, 0, 0, 81};
        if (argv.length > 0) {
            ipAddress = UserInterfacePort.convertIpV4ToBytes(argv[0]);
        }
        myServer.setIpAddress(ipAddress);
        byte[] mask = {(byte) 0xFF, (byte) 0xFF, 0, 0};
        myServer.setMask(mask);
        myServer.setPort(8080);

        SmartServerManager sm = SmartServerManager.getInstance();
        sm.setActiveSmartServer(myServer);

        myServer.start();

        ServerSocket welcomeSocket;
        try {
            welcomeSocket = new ServerSocket(6665);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        while (true) {
            Socket connectionSocket;
            try {
                connectionSocket = welcomeSocket.accept();
                // Client.create closes the socket when a robot is already connected; an
                // IOException from accept or create is dropped and the loop waits for the next
                // connection.
                Client.create(connectionSocket);
            } catch (IOException e) {
                continue;
            }
        }
    }

}
