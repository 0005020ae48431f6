/*
 * Stand-in for the SMS gateways, the mail service and the SMS device, for runs and tests on this
 * machine. It listens on loopback only, answers every request with success and records what it got.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GatewayServer {

    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ServerSocket device;
    private Thread deviceThread;

    /**
     * Starts the HTTP server (paths /sms, /msg91, /mail) and the SMS device socket on ephemeral
     * loopback ports, and points the app's address properties at them.
     */
    public static GatewayServer start() throws IOException {
        GatewayServer g = new GatewayServer();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        g.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        g.http.createContext("/", g::answer);
        g.http.start();
        g.device = new ServerSocket(0, 50, loopback);
        g.deviceThread = new Thread(g::serveDevice, "standin-sms-device");
        g.deviceThread.setDaemon(true);
        g.deviceThread.start();

        String base = "http://127.0.0.1:" + g.http.getAddress().getPort();
        // The SMS addresses end in "?" like the real ones, since the app appends the query to them.
        System.setProperty("appointik.sms.url", base + "/sms?");
        System.setProperty("appointik.msg91.url", base + "/msg91?");
        System.setProperty("appointik.mail.url", base + "/mail");
        System.setProperty("appointik.smsdevice.host", "127.0.0.1");
        System.setProperty("appointik.smsdevice.port", String.valueOf(g.device.getLocalPort()));
        return g;
    }

    /** Everything received so far, oldest first: "PATH QUERY BODY" or "device LINE". */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /**
     * Waits for the device thread to leave accept, since until then the port can still take one
     * connection.
     */
    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        device.close();
        deviceThread.join(2000);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        messages.add(exchange.getRequestURI().getPath() + " " + decode(exchange.getRequestURI().getRawQuery())
                + " " + decode(body));
        byte[] reply = "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private void serveDevice() {
        while (!device.isClosed()) {
            try (Socket socket = device.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    messages.add("device " + line);
                    out.write("OK\n");
                    out.flush();
                }
            } catch (IOException e) {
                // stop() closed the socket, or the client went away.
            }
        }
    }

    /** The app does not encode every value, so text that is not valid form encoding is kept as sent. */
    private static String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
