/*
 * Collects barcodes from two sources and gives each to an OnScanListener: key events from a
 * scanner typing like a keyboard, fed in through onScan, and broadcast intents from scanner
 * services, caught by scanDataReceiver. Both fill barBuffer and post runnable, which runs
 * ScanSuccess on the constructing thread to hand over the text and reset the buffer. The
 * constructor registers the receiver at once, so each instance needs onDestroy to remove pending
 * posts, unregister and release the listener.
 */
package com.syrizo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 扫描帮助类
 *
 */
public class ScanHelper {
    private final Context context;// 上下文(必须实例化)
    private OnScanListener scanListener;
    private final Handler handler;
    private final Runnable runnable;
    /**
     * Milliseconds: a key arriving within this gap after the previous key counts as scanner input
     * rather than typing.
     */
    private long interval = 80;// 扫描时间间隔
    /**
     * Time of the last key-up handled; 0 makes the next key start a new code.
     */
    private long bartime = 0l;// 上次按键时间
    /**
     * Set by a Shift key and cleared by whichever key follows, so it shifts one character only.
     */
    private boolean mCaps = false;
    private final StringBuffer barBuffer = new StringBuffer();// 单号缓存区
    private boolean isRegister = false;// 是否已注册广播

    // 常见的扫描广播
    private final ArrayList<String> SCANSVRS = new ArrayList<String>() {{
        add("com.syrizo.scan");
        add("com.scanner.broadcast");
        add("com.android.server.scannerservice.broadcast");
        add("com.barcode.sendBroadcast");
        add("android.intent.ACTION_DECODE_DATA");
        add("android.intent.action.SCANRESULT");
        add("android.intent.action.RECEIVE_SCANDATA_BROADCAST");
        add("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
        add("com.jb.action.GET_SCANDATA");
        add("com.zsscan.ACTION");
        add("com.honeywell.tools.action.scan_result");
        add("nlscan.action.SCANNER_RESULT");
        add("scan.rcv.message");
        add("android.intent.ACTION_SCAN_OUTPUT");
        add("com.speedata.showdecodedata");
    }};
    // 扫描的参数
    private final ArrayList<String> SCANCODES = new ArrayList<String>() {{
        add("data");
        add("scannerdata");
        add("scannerdatact");
        add("barcode_string");
        add("BARCODE");
        add("value");
        add("SCAN_BROADCAST_DATA");
        add("SCAN_BARCODE1");
        add("SCAN_BARCODE2");
        add("com.motorolasolutions.emdk.datawedge.data_string");
        add("decode_rslt");
        add("barocode");
        add("message");
    }};
    /**
     * Read from LocalSys when the helper is built, so readConfig must run before construction for
     * configured values to apply.
     */
    private String ScanSvr = LocalSys.getScanSvr();
    private String ScanCode = LocalSys.getScanCode();

    public ScanHelper(Context context, OnScanListener listener) {
        // 加入自定义广播及参数
        if (!SCANSVRS.contains(ScanSvr)) {
            // Added before register() runs, because the IntentFilter is built from SCANSVRS only
            // at registration time.
            SCANSVRS.add(ScanSvr);
        }
        if (!SCANCODES.contains(ScanCode)) {
            SCANCODES.add(ScanCode);
        }
        this.context = context;
        scanListener = listener;
        // The no-argument Handler binds to the current thread's Looper, so the helper must be
        // built on a Looper thread, and ScanSuccess runs there.
        handler = new Handler();
        runnable = this::ScanSuccess;
        register();
    }

    public void register() {
        // isRegister prevents a second registration and unregistering a receiver that is not
        // registered; register() may be called again after unregister().
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            for (String svr : SCANSVRS) {
                filter.addAction(svr);
            }
            context.registerReceiver(scanDataReceiver, filter);
        }
    }

    public void unregister() {
        if (isRegister) {
            context.unregisterReceiver(scanDataReceiver);
            isRegister = false;
        }
    }

