/*
 * Stand-in for the LED-display control box the app drives (a device, so a plain stand-in). It
 * holds the box's state and answers what the app sends, in the app's own text protocol, worked
 * out from the app's senders and parsers (protocol/ProtMsgCMD and its callers):
 *
 *  - A framed request, as ProtMsgCMD.ProtInitMsg builds it: text + ",SSSS," (serial, 4 hex
 *    digits) + checksum (2 hex digits) + "#\r\n", e.g. "SHz01R0,ABS+GTBRI?$,0003,xx#\r\n". It gets
 *    "+ACKZ:<box id>R01.11,<status><fields>,SSSS,<checksum>#\r\n" with the same serial, e.g.
 *    "+ACKZ:01R01.11,00+GTBRI=,50,$,0003,xx#\r\n". The checksum is the one ProtMsgCMD.ProtDataCRC
 *    takes (byte sum after the header, mod 256). Status 00 is OK; 80 is an unknown command or bad
 *    parameters, 81 a request whose checksum does not match.
 *  - An unframed command, as SendThread sends them ("SFZFFR0,ABS+GTBRI=absen,50,,,$\r\n",
 *    "KEY_EVENT=23,0,0"), changes the state and gets no reply.
 *
 * Commands (after an optional "xxxxxRn,ABS+" head): GTBRI? / GTBRI=absen,v; GTCOL? /
 * GTCOL=absen,0,v; GTGAM=absen,0,v; LED=v (test pattern); KEY_EVENT=key,action,long;
 * GTINF=absen,SIG|MOD|GAS|NUM; GTINF=absen,SNU,n; GTSET=absen,SIG|MOD,name,index; GTVER?;
 * GTDEV?; GTELD? / GTELD=,v; GTSTA=absen,STA,phone; GTCSI=absen,1 (show ids) | 2,n,table... |
 * 3 (end) | 4 (save) | 5,w,h,x,y (cabinet resolution); GTADV=absen,w,h,fps,bits; WIFI_NAME=ssid;
 * WIFI_INFO? / WIFI_INFO=ssid,password; WIFI_STATU?; FTP_INFO?.
 *
 * Reachable over TCP (BoxTcpServer, writeUTF/readUTF as wifitools/WifiProxyForClient uses) and
 * gives uploads an FTP server (BoxFtpServer); a Bluetooth LE radio shim feeds receive() with the
 * 20-byte pieces the app writes and sends the reply back as notifications (pieces()).
 */
