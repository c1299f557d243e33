/*
 * Keeps a TCP connection to an INDI server open, reconnecting with backoff, and turns the incoming
 * byte stream into parsed messages for listeners. start runs one supervisor thread. It connects,
 * sends discovery and BLOB-enable requests, marks the client CONNECTED and then launches a reader
 * and a writer on the I/O pool. Those two run until either one drops the state to DISCONNECTED,
 * after which the supervisor closes the socket and retries. The reader feeds bytes to an
 * XmlByteBufferFramer, parses each complete element and hands it to every listener, while the
 * writer drains the queue that send fills. Opening, writing and closing the shared socket and
 * streams all hold connectionLock, and the state is an atomic reference whose transitions fire
 * listener callbacks.
 */
package org.torretix.sfits.indi.client;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.torretix.sfits.indi.client.model.EnableBLOB;
import org.torretix.sfits.indi.client.model.IndiXmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndiClient.class);

    // INDI Discovery
    public static final String GET_PROPERTIES = "<getProperties version='1.7'/>";

    // Socket configuration
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Read timeout: after 2 s with no data a read throws SocketTimeoutException, which readerLoop
     * uses either to re-send discovery or to give up.
     */
    private static final int SOCKET_TIMEOUT_MS = 2000;
    /**
     * Limit on consecutive read timeouts answered by re-sending discovery; readerLoop shows how
     * the counter runs against it.
     */
    private static final int MAX_COMM_ATTEMPTS = 1;

    private final String host;
    private final int port;
    /**
     * The supervisor's wait loop, readerLoop and writerLoop all poll this, so setting DISCONNECTED
     * from any thread winds the whole connection down.
     */
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.DISCONNECTED);

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Object connectionLock = new Object();

    // Outgoing message queue
    private final BlockingQueue<String> sendQueue = new LinkedBlockingQueue<>();

    // Event listeners
    private final List<IndiEventListener> listeners = new CopyOnWriteArrayList<>();

    // Single supervisor thread
    private final ExecutorService supervisorExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "INDI-Supervisor");
                t.setDaemon(true);
                return t;
            });

    // Reader and writer executors
    private final ExecutorService ioExecutor =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "IO Executor");
                t.setDaemon(true);
                return t;
            });

    // Socket resources
    private volatile Socket socket;
    private volatile InputStream input;
    private volatile OutputStream output;

    // Backoff state
    private volatile long reconnectDelayMs = 1_000;

    /**
     * Holds bytes across reads until a whole XML element has arrived. It is appended to and
     * drained only in readerLoop, and reset under connectionLock when the connection closes.
     */
    private final XmlByteBufferFramer framer = new XmlByteBufferFramer();

    /**
     * Counts consecutive read timeouts. It starts at the limit, so a timeout before the first
     * successful read gives up at once instead of retrying.
     */
    private int commAttempts = MAX_COMM_ATTEMPTS;

    IndiXmlParser indiXmlParser = new IndiXmlParser();

    /**
     * Entries for which BLOB delivery was requested; the supervisor replays them with value Also
     * on every connect.
     */
    private volatile Set<DeviceAndName> enabledBlobDeviceNames = ConcurrentHashMap.newKeySet();

    private static final XmlMapper XML_MAPPER = new XmlMapper();

    public IndiClient(String host, int port) {
        this.host = Objects.requireNonNull(host);
        this.port = port;
    }

    /**
     * Optionally probes the server once, so an unreachable host fails here with an IOException.
     * The probe socket is closed again and no thread is started.
     */
    public IndiClient(String host, int port, boolean tryConnectionImmediately) throws IOException {
        this.host = Objects.requireNonNull(host);
        this.port = port;

        if (tryConnectionImmediately) {
            tryConnection(); //this will throw IOException on problems and caller will know immediately
        }
    }


    // ================= Lifecycle =================

    public void start() {
        // compareAndSet ensures that repeated start calls submit only one supervisor loop.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        supervisorExecutor.submit(this::supervisorLoop);
    }

    public void stop() {
        // Only the call that flips running from true to false does the shutdown; any later call
        // returns.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        setState(ConnectionState.STOPPED);
        // Closing the socket makes a blocked read in readerLoop throw, and shutdownNow interrupts
        // the supervisor's sleep and the writer's queue poll, so all three can finish within the
        // waits below.
        closeConnection();

        supervisorExecutor.shutdownNow();
        ioExecutor.shutdownNow();

        try {
            supervisorExecutor.awaitTermination(3, TimeUnit.SECONDS);
            ioExecutor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public void send(String xml) {
        Objects.requireNonNull(xml);
        // Messages are only queued here. writerLoop sends them once connected, and closeConnection
        // discards whatever is still queued.
        if (!running.get()) {
            // Drop and warn
            LOGGER.warn("Dropping outgoing message because client is stopped");
            return;
        }

        sendQueue.offer(xml);
    }

    // ================= State API =================

    public ConnectionState getState() {
        return state.get();
    }

    public boolean isConnected() {
        return state.get() == ConnectionState.CONNECTED;
    }

    // ================= Listener API =================

    public void addListener(IndiEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IndiEventListener listener) {
        listeners.remove(listener);
    }

    // ================= Supervisor Loop =================

    private void supervisorLoop() {
        while (running.get()) {
            try {
                // Throws on refusal or timeout. The catch below reports the failure and the code
                // after it waits before the next try.
                connect();

                reconnectDelayMs = 1_000; // reset backoff
                // Discovery and BLOB requests go out directly through sendInternal before the
                // writer exists, so they precede anything queued by send.
                setState(ConnectionState.SYNCHRONIZING);
                sendInternal(GET_PROPERTIES);
                sendEnableBlobs(true);
                // CONNECTED must be set before the I/O tasks start, because both loops exit as
                // soon as isConnected is false.
                setState(ConnectionState.CONNECTED);

                // Launch I/O tasks
                ioExecutor.submit(this::readerLoop);
                ioExecutor.submit(this::writerLoop);

                // Wait until connection dies
                while (running.get() && isConnected()) {
                    // The supervisor only polls here; a connection ended by the reader or the
                    // writer shows up through the state.
                    sleep(250);
                }

            } catch (Exception e) {
                // Once stop has cleared running, failures caused by closing the socket are not
                // reported.
                if (running.get()) {
                    LOGGER.warn("INDI connection failure", e);
                    fireError(e);
                }
            } finally {
                // Runs after a failure and after a normal drop alike, so the socket is closed and
                // the framer and queue are emptied before the next attempt.
                closeConnection();
            }

            if (running.get()) {
                setState(ConnectionState.RECONNECTING);
                LOGGER.warn("Will attempt reconnect in {} ms", reconnectDelayMs);
                // The delay doubles after each attempt: 1000, 2000, 4000, 8000, 16000, then 32000
                // is capped to 30000. A successful connect resets it to 1000.
                sleep(reconnectDelayMs);

                // Exponential backoff
                reconnectDelayMs = Math.min(reconnectDelayMs * 2, 30_000);
            }
        }

        setState(ConnectionState.STOPPED);
    }

    /**
     * Sends one enableBLOB element per registered entry, with value Also when enabling and Never
     * when disabling. It throws IOException when no connection is open, and any later entries are
     * then left unsent.
     */
    private void sendEnableBlobs(boolean enable) throws IOException {
        for (DeviceAndName deviceProperty : enabledBlobDeviceNames) {
            EnableBLOB enableBlob = new EnableBLOB();
            enableBlob.setDevice(deviceProperty.deviceName());
            enableBlob.setName(deviceProperty.name());
            enableBlob.setValue(enable?"Also":"Never");

            sendInternal(XML_MAPPER.writeValueAsString(enableBlob));
        }
    }

    // ================= Connect =================

    private void connect() throws IOException {
        synchronized (connectionLock) {
            setState(ConnectionState.CONNECTING);

            // Keep-alive and no-delay are set before connecting. The connect attempt waits at most
            // 5 s.
            Socket s = new Socket();
            s.setKeepAlive(true);
            s.setTcpNoDelay(true);
            s.setSoTimeout(SOCKET_TIMEOUT_MS);

            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);

            socket = s;
            // Both streams are buffered, which is why sendInternal flushes after every message.
            input = new BufferedInputStream(s.getInputStream());
            output = new BufferedOutputStream(s.getOutputStream());

            LOGGER.info("Connected to INDI server {}:{}", host, port);
        }
    }

    /**
     * Checks only that a TCP connection can be made. The socket is closed in finally whether or
     * not connect succeeded.
     */
    private void tryConnection() throws IOException {
        Socket s = null;
        try {
            s = new Socket();
            s.setTcpNoDelay(true);
            s.setSoTimeout(SOCKET_TIMEOUT_MS);
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } finally {
            if (s != null) {
                try { s.close(); } catch (IOException ignored) {}
            }
        }

    }

    private void closeConnection() {
        synchronized (connectionLock) {
            // Nulling output makes any later sendInternal fail with Not connected until connect
            // sets new streams.
            Socket s = socket;
            socket = null;
            input = null;
            output = null;

            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }

            // Drops partial bytes of the old stream so they are not joined to data from the next
            // connection; pending outgoing messages are dropped too.
            framer.reset();
            sendQueue.clear();

            // Also stops the reader and writer loops if they are still running, since both check
            // isConnected.
            setState(ConnectionState.DISCONNECTED);
        }
    }

    // ================= Writer =================

    private void writerLoop() {
        try {
            while (running.get() && isConnected()) {
                // Polling with a timeout instead of blocking lets the loop notice a state change
                // within 250 ms.
                String xml = sendQueue.poll(250, TimeUnit.MILLISECONDS);
                if (xml == null) continue;

                try {
                    sendInternal(xml);
                } catch (IOException e) {
                    // A write failure ends this writer, and the state change then ends the reader
                    // and the supervisor's wait, which leads to a reconnect.
                    LOGGER.warn("Failed to send message, re-queueing and disconnecting", e);

                    // Put it back in the queue
                    sendQueue.offer(xml);

                    // Trigger reconnect
                    setState(ConnectionState.DISCONNECTED);
                    return;
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            if (running.get()) {
                fireError(e);
            }
            setState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Holding connectionLock serializes writes from the supervisor, the writer and the BLOB
     * methods so messages do not interleave, and keeps closeConnection from swapping the stream
     * mid-write. Each message is written as UTF-8 followed by a newline.
     */
    private void sendInternal(String xml) throws IOException {
        synchronized (connectionLock) {
            if (output == null) {
                throw new IOException("Not connected");
            }

            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            output.write(bytes);
            output.write('\n');
            output.flush();
        }
    }

    // ================= Reader =================

    private void readerLoop() {
        // 64 KiB chunk reused for every read; the framer copies out the bytes it receives.
        byte[] buffer = new byte[65536];

        try {
            while (running.get() && isConnected()) {
                int len = -1;
                
                try {
                    // Blocks for up to the 2 s socket timeout.
                    len = input.read(buffer);
                } catch (SocketTimeoutException x) {
                    //ok will re-send getProperties
                    if (commAttempts < MAX_COMM_ATTEMPTS) {
                        // With the limit at 1: after a successful read the counter is 0, so the
                        // first timeout raises it to 1 and re-sends discovery. A second timeout in
                        // a row resets it to 0 and throws, ending the connection.
                        commAttempts++;
                        //re-send GET_PROPERTIES hoping the server will respond 
                        sendInternal(GET_PROPERTIES); 
                        LOGGER.warn("Read timeout (attempt {}/{})", commAttempts, MAX_COMM_ATTEMPTS);
                        continue;
                    } else {
                        //give up, force reconnect                        
                        commAttempts = 0;   //for next 
                        LOGGER.warn("Read timed out {} times - giving up and forcing reconnect", MAX_COMM_ATTEMPTS);
                        throw new SocketException("INDI server is not responding");
                    }
                }

                // read returns -1 once the server closes its side, which is treated as a dropped
                // connection.
                if (len == -1) {
                    throw new SocketException("INDI stream closed");
                }                  

                commAttempts = 0;   //all ok, re-set 
                framer.append(buffer, len);

                // One read may carry several elements, and one element may span many reads; the
                // framer returns only the complete ones, in order.
                List<String> messages = framer.extractMessages();
                for (String xml : messages) {
                    dispatch(xml);
                }
            }
        } catch (SocketException e) {
            // Expected during reconnect or shutdown 
            if (running.get()) {
                // Also catches the two exceptions thrown above for timeouts and end of stream;
                // these are logged but not passed to listeners as errors.
                LOGGER.warn("Socket disconnected: {}", e.getMessage());
            }
        } catch (Exception e) {
            // Other failures are reported to listeners, including the framer's
            // IllegalStateException when its size limit is reached.
            e.printStackTrace();
            if (running.get()) {
                fireError(e);
            }
        } finally {
            // However the loop ended, dropping the state stops the writer and lets the supervisor
            // move on to reconnect.
            setState(ConnectionState.DISCONNECTED);
        }
    }

    // ================= State + Events =================

    private void setState(ConnectionState newState) {
        // getAndSet makes the compare atomic, so setting the same state again fires nothing. Only
        // DISCONNECTED, SYNCHRONIZING and CONNECTED notify listeners, on whichever thread made the
        // change.
        ConnectionState oldState = state.getAndSet(newState);
        if (oldState == newState) {
            return;
        }

        LOGGER.info("INDI state transition: {} -> {}", oldState, newState);

        switch (newState) {
            case DISCONNECTED -> {
                if (oldState != ConnectionState.DISCONNECTED) {
                    fireDisconnected();
                }
            }
            case SYNCHRONIZING -> {
                fireSynchronizing();
            }
            case CONNECTED -> {
                fireConnected();
            }
            default -> {
                //do nothing
            }
        }
    }

    private void dispatch(String xml) {
        Object obj;
        try {
            // Unparseable elements are logged and dropped. Each listener gets the parsed object,
            // and a listener that throws does not stop the others.
            obj = indiXmlParser.parse(xml);
        } catch (Exception e) {
            LOGGER.warn("Unrecognized INDI message: {}", xml, e);
            return;
        }

        for (IndiEventListener listener : listeners) {
            try {
                listener.onMessageReceived(obj);
            } catch (Exception e) {
                LOGGER.warn("Listener failed", e);
            }
        }
    }

    private void fireConnected() {
        for (IndiEventListener listener : listeners) {
            try {
                listener.onConnected();
            } catch (Exception e) {
                LOGGER.warn("Listener failed", e);
            }
        }
    }

    private void fireDisconnected() {
        for (IndiEventListener listener : listeners) {
            try {
                listener.onDisconnected();
            } catch (Exception e) {
                LOGGER.warn("Listener failed", e);
            }
        }
    }

    private void fireSynchronizing() {
        for (IndiEventListener listener : listeners) {
            try {
                listener.onSynchronizing();
            } catch (Exception e) {
                LOGGER.warn("Listener failed", e);
            }
        }
    }

    private void fireError(Exception error) {
        for (IndiEventListener listener : listeners) {
            try {
                listener.onError(error);
            } catch (Exception e) {
                LOGGER.warn("Listener failed", e);
            }
        }
    }

    /**
     * Interruption ends the sleep early and restores the flag; the calling loop then rechecks
     * running.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ================= Enum =================

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        SYNCHRONIZING,
        CONNECTED,
        /**
         * Set during the backoff pause between connection attempts.
         */
        RECONNECTING,
        /**
         * Set by stop and again when the supervisor loop exits.
         */
        STOPPED
    }

    /**
     * Registers the pair once, then sends an enable for every registered entry, not only the new
     * one. If no connection is open, the IOException comes after the pair was added, so it is
     * still sent on the next connect.
     */
    public void enableBlobWhenDisabled(String deviceName, String name) throws IOException {
        DeviceAndName deviceProperty = new DeviceAndName(deviceName, name);
        if (!enabledBlobDeviceNames.contains(deviceProperty)) {
            enabledBlobDeviceNames.add(deviceProperty);
            sendEnableBlobs(true);
        }
    }

    /**
     * Sends Never for every entry before clearing the set. If sending throws, the set is left as
     * it was, and its entries are enabled again on the next connect.
     */
    public void disableAllBlobs() throws IOException {
        sendEnableBlobs(false);
        enabledBlobDeviceNames.clear();
    }

}
