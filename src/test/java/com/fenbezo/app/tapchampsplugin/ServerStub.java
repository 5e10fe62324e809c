/*
 * Finds a free loopback port and starts node on the server script with that port. A daemon thread
 * collects the merged output lines into a list that can be read while it grows. The constructor
 * returns only after a line starting with "listening" appears, and waitFor polls the same list.
 */
package com.fenbezo.app.tapchampsplugin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the server stand-in (stubs/server) on a free loopback port and keeps the lines it prints.
 */
public class ServerStub implements Closeable {

    private final List<String> mLines = new CopyOnWriteArrayList<>();
    private final Process mProcess;
    private final int mPort;

    public ServerStub() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed at once so node can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            mPort = socket.getLocalPort();
        }
        // The script path is resolved against the JVM's working directory.
        mProcess = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(mPort))
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(mProcess.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    mLines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread never keeps the JVM alive; it ends when the stream closes after destroy.
        reader.setDaemon(true);
        reader.start();
        waitFor("listening");
    }

    public String url() {
        return "http://127.0.0.1:" + mPort;
    }

    /**
     * The first line the server printed that starts with prefix, waiting up to 10 s for it.
     */
    public String waitFor(String prefix) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Iterating the list reads a snapshot, so lines added meanwhile are seen on the next
            // pass, 20 ms later.
            for (String line : mLines) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt stops the wait early and falls through to the failure.
                break;
            }
        }
        throw new AssertionError("the server printed no '" + prefix + "' line: " + mLines);
    }

    public List<String> lines() {
        // The list itself, still growing while the process runs.
        return mLines;
    }

    @Override
    public void close() {
        mProcess.destroy();
    }
}
