/*
 * Provides the shared scanning screen behaviour that CbInActivity and other screens extend.
 * onCreate builds WmData, a ScanHelper bound to this activity and a fresh serialNo.
 * dispatchKeyEvent diverts hardware key events to the ScanHelper, whose results come back through
 * onScan into the overridable onScanSuccess. Server replies and background product lookups arrive
 * in onPostSuccess; the handler field forwards the messages that threadGetPds posts, and the what
 * codes below tell the reply kinds apart. isRunning tracks whether the scanner is registered
 * across pause, resume and camera scans, and finish releases the popup, scanner and data helper.
 */
package com.syrizo.wms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrizo.net.ThreadPost;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ScanHelper;
import com.syrizo.utils.WmData;
import com.rmondjone.locktableview.LockTableView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 基类
 */
public class BaseActivity extends Activity implements ScanHelper.OnScanListener,
        ThreadPost.OnPostListener {
    /**
     * Message what codes: a subclass's onPostSuccess switches on them to tell which request a
     * reply answers.
     */
    protected static final int DATA_UPLOAD = 200;
    protected static final int DATA_EXSAVE = 210;
    protected static final int POST_SAVE = 190;
    protected static final int POST_DEL = 140;
    protected static final int POST_DATA = 100;
    protected static final int POST_INFO = 110;
    protected static final int POST_STA = 120;
    protected static final int POST_LIST = 130;

    protected static final int RULE_CUSTOM = 300;
    protected static final int RULE_QUERYNO = 305;
    protected static final int RULE_INBOUND = 302;
    protected static final int RULE_OUTBOUND = 303;
    protected static final int RULE_DETAIL = 306;
    protected static final int RULE_PRODUCT = 307;
    protected static final int FONT_TABLEV = 14;
    protected static final int CODE_LOCAL = 502;
    protected static final int CODE_NONEPD = 501;
    protected static final int CODE_HANDLE = 500;
    protected static final int CODE_LOCALN = 503;
    protected static final int CODE_PRODUCT = 505;
    protected static final int AGV_LOCAL = 800;
    protected ScanHelper scanHelper;
    protected Activity mContext;
    protected WmData wd;
    protected LockTableView mTableView;
    protected PopupWindow popup;
    /**
     * Set by onScanStart, in whole seconds since the epoch.
     */
    protected Long startTime;
    /**
     * Created per screen in onCreate; CbInActivity sends it with each save and makes a new one on
     * restart.
     */
    protected String serialNo = "";
    protected Boolean isRunning = true;
    /**
     * onClose asks for confirmation before leaving only while this is above zero.
     */
    protected Integer scn = 0;
    protected ArrayList<View> mTagViews = new ArrayList<>();
    /**
     * Created during construction on the main thread, so messages that threadGetPds's worker
     * thread posts are handled there. The callback returns false, so the Handler's own
     * handleMessage also sees each message.
     */
    Handler handler = new Handler(msg -> {
        onPostSuccess(msg);
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        wd = new WmData(this);
        scanHelper = new ScanHelper(mContext, this);
        // This must come before any content is set; subclasses call setContentView only after
        // super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        serialNo = LocalSys.createSn();
    }

    /**
     * Looks the bar views up in the current layout, so it works only after setContentView has run.
     */
    protected void setTitle(String title, Boolean canClose, String action) {
        TextView mTitle = mContext.findViewById(R.id.Base_Title);
        mTitle.setText(title);
        mContext.findViewById(R.id.Base_Return).setVisibility(canClose ? View.VISIBLE : View.GONE);
        TextView tvAction = mContext.findViewById(R.id.Base_Action);
        if (TextUtils.isEmpty(action)) {
            tvAction.setVisibility(View.GONE);
        } else {
            tvAction.setText(action);
        }
    }

    /**
     * Walks the tree depth first and returns every descendant with a non-null tag, each parent
     * before its own children. The view passed in is never checked itself, and a view that is not
     * a group yields an empty list.
     */
    protected ArrayList<View> getTagViews(View view) {
        ArrayList<View> views = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = group.getChildAt(i);
                if (v.getTag() != null) views.add(v);
                views.addAll(getTagViews(v));
            }
        }
        return views;
    }

    /**
     * Keeps the table in mTableView, which subclasses then use to add, read and clear rows.
     */
    protected LockTableView createTableView(int id, ArrayList<String[]> cols) {
        mTableView = new LockTableView(this, findViewById(id), cols, false);
        mTableView.setTextViewSize(FONT_TABLEV);
        return mTableView;
    }

    protected void onScanStart() {
        // Epoch milliseconds divided by 1000 with the remainder dropped, e.g. 1234567 ms gives
        // 1234.
        startTime = new Date().getTime() / 1000;
    }


    protected void threadGetPds(final HashMap<String, String> ndt) {
        threadGetPds(ndt, CODE_HANDLE, CODE_NONEPD);
    }

    /**
     * 新产品扫描
     */
    protected void threadGetPds(final HashMap<String, String> ndt, Integer pdsCode, Integer npdCode) {
        // With null input no thread starts and no message is sent.
        if (ndt == null) return;
        new Thread() {
            public void run() {
                ArrayList<HashMap<String, String>> pds = wd.FetchPd(ndt);
                Message msg = handler.obtainMessage();
                // A null fetch result posts npdCode with the original query map; otherwise pdsCode
                // carries the list, or null when wd.error holds text.
                if (pds == null) {
                    msg.what = npdCode;
                    msg.obj = ndt;
                } else {
                    msg.what = pdsCode;
                    msg.obj = TextUtils.isEmpty(wd.error) ? pds : null;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isRunning starts true, so the first resume does not register; resume calls register only
        // after onPause or scanByCamera has cleared the flag.
        if (!isRunning) scanHelper.register();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isRunning) scanHelper.unregister();
        isRunning = false;
    }

    protected void scanByCamera() {
        // Clearing the flag first means the onPause that follows skips unregister and the next
        // onResume registers again.
        isRunning = false;
        startActivity(new Intent(mContext, CaptureActivity.class));
    }

    @Override
    public void onScan(String barcode) {
        onScanSuccess(barcode);
    }

    public void onScanSuccess(String barcode) {
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
    }

    protected void showPop(View parent, View view) {
        hidePop();
        PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                , true);
        pop.setAnimationStyle(R.style.AnimationFade);
        pop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        pop.setBackgroundDrawable(null);
        pop.setOnDismissListener(() -> popup = null);
        popup = pop;
    }

    protected void hidePop() {
        if (popup != null) {
            if (popup.isShowing()) popup.dismiss();
            popup = null;
        }
    }

    public void onClose() {
        // The positive button, labelled cancel, only closes the dialog; the negative one, labelled
        // confirm, finishes the activity.
        if (scn > 0) {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.cancel();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    finish();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("当前有扫描数据未上传，\n确定要退出？").setIcon(R.drawable.icon_logo);
            builder.setPositiveButton("取消", listener).setNegativeButton("确定", listener).create().show();
        } else {
            finish();
        }

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int deviceId = event.getDeviceId();
        // Key events from a device id above zero, other than volume and back keys, are fed to the
        // scanner and consumed. The rest, including back, take the normal path to onKeyDown.
        if (deviceId > 0 && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && (keyCode != KeyEvent.KEYCODE_BACK)) {
            scanHelper.onScan(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClose();
        }
        // Returns false whatever the key, leaving back handling to onClose.
        return false;
    }

    @Override
    public void finish() {
        // Releases the popup, scanner and data helper before the activity itself finishes.
        hidePop();
        scanHelper.onDestroy();
        wd.onDestroy();
        super.finish();
    }
}
