// Stand-in for the report server (a server that can't be had here): a TCP listener on this machine
// that keeps and prints each report it gets (one report per connection).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class ReportReceiver implements Runnable {
    /** Every report so far, in order of arrival. */
    public final List<String> reports = new ArrayList<String>();

    private final ServerSocket server;

    public ReportReceiver(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(this, "report-receiver");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                try {
                    s.setSoTimeout(5000);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    String report = out.toString("UTF-8");
                    synchronized (reports) {
                        reports.add(report);
                        reports.notifyAll();
                    }
                    System.out.println("report received: " + report);
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                // closed, or one sender failed: go on with the next
            }
        }
    }

    /** The first report that contains text, waiting up to ms for it; null when none came. */
    public String await(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (reports) {
            for (;;) {
                for (String r : reports) if (r.contains(text)) return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                reports.wait(left);
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
