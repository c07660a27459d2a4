/*
 * Values given to add reach the server only in a multipart POST; a GET or a non-multipart POST
 * sends none of them, whereas NoHttp's own Request puts them in the query string or a url-encoded
 * form body.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicBinary;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the NoHttp replacement (see com.yanzhenjie.nohttp.NoHttp): one HTTP request whose
 * answer is parsed into T. Its body is either a given body, or, with multipart form enabled,
 * the added values and files as multipart/form-data.
 */
public class Request<T> {

    public interface Parser<T> {
        T parse(String body) throws Exception;
    }

    private final String url;
    private final RequestMethod method;
    private final Parser<T> parser;
    private final List<Map.Entry<String, Object>> params = new ArrayList<>();
    private String body;
    private String contentType;
    private boolean multipart;
    private String encoding = "utf-8";
    private String acceptLanguage;

    public Request(String url, RequestMethod method, Parser<T> parser) {
        this.url = url;
        this.method = method;
        this.parser = parser;
    }

    public void add(String key, long value) {
        params.add(new AbstractMap.SimpleEntry<>(key, String.valueOf(value)));
    }

    public void add(String key, BasicBinary binary) {
        params.add(new AbstractMap.SimpleEntry<>(key, binary));
    }

    public void setDefineRequestBody(String body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    public void setMultipartFormEnable(boolean enable) {
        multipart = enable;
    }

    public void setParamsEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    /**
     * Sends the request on the calling thread. An HTTP status of 400 or more, an answer that
     * does not parse, or an I/O error gives a failed response.
     */
    Response<T> perform() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (acceptLanguage != null) {
                conn.setRequestProperty("Accept-Language", acceptLanguage);
            }
            // A GET sends no body in this stub, so anything set through setDefineRequestBody is
            // dropped for it.
            if (method == RequestMethod.POST) {
                conn.setDoOutput(true);
                if (multipart) {
                    String boundary = "----NoHttpBoundary" + System.nanoTime();
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    try (OutputStream out = conn.getOutputStream()) {
                        writeMultipart(out, boundary);
                    }
                } else if (body != null) {
                    conn.setRequestProperty("Content-Type", contentType + "; charset=" + encoding);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(Charset.forName(encoding)));
                    }
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in);
            if (code >= 400) {
                return new Response<>(code, null, new IOException("HTTP " + code + " " + text));
            }
            return new Response<>(code, parser.parse(text), null);
        } catch (Exception e) {
            return new Response<>(0, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        Charset charset = Charset.forName(encoding);
        for (Map.Entry<String, Object> param : params) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(param.getKey()).append('"');
            if (param.getValue() instanceof BasicBinary) {
                BasicBinary binary = (BasicBinary) param.getValue();
                head.append("; filename=\"").append(binary.getFileName()).append("\"\r\n")
                        .append("Content-Type: ").append(binary.getMimeType()).append("\r\n\r\n");
                out.write(head.toString().getBytes(charset));
                binary.writeTo(out);
            } else {
                head.append("\r\n\r\n").append(param.getValue());
                out.write(head.toString().getBytes(charset));
            }
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(charset));
    }

    private String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(encoding);
        }
    }
}
