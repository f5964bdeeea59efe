package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the remote-support server's console, which commands the phone and is not rebuilt.
 * It listens on loopback; when the phone connects it sends each console line and prints the reply,
 * the text the phone writes before its ">" prompt.
 */
public class SupportConsole {

    private final ServerSocket _listener;
    private final List<String> _replies = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean _done;

    public SupportConsole(String... lines) throws IOException {
        _listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread session = new Thread(() -> run(lines), "support console");
        session.setDaemon(true);
        session.start();
    }

    /** Where the phone is told to connect, "host:port". */
    public String address() {
        return "127.0.0.1:" + _listener.getLocalPort();
    }

    public boolean done() {
        return _done;
    }

    public List<String> replies() {
        return _replies;
    }

    private void run(String[] lines) {
        try (ServerSocket listener = _listener; Socket phone = listener.accept()) {
            OutputStream out = phone.getOutputStream();
            InputStream in = phone.getInputStream();
            for (String line : lines) {
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                StringBuilder reply = new StringBuilder();
                int c;
                while ((c = in.read()) != -1 && c != '>') {
                    reply.append((char) c);
                }
                System.out.println("console> " + line + "\n" + reply.toString().trim());
                _replies.add(reply.toString().trim());
            }
        } catch (IOException e) {
            System.out.println("console: " + e);
        } finally {
            _done = true;
        }
    }
}
