/*
 * Process-wide static store holding cookies keyed "domain|name" and plain key/value storage. Both
 * maps are loaded lazily from one JSON file on the first synchronized access. After every change
 * the whole store is written back by a background single-thread writer. initialize must run before
 * the first access, or nothing is loaded or persisted. Cookies match a host by equality or dot
 * suffix; path is ignored, and every cookie is reported with path "/".
 */
package cn.albetec.music.mobile.musicfree;

import android.util.Log;

import okhttp3.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 轻量持久化 KV 存储 + Cookie 罐：domain|name 作键，处理 domain / max-age / expires 属性，
 * 按域名后缀匹配，写盘异步进单线程 executor。
 */
public abstract class CookieStore {
    /**
     * Set true before reading, so a missing or unreadable file is never retried and the store
     * simply starts empty.
     */
    private static boolean loaded;
    /**
     * Insertion-ordered, so generated Cookie headers list entries in the order they were first
     * stored.
     */
    private static final LinkedHashMap<String, String> cookies = new LinkedHashMap<>();
    private static final LinkedHashMap<String, String> storage = new LinkedHashMap<>();
    /**
     * Set by the first initialize call only; later directories are ignored.
     */
    private static File storeFile;
    /**
     * One thread, so writes land in submission order and the newest snapshot ends up on disk.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    static synchronized void initialize(File dir) {
        if (storeFile == null) {
            storeFile = new File(dir, "plugin_host_store.json");
        }
    }

    /**
     * Only reached from synchronized methods. If the JSON is malformed, the error is logged and
     * any entries read before the failure stay.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        File file = storeFile;
        if (file == null || !file.exists()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(readFile(file), StandardCharsets.UTF_8));
            JSONObject c = root.optJSONObject("cookies");
            if (c != null) {
                for (String key : keySet(c)) {
                    cookies.put(key, c.optString(key));
                }
            }
            JSONObject s = root.optJSONObject("storage");
            if (s != null) {
                for (String key : keySet(s)) {
                    storage.put(key, s.optString(key));
                }
            }
        } catch (Exception error) {
            Log.w("MusicFreeStore", "load store failed", error);
        }
    }

    /**
     * The snapshot is serialized on the caller's thread while the lock is held, so the writer
     * never sees maps being changed. Without a file, the change stays in memory only.
     */
    private static void persist() {
        JSONObject root = new JSONObject();
        putQuietly(root, "cookies", new JSONObject(cookies));
        putQuietly(root, "storage", new JSONObject(storage));
        String content = root.toString();
        File file = storeFile;
        if (file == null) {
            return;
        }
        writer.execute(() -> {
            try {
                writeFile(file, content.getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                Log.w("MusicFreeStore", "persist store failed", error);
            }
        });
    }

    // ========== 调用方接口 ==========

    public static synchronized boolean putCookie(String url, String name, String value, String domain) {
        if (name == null || name.length() == 0) {
            return false;
        }
        ensureLoaded();
        String target = domain != null && domain.trim().length() > 0 ? stripLeadingDot(domain.trim().toLowerCase(Locale.ROOT)) : normalizeHost(url);
        if (target == null) {
            return false;
        }
        cookies.put(target + "|" + name, value);
        persist();
        return true;
    }

    public static synchronized void setCookies(String url, List<String> setCookieHeaders) {
        if (setCookieHeaders == null || setCookieHeaders.isEmpty()) {
            return;
        }
        ensureLoaded();
        boolean changed = false;
        for (String header : setCookieHeaders) {
            if (header == null || header.trim().length() == 0) {
                continue;
            }
            String[] parts = header.split(";");
            String first = parts[0];
            int eq = first.indexOf('=');
            // Text without '=' is taken whole as the name, with an empty value.
            String name = (eq < 0 ? first : first.substring(0, eq)).trim();
            String value = eq < 0 ? "" : first.substring(eq + 1).trim();
            if (name.length() == 0) {
                continue;
            }
            String host = normalizeHost(url);
            if (host == null) {
                continue;
            }
            String domain = host;
            boolean remove = false;
            boolean foreignDomain = false;
            for (int index = 1; index < parts.length; index++) {
                String attr = parts[index].trim();
                int attrEq = attr.indexOf('=');
                String attrName = (attrEq < 0 ? attr : attr.substring(0, attrEq)).toLowerCase(Locale.ROOT);
                String attrValue = attrEq < 0 ? "" : attr.substring(attrEq + 1).trim();
                if (attrName.equals("domain")) {
                    if (attrValue.length() > 0) {
                        String candidate = stripLeadingDot(attrValue.toLowerCase(Locale.ROOT));
                        // A Domain that does not cover the host, such as b.com for host a.com,
                        // drops the whole header.
                        if (candidate.length() > 0 && domainMatches(host, candidate)) {
                            domain = candidate;
                        } else {
                            foreignDomain = true;
                        }
                    }
                } else if (attrName.equals("max-age")) {
                    // A non-numeric max-age is ignored. Positive values keep the cookie with no
                    // expiry tracked.
                    Long maxAge = parseMaxAge(attrValue);
                    if (maxAge != null && maxAge <= 0) {
                        remove = true;
                    }
                } else if (attrName.equals("expires")) {
                    // Expires counts only when it contains "GMT" and parses as a past time;
                    // unparseable dates count as not expired.
                    if (attrValue.contains("GMT") && isExpired(attrValue)) {
                        remove = true;
                    }
                }
            }
            if (foreignDomain) {
                continue;
            }
            if (remove) {
                // Removing an absent cookie leaves changed false, so the file is not rewritten.
                if (cookies.remove(domain + "|" + name) != null) {
                    changed = true;
                }
            } else {
                cookies.put(domain + "|" + name, value);
                changed = true;
            }
        }
        if (changed) {
            persist();
        }
    }

    public static synchronized String getCookieHeader(String url) {
        ensureLoaded();
        String host = normalizeHost(url);
        if (host == null) {
            return "";
        }
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            String key = entry.getKey();
            // Relies on the '|' separator that putCookie and setCookies put into every key they
            // store.
            int sep = key.indexOf('|');
            String domain = key.substring(0, sep);
            if (!domainMatches(host, domain)) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(key.substring(sep + 1)).append('=').append(entry.getValue());
        }
        return header.toString();
    }

