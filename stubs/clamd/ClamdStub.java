/*
 * A stand-in for a ClamAV daemon (its signature data can't be had here), for
 * security/ClamAvScanner. Start: java stubs/clamd/ClamdStub.java <port>
 * It listens on 127.0.0.1 and answers the INSTREAM command (z- or n-prefixed): it reads the
 * length-prefixed chunks up to the zero-length one, looks for the EICAR test string in the
 * streamed bytes and answers "stream: OK" or "stream: Eicar-Test-Signature FOUND". Any other
 * command gets "UNKNOWN COMMAND".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClamdStub {

    // In two parts, so this file itself holds no test signature
    private static final byte[] EICAR = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$"
            + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("ClamdStub listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                Thread.ofVirtual().start(() -> serve(socket));
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int prefix = in.read();
            char end = prefix == 'z' ? '\0' : '\n';
            String command = readCommand(in, end);
            String reply;
            if (command.equals("INSTREAM")) {
                reply = "stream: " + (contains(readChunks(in), EICAR) ? "Eicar-Test-Signature FOUND" : "OK");
            } else {
                reply = "UNKNOWN COMMAND";
            }
            OutputStream out = socket.getOutputStream();
            out.write((reply + end).getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            System.err.println("ClamdStub: " + e.getMessage());
        }
    }

    private static String readCommand(DataInputStream in, char end) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != end && sb.length() < 256)
            sb.append((char) b);
        return sb.toString();
    }

    private static byte[] readChunks(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int length;
        while ((length = in.readInt()) > 0)
            data.write(in.readNBytes(length));
        return data.toByteArray();
    }

    private static boolean contains(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return true;
        }
        return false;
    }
}
