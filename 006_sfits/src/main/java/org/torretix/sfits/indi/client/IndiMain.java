/*
 * Stand-alone demo that starts a client, logs received messages, sends discovery again, sends one
 * number-vector update and then keeps the process alive.
 */
package org.torretix.sfits.indi.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndiMain {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndiMain.class);

    public static void main(String[] args) throws Exception {

        IndiClient client = new IndiClient("10.42.0.1", 7624);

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
}
