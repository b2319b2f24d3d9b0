package roah;

import com.fenvotra.smarthome.android.common.Observable;
import com.fenvotra.smarthome.android.common.Observer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Only one instance may exist per process; later sockets passed to create are refused and only
 * logged.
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
    public static void create(Socket socket) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new Client(socket);
                } else {
                    System.err.println("Nova tentativa da criar um cliente.");
                }
            }
        } else {
            System.err.println("Nova tentativa da criar um cliente.");
        }
    }

    /**
     * The socket argument is neither stored nor used, and the thread is never started.
     */
    private Client(Socket socket) {
    }


    @Override
    public void run() {
    }

    @Override
    public void close() {
        // TODO
    }

    @Override
    public void notifyChange(String s, int i, int i1) {
        // TODO
    }

    @Override
    public void notifyChange(Observable.NotificationType notificationType, String s, Object o) {
        // TODO
    }
}
