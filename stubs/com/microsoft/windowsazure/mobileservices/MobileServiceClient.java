// Stand-in for the Azure Mobile Services SDK client: sends each call over HTTP to the Fixi backend
// (fixibackend.FixiBackendServer) and calls back on the main looper.
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.authentication.MobileServiceAuthenticationProvider;
import com.microsoft.windowsazure.mobileservices.authentication.MobileServiceUser;
import com.microsoft.windowsazure.mobileservices.http.NextServiceFilterCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilter;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterRequest;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.MobileServiceJsonTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MobileServiceClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "mobileservices");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String mAppUrl;
    private final String mAppKey;
    private Context mContext;
    private final List<ServiceFilter> mFilters = new ArrayList<>();
    private MobileServiceUser mCurrentUser;

    public MobileServiceClient(String appUrl, String appKey, Context context) throws MalformedURLException {
        new URL(appUrl);
        mAppUrl = appUrl.endsWith("/") ? appUrl : appUrl + "/";
        mAppKey = appKey;
        mContext = context;
    }

    public MobileServiceClient withFilter(ServiceFilter filter) {
        mFilters.add(filter);
        return this;
    }

    public MobileServiceJsonTable getTable(String name) {
        return new MobileServiceJsonTable(name, this);
    }

    public void invokeApi(String apiName, String httpMethod, List<Pair<String, String>> parameters, ApiJsonOperationCallback callback) {
        request(httpMethod.toUpperCase(Locale.US), "api/" + apiName, parameters, null, callback);
    }

    public void invokeApi(String apiName, JsonElement body, ApiJsonOperationCallback callback) {
        request("POST", "api/" + apiName, null, body, callback);
    }

    /** Server-side social login needs a browser flow that does not exist here: it fails like a cancelled one. */
    public void login(final MobileServiceAuthenticationProvider provider, final UserAuthenticationCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(null, new Exception("Login with " + provider + " was cancelled"), null);
            }
        });
    }

    public void logout() {
        mCurrentUser = null;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public MobileServiceUser getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(MobileServiceUser user) {
        mCurrentUser = user;
    }

    /** Sends one call (path relative to the app URL) through the filters, off the main thread. */
    public void request(String method, String path, List<Pair<String, String>> parameters, JsonElement body,
                        final ApiJsonOperationCallback callback) {
        final Request request = new Request();
        request.method = method;
        request.url = mAppUrl + path + query(parameters);
        request.content = body == null ? null : body.toString();
        request.token = mCurrentUser == null ? null : mCurrentUser.getAuthenticationToken();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JsonElement result = null;
                Exception exception = null;
                Response response = null;
                try {
                    Response answer = (Response) next(0, request).get();
                    if (answer.status >= 400) {
                        // HTTP errors come back as a plain Exception with the status and body in
                        // its message, where the real client gives a MobileServiceException;
                        // network and filter failures below are wrapped the same plain way.
                        exception = new Exception("HTTP " + answer.status + ": " + answer.content);
                        response = answer;
                    } else {
                        result = answer.content.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(answer.content);
                    }
                } catch (ExecutionException e) {
                    exception = new Exception(String.valueOf(e.getCause()), e.getCause());
                } catch (Exception e) {
                    exception = new Exception(String.valueOf(e), e);
                }
                final JsonElement fResult = result;
                final Exception fException = exception;
                final Response fResponse = response;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(fResult, fException, fResponse);
                    }
                });
            }
        });
    }

    private ListenableFuture<ServiceFilterResponse> next(final int index, ServiceFilterRequest request) {
        if (index < mFilters.size()) {
            return mFilters.get(index).handleRequest(request, new NextServiceFilterCallback() {
                @Override
                public ListenableFuture<ServiceFilterResponse> onNext(ServiceFilterRequest r) {
                    return next(index + 1, r);
                }
            });
        }
        try {
            return Futures.<ServiceFilterResponse>immediateFuture(send((Request) request));
        } catch (IOException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private Response send(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // HttpURLConnection knows no PATCH: it goes as POST with the usual override header.
        boolean patch = request.method.equals("PATCH");
        connection.setRequestMethod(patch ? "POST" : request.method);
        if (patch) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        connection.setRequestProperty("Accept", "application/json");
        if (mAppKey != null) connection.setRequestProperty("X-ZUMO-APPLICATION", mAppKey);
        if (request.token != null) connection.setRequestProperty("X-ZUMO-AUTH", request.token);
        if (!request.method.equals("GET")) {
            byte[] bytes = (request.content == null ? "" : request.content).getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in != null) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            in.close();
        }
        response.content = buffer.toString("UTF-8");
        connection.disconnect();
        return response;
    }

    private static String query(List<Pair<String, String>> parameters) {
        StringBuilder query = new StringBuilder();
        if (parameters != null) {
            for (Pair<String, String> pair : parameters) {
                if (pair.first == null || pair.second == null) continue;
                query.append(query.length() == 0 ? '?' : '&').append(encode(pair.first)).append('=').append(encode(pair.second));
            }
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Request implements ServiceFilterRequest {
        String method, url, content, token;
    }

    private static class Response implements ServiceFilterResponse {
        int status;
        String content;

        @Override
        public String getContent() {
            return content;
        }
    }
}
