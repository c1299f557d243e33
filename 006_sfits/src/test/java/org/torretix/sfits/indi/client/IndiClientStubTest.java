package org.torretix.sfits.indi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torretix.sfits.indi.client.model.IndiResponse;
import org.torretix.sfits.indi.client.model.OneBlob;
import org.torretix.sfits.indi.client.model.SetBLOBVector;

/** Runs the client against the stand-in server of stubs/indi-server, started as a process on a free port. */
class IndiClientStubTest {
    static Process server;
    static int port;

    @BeforeAll
    static void startServer () throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File stub = new File("../stubs/indi-server/IndiServerStub.java");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getPath(), "" + port).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line.contains("listening"), line);
    }

    @AfterAll
    static void stopServer () {
        server.destroy();
    }

    static IndiResponse await (BlockingQueue<Object> queue, String element, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Object o = queue.poll(500, TimeUnit.MILLISECONDS);
            if (o instanceof IndiResponse r && r.getElement().equals(element) && r.getName().equals(name)) {
                return r;
            }
        }
        throw new AssertionError("no " + element + " " + name);
    }

    @Test
    void listsDevicesSwitchesAndReceivesExposureBlob () throws Exception {
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        IndiClient client = new IndiClient("127.0.0.1", port, true);
        client.addListener(new IndiEventListener() {
            @Override
            public void onMessageReceived (Object obj) {
                queue.add(obj);
            }
        });
        client.start();
        try {
            IndiResponse def = await(queue, "defNumberVector", "CCD_EXPOSURE");
            assertEquals("CCD Simulator", def.getPropertyKey().deviceName());
            assertTrue(def.isDefVector());

            client.send("<newSwitchVector device=\"CCD Simulator\" name=\"CONNECTION\"><oneSwitch name=\"CONNECT\">On</oneSwitch></newSwitchVector>");
            IndiResponse conn = await(queue, "setSwitchVector", "CONNECTION");
            assertEquals("On", conn.getMembers().get(0).getValue().trim());

            client.enableBlobWhenDisabled("CCD Simulator", "CCD1");
            client.send("<newNumberVector device=\"CCD Simulator\" name=\"CCD_EXPOSURE\"><oneNumber name=\"CCD_EXPOSURE_VALUE\">0.1</oneNumber></newNumberVector>");
            SetBLOBVector blob = (SetBLOBVector) await(queue, "setBLOBVector", "CCD1");
            OneBlob one = (OneBlob) blob.getMembers().get(0);
            byte[] fits = one.getBinaryContent();
            assertEquals(Integer.parseInt(one.getSize()), fits.length);
            assertTrue(new String(fits, 0, 80, StandardCharsets.US_ASCII).startsWith("SIMPLE  ="));
        } finally {
            client.stop();
        }
    }

    @Test
    void indiMainAddressIsASetting () throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        IndiClient client = IndiMain.createClient(new String[] {"127.0.0.1:" + port});
        client.addListener(new IndiEventListener() {
            @Override
            public void onConnected () {
                connected.countDown();
            }
        });
        client.start();
        try {
            assertTrue(connected.await(10, TimeUnit.SECONDS));
        } finally {
            client.stop();
        }
    }
}
