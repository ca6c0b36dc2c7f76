/*
 * Gives a QuickJS script native helpers: logging, capped sleeps, random bytes, zlib/gzip
 * compression, charset decoding, cookie and key-value storage calls, and asynchronous HTTP through
 * OkHttp. An HTTP request is started under a script-chosen id and finishes on an OkHttp thread,
 * which stores a JSON result in a map under that id. The script collects finished results by
 * polling the drain function. A generation counter, bumped on every reset, makes late callbacks
 * from cancelled requests drop their results. Public-host filtering runs once before a request is
 * built and again, inside a network interceptor, on every hop.
 */
package cn.albetec.music.mobile.musicfree;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.whl.quickjs.wrapper.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

/**
 * Per-bridge state covers pending results, in-flight calls and the reset generation, while the two
 * OkHttp clients are static and shared by all bridges.
 */
public final class JsNativeBridge {
    /**
     * Receives the level and text of script log calls; the level defaults to "log" when the script
     * passes none.
     */
    public interface Logger {
        void log(String level, String message);
    }

    /**
     * Supplies the limit that caps sleeps and also bounds per-request timeouts; Long.MAX_VALUE
     * adds no extra cap to sleeps.
     */
    public interface DelayLimiter {
        long maxDelayMillis();
    }

    /**
     * The network interceptor runs for each network request, redirect hops included, so a redirect
     * to a rejected host fails the whole call with an IOException that reaches onFailure.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .dispatcher(newDispatcher())
            .addNetworkInterceptor(chain -> {
                // Each hop, redirects included, must go to a public host.
                if (!isPublicHost(chain.request().url().toString())) throw new IOException("不允许的请求地址：仅支持公网 http/https");
                return chain.proceed(chain.request());
            })
            .build();
    /**
     * Derived with newBuilder, so it shares the dispatcher, connection pool and host interceptor;
     * it is used when the script asks for zero redirects, and 3xx responses then go back to the
     * script as they are.
     */
    private static final OkHttpClient plainClient = client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    /**
     * These methods are sent without a body; together with POST, PUT and PATCH they form the full
     * set startRequest accepts.
     */
    private static final List<String> NO_BODY_METHODS = Arrays.asList("GET", "HEAD", "OPTIONS", "TRACE", "DELETE");

    private final Logger logger;
    private final DelayLimiter delayLimiter;
    /**
     * Finished result JSON keyed by request id until drained; written from OkHttp callback threads
     * and read on the script thread.
     */
    private final ConcurrentHashMap<Integer, String> results = new ConcurrentHashMap<>();
    /**
     * In-flight calls by id, kept so a reset can cancel them; each callback removes its own entry.
     */
    private final ConcurrentHashMap<Integer, Call> calls = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MusicFreeBridge");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Each request captures this value at start, and its result is stored only if the value is
     * unchanged when it finishes.
     */
    private final AtomicInteger generation = new AtomicInteger(0);

    public JsNativeBridge(Logger logger, DelayLimiter delayLimiter) {
        this.logger = logger;
        this.delayLimiter = delayLimiter;
    }

