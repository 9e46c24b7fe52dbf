// Tunnel stand-in (stubs/tunnel): stands for the native VPN engine and the tun interface.
package tunnel;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native VPN engine and the device's tun interface, which can't be had here.
 * It opens a TCP connection to the server's host[:port], sends the username and the password
 * on a line each and reads one answer line: "OK", or "REFUSED" followed by the server's reason.
 * The VPN server stand-in in stubs/backend answers it. No traffic is tunnelled.
 */
public class Tunnel implements Closeable {
    private static final int DEFAULT_PORT = 443;
    private final Socket socket = new Socket();
    private BufferedReader reader;

    /**
     * Connects and authenticates; throws with the server's reason when it refuses.
     */
    public void connect(String hostAndPort, String username, String password) throws IOException {
        int colon = hostAndPort.lastIndexOf(':');
        String host = colon < 0 ? hostAndPort : hostAndPort.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(hostAndPort.substring(colon + 1));
        socket.connect(new InetSocketAddress(host, port), 10000);
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(username + "\n" + password + "\n");
        writer.flush();
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String answer = reader.readLine();
        if (answer == null) {
            throw new IOException("The VPN server closed the connection");
        }
        if (!answer.equals("OK")) {
            throw new IOException(answer.replaceFirst("^REFUSED ?", ""));
        }
    }

    /**
     * Blocks while the tunnel is up; returns when the server ends it, throws when it is closed here.
     */
    public void awaitEnd() throws IOException {
        while (reader.readLine() != null) {
            // the server sends nothing more; any line is ignored
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
