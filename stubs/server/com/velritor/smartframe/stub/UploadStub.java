// Stand-in for the cloud storage's form upload (Qiniu SDK 7.0.7: multipart POST to
// upload.qiniu.com:8888 with token, key, x:* and file). A raw socket server, because the SDK takes
// an answer only with a header spelled exactly "X-Reqid". It stores the file and records the share
// in the API stand-in, as the storage service's callback did for the real backend.
package com.velritor.smartframe.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UploadStub {

    private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
    private final ServerSocket server;
    private final ApiStub api;

    UploadStub(ApiStub api, int port) throws IOException {
        this.api = api;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StubServers.daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    StubServers.daemon(() -> serve(s), "upload-stub-conn");
                } catch (IOException e) {
                    // closed
                }
            }
        }, "upload-stub");
    }

    void close() throws IOException {
        server.close();
    }

    /** One connection: requests one after another while the client keeps it open. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) continue;
                Map<String, String> h = new HashMap<>();
                for (String l; !(l = readLine(in)).isEmpty(); ) {
                    int colon = l.indexOf(':');
                    h.put(l.substring(0, colon).trim().toLowerCase(Locale.ROOT), l.substring(colon + 1).trim());
                }
                byte[] body = readFully(in, Integer.parseInt(h.getOrDefault("content-length", "0")));
                api.awaitUploads();
                answer(out, h.getOrDefault("content-type", ""), body);
                if ("close".equalsIgnoreCase(h.get("connection"))) return;
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // the client went away
        }
    }

    private void answer(OutputStream out, String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[][] file = new byte[1][];
        int code = 200;
        String json;
        if (!contentType.contains("boundary=") || !parse(contentType, body, fields, file) || file[0] == null) {
            code = 400;
            json = "{\"error\":\"multipart form with a file expected\"}";
        } else {
            int failure = api.takeUploadFailure();
            if (failure == 0 && !api.isToken(fields.get("token"))) failure = 401;
            if (failure == 401) api.expireToken(fields.get("token")); // an expired token stays refused
            if (failure != 0) {
                code = failure;
                json = failure == 401 ? "{\"error\":\"expired token\"}" : "{\"error\":\"upload failed\"}";
            } else {
                api.recordUpload(fields, file[0]);
                // The hash here is the hex MD5 of the file, unlike the real storage service, whose
                // hash is its own etag: a URL-safe Base64 value built from SHA-1.
                json = "{\"key\":\"" + fields.getOrDefault("key", "").replace("\"", "\\\"") + "\",\"hash\":\"" + md5(file[0]) + "\"}";
            }
        }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: application/json\r\n"
                + "X-Reqid: " + UUID.randomUUID().toString().replace("-", "") + "\r\n"
                + "Content-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    /** Splits a multipart body: text parts into fields (UTF-8), the part with a filename into file[0]. */
    private static boolean parse(String contentType, byte[] body, Map<String, String> fields, byte[][] file) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indices match
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        if (pos < 0) return false;
        while (!all.startsWith("--", pos + delim.length())) {
            int headEnd = all.indexOf("\r\n\r\n", pos);
            int next = all.indexOf("\r\n" + delim, headEnd);
            if (headEnd < 0 || next < 0) return false;
            String head = all.substring(pos + delim.length(), headEnd);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher m = NAME.matcher(head);
            if (head.contains("filename=")) file[0] = content;
            else if (m.find()) fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
            pos = next + 2;
        }
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] b = in.readNBytes(length);
        if (b.length < length) throw new IOException("body cut short");
        return b;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
