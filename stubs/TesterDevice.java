// Stand-in for the parking-brake tester device (the hardware the debug screen talks to over TCP).
// It is not the device: it only listens on this machine and prints, as hex, each chunk of bytes
// the app sends; it answers nothing. Runs without a build:
//   java stubs/TesterDevice.java PORT [ADDRESS]      (ADDRESS defaults to 127.1.1.1, a loopback address)
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TesterDevice {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.1.1.1");
        try (ServerSocket server = new ServerSocket(port, 50, address)) {
            System.out.println("listening on " + address.getHostAddress() + ":" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        String peer = client.getRemoteSocketAddress().toString();
        System.out.println(peer + " connected");
        try (client; InputStream in = client.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    hex.append(String.format("%02X ", buffer[i]));
                }
                System.out.println(peer + " " + hex.toString().trim());
            }
        } catch (Exception e) {
            System.out.println(peer + " " + e);
        }
        System.out.println(peer + " closed");
    }
}
