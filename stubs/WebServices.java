/*
 * Stand-in for the maker's web services (sign-in, captcha, password by SMS, language packs,
 * latest version, ads). Not the real services and not part of the MIDlet: a plain local server
 * for trying the program and for its tests. The program reaches it as the JVM's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the URLs it builds stay as written;
 * requests are told apart by their path alone.
 *
 *   java stubs/WebServices.java [port, 0 = any free one; default 8099] [data dir; default stubs/data]
 *
 * It prints "listening on 127.0.0.1:PORT" and reads its data files on every request:
 *   users.txt     user names already taken (names registered while it runs are kept too)
 *   phones.txt    phone numbers (digits only) that get a password SMS
 *   languages.txt the language list, one "i|n|t|text" line each; lang/<i> is that language's pack
 *   version.txt   line 1 the latest version, line 2 its download URL
 *   ad.txt        id, text, img, imp, action lines (key=value); "available=no" answers the
 *                 "unavailable" markers instead
 * It logs each request and each captcha's text on its output. A missing data file or a bad
 * request answers 500; a pack asked for as "<i>-bad" is sent with a wrong checksum.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class WebServices implements HttpHandler {

    private final File dir;
    private final Random random = new Random();
    private final Map<String, String> captchas = new HashMap<String, String>(); // Session-Id -> captcha text
    private final Set<String> registered = new HashSet<String>();

    WebServices(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WebServices(dir));
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = fields(ex.getRequestURI().getRawQuery(), "&", true);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            if (path.equals("/init")) {
                init(ex, q);
            } else if (path.equals("/register")) {
                register(ex, fields(new String(readAll(ex.getRequestBody()), "UTF-8"), "\n", false));
            } else if (path.equals("/dbrequests/retrievePasswordSMS.php")) {
                boolean known = lines("phones.txt").contains(q.get("phonenumber"));
                reply(ex, 200, (known ? "<result>sent</result>" : "<error>unknown number</error>").getBytes("UTF-8"));
            } else if (path.equals("/dbrequests/vm_latest_version.php")) {
                List<String> v = lines("version.txt");
                reply(ex, 200, ("<update><version>" + v.get(0) + "</version><url>" + v.get(1) + "</url></update>").getBytes("UTF-8"));
            } else if (path.startsWith("/lang/")) {
                language(ex, path.substring(path.indexOf('/', 6) + 1));
            } else if (path.equals("/get.html")) {
                ad(ex);
            } else if (path.equals("/imp.html")) {
                reply(ex, 200, new byte[0]);
            } else {
                reply(ex, 404, "404".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            reply(ex, 500, "500".getBytes("UTF-8"));
        }
    }

    /** A captcha of four digits as a PNG of the asked size, and a new Session-Id for it. */
    private void init(HttpExchange ex, Map<String, String> q) throws IOException {
        int w = q.containsKey("w") ? Integer.parseInt(q.get("w")) : 120;
        int h = q.containsKey("h") ? Integer.parseInt(q.get("h")) : 40;
        String text = String.valueOf(1000 + random.nextInt(9000));
        String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        synchronized (captchas) {
            captchas.put(session, text);
        }
        System.out.println("captcha " + text + " session " + session);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xFFFFFF);
            }
        }
        // each digit in a 3x5 cell grid, one cell = s pixels
        String[] font = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
        int s = Math.max(1, Math.min(w / 18, h / 7));
        for (int d = 0; d < 4; d++) {
            String glyph = font[text.charAt(d) - '0'];
            for (int i = 0; i < 15; i++) {
                if (glyph.charAt(i) == '1') {
                    for (int y = 0; y < s; y++) {
                        for (int x = 0; x < s; x++) {
                            int px = s + d * 4 * s + (i % 3) * s + x;
                            int py = s + (i / 3) * s + y;
                            if (px < w && py < h) {
                                img.setRGB(px, py, 0x000000);
                            }
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Session-Id", session);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        reply(ex, 200, png.toByteArray());
    }

    /**
     * 400 a missing field, 408 an unknown session, 403 a wrong captcha (the c= line), 409 a taken
     * name, else 200 and the name is taken from now on.
     */
    private void register(HttpExchange ex, Map<String, String> f) throws IOException {
        int status;
        String un = f.get("un");
        if (isEmpty(un) || isEmpty(f.get("pw")) || isEmpty(f.get("s")) || isEmpty(f.get("c"))) {
            status = 400;
        } else {
            String captcha;
            synchronized (captchas) {
                captcha = captchas.get(f.get("s"));
            }
            synchronized (registered) {
                if (captcha == null) {
                    status = 408;
                } else if (!captcha.equalsIgnoreCase(f.get("c").trim())) {
                    status = 403;
                } else if (registered.contains(un.toLowerCase()) || lines("users.txt").contains(un.toLowerCase())) {
                    status = 409;
                } else {
                    registered.add(un.toLowerCase());
                    status = 200;
                }
            }
        }
        reply(ex, status, String.valueOf(status).getBytes("UTF-8"));
    }

    /** "" is the list; else a pack as 2-byte size, XOR checksum byte, data. */
    private void language(HttpExchange ex, String name) throws IOException {
        if (name.length() == 0) {
            StringBuilder xml = new StringBuilder();
            List<String> langs = lines("languages.txt");
            xml.append("<li c=\"").append(langs.size()).append("\">");
            for (String line : langs) {
                String[] p = line.split("\\|", 4);
                xml.append("<l n=\"").append(p[1]).append("\" i=\"").append(p[0]).append("\" t=\"").append(p[2]).append("\">")
                    .append(p[3]).append("</l>");
            }
            xml.append("</li>");
            reply(ex, 200, xml.toString().getBytes("UTF-8"));
            return;
        }
        boolean bad = name.endsWith("-bad");
        File pack = new File(new File(dir, "lang"), bad ? name.substring(0, name.length() - 4) : name);
        if (!pack.isFile()) {
            reply(ex, 404, "404".getBytes("UTF-8"));
            return;
        }
        byte[] data = Files.readAllBytes(pack.toPath());
        byte sum = 0;
        for (byte b : data) {
            sum ^= b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(bad ? ~sum : sum);
        out.write(data);
        reply(ex, 200, out.toByteArray());
    }

    private void ad(HttpExchange ex) throws IOException {
        Properties ad = new Properties();
        InputStream in = new FileInputStream(new File(dir, "ad.txt"));
        try {
            ad.load(new java.io.InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        StringBuilder xml = new StringBuilder("<response>");
        if ("no".equals(ad.getProperty("available"))) {
            xml.append("<id>0</id><text>-ad unavailable-</text><img>-img unavailable-</img>");
        } else {
            String[] keys = {"id", "text", "img", "imp", "action"};
            for (String k : keys) {
                xml.append('<').append(k).append('>').append(ad.getProperty(k, "")).append("</").append(k).append('>');
            }
        }
        xml.append("</response>");
        reply(ex, 200, xml.toString().getBytes("UTF-8"));
    }

    private List<String> lines(String name) throws IOException {
        List<String> all = Files.readAllLines(new File(dir, name).toPath());
        List<String> kept = new java.util.ArrayList<String>();
        for (String line : all) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                kept.add(line.trim());
            }
        }
        return kept;
    }

    /** name=value pairs; the query's values are URL-decoded, the register body's lines are taken as they are. */
    private static Map<String, String> fields(String text, String separator, boolean decode) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String value = pair.substring(eq + 1);
                    map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, "UTF-8") : value);
                }
            }
        }
        return map;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
