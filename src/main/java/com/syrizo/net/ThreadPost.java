package com.syrizo.net;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * 后台提交，结果在UI线程交给 OnPostListener
 */
public class ThreadPost implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnPostListener listener;
    private final String path;
    private final HashMap<String, String> params;
    private final int code;

    /**
     * 提交参数，返回JSON
     */
    public ThreadPost(OnPostListener listener, String path, HashMap<String, String> params, int code) {
        this.listener = listener;
        this.path = path;
        this.params = params;
        this.code = code;
    }

    /**
     * 下载图片，返回Bitmap(失败为null)
     */
    public ThreadPost(OnPostListener listener, String path, int code) {
        this(listener, path, null, code);
    }

    @Override
    public void run() {
        Object obj = params != null ? new ErpService().httpPost(path, params) : fetchImage();
        handler.post(() -> {
            Message msg = Message.obtain();
            msg.what = code;
            msg.obj = obj;
            listener.onPostSuccess(msg);
        });
    }

    private Object fetchImage() {
        try {
            HttpURLConnection conn = ErpService.open(path);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public interface OnPostListener {
        void onPostSuccess(Message msg);
    }
}