    /**
     * Each exported function receives the script's raw argument array; the cookie and storage
     * functions reply with a JSON envelope holding ok plus data or error, and the other functions
     * return plain values or null.
     */
    public void register(JSObject exports) {
        exports.setProperty("__xyNativeLog", args -> nativeLog(args));
        exports.setProperty("__xyNativeDelay", args -> nativeDelay(args));
        exports.setProperty("__xyNativeRandomBytes", args -> nativeRandomBytes(args));
        exports.setProperty("__xyNativeInflate", args -> nativeInflate(args));
        exports.setProperty("__xyNativeDeflate", args -> nativeDeflate(args));
        exports.setProperty("__xyNativeDecodeText", args -> nativeDecodeText(args));
        exports.setProperty("__xyNativeHttpRequestAsync", args -> nativeHttpRequestAsync(args));
        exports.setProperty("__xyHttpDrain", args -> nativeHttpDrain(args));
        exports.setProperty("__xyNativeHttpReset", args -> nativeHttpReset(args));
        exports.setProperty("__xyNativeCookieSet", args -> {
            String originUrl = stringArg(args, 0, "");
            Boolean result = null;
            String error = null;
            try {
                // Fields missing from the cookie JSON become empty strings through optString, and
                // an empty domain is passed on as null.
                JSONObject cookie = new JSONObject(stringArg(args, 1, "{}"));
                String domain = cookie.optString("domain");
                result = CookieStore.putCookie(
                        originUrl,
                        cookie.optString("name"),
                        cookie.optString("value"),
                        domain.isEmpty() ? null : domain
                );
            } catch (Exception e) {
                // Any failure, including malformed cookie JSON, leaves result null, so the reply
                // carries ok false and the message.
                error = e.getMessage();
            }
            JSONObject response = new JSONObject();
            // ok means putCookie returned normally, while data carries its boolean; a put that
            // returns false gives ok true with data false.
            putQuietly(response, "ok", result != null);
            putQuietly(response, "data", result == null ? false : result);
            if (error != null) {
                putQuietly(response, "error", error);
            }
            return response.toString();
        });
        exports.setProperty("__xyNativeCookieGet", args -> {
            JSONObject response = new JSONObject();
            putQuietly(response, "ok", true);
            putQuietly(response, "data", CookieStore.getCookiesJson(stringArg(args, 0, "")));
            return response.toString();
        });
        // No native flush step exists here; the call always reports success.
        exports.setProperty("__xyNativeCookieFlush", args -> "{\"ok\":true}");
        exports.setProperty("__xyNativeStorageSet", args -> {
            CookieStore.putStorage(stringArg(args, 0, ""), stringArg(args, 1, ""));
            return "{\"ok\":true}";
        });
        exports.setProperty("__xyNativeStorageGet", args -> {
            String value = CookieStore.getStorage(stringArg(args, 0, ""));
            // A missing key returns JSON null, so the script can tell it apart from a stored empty
            // string.
            if (value == null) {
                return "{\"ok\":true,\"data\":null}";
            }
            // quote escapes the value into a valid JSON string literal.
            return "{\"ok\":true,\"data\":" + JSONObject.quote(value) + "}";
        });
        exports.setProperty("__xyNativeStorageRemove", args -> {
            CookieStore.removeStorage(stringArg(args, 0, ""));
            return "{\"ok\":true}";
        });
    }

    private Object nativeLog(Object[] args) {
        logger.log(stringArg(args, 0, "log"), stringArg(args, 1, ""));
        return null;
    }

