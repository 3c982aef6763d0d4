// Stand-in for com.yang.sdk.okhttp.HttpResponse of the com.yang.sdk.okhttp HTTP client library
// (not served by any registry), written from the app's callers on OkHttp 3 and Gson.
package com.yang.sdk.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.yang.sdk.okhttp.response.DownloadResponseHandler;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP client: form POSTs answered with JSON, and file downloads. Requests run on
 * OkHttp's threads; every callback is posted to the main thread, since the callers touch views.
 */
public class HttpResponse {
    private static HttpResponse instance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();

    /** The one shared client. */
    public static synchronized HttpResponse get() {
        if (instance == null) {
            instance = new HttpResponse();
        }
        return instance;
    }

    /**
     * POSTs params as a form to url and reads the JSON answer into the handler's type argument.
     * A bad address, a network error, a non-2xx status or an unreadable body reach onFailure.
     */
    public <T> void post(String url, Map<String, String> params, final GsonResponseHandler<T> handler) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (RuntimeException e) {
            postFailure(handler, 0, "bad url: " + url);
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(handler, 0, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                try {
                    if (!response.isSuccessful()) {
                        postFailure(handler, code, "HTTP " + code);
                        return;
                    }
                    Type type = ((ParameterizedType) handler.getClass().getGenericSuperclass())
                            .getActualTypeArguments()[0];
                    final T model = mGson.fromJson(response.body().string(), type);
                    if (model == null) {
                        postFailure(handler, code, "empty response");
                        return;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(code, model);
                        }
                    });
                } catch (Exception e) {
                    postFailure(handler, code, String.valueOf(e.getMessage()));
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Downloads url into folder/fileName (fileName may start with "/" or hold sub-folders),
     * creating missing folders and reporting progress. A partly written file is deleted on failure.
     */
    public void download(String url, String folder, String fileName, final DownloadResponseHandler handler) {
        final File file = new File(folder, fileName);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException e) {
            postFailure(handler, "bad url: " + url);
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(handler, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postFailure(handler, "HTTP " + response.code());
                        return;
                    }
                    writeBody(response.body(), file, handler);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFinish(file);
                        }
                    });
                } catch (Exception e) {
                    file.delete();
                    postFailure(handler, String.valueOf(e.getMessage()));
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Writes body to file, posting progress about every percent (every 64 KB without a length). */
    private void writeBody(ResponseBody body, File file, final DownloadResponseHandler handler) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent);
        }
        final long total = body.contentLength();
        long step = total > 0 ? Math.max(total / 100, 1) : 64 * 1024;
        long current = 0;
        long reported = 0;
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                current += read;
                if (current - reported >= step) {
                    reported = current;
                    postProgress(handler, current, total);
                }
            }
        } finally {
            out.close();
        }
        if (reported != current || current == 0) {
            postProgress(handler, current, total);
        }
    }

    private void postProgress(final DownloadResponseHandler handler, final long current, final long total) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onProgress(current, total);
            }
        });
    }

    private void postFailure(final GsonResponseHandler<?> handler, final int code, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(code, msg);
            }
        });
    }

    private void postFailure(final DownloadResponseHandler handler, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(msg);
            }
        });
    }
}
