/*
 * Stand-in for one TV box, for runs and tests on this machine; it is not a real box. Bound to
 * ADDRESS alone, it serves its key protocol (ali TCP 13510, mi TCP 6091, letv UDP 9900, or none
 * for adb), the adb port 5555 that stubs/adb hands commands to, and the helper server (HTTP and
 * UDP on 7070). It prints each thing it receives on a line of its own, and "ready" once bound.
 *
 *   java stubs/TvBox.java ADDRESS KIND MANUFACTURER MODEL      (KIND: ali, mi, letv or adb)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TvBox {
    static String address, manufacturer, model;
    static File folder;
    static Set<String> installed = ConcurrentHashMap.newKeySet();
    static Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Download URL to the helper server's current answer for it. */
    static Map<String, String> downloads = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        address = args[0];
        manufacturer = args[2];
        model = args[3];
        InetAddress host = InetAddress.getByName(address);
        folder = Files.createTempDirectory("tvbox").toFile();
        folder.deleteOnExit();
        switch (args[1]) {
            case "ali": tcp(new ServerSocket(13510, 50, host), TvBox::ali); break;
            case "mi": tcp(new ServerSocket(6091, 50, host), TvBox::mi); break;
            case "letv": udp(new DatagramSocket(9900, host), TvBox::letv); break;
            default: break;
        }
        tcp(new ServerSocket(5555, 50, host), TvBox::adbd);
        udp(new DatagramSocket(7070, host), TvBox::discovery);
        HttpServer http = HttpServer.create(new InetSocketAddress(host, 7070), 50);
        http.createContext("/", TvBox::helper);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        print("ready");
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    interface Job { void run() throws Exception; }
    interface Connection { void serve(Socket socket) throws Exception; }
    interface Datagram { String answer(String text); }

    /** Runs the job on a thread of its own; an error (a peer that hangs up, say) ends it. */
    static void thread(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
            }
        }).start();
    }

    static void tcp(ServerSocket server, Connection connection) {
        thread(() -> {
            while (true) {
                Socket socket = server.accept();
                thread(() -> {
                    try (socket) {
                        connection.serve(socket);
                    }
                });
            }
        });
    }

    static void udp(DatagramSocket socket, Datagram datagram) {
        thread(() -> {
            byte[] buf = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String reply = datagram.answer(new String(packet.getData(), 0, packet.getLength(), UTF_8));
                if (reply != null) {
                    byte[] data = reply.getBytes(UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            }
        });
    }

    /** Init packet (its length at bytes 12-15), then the session header; every packet after it starts with that header. */
    static void ali(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] head = new byte[16];
        in.readFully(head);
        in.readFully(new byte[ByteBuffer.wrap(head, 12, 4).getInt() - head.length]);
        print("ali init");
        byte[] session = new byte[8];
        new java.util.Random().nextBytes(session);
        out.write(session);
        byte[] checkOnline = new byte[20];
        in.readFully(checkOnline);
        print("ali check online");
        out.write(checkOnline);
        byte[] key = new byte[24];
        while (true) {
            in.readFully(key);
            print("ali key " + (key[19] & 0xff));
        }
    }

    /** A 12-byte header whose byte 11 is the length of the text after it; then 68-byte key packets. */
    static void mi(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[12];
        in.readFully(head);
        byte[] text = new byte[head[11] & 0xff];
        in.readFully(text);
        print("mi init " + new String(text, ISO_8859_1));
        socket.getOutputStream().write(text);
        byte[] key = new byte[68];
        while (true) {
            in.readFully(key);
            print("mi key " + (key[24] & 0xff));
        }
    }

    static String letv(String json) {
        print("letv " + find(json, "\"CONTROL_ACTION\"\\s*:\\s*\"([^\"]*)\""));
        return null;
    }

    static String discovery(String text) {
        print("udp " + text);
        return text.equals("UdpRequest") ? address + "," + model : null;
    }

    /** One command line from stubs/adb, answered as the box's adbd would; the scan's probes send none. */
    static void adbd(Socket socket) throws IOException {
        String cmd = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine();
        if (cmd == null) {
            return;
        }
        print("adb " + cmd);
        String answer = "";
        if (cmd.startsWith("shell cat /system/build.prop")) {
            answer = "ro.product.manufacturer=" + manufacturer + "\nro.product.model=" + model + "\n";
        } else if (cmd.startsWith("shell pm install -r ")) {
            // The path comes single-quoted for the box's shell.
            String path = cmd.substring(20).replaceAll("^'|'$", "").replace("'\\''", "'");
            File file = new File(path);
            if (file.isFile()) {
                installed.add(file.getName().replaceAll("\\.apk$", ""));
                answer = "Success\n";
            } else {
                answer = "Failure [INSTALL_FAILED_INVALID_URI]\n";
            }
        } else if (cmd.startsWith("uninstall ")) {
            answer = installed.remove(cmd.substring(10)) ? "Success\n" : "Failure [DELETE_FAILED_INTERNAL_ERROR]\n";
        } else if (cmd.startsWith("shell am startservice")) {
            answer = "Starting service: Intent { act=" + find(cmd, "-a (\\S+)") + " }\n";
        }
        socket.getOutputStream().write(answer.getBytes(UTF_8));
    }

    static void helper(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        print("http " + exchange.getRequestMethod() + " " + uri);
        // A query's values come split at '&' and decoded, as a web server gives them;
        // imageGet's path form is read whole.
        String query = exchange.getRequestURI().getRawQuery();
        String param = query == null ? find(uri, "param=(.*)") : find("&" + query, "&param=([^&]*)");
        if (query != null && param != null) {
            param = URLDecoder.decode(param, UTF_8);
        }
        int code = 200;
        byte[] body;
        switch (String.valueOf(find(uri, "datatype=(\\w+)"))) {
            case "key":
                body = "ok".getBytes(UTF_8);
                break;
            case "text":
                body = (installed.contains(param) ? "hasInstall" : "notInstalled").getBytes(UTF_8);
                break;
            case "CheckServerStatus":
                body = "running".getBytes(UTF_8);
                break;
            case "RemoteDownload":
                body = download(param).getBytes(UTF_8);
                break;
            case "imagePost":
                images.put(param, part(exchange, "image"));
                code = 201;
                body = param.getBytes(UTF_8);
                break;
            case "imageGet":
                body = images.get(param);
                if (body == null) {
                    code = 404;
                    body = "no such image".getBytes(UTF_8);
                }
                break;
            default:
                code = 404;
                body = "unknown request".getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String json(int status, long progress, String filePath) {
        return "{\"status\":" + status + ",\"progress\":" + progress + ",\"filePath\":\"" + filePath + "\"}";
    }

    /** The first request for a URL starts its download into the box's folder and is answered as just started. */
    static String download(String url) {
        String started = json(2, 0, "");
        if (downloads.putIfAbsent(url, started) != null) {
            return downloads.get(url);
        }
        thread(() -> {
            try {
                URLConnection connection = new URL(url).openConnection();
                long length = connection.getContentLengthLong();
                File file = new File(folder, new File(connection.getURL().getPath()).getName());
                file.deleteOnExit();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        downloads.put(url, json(2, length > 0 ? done * 100 / length : 0, ""));
                    }
                }
                downloads.put(url, json(4, 100, file.getPath()));
            } catch (Exception e) {
                downloads.put(url, "download failed: " + e);
            }
        });
        return started;
    }

    /** The bytes of one part of a multipart/form-data body. */
    static byte[] part(HttpExchange exchange, String name) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, ISO_8859_1);
        String boundary = "--" + find(exchange.getRequestHeaders().getFirst("Content-Type"), "boundary=([^;\\s]+)");
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"" + name + "\"")) + 4;
        return Arrays.copyOfRange(body, start, text.indexOf("\r\n" + boundary, start));
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
