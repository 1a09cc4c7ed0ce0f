// Stand-in for the push server that com.e5e.service.Wjservice connects to: it listens on loopback,
// prints each client's first line (uid, a tab, user) and sends each line typed on standard input
// ("logout", or a message for the user) to every connected client. Run: java stubs/PushServer.java 9099
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        List<PrintWriter> clients = new CopyOnWriteArrayList<>();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    System.out.println("client: " + new BufferedReader(new InputStreamReader(
                            client.getInputStream(), StandardCharsets.UTF_8)).readLine());
                    clients.add(new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        accept.setDaemon(true);
        accept.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            final String message = line;
            clients.removeIf(c -> {
                c.println(message);
                return c.checkError();
            });
        }
    }
}
