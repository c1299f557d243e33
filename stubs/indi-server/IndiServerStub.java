/*
 * STAND-IN for an INDI server with a camera (not the real server, no real hardware): a small
 * single-file program for running and testing the INDI client of this project on this machine.
 * Start: java stubs/indi-server/IndiServerStub.java [port]   (listens on 127.0.0.1, default 7624)
 * It simulates the devices "CCD Simulator" and "Telescope Simulator": answers getProperties with
 * def*Vector definitions, applies newSwitchVector/newNumberVector/newTextVector and reports the new
 * values with set*Vector to all clients, honours enableBLOB (Never/Also/Only) per client, and after
 * an exposure (CCD_EXPOSURE) sends a setBLOBVector "CCD1" with a generated 16-bit FITS image whose
 * pixels grow with the exposure time.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IndiServerStub {
    static final String CCD = "CCD Simulator";
    static final String SCOPE = "Telescope Simulator";
    static final int WIDTH = 320, HEIGHT = 240;

    /** One property: kind is Switch, Number, Text or BLOB; members map name to [label, format, value]. */
    static class Prop {
        final String device, name, kind, label, perm, rule;
        String state = "Idle";
        final Map<String, String[]> members = new LinkedHashMap<>();

        Prop(String device, String name, String kind, String label, String perm, String rule) {
            this.device = device; this.name = name; this.kind = kind; this.label = label; this.perm = perm; this.rule = rule;
        }

        Prop m(String name, String label, String format, String value) {
            members.put(name, new String[] {label, format, value});
            return this;
        }

        String value(String member) {
            return members.get(member)[2];
        }
    }

    static class Client {
        final Socket socket;
        final OutputStream out;
        final Map<String, String> blobModes = new HashMap<>(); // "device" or "device/name" -> mode

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        String blobMode(String device, String name) {
            return blobModes.getOrDefault(device + "/" + name, blobModes.getOrDefault(device, "Never"));
        }

        synchronized void send(String xml) {
            try {
                out.write((xml + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    final Map<String, Prop> props = new LinkedHashMap<>();
    final List<Client> clients = new CopyOnWriteArrayList<>();
    final Random random = new Random();

    IndiServerStub() {
        add(new Prop(CCD, "CONNECTION", "Switch", "Connection", "rw", "OneOfMany").m("CONNECT", "Connect", null, "Off").m("DISCONNECT", "Disconnect", null, "On"));
        add(new Prop(CCD, "CCD_EXPOSURE", "Number", "Expose", "rw", null).m("CCD_EXPOSURE_VALUE", "Duration (s)", "%5.2f", "0"));
        add(new Prop(CCD, "CCD_INFO", "Number", "CCD Information", "ro", null).m("CCD_MAX_X", "Max. Width", "%4.0f", "" + WIDTH)
                .m("CCD_MAX_Y", "Max. Height", "%4.0f", "" + HEIGHT).m("CCD_PIXEL_SIZE", "Pixel size (um)", "%5.2f", "3.76")
                .m("CCD_BITSPERPIXEL", "Bits per pixel", "%3.0f", "16"));
        add(new Prop(CCD, "CCD_FRAME_TYPE", "Switch", "Frame Type", "rw", "OneOfMany").m("FRAME_LIGHT", "Light", null, "On")
                .m("FRAME_BIAS", "Bias", null, "Off").m("FRAME_DARK", "Dark", null, "Off").m("FRAME_FLAT", "Flat", null, "Off"));
        add(new Prop(CCD, "FILTER_SLOT", "Number", "Filter Slot", "rw", null).m("FILTER_SLOT_VALUE", "Filter", "%3.0f", "1"));
        add(new Prop(CCD, "FILTER_NAME", "Text", "Filter", "rw", null).m("FILTER_SLOT_NAME_1", "Filter#1", null, "Red")
                .m("FILTER_SLOT_NAME_2", "Filter#2", null, "Green").m("FILTER_SLOT_NAME_3", "Filter#3", null, "Blue")
                .m("FILTER_SLOT_NAME_4", "Filter#4", null, "Luminance"));
        add(new Prop(CCD, "UPLOAD_MODE", "Switch", "Upload", "rw", "OneOfMany").m("UPLOAD_CLIENT", "Client", null, "On")
                .m("UPLOAD_LOCAL", "Local", null, "Off").m("UPLOAD_BOTH", "Both", null, "Off"));
        add(new Prop(CCD, "CCD1", "BLOB", "Image Data", "ro", null).m("CCD1", "Image", null, ""));
        add(new Prop(SCOPE, "CONNECTION", "Switch", "Connection", "rw", "OneOfMany").m("CONNECT", "Connect", null, "Off").m("DISCONNECT", "Disconnect", null, "On"));
        add(new Prop(SCOPE, "EQUATORIAL_EOD_COORD", "Number", "Eq. Coordinates", "rw", null).m("RA", "RA (hh:mm:ss)", "%010.6m", "0")
                .m("DEC", "DEC (dd:mm:ss)", "%010.6m", "90"));
        add(new Prop(SCOPE, "TELESCOPE_TRACK_STATE", "Switch", "Tracking", "rw", "OneOfMany").m("TRACK_ON", "On", null, "Off").m("TRACK_OFF", "Off", null, "On"));
    }

    void add(Prop p) {
        props.put(p.device + "/" + p.name, p);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7624;
        IndiServerStub server = new IndiServerStub();
        // Binds only the loopback address, so clients on other hosts cannot reach this stub,
        // unlike indiserver, which by default accepts connections on all interfaces.
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("INDI server stand-in listening on 127.0.0.1:" + ss.getLocalPort());
            while (true) {
                Client client = new Client(ss.accept());
                server.clients.add(client);
                Thread t = new Thread(() -> server.serve(client), "client");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /** Cuts the stream into top-level elements by tracking tag depth, and handles each one. */
    void serve(Client client) {
        try (Reader in = new InputStreamReader(client.socket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder msg = new StringBuilder();
            StringBuilder tag = null;
            char quote = 0;
            int depth = 0, c;
            while ((c = in.read()) != -1) {
                if (depth == 0 && tag == null && c != '<') {
                    continue;
                }
                msg.append((char) c);
                if (tag == null) {
                    if (c == '<') {
                        tag = new StringBuilder();
                    }
                    continue;
                }
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    String t = tag.toString();
                    tag = null;
                    if (t.startsWith("/")) {
                        depth--;
                    } else if (!t.endsWith("/") && !t.startsWith("?") && !t.startsWith("!")) {
                        depth++;
                    }
                    if (depth <= 0) {
                        depth = 0;
                        String xml = msg.toString();
                        msg.setLength(0);
                        if (!xml.startsWith("<?") && !xml.startsWith("<!")) {
                            handle(client, xml);
                        }
                    }
                    continue;
                }
                tag.append((char) c);
            }
        } catch (Exception e) {
            System.out.println("client error: " + e);
        } finally {
            clients.remove(client);
            client.close();
        }
    }

    synchronized void handle(Client client, String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        String device = root.getAttribute("device");
        String name = root.getAttribute("name");
        switch (root.getTagName()) {
            case "getProperties" -> {
                for (Prop p : props.values()) {
                    if ((device.isEmpty() || device.equals(p.device)) && (name.isEmpty() || name.equals(p.name))) {
                        client.send(defXml(p));
                    }
                }
            }
            case "enableBLOB" -> client.blobModes.put(name.isEmpty() ? device : device + "/" + name, root.getTextContent().trim());
            case "newSwitchVector", "newNumberVector", "newTextVector" -> {
                Prop p = props.get(device + "/" + name);
                if (p == null || "ro".equals(p.perm)) {
                    return;
                }
                Map<String, String> values = new LinkedHashMap<>();
                NodeList children = root.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) children.item(i);
                        if (p.members.containsKey(e.getAttribute("name"))) {
                            values.put(e.getAttribute("name"), e.getTextContent().trim());
                        }
                    }
                }
                apply(p, values);
            }
            default -> System.out.println("ignored: " + root.getTagName());
        }
    }

    void apply(Prop p, Map<String, String> values) {
        if ("OneOfMany".equals(p.rule) && values.containsValue("On")) {
            p.members.values().forEach(m -> m[2] = "Off");
        }
        values.forEach((k, v) -> p.members.get(k)[2] = v);
        if (p.name.equals("CCD_EXPOSURE")) {
            startExposure(p);
            return;
        }
        p.state = "Ok";
        broadcast(p, null);
    }

    void startExposure(Prop p) {
        double seconds = Double.parseDouble(p.value("CCD_EXPOSURE_VALUE"));
        if (!"On".equals(props.get(CCD + "/CONNECTION").value("CONNECT"))) {
            p.state = "Alert";
            broadcast(p, "Camera is not connected");
            return;
        }
        p.state = "Busy";
        broadcast(p, "Exposure started");
        // While the exposure runs, this stub sends no further updates, then sets the duration to 0
        // at the end, unlike the INDI CCD Simulator driver, which counts CCD_EXPOSURE_VALUE down
        // with repeated Busy updates.
        Thread t = new Thread(() -> {
            try {
                Thread.sleep((long) (seconds * 1000));
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                byte[] fits = fitsImage(seconds);
                p.members.get("CCD_EXPOSURE_VALUE")[2] = "0";
                p.state = "Ok";
                broadcast(p, "Exposure done");
                Prop blob = props.get(CCD + "/CCD1");
                blob.state = "Ok";
                if (!"On".equals(props.get(CCD + "/UPLOAD_MODE").value("UPLOAD_LOCAL"))) {
                    String xml = "<setBLOBVector device=\"" + CCD + "\" name=\"CCD1\" state=\"Ok\" timestamp=\"" + now() + "\">\n"
                            + "  <oneBLOB name=\"CCD1\" size=\"" + fits.length + "\" format=\".fits\">\n"
                            + Base64.getMimeEncoder().encodeToString(fits) + "\n  </oneBLOB>\n</setBLOBVector>";
                    for (Client c : clients) {
                        if (!"Never".equals(c.blobMode(CCD, "CCD1"))) {
                            c.send(xml);
                        }
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void broadcast(Prop p, String message) {
        StringBuilder sb = new StringBuilder("<set" + p.kind + "Vector device=\"" + p.device + "\" name=\"" + p.name
                + "\" state=\"" + p.state + "\" timestamp=\"" + now() + "\"" + (message != null ? " message=\"" + message + "\"" : "") + ">\n");
        p.members.forEach((k, m) -> sb.append("  <one" + p.kind + " name=\"" + k + "\">" + esc(m[2]) + "</one" + p.kind + ">\n"));
        sb.append("</set" + p.kind + "Vector>");
        for (Client c : clients) {
            if (!"Only".equals(c.blobMode(p.device, p.name))) {
                c.send(sb.toString());
            }
        }
    }

    String defXml(Prop p) {
        StringBuilder sb = new StringBuilder("<def" + p.kind + "Vector device=\"" + p.device + "\" name=\"" + p.name + "\" label=\"" + p.label
                + "\" group=\"Main Control\" state=\"" + p.state + "\" perm=\"" + p.perm + "\"" + (p.rule != null ? " rule=\"" + p.rule + "\"" : "")
                + " timeout=\"60\" timestamp=\"" + now() + "\">\n");
        p.members.forEach((k, m) -> {
            sb.append("  <def" + p.kind + " name=\"" + k + "\" label=\"" + m[0] + "\"" + (m[1] != null ? " format=\"" + m[1] + "\" min=\"0\" max=\"3600\" step=\"1\"" : ""));
            sb.append(p.kind.equals("BLOB") ? "/>\n" : ">" + esc(m[2]) + "</def" + p.kind + ">\n");
        });
        sb.append("</def" + p.kind + "Vector>");
        return sb.toString();
    }

    /** A 16-bit FITS image: bias 1000 plus 500 per second of exposure (dark frames half, bias frames none) and noise. */
    byte[] fitsImage(double seconds) {
        String frame = props.get(CCD + "/CCD_FRAME_TYPE").members.entrySet().stream().filter(e -> "On".equals(e.getValue()[2]))
                .map(e -> e.getValue()[0]).findFirst().orElse("Light");
        int slot = (int) Double.parseDouble(props.get(CCD + "/FILTER_SLOT").value("FILTER_SLOT_VALUE"));
        String[] filter = props.get(CCD + "/FILTER_NAME").members.get("FILTER_SLOT_NAME_" + slot);
        double rate = frame.equals("Bias") ? 0 : frame.equals("Dark") ? 250 : 500;
        List<String> cards = new ArrayList<>(List.of("SIMPLE  =                    T", "BITPIX  =                   16",
                "NAXIS   =                    2", card("NAXIS1", "" + WIDTH), card("NAXIS2", "" + HEIGHT),
                card("BZERO", "32768"), card("BSCALE", "1"), card("EXPTIME", String.format(Locale.US, "%.3f", seconds)),
                card("IMAGETYP", "'" + frame + " Frame'"), card("INSTRUME", "'" + CCD + "'"), card("DATE-OBS", "'" + now() + "'")));
        if (filter != null) {
            cards.add(card("FILTER", "'" + filter[2] + "'"));
        }
        cards.add("END");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String card : cards) {
            out.writeBytes(String.format("%-80s", card).getBytes(StandardCharsets.US_ASCII));
        }
        pad(out, (byte) ' ');
        ByteBuffer data = ByteBuffer.allocate(WIDTH * HEIGHT * 2);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            double v = 1000 + rate * seconds + random.nextGaussian() * 10;
            data.putShort((short) (Math.max(0, Math.min(65535, Math.round(v))) - 32768));
        }
        out.writeBytes(data.array());
        pad(out, (byte) 0);
        return out.toByteArray();
    }

    static String card(String key, String value) {
        return String.format("%-8s= %20s", key, value);
    }

    static void pad(ByteArrayOutputStream out, byte b) {
        while (out.size() % 2880 != 0) {
            out.write(b);
        }
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
