package fr.torrolix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts stubs/server once for the test run (the app's service_url points at port 8765) and drives the main looper. */
public final class TestServer {
    private static Process process;

    private TestServer() { }

    public static synchronized void start() throws Exception {
        if (listening()) return;
        File dir = new File(System.getProperty("server.dir", "stubs/server"));
        process = new ProcessBuilder("java", "-Dserver.data=" + new File(dir, "data"), new File(dir, "Server.java").getPath(), "8765")
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("stubs/server did not start");
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("localhost", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A server on a free port that answers every request with the same JSON body; the caller stops it. */
    public static HttpServer answering(String json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            byte[] body = json.getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached in 10 s");
    }
}