    /**
     * Blocks the calling script thread for the clamped time and returns null.
     */
    private Object nativeDelay(Object[] args) {
        double requested = numberArg(args, 0);
        // The negated form also rejects NaN; a missing or non-number argument reads as 0 and skips
        // the sleep.
        if (!(requested >= 1)) return null;
        // Example: a 5000 ms request is cut to 3000, and a configured limit of 200 then lowers it
        // to 200; a limit of 0 is raised to 1, so the sleep is 1 ms.
        long delay = clamp((long) requested, 1, 3000);
        long configuredLimit = delayLimiter.maxDelayMillis();
        if (configuredLimit != Long.MAX_VALUE) {
            delay = Math.min(delay, Math.max(configuredLimit, 1));
        }
        if (delay >= 1) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so later code can see it; the remaining delay is
                // skipped.
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    private Object nativeRandomBytes(Object[] args) {
        // Example: 100000 becomes 65536, while a negative or missing size becomes 0 and yields an
        // empty base64 string.
        int size = (int) clamp((long) numberArg(args, 0), 0, 65536);
        byte[] bytes = new byte[size];
        if (size > 0) {
            SecureRandom random = new SecureRandom();
            random.nextBytes(bytes);
        }
        return base64Encode(bytes);
    }

    /**
     * Takes the format name and base64 input and returns base64 output; an IOException, including
     * exceeding the output cap, is rethrown unchecked.
     */
    private Object nativeInflate(Object[] args) {
        try {
            String type = stringArg(args, 0, "");
            byte[] data = decodeBase64(stringArg(args, 1, ""));
            return base64Encode(decompress(type, data));
        } catch (IOException e) {
            throw new RuntimeException("解压失败: " + e.getMessage(), e);
        }
    }

    /**
     * "gzip" gives a gzip stream, "zlib" a zlib-wrapped stream, and any other name a headerless
     * deflate stream.
     */
    private Object nativeDeflate(Object[] args) {
        try {
            String type = stringArg(args, 0, "");
            byte[] data = decodeBase64(stringArg(args, 1, ""));
            return base64Encode(compress(type, data));
        } catch (IOException e) {
            throw new RuntimeException("压缩失败: " + e.getMessage(), e);
        }
    }

    /**
     * The charset name goes through parseCharset, so aliases are mapped and unknown names fall
     * back to UTF-8.
     */
    private Object nativeDecodeText(Object[] args) {
        byte[] data = decodeBase64(stringArg(args, 0, ""));
        return new String(data, parseCharset(stringArg(args, 1, "")));
    }

    /**
     * Argument order is id, method, URL, header JSON, body, timeout in ms, redirect limit and
     * base64 flag; the call returns at once and the result arrives later under the same id.
     */
    private Object nativeHttpRequestAsync(Object[] args) {
        int id = (int) numberArg(args, 0);
        String method = stringArg(args, 1, "GET").toUpperCase(Locale.ROOT).trim();
        String url = stringArg(args, 2, "");
        String headers = stringArg(args, 3, "{}");
        String body = stringArg(args, 4, "");
        double timeout = numberArg(args, 5);
        // Only zero versus nonzero matters here, and a missing argument reads as 0, which turns
        // redirect following off.
        double maxRedirects = numberArg(args, 6);
        boolean decodeBase64 = boolArg(args, 7);
        startRequest(id, method, url, headers, body, timeout, maxRedirects, decodeBase64);
        return null;
    }

    private Object nativeHttpDrain(Object[] args) {
        return drainResults();
    }

    private Object nativeHttpReset(Object[] args) {
        cancelAll();
        return null;
    }

    /**
     * Synchronized with storeIfCurrent, so no callback can pass its generation check and then
     * insert a stale result after the clear.
     */
    private synchronized void cancelAll() {
        generation.incrementAndGet();
        results.clear();
        // The calls are snapshotted and the map cleared before cancelling; each cancelled call
        // then reaches onFailure, where the generation check discards its result.
        List<Call> activeCalls = new ArrayList<>(calls.values());
        calls.clear();
        for (Call item : activeCalls) {
            try {
                // A cancel that throws is ignored so the rest of the calls are still cancelled.
                item.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every early exit still stores an error result under the id, so a script waiting on that id
     * sees it complete.
     */
    private void startRequest(
            int id,
            String method,
            String url,
            String headerJson,
            String body,
            double timeout,
            double maxRedirects,
            boolean decodeBase64
    ) {
        // Captured before any work, so a reset at any later point discards this request's result.
        int currentGeneration = generation.get();
        if (!isPublicHost(url)) {
            storeIfCurrent(id, currentGeneration, errorResponse(url, "不允许的请求地址：仅支持公网 http/https"));
            return;
        }

        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null) {
            storeIfCurrent(id, currentGeneration, errorResponse(url, "invalid url: " + url));
            return;
        }

        // Malformed header JSON is treated as no headers rather than failing the request.
        JSONObject headerObject;
        try {
            headerObject = new JSONObject(headerJson);
        } catch (Exception e) {
            headerObject = new JSONObject();
        }

        Request.Builder request = new Request.Builder().url(parsedUrl);
        boolean explicitCookie = false;
        String contentType = null;
        for (String key : keysOf(headerObject)) {
            String value = headerObject.optString(key);
            // Entries with a blank name or value are skipped, and the name check is
            // case-insensitive.
            if (key.trim().isEmpty() || value.trim().isEmpty()) continue;
            String name = key.toLowerCase(Locale.ROOT);
            if (name.equals("cookie")) explicitCookie = true;
            if (name.equals("content-type")) contentType = value;
            // Content-Type is recorded before this filter; dropping Accept-Encoding lets OkHttp
            // add its own and transparently decompress, so the script receives decoded body bytes.
            if (name.equals("accept-encoding") || name.equals("connection")) continue;
            request.addHeader(key, value);
        }

        // Stored cookies for the URL are added only when the script sent no Cookie header, and an
        // empty stored string adds nothing.
        if (!explicitCookie) {
            String storedCookie = CookieStore.getCookieHeader(url);
            if (!storedCookie.isEmpty()) request.addHeader("Cookie", storedCookie);
        }

        // Example: "CONNECT" or "FOO" produces an "unsupported method" error result instead of a
        // call.
        if (!NO_BODY_METHODS.contains(method) && !method.equals("POST") && !method.equals("PUT") && !method.equals("PATCH")) {
            storeIfCurrent(id, currentGeneration, errorResponse(url, "unsupported method: " + method));
            return;
        }

        // POST, PUT and PATCH always get a body, empty if none was given; a missing Content-Type
        // leaves the body with no media type.
        RequestBody requestBody = NO_BODY_METHODS.contains(method)
                ? null
                : RequestBody.create(contentType == null ? null : MediaType.parse(contentType), body == null ? "" : body);
        request.method(method, requestBody);

        // Example: with no configured limit the upper bound is 30000, so a 5000 ms timeout stays
        // 5000; a limit of 2000 caps a 10000 ms request at 2000; a 200 ms request rises to the
        // 1000 floor.
        long timeoutMs = timeout > 0 ? (long) timeout : 30_000L;
        timeoutMs = clamp(timeoutMs, 1000, clamp(Math.max(delayLimiter.maxDelayMillis(), 1000), 1000, 30_000));
        // The per-request builder keeps the shared dispatcher and pool and adds a call timeout
        // that bounds the whole call.
        OkHttpClient baseClient = maxRedirects == 0 ? plainClient : client;
        OkHttpClient requestClient = baseClient.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Call call = requestClient.newCall(request.build());
        // Registered before enqueue so a reset can find and cancel the call.
        calls.put(id, call);
        long startedAt = SystemClock.elapsedRealtime();

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Only the host and elapsed time are logged, not the full URL.
                calls.remove(id);
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                Log.d("MusicFreeBridges", "HTTP 失败 " + parsedUrl.host() + " " + elapsed + "ms: " + exception.getMessage());
                // A null exception message is replaced by a generic failure text.
                storeIfCurrent(id, currentGeneration, errorResponse(url, exception.getMessage() == null ? "HTTP 请求失败" : exception.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                calls.remove(id);
                String result;
                try {
                    // The body is read here on the callback thread; a read failure, such as
                    // exceeding the size cap, becomes an error result with status 0.
                    result = responseToJson(url, response, decodeBase64);
                } catch (Exception e) {
                    result = errorResponse(url, e.getMessage() == null ? "HTTP 请求失败" : e.getMessage());
                }
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                Log.d("MusicFreeBridges", "HTTP " + response.code() + " " + parsedUrl.host() + " " + elapsed + "ms");
                storeIfCurrent(id, currentGeneration, result);
            }
        });
    }

    /**
     * Header names are lowercased and repeated headers joined with ", "; Set-Cookie values are
     * also handed to the cookie store.
     */
    private String responseToJson(String url, Response response, boolean decodeBase64) throws IOException {
        JSONObject headers = new JSONObject();
        List<String> setCookies = new ArrayList<>();
        Headers responseHeaders = response.headers();
        for (String name : responseHeaders.names()) {
            List<String> values = responseHeaders.values(name);
            if (name.equalsIgnoreCase("set-cookie")) setCookies.addAll(values);
            putQuietly(headers, name.toLowerCase(Locale.ROOT), joinValues(values));
        }
        // Cookies are stored against the URL the script requested, not the final URL after
        // redirects.
        CookieStore.setCookies(url, setCookies);

        byte[] bodyBytes;
        // The body is closed by try-with-resources and capped at 50 MiB; going past the cap throws
        // an IOException.
        try (ResponseBody body = response.body()) {
            bodyBytes = readLimited(body == null ? null : body.byteStream(), 50 * 1024 * 1024);
        }

        JSONObject json = new JSONObject();
        putQuietly(json, "status", response.code());
        // Reports the final URL after any redirects, which can differ from the requested one.
        putQuietly(json, "url", response.request().url().toString());
        putQuietly(json, "headers", headers);
        if (decodeBase64) {
            putQuietly(json, "bodyBase64", base64Encode(bodyBytes));
        } else {
            // The charset comes from the content-type parameter and falls back to UTF-8 when none
            // is found.
            Charset charset = charsetFromContentType(headers.optString("content-type"));
            putQuietly(json, "body", new String(bodyBytes, charset));
        }
        return json.toString();
    }

    /**
     * Status 0 marks a validation or transport failure; the result has the same shape as a
     * success, with error in place of a body.
     */
    private String errorResponse(String url, String error) {
        JSONObject json = new JSONObject();
        putQuietly(json, "status", 0);
        putQuietly(json, "url", url);
        putQuietly(json, "headers", new JSONObject());
        putQuietly(json, "error", error);
        return json.toString();
    }

    // Drops results of requests started before the last reset.
    private synchronized void storeIfCurrent(int id, int currentGeneration, String result) {
        if (generation.get() != currentGeneration) return;
        results.put(id, result);
    }

    /**
     * Returns an object mapping each id string to its result JSON, nested as a string, so the
     * script must parse each value.
     */
    private String drainResults() {
        if (results.isEmpty()) return "{}";
        JSONObject json = new JSONObject();
        List<Integer> ids = new ArrayList<>(results.keySet());
        // Keys are snapshotted and each removed as it is read, so every result is delivered once;
        // results stored after the snapshot wait for the next drain.
        for (Integer id : ids) {
            String value = results.remove(id);
            // Null when a reset removed the entry between the snapshot and this removal.
            if (value == null) continue;
            putQuietly(json, String.valueOf(id), value);
        }
        return json.toString();
    }

    private byte[] decodeBase64(String value) {
        // Empty input gives an empty array; invalid base64 is rethrown unchecked with its message.
        if (value == null || value.isEmpty()) return new byte[0];
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (Exception e) {
            throw new RuntimeException("base64 解码失败: " + e.getMessage(), e);
        }
    }

    private String base64Encode(byte[] data) {
        // NO_WRAP keeps the output on a single line without line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private byte[] compress(String type, byte[] data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (type.equals("gzip")) {
            // Closing the stream writes the gzip trailer, so the bytes must be read only after the
            // try block ends.
            try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
                gzip.write(data);
            }
            return output.toByteArray();
        }

        // Anything other than "zlib" is written as a raw deflate stream without header.
        boolean nowrap = !type.equals("zlib");
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, nowrap);
        // Closing the stream finishes the deflate data before output is read.
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(output, deflater)) {
            deflate.write(data);
        }
        return output.toByteArray();
    }

    private byte[] decompress(String type, byte[] data) throws IOException {
        // Empty input is returned unchanged, which also keeps the format check below from reading
        // data[0] on an empty array.
        if (data.length == 0) return data;
        // Example: input starting 1f 8b is read as gzip, input starting 78 as zlib, and anything
        // else as raw deflate.
        String actual = type.equals("gzip") || type.equals("zlib") || type.equals("raw") ? type : null;
        if (actual == null) {
            // Detect the format from the gzip magic bytes or the zlib header byte.
            if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                actual = "gzip";
            } else if ((data[0] & 0xff) == 0x78) {
                actual = "zlib";
            } else {
                actual = "raw";
            }
        }

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        InputStream stream;
        if (actual.equals("gzip")) {
            stream = new GZIPInputStream(input);
        } else if (actual.equals("zlib")) {
            // Inflater(false) expects a zlib header, and Inflater(true) expects a headerless
            // stream.
            stream = new InflaterInputStream(input, new Inflater(false));
        } else {
            stream = new InflaterInputStream(input, new Inflater(true));
        }
        // The 200 MiB cap bounds the decompressed size, not the input size.
        return readLimited(stream, 200 * 1024 * 1024);
    }

    /**
     * The running total is checked before each write, so the output never exceeds maxBytes;
     * example: with a cap of 10, reads of 8 and 8 bytes reach 16 and throw. A null stream gives an
     * empty array.
     */
    private byte[] readLimited(InputStream raw, int maxBytes) throws IOException {
        if (raw == null) return new byte[0];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        try (InputStream input = raw) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("数据超过上限 " + maxBytes + " 字节");
                }
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    /**
     * Names are trimmed, lowercased and have underscores turned into hyphens before alias
     * matching; example: "GB_2312" becomes "gb-2312" and maps to GB18030, while "UTF_8" becomes
     * "utf-8" and falls through to Charset.forName.
     */
    private Charset parseCharset(String raw) {
        if (raw == null || raw.trim().isEmpty()) return StandardCharsets.UTF_8;
        String name = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        switch (name) {
            case "gbk":
            case "gb2312":
            case "chinese":
            case "gb-2312":
            case "x-gbk":
                // GB18030 is a superset of GBK and GB2312, so text in those encodings decodes
                // under it.
                name = "GB18030";
                break;
            case "utf8":
                name = "UTF-8";
                break;
            case "utf16le":
            case "utf-16le":
            case "unicode":
                name = "UTF-16LE";
                break;
            case "utf16be":
            case "utf-16be":
                name = "UTF-16BE";
                break;
            case "big5":
            case "big5-hkscs":
            case "cn-big5":
                name = "Big5";
                break;
            case "sjis":
            case "shift-jis":
            case "x-sjis":
            case "ms-kanji":
                name = "Shift_JIS";
                break;
            case "euckr":
            case "ks-c-5601-1987":
            case "korean":
                name = "EUC-KR";
                break;
            case "eucjp":
            case "x-euc-jp":
                name = "EUC-JP";
                break;
            case "windows-1252":
            case "x-cp1252":
                name = "windows-1252";
                break;
            case "latin1":
            case "latin-1":
            case "iso-8859-1":
                name = "ISO-8859-1";
                break;
            case "ascii":
            case "us-ascii":
                name = "US-ASCII";
                break;
            default:
                break;
        }
        try {
            // Names the platform does not support fall back to UTF-8 instead of failing.
            return Charset.forName(name);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Uses the first charset parameter found; example: text/html; charset="gbk" loses its quotes
     * and maps to GB18030.
     */
    private Charset charsetFromContentType(String contentType) {
        if (contentType == null || contentType.isEmpty()) return StandardCharsets.UTF_8;
        String[] parts = contentType.split(";");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                String charsetName = trimmed.substring("charset=".length()).trim();
                if (charsetName.length() >= 2 && charsetName.startsWith("\"") && charsetName.endsWith("\"")) {
                    charsetName = charsetName.substring(1, charsetName.length() - 1);
                }
                return parseCharset(charsetName);
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * A missing or non-number argument reads as 0; NaN is passed through, and casting it to int or
     * long later gives 0.
     */
    private static double numberArg(Object[] args, int index) {
        if (args == null || index >= args.length || !(args[index] instanceof Number)) return 0;
        return ((Number) args[index]).doubleValue();
    }

    /**
     * A non-string argument falls back to the default instead of being converted.
     */
    private static String stringArg(Object[] args, int index, String defaultValue) {
        if (args == null || index >= args.length || !(args[index] instanceof String)) return defaultValue;
        return (String) args[index];
    }

    /**
     * Only an actual Boolean true counts; strings and numbers read as false.
     */
    private static boolean boolArg(Object[] args, int index) {
        return args != null && index < args.length && args[index] instanceof Boolean && (Boolean) args[index];
    }

    // Rejects local names and loopback, link-local and private-network IP literals.
    private static boolean isPublicHost(String url) {
        String host = hostOf(url);
        if (host == null) return false;
        // Names are compared after hostOf lowercases them.
        if (host.equals("localhost") || host.endsWith(".local") || host.equals("metadata.google.internal")) {
            return false;
        }
        if (!isIpLiteral(host)) return true;
        return !(host.startsWith("10.")
                || host.startsWith("127.")
                || host.startsWith("192.168.")
                || host.startsWith("169.254.")
                || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")
                || host.startsWith("0.")
                || host.equals("::1")
                || host.startsWith("fe80")
                || host.startsWith("fc")
                || host.startsWith("fd"));
    }

    /**
     * Only URLs that HttpUrl accepts, meaning http and https, yield a host; null and unparsable
     * URLs give null, which isPublicHost rejects.
     */
    private static String hostOf(String url) {
        try {
            HttpUrl parsed = HttpUrl.parse(url == null ? "" : url);
            return parsed == null ? null : parsed.host().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isIpLiteral(String host) {
        if (host.indexOf(':') >= 0) return true;
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            if (!Character.isDigit(ch) && ch != '.') return false;
        }
        return true;
    }

    /**
     * At most 24 requests run at once and 8 per host, with the rest queued; every client made from
     * client by newBuilder shares this dispatcher.
     */
    private static Dispatcher newDispatcher() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(24);
        dispatcher.setMaxRequestsPerHost(8);
        return dispatcher;
    }

    /**
     * When max is below min the result is min; example: clamp(5, 10, 3) returns 10.
     */
    private static long clamp(long value, long min, long max) {
        if (max < min) return min;
        return Math.max(min, Math.min(value, max));
    }

    /**
     * A JSONException from put is ignored and the key is left out.
     */
    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the key iterator so the caller can loop over the keys with for-each.
     */
    private static List<String> keysOf(JSONObject json) {
        List<String> result = new ArrayList<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * An empty list yields an empty string.
     */
    private static String joinValues(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Cancels in-flight calls, discards pending results and shuts down the executor's threads.
     */
    public void close() {
        cancelAll();
        executor.shutdownNow();
    }
}
