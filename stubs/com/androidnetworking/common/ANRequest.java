// Stand-in for Fast Android Networking's request and its builders: enqueued on OkHttp,
// listeners called on the main thread; onError for a failed connection, a non-2xx code or an undecodable bitmap.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private final OkHttpClient client;
    private final String url;
    private final RequestBody body;
    private Object tag;
    private int maxWidth, maxHeight;
    private Bitmap.Config config;

    private ANRequest(OkHttpClient client, String url, RequestBody body) {
        this.client = client;
        this.url = url;
        this.body = body;
    }

    public void getAsString(StringRequestListener listener) {
        enqueue(bytes -> {
            String s = new String(bytes, StandardCharsets.UTF_8);
            return () -> listener.onResponse(s);
        }, listener::onError);
    }

    public void getAsBitmap(BitmapRequestListener listener) {
        enqueue(bytes -> {
            Bitmap bitmap = decode(bytes);
            if (bitmap == null) throw new IOException("Cannot decode bitmap");
            return () -> listener.onResponse(bitmap);
        }, listener::onError);
    }

    private Bitmap decode(byte[] bytes) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        o.inSampleSize = 1;
        while ((maxWidth > 0 && o.outWidth / o.inSampleSize > maxWidth)
                || (maxHeight > 0 && o.outHeight / o.inSampleSize > maxHeight)) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        if (config != null) o.inPreferredConfig = config;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    }

    private interface Reader { Runnable read(byte[] body) throws IOException; }

    private interface ErrorListener { void onError(ANError error); }

    private void enqueue(Reader reader, ErrorListener errors) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).tag(tag).method(body == null ? "GET" : "POST", body).build();
        } catch (IllegalArgumentException e) {
            main.post(() -> errors.onError(new ANError(e)));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> errors.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody rb = response.body()) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ": " + rb.string());
                    main.post(reader.read(rb.bytes()));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    public static class PostRequestBuilder {
        private final OkHttpClient client;
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            if (value != null) form.add(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(client, url, form.build());
        }
    }

    public static class MultiPartBuilder {
        private final OkHttpClient client;
        private final String url;
        private final MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            parts.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            parts.addFormDataPart(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(client, url, parts.build());
        }
    }

    public static class GetRequestBuilder {
        private final ANRequest request;

        public GetRequestBuilder(OkHttpClient client, String url) {
            request = new ANRequest(client, url, null);
        }

        public GetRequestBuilder setTag(Object tag) {
            request.tag = tag;
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            // Priority is dropped here. In the library it orders queued requests, so
            // higher-priority requests run ahead of lower ones.
            return this;
        }

        public GetRequestBuilder setBitmapMaxWidth(int width) {
            request.maxWidth = width;
            return this;
        }

        public GetRequestBuilder setBitmapMaxHeight(int height) {
            request.maxHeight = height;
            return this;
        }

        public GetRequestBuilder setBitmapConfig(Bitmap.Config config) {
            request.config = config;
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }
}