    /**
     * 扫描接收函数(Activity.dispatchKeyEvent中调用)
     */
    public void onScan(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP) return;
        int keyCode = event.getKeyCode();
        long tm = System.currentTimeMillis();
        boolean isScanner = false;
        // With the 80 ms gap, keys 'a', '1', Enter sent 10 ms apart: 'a' comes long after the last
        // key, so the manual branch clears the buffer and stores 'a'; '1' is appended; Enter posts
        // ScanSuccess, which delivers "a1". Typing slower than 80 ms restarts the buffer on every
        // key and never delivers.
        if (tm - bartime <= interval) {
            isScanner = true;// 扫描仪
        }
        boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER;
        String keyStr = getInputChar(event);
        bartime = tm;// 更新输入键时间
        if (!isScanner) {// 手工输入
            barBuffer.setLength(0);
            // A slow Enter resets the timer so the next key starts a fresh code.
            if (isEnter) bartime = 0l;// 无扫描仪的回车键
            if (!keyStr.isEmpty()) barBuffer.append(keyStr);
        } else {
            if (isEnter) {
                // 扫描结束
                handler.post(runnable);
            } else {
                if (!keyStr.isEmpty()) barBuffer.append(keyStr);
            }
        }
    }

    // 获取键入的字符
    private String getInputChar(KeyEvent event) {
        int keyCode = event.getKeyCode();
        char aChar;
        // 大写
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            mCaps = true;
            return "";
        }
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // KEYCODE_A to KEYCODE_Z are consecutive, so the offset picks the letter: KEYCODE_C
            // gives 'c', or 'C' right after Shift.
            aChar = (char) ((mCaps ? 'A' : 'a') + (keyCode - KeyEvent.KEYCODE_A));
        } else if (!mCaps && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Unshifted digits map the same way; shifted digits skip this branch and reach the
            // switch, where Shift then 2 gives '@'.
            aChar = (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SPACE:
                    aChar = ' ';
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    aChar = (mCaps) ? '>' : '.';
                    break;
                case KeyEvent.KEYCODE_COMMA:
                    aChar = (mCaps) ? '<' : ',';
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    aChar = (mCaps) ? '_' : '-';
                    break;
                case KeyEvent.KEYCODE_EQUALS:
                    aChar = (mCaps) ? '+' : '=';
                    break;
                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    aChar = (mCaps) ? '{' : '[';
                    break;
                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    aChar = (mCaps) ? '}' : ']';
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    aChar = (mCaps) ? '|' : '\\';
                    break;
                case KeyEvent.KEYCODE_SEMICOLON:
                    aChar = (mCaps) ? ':' : ';';
                    break;
                case KeyEvent.KEYCODE_APOSTROPHE:
                    aChar = (mCaps) ? '"' : '\'';
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    aChar = (mCaps) ? '?' : '/';
                    break;
                case KeyEvent.KEYCODE_GRAVE:
                    aChar = (mCaps) ? '~' : '`';
                    break;
                // 大写状态下的数字键
                case KeyEvent.KEYCODE_0:
                    aChar = ')';
                    break;
                case KeyEvent.KEYCODE_1:
                    aChar = '!';
                    break;
                case KeyEvent.KEYCODE_2:
                    aChar = '@';
                    break;
                case KeyEvent.KEYCODE_3:
                    aChar = '#';
                    break;
                case KeyEvent.KEYCODE_4:
                    aChar = '$';
                    break;
                case KeyEvent.KEYCODE_5:
                    aChar = '%';
                    break;
                case KeyEvent.KEYCODE_6:
                    aChar = '^';
                    break;
                case KeyEvent.KEYCODE_7:
                    aChar = '&';
                    break;
                case KeyEvent.KEYCODE_8:
                    aChar = '*';
                    break;
                case KeyEvent.KEYCODE_9:
                    aChar = '(';
                    break;
                default:
                    // Unlisted keys, Enter included, yield no character but still clear the shift
                    // state.
                    mCaps = false;
                    return "";
            }
        }
        mCaps = false;
        return String.valueOf(aChar);
    }

    // 扫描完毕：展示结果
    private void ScanSuccess() {
        // The buffer and bartime are reset after the listener returns, so the next key or
        // broadcast starts a new code.
        String barCode = barBuffer.toString();
        if (scanListener != null) {
            scanListener.onScan(barCode);
        }
        barBuffer.setLength(0);
        bartime = 0;// 还原bartime，防止重复接收
    }

    /**
     * 释放
     */
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        unregister();
        scanListener = null;
    }

    /**
     * 扫描广播接收器对象
     */
    private final BroadcastReceiver scanDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!SCANSVRS.contains(intent.getAction())) return;
            try {
                String barcode = "";
                Bundle bundle = intent.getExtras();
                if (bundle == null) return;
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Each extra whose key is in SCANCODES overwrites barcode, but reaching the
                    // configured ScanCode ends the loop, so that key wins over any later one.
                    if (!SCANCODES.contains(key)) continue;
                    Object obj = bundle.get(key);
                    if (obj instanceof byte[]) {
                        barcode = new String((byte[]) obj, StandardCharsets.UTF_8);
                    } else {
                        barcode = String.format("%s", obj);
                    }
                    //设定过扫描参数key直接退出
                    if (TextUtils.equals(key, ScanCode)) break;
                }
                // 返回结果
                if (!TextUtils.isEmpty(barcode)) {
                    barBuffer.setLength(0);
                    // Replaces any buffered keyboard input; only one trailing newline is removed,
                    // so "A1\n" becomes "A1".
                    barBuffer.append(barcode.replaceAll("\n$", ""));// 去扫描仪的回车标志
                    handler.post(runnable);
                }
            } catch (Exception e) {
                Log.e("@@@@@@BROADCAST@@@@@@",e.toString());
            }
        }
    };

    public interface OnScanListener {
        void onScan(String barcode);
    }
}
