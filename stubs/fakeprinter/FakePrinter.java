/*
 * Stand-in for a network inkjet printer (JDK only, loopback only). It speaks BJNP over TCP and UDP
 * (BjnpServer) and CHMP over HTTP (ChmpServer) and takes print jobs on the raw port (RawServer),
 * answers the SDK's CLSS commands from its state, its capabilities and configuration from its own
 * capability data, and, when it has a scanner, the scanner's MP commands, and keeps every command
 * it received and, per print job, the settings and the pages' data, for the tests to read. The formats
 * are described once, in the SDK: CLSS in the Javadoc of
 * jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand, BJNP in core.network.BjnpSocket's, CHMP in
 * core.network.ChmpSocket's, MP in core.command.scan.MpCommand's.
 * Run by hand: java -cp target/classes fakeprinter.FakePrinter [bjnpPort [chmpPort [rawPort]]]
 */
package fakeprinter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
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

    /** One print job: the settings and the pages' data it received. */
    public static final class Job {
        public final int id;
        /** the token given in StartJob, or null */
        public final String uuid;
        /** the print settings of SetConfiguration */
        public final Map<String, String> settings = new LinkedHashMap<>();
        /** each page's data, in the order received */
        public final List<byte[]> pages = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean ended;
        public volatile boolean canceled;

        Job(int id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }

        String jobID() {
            return String.format("<jobID>%08d</jobID>", id);
        }
    }

    private static final byte[] END_OF_COMMAND = "</cmd>".getBytes(StandardCharsets.UTF_8);
    private static final byte[] END_OF_BJL = "BJLEND\n".getBytes(StandardCharsets.UTF_8);
    private static final byte ESC = 0x1B;

    private final List<Command> received = new ArrayList<>();
    private final Set<String> refused = new HashSet<>();
    private final Map<String, String> configuration = new LinkedHashMap<>();
    private final List<Job> jobs = new ArrayList<>();
    private int nextJobId = 17;
    private final StringBuilder inks = new StringBuilder();
    private int status = 1;
    private int statusDetail = 65535;
    private String supportCode;
    private String battery;
    private int scannerType;
    private int busyReason;
    private int busyCount;
    private String scannerError;
    /** Capability data: CLSS ids of the paper sizes, media, input bins (id, number) and colours. */
    private final int[] sizes = {4, 5};
    private final int[] media = {1, 27};
    private final int[][] inputBins = {{39, 1}};
    private final int[] colors = {1, 2};
    private final String pdrID = "1";
    private final String hriID = "1";
    private final int pliAgreement = 1;
    /** The large-format model (setLargeFormat) answers these capabilities instead. */
    private boolean largeFormat;
    private static final String LF_BIN = " margin_border=\"500,300,500,300\" custom_width=\"25400,111800\""
            + " custom_height=\"20300,1800000\" custom_height_recommended=\"20300,1800000\"";
    private static final String LF_PRINT_CAPABILITY = "<papersize id=\"104\" inputbin=\"1,2,3\"/>"
            + "<papersize id=\"102\" inputbin=\"1,2,3\"/><papersize id=\"100\" inputbin=\"1,2\"/>"
            + "<media id=\"27\"/>"
            + "<inputbin id=\"39\" number=\"1\" margin_borderless=\"300,300,300,300\"" + LF_BIN + "/>"
            + "<inputbin id=\"40\" number=\"2\" margin_borderless=\"300,300,300,300\"" + LF_BIN + "/>"
            + "<inputbin id=\"37\" number=\"3\" margin_borderless=\"0,0,0,0\"" + LF_BIN + "/>"
            + "<color id=\"1\"/><color id=\"2\"/><jobcopies>1,999</jobcopies>";
    /** The rolls loaded in the large-format model: 24 and 36 inches. */
    private static final String LF_ROLLS = "<bininfo number=\"1\" current_papersize_width=\"60960\"/>"
            + "<bininfo number=\"2\" current_papersize_width=\"91440\"/>";
    private BjnpServer bjnp;
    private BjnpServer scanner;
    private ChmpServer chmp;
    private RawServer raw;
    /** Pause before taking each BJNP frame of page data (unit : ms): a slow printer. */
    public volatile int dataDelay;
    /** Where each command received is printed, if set. */
    PrintStream log;

    /** Starts on free loopback ports. */
    public FakePrinter start() throws IOException {
        return start(0, 0, 0);
    }

    /**
     * @param bjnpPort BJNP port (TCP and UDP), 0 for a free one; the scanner's BJNP port is the
     *                 next one, or a free one
     * @param chmpPort CHMP (HTTP) port, 0 for a free one
     * @param rawPort  raw print port (TCP), 0 for a free one
     */
    public FakePrinter start(int bjnpPort, int chmpPort, int rawPort) throws IOException {
        bjnp = new BjnpServer(this, bjnpPort, false);
        scanner = new BjnpServer(this, bjnpPort == 0 ? 0 : bjnpPort + 1, true);
        chmp = new ChmpServer(this, chmpPort);
        raw = new RawServer(this, rawPort);
        return this;
    }

    public int bjnpPort() {
        return bjnp.port();
    }

    public int scannerPort() {
        return scanner.port();
    }

    public int chmpPort() {
        return chmp.port();
    }

    public int rawPort() {
        return raw.port();
    }

    public void stop() {
        bjnp.stop();
        scanner.stop();
        chmp.stop();
        raw.stop();
    }

    /**
     * Sets what GetStatus and the status responses of a job report (a null support code is left
     * out): printer-side states such as busy or paper out (status 3 or 4 and a detail), or a job
     * canceled on the printer's panel (status 6).
     */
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

    /**
     * Makes this a large-format printer: sizes 104, 102 and 100 (A4, A2, A0), medium 27, roll
     * input bins 39 and 40 (numbers 1 and 2) and manual feed 37 (3, no borderless), each with
     * margins and custom size ranges, copies and a hard disk; paper size 102 configured; and the
     * widths of its rolls in its status.
     */
    public synchronized FakePrinter setLargeFormat() {
        largeFormat = true;
        configuration.put("papersize", "102");
        return this;
    }

    /** Gives the printer a scanner: 0 none, 1 flatbed, 2 flatbed and ADF, 3 flatbed and both-sided ADF. */
    public synchronized void setScanner(int type) {
        scannerType = type;
    }

    /**
     * Makes the scanner answer the next status requests busy.
     *
     * @param reason 1 another computer scans, 2 getting ready, 3 the printer is in use
     * @param count  how many requests
     */
    public synchronized void setScannerBusy(int reason, int count) {
        busyReason = reason;
        busyCount = count;
    }

    /** Makes the scanner fail its status requests with this error (null: no error). */
    public synchronized void setScannerError(String error) {
        scannerError = error;
    }

    /** From now on, refuses the command of that name (response 2; "Reset" for the UDP reset). */
    public synchronized void refuse(String name) {
        refused.add(name);
    }

    /** @return the commands received so far, oldest first */
    public synchronized List<Command> received() {
        return new ArrayList<>(received);
    }

    /** @return the print jobs so far, oldest first */
    public synchronized List<Job> jobs() {
        return new ArrayList<>(jobs);
    }

    /** @return the settings SetConfigurationWithoutStartJob has set */
    public synchronized Map<String, String> configuration() {
        return new LinkedHashMap<>(configuration);
    }

    /**
     * Answers one CLSS command or BJL block; dispatches on its name. A job command is answered
     * with its response and then the job's status.
     *
     * @param stream the stream it came on
     * @return the responses, none for no answer (not a command, or an unknown one)
     */
    synchronized List<String> answers(byte[] text, Stream stream) {
        Command command = text[0] == ESC
                ? new Command("BJL", Collections.singletonMap("text", new String(text, StandardCharsets.US_ASCII)))
                : parse(text);
        if (command == null) {
            return Collections.emptyList();
        }
        record(command);
        int response = refused.contains(command.name) ? 2 : 1;
        Job job = job(command.params.get("jobID"));
        if (job == null) {
            job = stream.job;
        }
        String item = job == null ? "" : job.jobID();
        switch (command.name) {
        case "StartJob":
            if (response == 1) {
                job = new Job(nextJobId++, command.params.get("uuid"));
                jobs.add(job);
                stream.job = job;
                return Arrays.asList(response(8, 1, job.jobID()), status(job));
            }
            return Collections.singletonList(response(8, 2, ""));
        case "SetConfiguration":
            if (job != null && response == 1) {
                job.settings.putAll(command.params);
            }
            return Arrays.asList(response(6, job == null ? 2 : response, item), status(job));
        case "SetJobConfiguration":
            return Arrays.asList(response(24, response, item), status(job));
        case "BJL":
            return Arrays.asList(status(job), status(job));
        case "SetPageConfiguration":
            return Collections.singletonList(response(32, response, item));
        case "SendData":
            if (job != null) {
                stream.expect(job, Integer.parseInt(command.params.get("dataSize")));
            }
            return Collections.emptyList();
        case "EndJob":
            if (job != null) {
                job.ended = true;
            }
            return Arrays.asList(response(10, response, item), status(job));
        case "CancelJob":
            if (job != null) {
                job.canceled = true;
            }
            return Collections.singletonList(response(12, response, item));
        case "ModeShift":
            String shifted = response(22, response, item + "<ijoperationID>2</ijoperationID><ijresponse>"
                    + response + "</ijresponse>");
            return job == null ? Collections.singletonList(shifted) : Arrays.asList(shifted, status(job));
        default:
            String answer = answer(command, response);
            return answer == null ? Collections.emptyList() : Collections.singletonList(answer);
        }
    }

    /** @return the job of that id, or null */
    private Job job(String jobID) {
        for (Job job : jobs) {
            if (jobID != null && jobID.matches("\\d+") && job.id == Integer.parseInt(jobID)) {
                return job;
            }
        }
        return null;
    }

    /** @return the status items of the printer, or of a job with its count of pages */
    private String statusItems(Job job) {
        return (job == null ? "" : (job.uuid == null ? "" : "<uuid>" + job.uuid + "</uuid>") + job.jobID())
                + "<status>" + status + "</status><statusDetail>" + statusDetail + "</statusDetail>"
                + (supportCode == null ? "" : "<support_codeID>" + supportCode + "</support_codeID>")
                + (job == null ? "" : "<complete_impression>" + job.pages.size() + "</complete_impression>");
    }

    /**
     * Lets the raw port take what came in (up to 300 ms), so that a status sees the job's commands:
     * it must be idle at two checks in a row, as a read that has just returned is not yet counted.
     */
    void settle() {
        for (int i = 0, idle = 0; i < 30 && (idle = raw.busy() ? 0 : idle + 1) < 2; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** @return the status response of a job (BJNP) */
    synchronized String status(Job job) {
        return response(14, 1, statusItems(job));
    }

    /** A page's data is in: keeps it. @return the job's status */
    synchronized String pageReceived(Job job, byte[] data) {
        job.pages.add(data);
        return status(job);
    }

    /** @return the response to a command that is not a job's, or null */
    private String answer(Command command, int response) {
        switch (command.name) {
        case "GetStatus":
            StringBuilder running = new StringBuilder();
            for (Job job : jobs) {
                if (!job.ended && !job.canceled) {
                    running.append("<job>").append(statusItems(job)).append("</job>");
                }
            }
            return response(14, response, statusItems(null) + running + inks + (battery == null ? "" : battery)
                    + (largeFormat ? LF_ROLLS : ""));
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
        case "GetCapability":
            return capability(command.params.get("serviceType"), response);
        case "GetConfiguration":
            return configuration(command.params.get("serviceType"), response);
        default:
            return null;
        }
    }

    /** Answers one MP command frame of the scanner. */
    synchronized byte[] answerScanner(byte[] frame) {
        int opcode = ByteBuffer.wrap(frame).getShort() & 0xffff;
        record(new Command(opcode == 0xF320 ? "GETSTATUS" : opcode == 0xFF20 ? "GETERROR" : "MP",
                new LinkedHashMap<>()));
        if (opcode == 0xF320 && busyCount > 0) {
            busyCount--;
            return mp(0x1414, new byte[] {(byte) busyReason});
        } else if (opcode == 0xF320 && scannerError == null) {
            return mp(0x0606, new byte[] {(byte) scannerType});
        } else if (opcode == 0xFF20) {
            return mp(0x0606, String.valueOf(scannerError).getBytes(StandardCharsets.US_ASCII));
        }
        return mp(0x1515, new byte[0]);
    }

    /** @return the ports the BJNP port configuration lists */
    synchronized int[] ports() {
        return scannerType > 0 ? new int[] {8611, 8612} : new int[] {8611};
    }

    synchronized boolean hasScanner() {
        return scannerType > 0;
    }

    private static byte[] mp(int status, byte[] data) {
        return ByteBuffer.allocate(4 + data.length).putShort((short) status).putShort((short) data.length)
                .put(data).array();
    }

    /** @return the GetCapability response for the service, or null for an unknown service */
    private String capability(String serviceType, int response) {
        StringBuilder items = new StringBuilder("<serviceType>" + serviceType + "</serviceType>");
        if ("0".equals(serviceType) && largeFormat) {
            items.append(LF_PRINT_CAPABILITY);
        } else if ("0".equals(serviceType)) {
            for (int id : sizes) {
                items.append("<papersize id=\"").append(id).append("\"/>");
            }
            for (int id : media) {
                items.append("<media id=\"").append(id).append("\"/>");
            }
            for (int[] bin : inputBins) {
                items.append("<inputbin id=\"").append(bin[0]).append("\" number=\"").append(bin[1]).append("\"/>");
            }
            for (int id : colors) {
                items.append("<color id=\"").append(id).append("\"/>");
            }
        } else if ("1".equals(serviceType)) {
            items.append("<pdrID>").append(pdrID).append("</pdrID><hriID>").append(hriID).append("</hriID>")
                    .append(largeFormat ? "<flg_hdd>1</flg_hdd>" : "");
        } else {
            return null;
        }
        return response(1, response, items.toString());
    }

    /**
     * @return the GetConfiguration response for the service, or null for an unknown service; the
     * paper size is the one last set, else the first of the capability
     */
    private String configuration(String serviceType, int response) {
        String items = "<serviceType>" + serviceType + "</serviceType>";
        if ("0".equals(serviceType)) {
            items += "<papersize>" + configuration.getOrDefault("papersize", String.valueOf(sizes[0])) + "</papersize>";
        } else if ("1".equals(serviceType)) {
            items += "<pli_agreement>" + pliAgreement + "</pli_agreement>";
        } else {
            return null;
        }
        return response(3, response, items);
    }

    /** Resets the printer (BJNP over UDP): it clears its error. @return false if refused */
    synchronized boolean reset() {
        record(new Command("Reset", new LinkedHashMap<>()));
        if (refused.contains("Reset")) {
            return false;
        }
        for (Job job : jobs) {
            job.canceled |= !job.ended;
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

    /**
     * The byte stream of one connection: cut into commands, each answered in turn, BJL blocks
     * and, after a SendData, exactly the announced count of page bytes; zero bytes between
     * commands are skipped. On the scanner's, a command that does not start with '<' is an MP
     * frame.
     */
    final class Stream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final ByteArrayOutputStream page = new ByteArrayOutputStream();
        private final boolean scanner;
        /** the job of the last StartJob here */
        Job job;
        private Job dataJob;
        private int dataLeft;

        Stream(boolean scanner) {
            this.scanner = scanner;
        }

        /** @return the answers to the commands that data completes */
        List<byte[]> feed(byte[] data) {
            pending.write(data, 0, data.length);
            byte[] bytes = pending.toByteArray();
            List<byte[]> answers = new ArrayList<>();
            int start = 0;
            for (int end; start < bytes.length; start = end) {
                if (dataJob != null) {
                    end = start + Math.min(dataLeft, bytes.length - start);
                    page.write(bytes, start, end - start);
                    dataLeft -= end - start;
                    if (dataLeft == 0) {
                        answers.add(pageReceived(dataJob, page.toByteArray()).getBytes(StandardCharsets.UTF_8));
                        dataJob = null;
                    }
                    continue;
                }
                if (scanner && bytes[start] != '<') {
                    end = bytes.length - start < 8 ? -1
                            : start + 8 + (ByteBuffer.wrap(bytes).getShort(start + 6) & 0xffff);
                    if (end < 0 || end > bytes.length) {
                        break;
                    }
                    answers.add(answerScanner(Arrays.copyOfRange(bytes, start, end)));
                    continue;
                }
                if (bytes[start] == 0) {
                    end = start + 1;
                    continue;
                }
                byte[] endMark = bytes[start] == ESC ? END_OF_BJL : END_OF_COMMAND;
                if ((end = indexOf(bytes, endMark, start)) < 0) {
                    break;
                }
                end += endMark.length;
                for (String answer : answers(Arrays.copyOfRange(bytes, start, end), this)) {
                    answers.add(answer.getBytes(StandardCharsets.UTF_8));
                }
            }
            pending.reset();
            pending.write(bytes, start, bytes.length - start);
            return answers;
        }

        /** The next count bytes are the data of a page of the job. */
        void expect(Job job, int count) {
            dataJob = job;
            dataLeft = count;
            page.reset();
            if (count == 0) {
                pageReceived(job, new byte[0]);
                dataJob = null;
            }
        }

        /** @return the job whose page data is due, or null */
        Job dataJob() {
            return dataJob;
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
                args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? Integer.parseInt(args[2]) : 9100);
        System.out.println("fake printer on 127.0.0.1: BJNP " + printer.bjnpPort() + " (TCP and UDP), scanner "
                + printer.scannerPort() + ", CHMP " + printer.chmpPort() + " (HTTP), raw " + printer.rawPort()
                + " (TCP); Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
