/*
 * Callbacks an INDI client fires on connection changes, parsed messages and errors; every method
 * defaults to doing nothing.
 */
package org.torretix.sfits.indi.client;

public interface IndiEventListener {
    default void onConnected() {}             // Fully synchronized
    default void onDisconnected() {}
    default void onMessageReceived(Object obj) {}
    default void onError(Exception e) {}
    default void onSynchronizing() {}          //connected but not synchronized
}
