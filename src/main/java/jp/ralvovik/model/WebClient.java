/*
 * Sends JSON POST requests and downloads PDF files over HttpURLConnection. postAsync starts a
 * worker thread that runs runRequest. runRequest calls sendRequest, classifies the outcome and
 * settles the caller's Generator.OutputHolder through the chosen dispatcher. A 200 reply whose
 * "result" is "OK" goes to pushValue. API errors and transport failures go to emitValue as
 * ApiResponse or WebError. One static session cookie is shared by every request that sets
 * useCookies: sendRequest both attaches it and replaces it. downloadFile is separate and
 * synchronous, and it reports every failure as a RuntimeException carrying a user-facing message.
 */
package jp.ralvovik.model;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.Runner;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebClient {

    /**
     * Holds the cookie named "bcp" from the last 200 reply of a cookie-using request. It is
     * static, so every WebRequest with useCookies sends the same value. It is package-private, so
     * other code in the package can clear or replace it.
     */
    static HttpCookie sessionCookie = null;
    /**
     * Connect and read limits are applied to both downloads and POSTs. A read that stalls past
     * readTimeoutMs surfaces as SocketTimeoutException.
     */
    private static int connectTimeoutMs = 10000;
    private static int readTimeoutMs = 30000;

    /**
     * Blocks the calling thread until the whole body is written to fileName in the public
     * Downloads directory, then returns that File. An existing file of the same name is truncated
     * by FileOutputStream. Any failure becomes a RuntimeException, so callers need no
     * checked-exception handling.
     */
    public static File downloadFile(String downloadUrl, String fileName) {
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            try {
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(true);
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.error("Web", String.format("PDF Download Error : err=%d url=%s", connection.getResponseCode(), downloadUrl));
                    throw new DataException( String.format("%d", connection.getResponseCode()) );
                }

                // The check is exact string equality, so a header such as "application/pdf;
                // charset=..." is rejected as if the data did not exist. The RuntimeException
                // thrown here is not one of the caught types and passes straight out.
                if (!connection.getContentType().equals("application/pdf")) {
                    Logger.error("Web", String.format("PDF Download Error : Content-Type=%s url=%s", connection.getContentType(), downloadUrl));
                    throw new RuntimeException("対象のデータが存在しません。");
                }

                is = connection.getInputStream();

                final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);

                // Uses a 262144-byte chunk (8192 × 32). The loop ends only when read returns -1,
                // and a zero-length read simply writes nothing.
                byte[] buffer = new byte[8192 * 32];
                int readSize;
                while ((readSize = is.read(buffer)) >= 0) {
                    bos.write(buffer, 0, readSize);
                }
                // Flushing before returning makes sure the buffered tail reaches the file. The
                // finally block then closes bos before fos, so nothing is still pending in the
                // buffer when the underlying stream closes.
                bos.flush();
                return file;
            } catch (DataException e) {
                // Turns a non-200 status into a message that includes the status code held in
                // e.reason, for example "(404)".
                throw new RuntimeException(String.format("PDFのダウンロードに失敗しました。(%s)\n通信環境をご確認ください。", e.reason));
            } catch (SocketTimeoutException e) {
                // Must come before the IOException catch, because SocketTimeoutException is itself
                // an IOException and would otherwise get the generic message.
                throw new RuntimeException(String.format("PDFのダウンロードに失敗しました（通信タイムアウト）。\n電波の良いところで再度お試しください。"));
            } catch (IOException e) {
                throw new RuntimeException(String.format("PDFのダウンロード・保存に失敗しました。\n通信環境をご確認ください。\n%s\n(%s : %s)", downloadUrl, e.getClass().getSimpleName(), e.getMessage()));
            }
        } finally {
            // Each close is attempted separately and its failure ignored, so one failed close does
            // not stop the others or the disconnect.
            if (bos != null) try {
                bos.close();
            } catch (IOException ignored) {
            }
            if (fos != null) try {
                fos.close();
            } catch (IOException ignored) {
            }
            if (is != null) try {
                is.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Describes one POST: a name used in logs and errors, the target URL, the JSON body, extra
     * headers and flags read by sendRequest and runRequest.
     */
    public final static class WebRequest {
        final String name;
        final URL url;
        public JsonBuilders.JsonObjectBuilder body = new JsonBuilders.JsonObjectBuilder();
        /**
         * Created on the first setHeader call. A null map means no custom headers, and sendRequest
         * skips the loop.
         */
        Map<String, String> headers;
        public int retryCount = 0;
        /**
         * When true, sendRequest sends the shared sessionCookie and, on a 200 reply, replaces it
         * from Set-Cookie.
         */
        boolean useCookies = false;
        /**
         * When true, runRequest still sends the request, but then reports it as a 404
         * DataException whatever the real reply was.
         */
        public boolean testMode = false;
        /**
         * The wait after the reply arrives and before the outcome is dispatched. It is separate
         * from postAsync's delayMs, which runs before sending.
         */
        public int delayMs = 0;

        WebRequest(String nm, URL url) {
            this.name = nm;
            this.url = url;
        }

        /**
         * A repeated key overwrites the earlier value, since HashMap.put replaces.
         */
        public final void setHeader(String key, String value) {
            if (headers == null) {
                headers = new HashMap<String, String>();
            }
            headers.put(key, value);
        }
    }

    /**
     * Pairs a failure with a label. runRequest passes request.name as url, so the message shows
     * the request's name rather than its address.
     */
    public final static class WebError {
        public final Throwable cause;
        public final String url;

        WebError(Throwable cause, String url) {
            this.cause = cause;
            this.url = url;
        }

        /**
         * Picks a user-facing message by cause type. The order matters because
         * SocketTimeoutException, UnknownHostException and SocketException are all IOExceptions.
         * Moving the IOException branch up would hide their specific texts.
         */
        public final String getErrorMessage() {
            if (cause instanceof DataException) {
                return String.format("通信エラーが発生しました。(%s)", ((DataException) (cause)).reason);
            }
            if (cause instanceof SocketTimeoutException) {
                return String.format("時間内に通信が完了しませんでした。電波の良いところで再度お試しください。");
            }
            if (cause instanceof UnknownHostException || cause instanceof SocketException) {
                return String.format("通信エラーが発生しました。通信環境をご確認ください。\n(%s)", cause.getClass().getSimpleName());
            }
            if (cause instanceof IOException) {
                return String.format("通信エラーが発生しました。通信環境をご確認ください。\n%s", String.format("%s\n(%s : %s)", url, cause.getClass().getSimpleName(), cause.getMessage()));
            }
            // A null cause falls through every instanceof test, because instanceof is false for
            // null, and gets this minimal text.
            if (cause == null) {
                return String.format("null\n%s", url);
            }
            return String.format("エラーが発生しました。\n%s", String.format("%s\n(%s : %s)", url, cause.getClass().getSimpleName(), cause.getMessage()));
        }
    }

    public static final class ApiResponse {
        public final WebRequest request;
        public final JSONObject response;

        ApiResponse(WebRequest request, JSONObject response) {
            this.request = request;
            this.response = response;
        }

        /**
         * Treats a reply as an error when "result" is missing (JSONException), is one of three
         * fixed codes, or starts with "E" or "F". For example, "EABC" is an error, while "OK" or
         * "WSGT_AUTH_0020" is not.
         */
        public final boolean isError() {
            try {
                final String result = response.getString("result");
                if (result == null) return false;
                if (result.equals("ECDA_INTERCEPTOR_0000") || result.equals("WCDA_COMMON_0003") || result.equals("WRMA_SORRY_0001")) return true;
                if (result instanceof String) {
                    return result.startsWith("E") || result.startsWith("F");
                } else {
                    return false;
                }
            } catch (JSONException e) {
                return true;
            }
        }

        /**
         * When "message" is absent, returns the JSONException's text, so this never returns
         * because of a missing key.
         */
        public final String getMessage() {
            try {
                return response.getString("message");
            } catch (JSONException e) {
                return e.getMessage();
            }
        }

        /**
         * Missing "result" counts as not requiring authentication, unlike isError, which counts it
         * as an error.
         */
        public final boolean isAuthRequired() {
            try {
                final String result = response.getString("result");
                if (result == null) return false;
                return result.equals("WSGT_AUTH_0020");
            } catch (JSONException e) {
                return false;
            }
        }

        public final boolean isReauthRequired() {
            try {
                final String result = response.getString("result");
                if (result == null) return false;
                return result.equals("WSGT_AUTH_0030");
            } catch (JSONException e) {
                return false;
            }
        }
    }

    public final static class HttpResponse {
        final int statusCode;
        final String body;
        /**
         * Caches the parsed object. A failed parse leaves it null, so each later call retries the
         * parse and returns null again.
         */
        private JSONObject jsonCache = null;

        public HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public final JSONObject parseJson() {
            if (jsonCache == null) {
                try {
                    jsonCache = new JSONObject(body);
                } catch (JSONException e) {
                }
            }
            return jsonCache;
        }
    }

    /**
     * Default dispatcher: runs the completion directly on the calling thread, which in postAsync
     * is the worker thread, not the UI thread.
     */
    private final static Runner<Runnable> dispatcher = (final Runnable procedure) -> {
        runTask(procedure);
    };

    /**
     * Returns deferred.head at once, while a new thread performs the optional pre-send delay, the
     * request and the completion. A null dispatcher selects the default, which runs the completion
     * inline on that worker thread. Each call starts its own Thread, with no pooling.
     */
    public static Generator postAsync(final WebRequest request, Runner<Runnable> dispatcher, final int delayMs) {
        if (dispatcher == null) {
            dispatcher = WebClient.dispatcher;
        }
        final Generator.OutputHolder deferred = new Generator.OutputHolder();
        final Runner dispatch = dispatcher;
        Thread procedure = new Thread( () -> {
            runRequest(delayMs,request,dispatch,deferred);
        });
        procedure.start();
        return deferred.head;
    }


    private static void runTask(Runnable task) {
        task.run();
    }

    /**
     * Parses only the first Set-Cookie header value. If it holds several cookies, findFirst
     * selects the one named "bcp". sessionCookie is overwritten with whatever findFirst returns
     * whenever that header is present.
     */
    private static void storeCookies(HttpURLConnection connection) {
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies != null && !cookies.isEmpty()) {
            List<HttpCookie> found = HttpCookie.parse(cookies.get(0));
            sessionCookie = CollectionUtils.findFirst(found, cookie -> {
                return isSessionCookie(cookie);
            });
        }
    }

    private static void completeWithError(final Generator.OutputHolder deferred, final WebError error) {
        deferred.emitValue(error);
    }

    private static void completeWithApiError(final Generator.OutputHolder deferred, final ApiResponse response) {
        deferred.emitValue(response);
    }

    /**
     * Success is delivered with pushValue, while both error paths use emitValue, so the holder can
     * tell the two apart.
     */
    private static void completeWithResponse(final Generator.OutputHolder deferred, final HttpResponse response) {
        deferred.pushValue(response);
    }


    private static boolean isSessionCookie(HttpCookie it) {
        return it.getName().equals("bcp");
    }

    /**
     * Performs one blocking POST and returns the status with the body. The body is read only for
     * 200 and is null otherwise. Network failures propagate as IOException for runRequest to
     * classify, and the connection is always disconnected in finally.
     */
    private static HttpResponse sendRequest(WebRequest request) throws IOException {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) request.url.openConnection();

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setDoOutput(true);

            // Custom headers are applied after Content-Type, so a request may override it.
            if (request.headers != null) {
                final Map<String, String> headers = request.headers;
                Set<String> keys = headers.keySet();
                for (final String key : keys) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            if (request.useCookies && sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie.toString());
            }

            // The builder's string form is written as the platform-default-charset body. The
            // reply, by contrast, is read as UTF-8.
            final String data = request.body.toString();
            if (data != null) {
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                osw.write(data);
                osw.flush();
                osw.close();
            }

            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Cookies are captured only from 200 replies, so an error reply never replaces the
                // stored session.
                if (request.useCookies) {
                    storeCookies(connection);
                }

                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                String line;
                // readLine drops line breaks, so the body is the lines joined with nothing between
                // them. JSON parses the same either way.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return new HttpResponse(statusCode, builder.toString());
            } else {
                return new HttpResponse(statusCode, null);
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }


    /**
     * Runs on the postAsync worker thread and settles deferred exactly once on each path. A 200
     * with result "OK" settles through pushValue. A 200 with another result yields an ApiResponse.
     * Non-JSON settles as WebError. Test mode and non-200 settle through DataException, and
     * network failure through IOException. Interrupts during either sleep are swallowed, and the
     * request still runs.
     */
    private static void runRequest(int delayMs, WebRequest request, Runner<Runnable> dispatcher, Generator.OutputHolder deferred) {
        final long start = System.currentTimeMillis();
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
            }
        }

        try {
            final HttpResponse response = sendRequest(request);

            // Elapsed time starts before the pre-send delay, so with delayMs 500 and a 200 ms
            // round trip the log shows about 700.
            final long elapsed = System.currentTimeMillis() - start;
            if (request.testMode) {
                Logger.info("Web", String.format("post : 404(test) : %d : %s", elapsed, request.name));
                String.format("req=%s", request.body.toString());
                throw new DataException( String.format("%d", 404) );
            } else {
                if (request.delayMs > 0) {
                    try {
                        Thread.sleep(request.delayMs);
                    } catch (InterruptedException e) {
                    }
                }
                Logger.info("Web", String.format("post : %s : %d : %s", response.statusCode, elapsed, request.name));
                String.format("req=%s", request.body.toString());

                // Only 200 is examined for an API result. Any other status, for example 500,
                // becomes DataException("500") and is settled in the catch below.
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        final JSONObject json = response.parseJson();
                        // A 200 response whose body is not JSON makes parseJson return null, so
                        // it is reported as a JSONException and settled as an error below.
                        if (json == null) throw new JSONException("response is not JSON");
                        final String code = json.getString("result");
                        // getString throws when "result" is absent, which lands in the
                        // JSONException branch, as does a body that is not JSON at all.
                        if (code.equals("OK")) {
                            dispatcher.run(() -> {
                                completeWithResponse(deferred, response);
                            });
                        } else {
                            final ApiResponse apiError = new ApiResponse(request, json);
                            Logger.error("Web", String.format(" -> error : code=%s, mes=%s", code, apiError.getMessage()));
                            dispatcher.run(() -> {
                                completeWithApiError(deferred, apiError);
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WebError error = new WebError(e, request.name);
                        dispatcher.run(() -> {
                            completeWithError(deferred, error);
                        });
                    }
                } else {
                    throw new DataException( String.format("%d", response.statusCode) );
                }
            }
        } catch (DataException ex) {
            WebError error = new WebError(ex, request.name);
            dispatcher.run(() -> {
                failWithError(deferred, error);
            });
            return;
        } catch (IOException ex) {
            final long elapsed = System.currentTimeMillis() - start;
            WebError error = new WebError(ex, request.name);
            Logger.error("Web", String.format("post : error : %d :  %s -> %s", elapsed, request.name, error.getErrorMessage()));
            dispatcher.run(() -> {
                completeWithError(deferred, error);
            });
            return;
        }
    }

    /**
     * Settles the holder through emitValue, the same way completeWithError does, for DataException
     * failures.
     */
    private static void failWithError(final Generator.OutputHolder deferred, final WebError error) {
        deferred.emitValue(error);
    }
}