package standin.box;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LedBox {
    public static final int DEFAULT_TCP_PORT = 1989;
    public static final int DEFAULT_FTP_PORT = 2121;
    /** The app writes and the box notifies in pieces of this size. */
    public static final int BLE_PIECE = 20;

    public static final String STATUS_OK = "00";
    public static final String STATUS_UNKNOWN = "80";
    public static final String STATUS_BAD_CRC = "81";

    private static final Pattern FRAME = Pattern.compile("^(.*),([0-9A-Fa-f]{4}),([0-9A-Fa-f]{2})#$", Pattern.DOTALL);
    private static final int MAX_KEY_EVENTS = 100;

    // ---- state ----
    private String name = "Absen-CP-4K";
    private int brightness = 50;
    private int colorTemp = 6500;
    private int gamma = 0;
    private int testPattern = -1;
    private final String[] signalNames = {"Android", "HDMI1", "HDMI2", "HDMI3", "HDMI4", "HDMI5"};
    private final boolean[] signalOnline = {true, true, false, false, false, false};
    private int currentSignal = 0;
    private final String[] modeNames = {"Standard", "Movie", "High Dynamic", "Sports", "Game", "Meeting"};
    private int currentMode = 0;
    /** box count, cabinet width, cabinet height, screen width, screen height, bit depth */
    private final int[] gas = {4, 960, 540, 1920, 1080, 8};
    private int frameRate = 60;
    private int cabinetOffsetX = 0;
    private int cabinetOffsetY = 0;
    private int receiveCardCount = 4;
    private String socVersion = "1.0.8";
    private String sendCardVersion = "2.0.3";
    private String deviceType = "Mee210";
    private int eld = 1;
    private String wifiName = "<unknown ssid>";
    private String wifiPassword = "";
    private int wifiStatus = 4;
    private String phoneWifiName = "";
    private String phoneName = "";
    private String ftpHost = LOOPBACK;
    private int ftpPort = DEFAULT_FTP_PORT;
    private String ftpUser = "ftpuser";
    private String ftpPassword = UUID.randomUUID().toString().substring(0, 8);
    private File ftpRoot;
    private boolean osdShown = false;
    private int saveCount = 0;
    private String[] locationTable;
    private final List<int[]> keyEvents = new ArrayList<int[]>();
    private String lastRequest;

    private final ByteArrayOutputStream bleBuffer = new ByteArrayOutputStream();

    /** A loopback address of this process's own, so that builds side by side each have the box's port. */
    private static final String LOOPBACK = "127." + (ProcessHandle.current().pid() >> 8 & 255) + "." + (ProcessHandle.current().pid() & 255) + ".1";
    private String host = LOOPBACK;
    private int tcpPort;
    private BoxTcpServer tcpServer;
    private BoxFtpServer ftpServer;

    /** Port 0 picks a free port; getFtpPort() gives the bound one after start(). */
    public LedBox(int tcpPort, int ftpPort) {
        this.tcpPort = tcpPort;
        this.ftpPort = ftpPort;
    }

    // ------------------------------------------------------------------ servers

    /** Starts the TCP server on host:tcpPort and the FTP server on host:ftpPort (temp folder). */
    public synchronized void start() throws IOException {
        if (ftpRoot == null) {
            ftpRoot = Files.createTempDirectory("ledbox-ftp").toFile();
        }
        ftpServer = new BoxFtpServer();
        ftpPort = ftpServer.start(host, ftpPort, ftpUser, ftpPassword, ftpRoot);
        tcpServer = new BoxTcpServer(this);
        tcpPort = tcpServer.start(host, tcpPort);
    }

    public synchronized void stop() {
        if (tcpServer != null) {
            tcpServer.stop();
            tcpServer = null;
        }
        if (ftpServer != null) {
            ftpServer.stop();
            ftpServer = null;
        }
    }

    // ------------------------------------------------------------------ Bluetooth LE side

    /**
     * Takes one piece the app wrote to the characteristic. A message ends at "\r\n"; a piece
     * shorter than BLE_PIECE also ends one (the app's unframed KEY_EVENT has no line end). Returns
     * the replies due so far, joined, or null.
     */
    public synchronized byte[] receive(byte[] piece) {
        bleBuffer.write(piece, 0, piece.length);
        byte[] data = bleBuffer.toByteArray();
        StringBuilder replies = new StringBuilder();
        int start = 0;
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                appendReply(replies, handle(new String(data, start, i + 2 - start, StandardCharsets.UTF_8)));
                start = i + 2;
                i++;
            }
        }
        if (piece.length < BLE_PIECE && start < data.length) {
            appendReply(replies, handle(new String(data, start, data.length - start, StandardCharsets.UTF_8)));
            start = data.length;
        }
        bleBuffer.reset();
        bleBuffer.write(data, start, data.length - start);
        return replies.length() == 0 ? null : replies.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Cuts a reply into the BLE_PIECE-byte notifications a radio sends. */
    public static List<byte[]> pieces(byte[] data) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (int i = 0; i < data.length; i += BLE_PIECE) {
            list.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + BLE_PIECE)));
        }
        return list;
    }

    /** Handles every "\r\n"-ended message in text, and a rest without one as a message too. */
    public synchronized List<String> handleAll(String text) {
        List<String> replies = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = text.indexOf("\r\n", start)) >= 0) {
            String reply = handle(text.substring(start, end + 2));
            if (reply != null) replies.add(reply);
            start = end + 2;
        }
        if (start < text.length()) {
            String reply = handle(text.substring(start));
            if (reply != null) replies.add(reply);
        }
        return replies;
    }

    private static void appendReply(StringBuilder sb, String reply) {
        if (reply != null) sb.append(reply);
    }

    // ------------------------------------------------------------------ protocol

    /**
     * Handles one message (with or without its "\r\n") and returns the reply text, or null when
     * no reply is due (an unframed command).
     */
    public synchronized String handle(String message) {
        String msg = message;
        while (msg.endsWith("\r\n") || msg.endsWith("\n") || msg.endsWith("\r")) {
            msg = msg.substring(0, msg.length() - 1);
        }
        lastRequest = msg;
        Matcher m = FRAME.matcher(msg);
        if (!m.matches()) {
            execute(msg);   // unframed: state only, no reply
            return null;
        }
        String text = m.group(1);
        String sn = m.group(2).toUpperCase();
        int crc = Integer.parseInt(m.group(3), 16);
        String head = text + "," + sn + ",";
        int idx = (head.contains("+ACK") || head.contains("+DAT")) ? 6 : 3;
        String[] result;
        if (head.length() < idx || dataCrc(head.substring(idx)) != crc) {
            result = new String[]{STATUS_BAD_CRC, "$"};
        } else {
            result = execute(text);
        }
        String reply = String.format("+ACKZ:%02dR01.11,", boxId(text)) + result[0] + result[1] + "," + sn + ",";
        return reply + String.format("%02X", dataCrc(reply.substring(6))) + "#\r\n";
    }

    /** Same sum as ProtMsgCMD.ProtDataCRC over the part it covers. */
    static int dataCrc(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        int crc = sum % 256;
        if (crc <= 0) {
            crc = (-sum) % 256;
        }
        return crc;
    }

    /** "SHz01R0,..." names box 01; a broadcast (FF) or a request with no id is answered as box 01. */
    private static int boxId(String text) {
        if (text.length() >= 5) {
            try {
                int id = Integer.parseInt(text.substring(3, 5), 10);
                if (id >= 1) return id;
            } catch (NumberFormatException e) {
                // no decimal id: answered as box 01
            }
        }
        return 1;
    }

    /** Runs one command; returns {status, fields}. */
    private String[] execute(String text) {
        String cmd = text;
        int abs = cmd.indexOf("ABS+");
        if (abs >= 0) {
            cmd = cmd.substring(abs + 4);
        }
        int q = cmd.indexOf('?');
        int eq = cmd.indexOf('=');
        try {
            if (q > 0 && (eq < 0 || q < eq)) {
                String reply = query(cmd.substring(0, q));
                return reply == null ? error() : ok(reply);
            }
            if (eq > 0) {
                String name = cmd.substring(0, eq);
                String rest = cmd.substring(eq + 1);
                if (rest.endsWith("$")) rest = rest.substring(0, rest.length() - 1);
                List<String> args = new ArrayList<String>(Arrays.asList(rest.split(",", -1)));
                while (!args.isEmpty() && args.get(args.size() - 1).isEmpty()) {
                    args.remove(args.size() - 1);
                }
                String reply = set(name, args);
                return reply == null ? error() : ok(reply);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return error();
        }
        return error();
    }

    private static String[] ok(String fields) {
        return new String[]{STATUS_OK, fields};
    }

    private static String[] error() {
        return new String[]{STATUS_UNKNOWN, "$"};
    }

    private static String arg(List<String> args, int i) {
        return i < args.size() ? args.get(i) : "";
    }

    private String query(String name) {
        switch (name) {
            case "GTBRI":
                return "+GTBRI=," + brightness + ",$";
            case "GTCOL":
                return "+GTCOL=," + colorTemp + ",$";
            case "GTVER":   // as ProtMsgCMD.ProtGetSysVer reads it
                return "+GTVER=,RMCUAPP" + socVersion + ",FPGA" + sendCardVersion + ",$";
            case "GTDEV":
                return "+GTDEV=," + deviceType + ",$";
            case "GTELD":
                return "+GTELD=," + eld + ",$";
            case "WIFI_INFO":
                return "+WIFI_INFO=" + wifiName + ",$";
            case "WIFI_STATU":
                return "+WIFI_STATU=" + wifiStatus + ",$";
            case "FTP_INFO":
                return "+FTP_INFO=" + ftpHost + "," + ftpPort + "," + ftpUser + "," + ftpPassword + ",$";
            default:
                return null;
        }
    }

    /** Returns the reply fields, or null for an unknown command or bad parameters. */
    private String set(String name, List<String> args) {
        switch (name) {
            case "GTBRI": {
                int v = Integer.parseInt(arg(args, 1));
                if (v < 0 || v > 100) return null;
                brightness = v;
                return "+GTBRI=,$";
            }
            case "GTCOL":
                colorTemp = Integer.parseInt(arg(args, 2));
                return "+GTCOL=,$";
            case "GTGAM":
                gamma = Integer.parseInt(arg(args, 2));
                return "+GTGAM=,$";
            case "LED":
                testPattern = Integer.parseInt(arg(args, 0));
                return "+LED=,$";
            case "KEY_EVENT": {
                int[] key = {Integer.parseInt(arg(args, 0)), Integer.parseInt(arg(args, 1)), Integer.parseInt(arg(args, 2))};
                keyEvents.add(key);
                if (keyEvents.size() > MAX_KEY_EVENTS) keyEvents.remove(0);
                return "+KEY_EVENT=,$";
            }
            case "GTINF":
                return info(arg(args, 1), args);
            case "GTSET": {
                String what = arg(args, 1);
                int index = Integer.parseInt(arg(args, 3));
                if ("SIG".equals(what) && index >= 0 && index < signalNames.length) {
                    currentSignal = index;
                } else if ("MOD".equals(what) && index >= 0 && index < modeNames.length) {
                    currentMode = index;
                } else {
                    return null;
                }
                return "+GTSET=,$";
            }
            case "GTSTA":
                if (!"STA".equals(arg(args, 1))) return null;
                phoneName = arg(args, 2);
                return "+GTSTA=,$";
            case "GTELD":
                eld = Integer.parseInt(arg(args, 1));
                return "+GTELD=,$";
            case "GTCSI":
                return csi(Integer.parseInt(arg(args, 1)), args);
            case "GTADV":
                gas[3] = Integer.parseInt(arg(args, 1));
                gas[4] = Integer.parseInt(arg(args, 2));
                frameRate = Integer.parseInt(arg(args, 3));
                gas[5] = Integer.parseInt(arg(args, 4));
                return "+GTADV=,$";
            case "WIFI_NAME":
                phoneWifiName = arg(args, 0);
                return "+WIFI_NAME=,$";
            case "WIFI_INFO":
                if (arg(args, 0).isEmpty()) return null;
                wifiName = arg(args, 0);
                wifiPassword = arg(args, 1);
                wifiStatus = 3;
                return "+WIFI_INFO=,$";
            default:
                return null;
        }
    }

    private String info(String what, List<String> args) {
        switch (what) {
            case "SIG":
                return "+GTSIG=," + list(signalNames, signalOnline, currentSignal) + ",$";
            case "MOD": {
                boolean[] on = new boolean[modeNames.length];
                Arrays.fill(on, true);
                return "+GTMOD=," + list(modeNames, on, currentMode) + ",$";
            }
            case "GAS":
                return "+GTGAS=," + gas[0] + "," + gas[1] + "," + gas[2] + "," + gas[3] + "," + gas[4] + "," + gas[5] + ",$";
            case "NUM":
                return "+GTNUM=" + receiveCardCount + ",$";
            case "SNU": {
                int n = Integer.parseInt(arg(args, 2));
                if (n <= 0) return null;
                gas[0] = n;
                return "+GTINF=,$";
            }
            default:
                return null;
        }
    }

    /** "current,state,count,name1,state1,...", as the app's SIG/MOD parsers read it. */
    private static String list(String[] names, boolean[] on, int current) {
        StringBuilder sb = new StringBuilder();
        sb.append(names[current]).append(',').append(on[current] ? 1 : 0).append(',').append(names.length);
        for (int i = 0; i < names.length; i++) {
            sb.append(',').append(names[i]).append(',').append(on[i] ? 1 : 0);
        }
        return sb.toString();
    }

    private String csi(int step, List<String> args) {
        switch (step) {
            case 1:     // 显示箱体ID
                osdShown = true;
                return "+GTCSI=,$";
            case 2: {   // 位置表: count, then count entries of equal size ("S,P,#,x,y")
                int n = Integer.parseInt(arg(args, 2));
                int fields = args.size() - 3;
                if (n <= 0 || fields <= 0 || fields % n != 0) return null;
                int per = fields / n;
                String[] table = new String[n];
                for (int i = 0; i < n; i++) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < per; j++) {
                        if (j > 0) sb.append(',');
                        sb.append(args.get(3 + i * per + j));
                    }
                    table[i] = sb.toString();
                }
                locationTable = table;
                return "+GTCSI=,$";
            }
            case 3:     // 发送结束
                osdShown = false;
                return "+GTCSI=,$";
            case 4:     // 固化
                saveCount++;
                return "+GTCSI=,$";
            case 5:     // 箱体分辨率, 偏移
                gas[1] = Integer.parseInt(arg(args, 2));
                gas[2] = Integer.parseInt(arg(args, 3));
                cabinetOffsetX = Integer.parseInt(arg(args, 4));
                cabinetOffsetY = Integer.parseInt(arg(args, 5));
                return "+GTCSI=,$";
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ state for tests

    public synchronized String getName() { return name; }
    public synchronized void setName(String name) { this.name = name; }
    public synchronized int getBrightness() { return brightness; }
    public synchronized void setBrightness(int brightness) { this.brightness = brightness; }
    public synchronized int getColorTemp() { return colorTemp; }
    public synchronized void setColorTemp(int colorTemp) { this.colorTemp = colorTemp; }
    public synchronized int getTestPattern() { return testPattern; }
    public synchronized String getCurrentSignal() { return signalNames[currentSignal]; }
    public synchronized void setSignalOnline(int index, boolean online) { signalOnline[index] = online; }
    public synchronized String getCurrentMode() { return modeNames[currentMode]; }
    /** box count, cabinet width, cabinet height, screen width, screen height, bit depth */
    public synchronized int[] getGas() { return gas.clone(); }
    public synchronized int getBoxCount() { return gas[0]; }
    public synchronized String getSocVersion() { return socVersion; }
    public synchronized String getSendCardVersion() { return sendCardVersion; }
    public synchronized int getEld() { return eld; }
    public synchronized void setEld(int eld) { this.eld = eld; }
    public synchronized String getWifiName() { return wifiName; }
    public synchronized String getWifiPassword() { return wifiPassword; }
    public synchronized String getPhoneWifiName() { return phoneWifiName; }
    public synchronized String getPhoneName() { return phoneName; }
    /** The address FTP_INFO names; the server itself listens on the box's host. */
    public synchronized void setFtpHost(String ftpHost) { this.ftpHost = ftpHost; }
    public synchronized int getFtpPort() { return ftpPort; }
    public synchronized String getFtpUser() { return ftpUser; }
    public synchronized File getFtpRoot() { return ftpRoot; }
    public synchronized boolean isOsdShown() { return osdShown; }
    public synchronized int getSaveCount() { return saveCount; }
    public synchronized String[] getLocationTable() { return locationTable == null ? null : locationTable.clone(); }
    public synchronized List<int[]> getKeyEvents() { return new ArrayList<int[]>(keyEvents); }
    public synchronized String getLastRequest() { return lastRequest; }
    public synchronized String getHost() { return host; }
}
