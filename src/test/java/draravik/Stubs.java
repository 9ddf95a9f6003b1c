package draravik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

/** Starts the stand-ins of stubs/ for a test, and stops them. */
final class Stubs {
    static final String PORT = "ttyV0";
    static final String FIELDS = "MU0A1B2C3D|UN1001|HW1.0|SW2.1|BTAA:BB|CF3";
    /**
     * REPLY reads "$05|MU0A1B2C3D|UN1001|HW1.0|SW2.1|BTAA:BB|CF3*01".
     */
    static final String REPLY = "$05|" + FIELDS + "*01";

    private Stubs() {
    }

    /** The device stand-in on /dev/ttyV0, answering with these fields. */
    static Process device(String fields) throws IOException {
        return started(new ProcessBuilder("python3", "stubs/serial_device.py", "/dev/" + PORT, fields));
    }

    /** The warehousing server stand-in on a free loopback port; sets warehousing.url to it. */
    static Process server() throws IOException {
        int port = freePort();
        System.setProperty("warehousing.url", "http://127.0.0.1:" + port + "/api/equipment/warehousing");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The source file is run directly. AESUtil comes from target/classes, so the main classes
        // must be compiled first.
        return started(new ProcessBuilder(java, "-cp", "target/classes", "stubs/WarehousingServer.java",
                String.valueOf(port)));
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose. The socket is closed before returning, so another process
        // could take the port in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits for the stand-in's first line, which it prints once it serves. */
    private static Process started(ProcessBuilder builder) throws IOException {
        Process process = builder.redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first line. null means the process ended without printing.
        String line = out.readLine();
        if (line == null) {
            throw new IOException(builder.command() + " did not start");
        }
        // Output is read on, so the child never stalls on a full pipe.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        return process;
    }

    static void stop(Process process) throws InterruptedException {
        if (process != null) {
            // Process.destroy does not reach child processes, so these are ended first.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            process.waitFor();
        }
    }
}