    /**
     * The result is keyed by cookie name only, so when a parent domain and a subdomain both hold
     * the same name, the later entry replaces the earlier one.
     */
    public static synchronized JSONObject getCookiesJson(String url) {
        ensureLoaded();
        JSONObject result = new JSONObject();
        String host = normalizeHost(url);
        if (host == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            String key = entry.getKey();
            int sep = key.indexOf('|');
            String domain = key.substring(0, sep);
            if (!domainMatches(host, domain)) {
                continue;
            }
            String name = key.substring(sep + 1);
            JSONObject item = new JSONObject();
            putQuietly(item, "name", name);
            putQuietly(item, "value", entry.getValue());
            putQuietly(item, "domain", domain);
            putQuietly(item, "path", "/");
            putQuietly(result, name, item);
        }
        return result;
    }

    /**
     * Returns null when the key is absent.
     */
    public static synchronized String getStorage(String key) {
        ensureLoaded();
        return storage.get(key);
    }

    public static synchronized void putStorage(String key, String value) {
        ensureLoaded();
        storage.put(key, value);
        // Each storage change rewrites the whole file, cookies included.
        persist();
    }

    public static synchronized void removeStorage(String key) {
        ensureLoaded();
        storage.remove(key);
        persist();
    }

    private static boolean domainMatches(String host, String cookieDomain) {
        return host.equals(cookieDomain) || host.endsWith("." + cookieDomain);
    }

    private static String stripLeadingDot(String domain) {
        return domain.startsWith(".") ? domain.substring(1) : domain;
    }

    /**
     * A null URL is parsed as "". A null or throwing parse yields null, and the host is
     * lowercased.
     */
    private static String normalizeHost(String url) {
        try {
            HttpUrl parsed = HttpUrl.parse(url == null ? "" : url);
            if (parsed == null) {
                return null;
            }
            return parsed.host().toLowerCase(Locale.ROOT);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Returns null for text that is not an integer, for example "abc".
     */
    private static Long parseMaxAge(String raw) {
        try {
            return Long.valueOf(raw.trim());
        } catch (Exception error) {
            return null;
        }
    }

    private static boolean isExpired(String gmt) {
        try {
            // A new formatter is made per call because SimpleDateFormat instances are not safe to
            // share between threads.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            Date date = format.parse(gmt);
            if (date != null && date.getTime() < System.currentTimeMillis()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Copies the key iterator into an ordered set so it can be used in for-each loops.
     */
    private static Set<String> keySet(JSONObject json) {
        Set<String> keys = new LinkedHashSet<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    private static void putQuietly(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (Exception ignored) {
        }
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }

    private static void writeFile(File file, byte[] bytes) throws IOException {
        // FileOutputStream truncates the file, so each write replaces the entire store.
        OutputStream output = new FileOutputStream(file);
        try {
            output.write(bytes);
        } finally {
            output.close();
        }
    }
}
