/*
 * Stand-alone demo that starts a client, logs received messages, sends discovery again, sends one
 * number-vector update and then keeps the process alive. The server is the first argument
 * ("host" or "host:port"), else the system properties indi.host and indi.port, else 10.42.0.1:7624.
 */
package org.torretix.sfits.indi.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndiMain {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndiMain.class);

    static final String DEFAULT_HOST = "10.42.0.1";
    static final int DEFAULT_PORT = 7624;

    public static void main(String[] args) throws Exception {

        IndiClient client = createClient(args);

        client.addListener(new IndiEventListener() {

            @Override
            public void onConnected() {
                System.out.println("CONNECTED");
            }

            @Override
            public void onMessageReceived(Object obj) {
                LOGGER.info("Received: {}", obj);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("ERROR: " + e.getMessage());
            }

        });

        client.start();

        // send only queues the message, so this pause gives the supervisor time to connect before
        // anything is queued.
        Thread.sleep(2000);

        client.send(IndiClient.GET_PROPERTIES);

        Thread.sleep(2000);

        client.send("""
                    <newNumberVector device="Telescope Simulator" name="EQUATORIAL_EOD_COORD">
                        <oneNumber name="RA">20.123</oneNumber>
                        <oneNumber name="DEC">-20.55</oneNumber>
                    </newNumberVector>
                    """);

        // All client threads are daemons, so main must stay alive (about 2.8 hours here) for the
        // client to keep running.
        Thread.sleep(10_000_000);

        client.stop();

        System.out.println("END");
    }

    static IndiClient createClient(String[] args) {
        String host = System.getProperty("indi.host", DEFAULT_HOST);
        int port = Integer.getInteger("indi.port", DEFAULT_PORT);
        if (args.length > 0) {
            String[] parts = args[0].split(":");
            host = parts[0];
            if (parts.length > 1) {
                port = Integer.parseInt(parts[1]);
            }
        }
        return new IndiClient(host, port);
    }
}
