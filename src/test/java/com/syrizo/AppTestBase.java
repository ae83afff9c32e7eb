package com.syrizo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrizo.net.ErpService;
import com.syrizo.stub.ErpStub;
import com.syrizo.utils.LocalSys;
import com.syrizo.wms.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the ERP stand-in on 127.0.0.1:80 (the app's address check admits no port; -Dstub.port
 * picks another for runs side by side) with its data reloaded, and clears the app's stored
 * settings before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ErpStub stub;

    @Before
    public void startStub() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        int port = Integer.getInteger("stub.port", 80);
        stub = ErpStub.start(port);
        stub.reset();
        LocalSys.context = RuntimeEnvironment.getApplication();
        LocalSys.ServerUrl = "http://127.0.0.1" + (port == 80 ? "" : ":" + port);
        LocalSys.DeviceID = "TEST-DEVICE";
        LocalSys.UserName = LocalSys.UserPass = LocalSys.UserVerify = LocalSys.SuperPass = "";
        LocalSys.Depot = LocalSys.RealName = LocalSys.LoginTime = LocalSys.Company = LocalSys.Modules = "";
        LocalSys.PosRegex = LocalSys.BoxRegex = LocalSys.ScanSvr = LocalSys.ScanCode = "";
        LocalSys.OutCheck = "1";
        LocalSys.AgvLocs = null;
        LocalSys.waitingDialog = null;
        LocalSys.saveConfig();
    }

    /** Logs in through ErpService as the login screen does, and keeps AGV stations loaded. */
    protected void login(String user, String pass) {
        assertTrue(new ErpService().userLogin(user, pass, false));
        LocalSys.AgvLocs = new java.util.ArrayList<>();
    }

    /** How many customers the stand-in's data has in depot 1, the depot of the test users. */
    protected int depotCustomers() {
        return (int) stub.data.getJSONArray("customers").stream()
                .filter(c -> ((com.alibaba.fastjson.JSONObject) c).getIntValue("depot") == 1).count();
    }

    /** Runs the main looper until cond holds, while the app's worker threads talk to the stub. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out");
    }

    /** The text of the latest ToolToast, or "". */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null) return "";
        View v = ShadowToast.getLatestToast().getView();
        return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.toast_text)).getText().toString();
    }

    /** Waits for a toast whose text contains part. */
    public static void waitToast(String part) {
        waitFor(() -> toast().contains(part));
    }

    /** A scanner's broadcast, as ScanHelper receives it, then the looper is run. */
    public static void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.syrizo.scan").putExtra("data", code));
        shadowOf(getMainLooper()).idle();
    }

    /** Taps row pos of a list, as a finger would. */
    public static void clickRow(ListView list, int pos) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, pos);
        shadowOf(getMainLooper()).idle();
    }

    /** The position of the first list row (a JSONArray) holding value, e.g. a customer's name. */
    public static int rowOf(ListView list, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((com.alibaba.fastjson.JSONArray) list.getAdapter().getItem(i)).contains(value)) return i;
        throw new AssertionError("no row holds " + value);
    }

    /** Taps a button of the latest AlertDialog (e.g. DialogInterface.BUTTON_NEGATIVE, labelled 确定). */
    public static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
