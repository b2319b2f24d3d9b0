package roah;

import static org.junit.Assert.assertEquals;

import com.fenvotra.smarthome.android.smartserver.FakeGateway;
import com.fenvotra.smarthome.android.smartserver.protocol.KeepAlivePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.SetIntegerPdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

public class MainTest {

    @Test
    public void robotAndGatewayTalkThroughTheBridge() throws Exception {
        try (FakeGateway gateway = new FakeGateway(8080)) {
            Thread bridge = new Thread(() -> Main.main(new String[] {"127.0.0.1"}));
            bridge.setDaemon(true);
            bridge.start();

            gateway.awaitConnection();
            gateway.send(KeepAlivePdu.Create());
            // After the gateway's keepalive, the bridge sends SetUsername and then a main config
            // ask, as a SmartServer does.
            assertEquals("SetUsername=SDK", gateway.next());
            assertEquals("main config ask", gateway.next());

            Socket robot = connectRobot();
            DataOutputStream toBridge = new DataOutputStream(robot.getOutputStream());
            set(toBridge, "11", 1);
            assertEquals("set 11=1", gateway.next());
            // While one robot is served, another is refused and its connection closed.
            try (Socket refused = connectRobot()) {
                // read() returns -1 once the bridge closes this socket; the 5 s timeout makes the
                // test fail instead of hanging.
                refused.setSoTimeout(5000);
                assertEquals(-1, refused.getInputStream().read());
            }
            set(toBridge, "abc", 3);
            set(toBridge, "12", 0);
            assertEquals("set 12=0", gateway.next());

            gateway.send(SetIntegerPdu.Create(33, 1));
            DataInputStream fromBridge = new DataInputStream(robot.getInputStream());
            // '2' then 'E' marks an EDIT. The id and the value both come as UTF strings, so value
            // 1 is read as "1".
            assertEquals('2', fromBridge.readByte());
            assertEquals('E', fromBridge.readByte());
            assertEquals("33", fromBridge.readUTF());
            assertEquals("1", fromBridge.readUTF());
            robot.close();
            Thread.sleep(500);

            Socket next = connectRobot();
            toBridge = new DataOutputStream(next.getOutputStream());
            set(toBridge, "13", 2);
            assertEquals("set 13=2", gateway.next());
            // Any other request ends the connection: nothing after it can be parsed.
            toBridge.writeByte('X');
            toBridge.flush();
            assertEquals(-1, next.getInputStream().read());
        }
    }

    /**
     * Retries every 100 ms, 51 tries in all, since the bridge's listener may not be up yet; the
     * last ConnectException is rethrown.
     */
    private static Socket connectRobot() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 6665);
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * writeUTF sends a two-byte length and then modified UTF-8; writeInt sends four big-endian
     * bytes.
     */
    private static void set(DataOutputStream toBridge, String id, int value) throws IOException {
        toBridge.writeByte('I');
        toBridge.writeUTF(id);
        toBridge.writeInt(value);
        toBridge.flush();
    }
}
