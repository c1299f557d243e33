/*
 * Runs IndiServerStub.java as a separate single-file Java process on a free port and waits until
 * its first output line reports that it is listening. It then builds a client with
 * IndiMain.createClient from a single host:port argument and passes only if the client's listener
 * hears onConnected within ten seconds. The server process is shared by every test in the class
 * and destroyed after all of them.
 */
package org.torretix.sfits.indi.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts IndiMain's client against the stand-in server of stubs/indi-server, started as a process on a free port. */
class IndiClientStubTest {
    static Process server;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the operating system choose an unused port, and closing the socket at once
        // frees that port so the child process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The path is relative, so the test only finds the server source when the working
        // directory is the sfits module.
        File stub = new File("../stubs/indi-server/IndiServerStub.java");
        // Launching the java binary of java.home runs the source file on the same JDK as the
        // tests, and merging stderr into stdout makes a startup error arrive as the line checked
        // below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getPath(), "" + port).redirectErrorStream(true).start();
        // readLine blocks until the child prints its first line, so the tests cannot start before
        // the server is bound; the assertion message shows whatever it printed instead.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line.contains("listening"), line);
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void indiMainAddressIsASetting() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        IndiClient client = IndiMain.createClient(new String[] {"127.0.0.1:" + port});
        client.addListener(new IndiEventListener() {
            @Override
            public void onConnected() {
                connected.countDown();
            }
        });
        client.start();
        try {
            assertTrue(connected.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally shuts the client down even when the wait times out and the
            // assertion fails.
            client.stop();
        }
    }
}
