// Stand-in for the native hev-socks5-tunnel (tun2socks) library: its JNI binding is not served
// by the package registry here. It checks the configuration it is given and records whether it
// runs; it carries no traffic, so its counters stay zero.
package hev.htproxy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static entry points of the tun2socks service. */
public final class TProxyService {
    private static final long MAX_CONFIG_BYTES = 65_536L;
    private static final Pattern SECTION = Pattern.compile("([A-Za-z0-9_-]+):\\s*");
    private static final Pattern ENTRY = Pattern.compile("\\s+([A-Za-z0-9_-]+):\\s*(.*)");

    private static volatile boolean running;

    private TProxyService() {}

    /**
     * Starts the service for the YAML file and TUN descriptor. Refuses a second start, a negative
     * descriptor, or a file without a socks5 section carrying address, port, username and
     * password.
     */
    public static synchronized boolean TProxyStartService(String configPath, int tunFd) {
        if (running || tunFd < 0 || configPath == null) {
            return false;
        }
        Map<String, String> socks5;
        try {
            Path path = Path.of(configPath);
            if (Files.size(path) > MAX_CONFIG_BYTES) {
                return false;
            }
            socks5 = socks5Section(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            return false;
        }
        if (socks5 == null) {
            return false;
        }
        for (String key : new String[] {"address", "port", "username", "password"}) {
            String value = socks5.get(key);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        String port = socks5.get("port");
        if (!port.matches("[1-9]\\d{0,4}") || Integer.parseInt(port) > 65535) {
            return false;
        }
        running = true;
        return true;
    }

    /** Stops the service; true once it is stopped, also when it was not running. */
    public static synchronized boolean TProxyStopService() {
        running = false;
        return true;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    /**
     * Returns {tx packets, tx bytes, rx packets, rx bytes}, all zero because no traffic is
     * carried, or null when the service is not running.
     */
    public static long[] TProxyGetStats() {
        return running ? new long[4] : null;
    }

    /** Reads the one top-level socks5 mapping; null when it is missing, repeated or malformed. */
    private static Map<String, String> socks5Section(String yaml) {
        Map<String, String> values = null;
        boolean inside = false;
        for (String line : yaml.split("\\r?\\n|\\r")) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            Matcher section = SECTION.matcher(line);
            if (section.matches()) {
                inside = section.group(1).equals("socks5");
                if (inside) {
                    if (values != null) {
                        return null;
                    }
                    values = new HashMap<>();
                }
                continue;
            }
            if (!inside) {
                continue;
            }
            Matcher entry = ENTRY.matcher(line);
            if (!entry.matches()
                    || values.put(entry.group(1), scalar(entry.group(2))) != null) {
                return null;
            }
        }
        return values;
    }

    /** Unquotes a YAML scalar; a plain one ends before " #". */
    private static String scalar(String text) {
        String value = text.trim();
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        int comment = value.indexOf(" #");
        return (comment >= 0 ? value.substring(0, comment) : value).trim();
    }
}
