/*
 * A Handler that forwards each message to an OnHandleListener, so an Activity can handle messages
 * without subclassing Handler; onDestroy clears queued work and drops the listener.
 */
package com.syrizo.utils;

import android.os.Handler;
import android.os.Message;

/**
 * MessageHandler
 *
 */
public class MsgHandler extends Handler {

    private OnHandleListener listener;// 回调函数

    public MsgHandler(OnHandleListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener != null) {
            listener.handleMsg(msg);
        }
    }

    public void onDestroy() {
        removeCallbacksAndMessages(null);
        listener = null;// 解除Activity的强引用
    }

    public interface OnHandleListener {
        void handleMsg(Message msg);
    }
}
