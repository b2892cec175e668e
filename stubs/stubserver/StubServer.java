/*
 * Stand-in for the app's server, which can't be had here. A small working replacement on loopback:
 * it answers every "want" that CHServercomm sends, as the app's code implies the protocol, and
 * keeps accounts, person and licence data, seals and uploaded images in memory. Its data starts
 * from stubs/seed.txt at every start.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** An uploaded proof photo. */
    public static class Image {
        public final long user, client;
        public final String kontrolltyp, qrCode;
        public final int size;

        Image(long user, long client, String kontrolltyp, String qrCode, int size) {
            this.user = user;
            this.client = client;
            this.kontrolltyp = kontrolltyp;
            this.qrCode = qrCode;
            this.size = size;
        }
    }

    private static final Pattern TAG = Pattern.compile("<([^=<>]+)=([^<>]*)>");
    private static final String[] PERS = {"Anrede", "Vorname", "Nachname", "Anschrift", "PLZ", "Ort",
            "TelMobil", "Mobilnummer", "Email", "Firma", "GeburtsDatum", "FSNummer", "FSKlassen",
            "AblaufDatum", "Behoerde", "Pruefstelle"};
    private static final String[] HIT = {"KundenID", "Vorname", "Nachname", "Anschrift", "PLZ", "Ort",
            "TelMobil", "Mobilnummer", "GeburtsDatum", "FSNummer", "FSKlassen", "Behoerde", "AblaufDatum", "Firma"};
    private static final String[] SEAL = {"KundenID", "Vorname", "Nachname", "Firma", "FSKlassen", "AblaufDatum"};
    private static StubServer running;

    private final HttpServer http;
    private final Map<Long, Map<String, String>> accounts = new TreeMap<>();
    private final Map<Integer, String> firmen = new TreeMap<>();
    private final Map<String, Long> seals = new HashMap<>();
    private final Set<String> salts = new HashSet<>();
    private final List<Image> images = new ArrayList<>();

    /** Starts the server on the port of the system property app.server, or reloads its seed. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            int port = new URL(System.getProperty("app.server")).getPort();
            running = new StubServer(port);
        }
        running.load();
        return running;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private synchronized void load() throws IOException {
        accounts.clear();
        firmen.clear();
        seals.clear();
        salts.clear();
        images.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/seed.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("firma ")) {
                String[] f = line.split(" ", 3);
                firmen.put(Integer.valueOf(f[1]), f[2]);
            } else if (line.startsWith("konto ")) {
                Map<String, String> a = new LinkedHashMap<>();
                Matcher m = TAG.matcher(line);
                while (m.find()) a.put(m.group(1), m.group(2));
                long id = accounts.size() + 1;
                accounts.put(id, a);
                if (a.containsKey("Siegel")) seals.put(a.get("Siegel"), id);
            }
        }
    }

    public synchronized String field(String userName, String tag) {
        Map<String, String> a = accounts.get(idOf(userName));
        return a == null ? null : a.get(tag);
    }

    public synchronized Long idOf(String userName) {
        for (Map.Entry<Long, Map<String, String>> e : accounts.entrySet())
            if (e.getValue().get("UserName").equals(userName)) return e.getKey();
        return null;
    }

    public synchronized Long sealHolder(String code) {
        return seals.get(code);
    }

    public synchronized List<Image> images() {
        return new ArrayList<>(images);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.putIfAbsent(URLDecoder.decode(kv[0], "ISO-8859-1"), URLDecoder.decode(kv[1], "ISO-8859-1"));
        }
        String want = p.getOrDefault("want", "");
        String reply, image = "";
        synchronized (this) {
            reply = answer(want, p);
            if (reply.equals("upload.done")) image = " image=" + images.get(images.size() - 1).size + " bytes";
        }
        System.out.println("stub: want=" + want + " user=" + p.get("UserID") + " reply=" + reply + image);
        byte[] out = entities(reply).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String want, Map<String, String> p) {
        switch (want) {
            case "doesuserexist":
                return idOf(p.getOrDefault("UserName", "")) == null ? "false" : "true";
            case "reg":
                return register(p.getOrDefault("usernamesignup", ""), p.getOrDefault("passwordsignup", ""),
                        p.getOrDefault("emailsignup", ""));
            case "getSalt":
                String salt = Long.toHexString(new SecureRandom().nextLong());
                salts.add(salt);
                return salt;
            case "checklogin":
                return checkLogin(p.getOrDefault("UserName", ""), p.getOrDefault("PinPass", ""));
            default:
                Long caller = authenticate(p);
                return caller == null ? "auth.fail" : serve(want, caller, p);
        }
    }

    private String register(String name, String pin, String mail) {
        if (name.isEmpty() || pin.isEmpty() || idOf(name) != null) return "insert.fail";
        Map<String, String> a = new LinkedHashMap<>();
        for (String t : PERS) a.put(t, "");
        a.put("UserName", name);
        a.put("PIN", pin);
        a.put("Email", mail);
        a.put("Pruefstelle", "nein");
        accounts.put(accounts.size() + 1L, a);
        return "insert.done";
    }

    private String checkLogin(String nameHash, String pinHash) {
        for (String salt : salts) {
            for (Map.Entry<Long, Map<String, String>> e : accounts.entrySet()) {
                if (sha1(salt + e.getValue().get("UserName"), StandardCharsets.UTF_8).equals(nameHash)) {
                    if (!sha1(salt + e.getValue().get("PIN"), StandardCharsets.UTF_8).equals(pinHash)) return "-3";
                    salts.remove(salt);
                    return String.valueOf(e.getKey());
                }
            }
        }
        return "-2";
    }

    /** The caller's id when UserName and PinPass are the hashes of name + UserID and PIN + UserID. */
    private Long authenticate(Map<String, String> p) {
        try {
            long id = Long.parseLong(p.get("UserID"));
            Map<String, String> a = accounts.get(id);
            if (a != null && sha1(a.get("UserName") + id, StandardCharsets.ISO_8859_1).equals(p.get("UserName"))
                    && sha1(a.get("PIN") + id, StandardCharsets.ISO_8859_1).equals(p.get("PinPass"))) return id;
        } catch (RuntimeException e) {
            // no or no numeric UserID
        }
        return null;
    }

    private String serve(String want, long caller, Map<String, String> p) {
        boolean priv = "ja".equals(accounts.get(caller).get("Pruefstelle"));
        long client = -1;
        try {
            client = Long.parseLong(p.get("ClientUserID"));
        } catch (RuntimeException e) {
            // not sent
        }
        if (want.endsWith("PR") || want.equals("findUser") || want.equals("checkQRprio") || want.equals("doQRAssignment")) {
            if (!priv) return "no.permission";
        }
        // the account that a call for a picked person (ClientUserID) is about
        Map<String, String> target = accounts.get(want.endsWith("PR") || want.equals("getPersData")
                || want.equals("doQRAssignment") ? client : caller);
        if (want.equals("getPersData") && !priv && caller != client) return "no.permission";
        String code = p.getOrDefault("QRCode", "").replace("_", "");
        switch (want) {
            case "getPersData":
                return target == null ? "no.record" : record(target, PERS, "", client);
            case "getFirmenListe":
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<Integer, String> f : firmen.entrySet()) sb.append('<').append(f.getKey()).append('=').append(f.getValue()).append('>');
                return sb.toString();
            case "setPersData":
            case "setPersDataPR":
                if (target == null) return "update.fail";
                String[][] pers = {{"Vorname", "Vorname"}, {"Nachname", "Nachname"}, {"Anschrift", "Anschrift"},
                        {"PLZ", "PLZ"}, {"Ort", "Ort"}, {"GeburtsDatum", "GeburtsDatum"}, {"TelMobil", "TelMobil"},
                        {"Mobilnummer", "Mobilnummer"}, {"emailsignup", "Email"}, {"firma", "Firma"}};
                return store(target, p, pers);
            case "setFSData":
            case "setFSDataPR":
                if (target == null) return "update.fail";
                String[][] fs = {{"FSNummer", "FSNummer"}, {"FSKlassen", "FSKlassen"},
                        {"FSGueltig", "AblaufDatum"}, {"FSBehoerde", "Behoerde"}};
                return store(target, p, fs);
            case "findUser":
                return findUser(p.getOrDefault("Name", "").trim().toLowerCase(), yyyymmdd(p.getOrDefault("bday", "").trim()),
                        p.getOrDefault("FSNummer", "").trim());
            case "doQRAssignment":
                if (target == null || code.isEmpty()) return "check.fail";
                seals.put(code, client);
                return "check.success";
            case "checkQRown":
                return Long.valueOf(caller).equals(seals.get(code)) ? "check.success" : "check.fail";
            case "checkQRprio":
                Long holder = seals.get(code);
                return holder == null ? "check.fail" : record(accounts.get(holder), SEAL, "", holder);
            case "sendImage":
            case "sendImagePR":
                String payload = p.getOrDefault("payload", "");
                if (!String.valueOf(payload.length()).equals(p.get("bytesize"))) return "upload.fail";
                int size = Base64.getMimeDecoder().decode(payload).length;
                images.add(new Image(caller, want.equals("sendImagePR") ? client : caller,
                        p.get("Kontrolltyp"), p.get("QRCodeString"), size));
                return "upload.done";
            default:
                return "unknown.want";
        }
    }

    private String store(Map<String, String> target, Map<String, String> p, String[][] fields) {
        for (String[] f : fields) {
            String v = p.get(f[0]);
            if (v == null) continue;
            target.put(f[1], f[1].equals("GeburtsDatum") || f[1].equals("AblaufDatum") ? yyyymmdd(v) : v);
        }
        return "update.done";
    }

    private String findUser(String name, String bday, String fsNummer) {
        if (name.isEmpty() && bday.isEmpty() && fsNummer.isEmpty()) return "<zahltreffer=->";
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Map.Entry<Long, Map<String, String>> e : accounts.entrySet()) {
            Map<String, String> a = e.getValue();
            String full = (a.get("Vorname") + " " + a.get("Nachname")).toLowerCase();
            if ((name.isEmpty() || full.contains(name)) && (bday.isEmpty() || bday.equals(a.get("GeburtsDatum")))
                    && (fsNummer.isEmpty() || fsNummer.equalsIgnoreCase(a.get("FSNummer")))) {
                sb.append(record(a, HIT, n == 0 ? "" : "_" + n, e.getKey()));
                n++;
            }
        }
        return n == 0 ? "<zahltreffer=->" : "<zahltreffer=" + n + ">" + sb;
    }

    private static String record(Map<String, String> a, String[] tags, String suffix, long id) {
        StringBuilder sb = new StringBuilder();
        for (String t : tags)
            sb.append('<').append(t).append(suffix).append('=').append(t.equals("KundenID") ? String.valueOf(id) : a.getOrDefault(t, "")).append('>');
        return sb.toString();
    }

    /** Dates are kept as yyyymmdd; the app sends back what it shows, d.m.yyyy. */
    static String yyyymmdd(String d) {
        String[] f = d.split("\\.");
        if (f.length != 3) return d;
        try {
            return String.format("%04d%02d%02d", Integer.parseInt(f[2].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[0].trim()));
        } catch (NumberFormatException e) {
            return d;
        }
    }

    private static String entities(String s) {
        return s.replace("ü", "&uuml;").replace("ö", "&ouml;").replace("ä", "&auml;").replace("Ü", "&Uuml;")
                .replace("Ö", "&Ouml;").replace("Ä", "&Auml;").replace("ß", "&szlig;");
    }

    private static String sha1(String s, Charset cs) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(cs))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
