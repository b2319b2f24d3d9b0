package roah;

import com.fenvotra.smarthome.android.common.Observable;
import com.fenvotra.smarthome.android.common.Observer;
import com.fenvotra.smarthome.android.smartserver.SmartServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The robot's link: it reads the robot's requests and writes the active SmartServer's events back.
 * Only one robot is served at a time; sockets passed to create while one is connected are refused,
 * logged and closed. close() frees the slot, so a robot that reconnects is served again.
 */
public class Client extends Thread implements Observer, Closeable {
    private Socket connectionSocket;

    private DataInputStream inFromClient;
    private DataOutputStream outToClient;

    private static volatile Client instance;
    private static volatile Object instanceLock = new Object();
    private Object outLock = new Object();


    /**
     * Double-checked locking; it relies on instance being volatile so other threads never see a
     * half-built client.
     */
    public static void create(Socket socket) throws IOException {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new Client(socket);
                } else {
                    System.err.println("Nova tentativa da criar um cliente.");
                    socket.close();
                }
            }
        } else {
            System.err.println("Nova tentativa da criar um cliente.");
            socket.close();
        }
    }

    /**
     * Opens the streams on the socket, observes the active SmartServer and starts the thread.
     */
    private Client(Socket socket) throws IOException {
        connectionSocket = socket;
        inFromClient = new DataInputStream(socket.getInputStream());
        outToClient = new DataOutputStream(socket.getOutputStream());
        SmartServer.getInstance().addObserver(this);
        start();
    }


    /**
     * One request exists: byte 'I', the id name (UTF) and the int value to set. Any other byte
     * ends the connection, since nothing after it can be parsed.
     */
    @Override
    public void run() {
        try {
            int request;
            while ((request = inFromClient.read()) != -1) {
                if (request != 'I') {
                    System.err.println("Pedido desconhecido: " + request);
                    break;
                }
                String id = inFromClient.readUTF();
                int value = inFromClient.readInt();
                SmartServer.getInstance().setInt(id, value);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        close();
    }

    @Override
    public void close() {
        SmartServer.getInstance().removeObserver(this);
        try {
            connectionSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (instanceLock) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Written as byte '1', the id name (UTF), the old and the new value (int).
     */
    @Override
    public void notifyChange(String idname, int oldValue, int newValue) {
        synchronized (outLock) {
            try {
                outToClient.writeByte('1');
                outToClient.writeUTF(idname);
                outToClient.writeInt(oldValue);
                outToClient.writeInt(newValue);
                outToClient.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Written as byte '2', the first letter of the type (N, E or D), the id name and the value as
     * text (both UTF).
     */
    @Override
    public void notifyChange(Observable.NotificationType notificationType, String idname, Object value) {
        synchronized (outLock) {
            try {
                outToClient.writeByte('2');
                outToClient.writeByte(notificationType.name().charAt(0));
                outToClient.writeUTF(idname);
                outToClient.writeUTF(String.valueOf(value));
                outToClient.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
