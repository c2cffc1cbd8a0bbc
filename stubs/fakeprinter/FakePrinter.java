/*
 * Stand-in for a network inkjet printer (JDK only, loopback only). It speaks BJNP over TCP and UDP
 * (BjnpServer) and CHMP over HTTP (ChmpServer), answers the SDK's CLSS commands from its state,
 * and keeps every command it received for the tests to read. The formats are described once, in
 * the SDK: CLSS in the Javadoc of jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand, BJNP in
 * core.network.BjnpSocket's, CHMP in core.network.ChmpSocket's.
 * Run by hand: java -cp target/classes fakeprinter.FakePrinter [bjnpPort [chmpPort]]
 */
package fakeprinter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class FakePrinter {

    /** One command received: its name and parameters. */
    public static final class Command {
        public final String name;
        public final Map<String, String> params;

        Command(String name, Map<String, String> params) {
            this.name = name;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return name + params;
        }
    }

    private static final byte[] END_OF_COMMAND = "</cmd>".getBytes(StandardCharsets.UTF_8);

    private final List<Command> received = new ArrayList<>();
    private final Set<String> refused = new HashSet<>();
    private final Map<String, String> configuration = new LinkedHashMap<>();
    private final StringBuilder inks = new StringBuilder();
    private int status = 1;
    private int statusDetail = 65535;
    private String supportCode;
    private String battery;
    private BjnpServer bjnp;
    private ChmpServer chmp;
    /** Where each command received is printed, if set. */
    PrintStream log;

    /** Starts on free loopback ports. */
    public FakePrinter start() throws IOException {
        return start(0, 0);
    }

    /**
     * @param bjnpPort BJNP port (TCP and UDP), 0 for a free one
     * @param chmpPort CHMP (HTTP) port, 0 for a free one
     */
    public FakePrinter start(int bjnpPort, int chmpPort) throws IOException {
        bjnp = new BjnpServer(this, bjnpPort);
        chmp = new ChmpServer(this, chmpPort);
        return this;
    }

    public int bjnpPort() {
        return bjnp.port();
    }

    public int chmpPort() {
        return chmp.port();
    }

    public void stop() {
        bjnp.stop();
        chmp.stop();
    }

    /** Sets what GetStatus reports (a null support code is left out). */
    public synchronized void setStatus(int status, int statusDetail, String supportCode) {
        this.status = status;
        this.statusDetail = statusDetail;
        this.supportCode = supportCode;
    }

    /** Adds an ink that GetStatus reports. */
    public synchronized void addInk(String model, int color, int inkstatus, int level, int order) {
        inks.append(String.format("<ink model=\"%s\" color=\"%d\" inkstatus=\"%d\" level=\"%d\" order=\"%d\"/>",
                model, color, inkstatus, level, order));
    }

    /** Gives the printer a battery that GetStatus reports. */
    public synchronized void setBattery(int level, int... statuses) {
        StringBuilder sb = new StringBuilder("<battery level=\"" + level + "\">");
        for (int s : statuses) {
            sb.append("<status>").append(s).append("</status>");
        }
        battery = sb.append("</battery>").toString();
    }

    /** From now on, refuses the command of that name (response 2; "Reset" for the UDP reset). */
    public synchronized void refuse(String name) {
        refused.add(name);
    }

    /** @return the commands received so far, oldest first */
    public synchronized List<Command> received() {
        return new ArrayList<>(received);
    }

    /** @return the settings SetConfigurationWithoutStartJob has set */
    public synchronized Map<String, String> configuration() {
        return new LinkedHashMap<>(configuration);
    }

    /**
     * Answers one CLSS command; dispatches on its name.
     *
     * @return the response, or null for no answer (not a command, or an unknown one)
     */
    synchronized String answer(byte[] text) {
        Command command = parse(text);
        if (command == null) {
            return null;
        }
        record(command);
        int response = refused.contains(command.name) ? 2 : 1;
        switch (command.name) {
        case "GetStatus":
            return response(14, response, "<status>" + status + "</status><statusDetail>" + statusDetail
                    + "</statusDetail>" + (supportCode == null ? "" : "<support_codeID>" + supportCode
                    + "</support_codeID>") + inks + (battery == null ? "" : battery));
        case "PowerOff":
            return response(26, response, "");
        case "ResumeError":
            if (response == 1) {
                setStatus(1, 65535, null);
            }
            return response(28, response, "");
        case "SetConfigurationWithoutStartJob":
            if (response == 1) {
                configuration.putAll(command.params);
            }
            return response(30, response, "");
        default:
            return null;
        }
    }

    /** Resets the printer (BJNP over UDP): it clears its error. @return false if refused */
    synchronized boolean reset() {
        record(new Command("Reset", new LinkedHashMap<>()));
        if (refused.contains("Reset")) {
            return false;
        }
        setStatus(1, 65535, null);
        return true;
    }

    private void record(Command command) {
        received.add(command);
        if (log != null) {
            log.println(command);
        }
    }

    private static String response(int operationID, int response, String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><res><operationID>" + operationID
                + "</operationID><response>" + response + "</response>" + items + "</res>";
    }

    /** @return the command, or null if text is not one */
    private static Command parse(byte[] text) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text)).getDocumentElement();
            if (!"cmd".equals(root.getTagName())) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(((Element) n).getTagName(), n.getTextContent());
                }
            }
            return new Command(root.getAttribute("name"), params);
        } catch (Exception e) {
            return null;
        }
    }

    /** The byte stream of one connection: cut into commands, each answered in turn. */
    final class Stream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        /** @return the answers to the commands that data completes */
        List<String> feed(byte[] data) {
            pending.write(data, 0, data.length);
            byte[] bytes = pending.toByteArray();
            List<String> answers = new ArrayList<>();
            int start = 0;
            for (int end; (end = indexOf(bytes, END_OF_COMMAND, start)) >= 0; start = end) {
                end += END_OF_COMMAND.length;
                String answer = answer(Arrays.copyOfRange(bytes, start, end));
                if (answer != null) {
                    answers.add(answer);
                }
            }
            pending.reset();
            pending.write(bytes, start, bytes.length - start);
            return answers;
        }
    }

    private static int indexOf(byte[] bytes, byte[] part, int from) {
        for (int i = from; i + part.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        FakePrinter printer = new FakePrinter();
        printer.log = System.out;
        printer.addInk("BK", 1, 0, 80, 1);
        printer.addInk("CL", 2, 0, 40, 2);
        printer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8611,
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("fake printer on 127.0.0.1: BJNP " + printer.bjnpPort() + " (TCP and UDP), CHMP "
                + printer.chmpPort() + " (HTTP); Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
