/*
 * Tests the stock-count screen with Robolectric against the stub's data. The customer popup opens
 * with the screen, and picking a customer sets the barcode rule. After that, codes from a
 * broadcast, key-wedge keys, the typed field with 查询 or the IME action, or the camera screen are
 * looked up and added to the table. Scans with the same product, capacity, lot and date merge into
 * one row. a.scn holds the running piece count, so tests wait on it to know a reply was applied.
 * Label codes without product fields, edits in the product info panel and undo all change the last
 * scan. Upload sends every row to WmsCount/index and clears the screen under a new serial.
 */
package com.syrizo.wms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrizo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

public class CountActivityTest extends AppTestBase {
    /**
     * EAN-13 codes that the stub maps to 矿泉水 (pid 101, capacity 24, pdno 1001) and 蓝牙耳机 (pid 102,
     * capacity 1).
     */
    static final String WATER = "6901234567892", PHONES = "6901234567908";

    /**
     * Controller of the latest screen. The camera test pauses and stops it while the capture
     * screen runs, then resumes it.
     */
    private ActivityController<CountActivity> ctl;

    /** Opens the count screen and waits for the customer list. */
    private CountActivity open() {
        login("admin", "123456");
        ctl = Robolectric.buildActivity(CountActivity.class).setup();
        CountActivity a = ctl.get();
        // The customer popup opens with the screen without a click, so a non-empty list means the
        // customer reply is in.
        waitFor(() -> a.popup != null && rules(a).getAdapter().getCount() > 0);
        return a;
    }

    private static ListView rules(CountActivity a) {
        return a.popup.getContentView().findViewById(R.id.Pop_Rule_List);
    }

    /** Opens the screen and picks 甲公司. */
    private CountActivity picked() {
        CountActivity a = open();
        clickRow(rules(a), 0);
        return a;
    }

    private static void scanned(CountActivity a, String code, int scn) {
        // Waits for the running count to reach scn, which means the scan's lookup has been
        // applied; a refused scan never meets this.
        scan(code);
        waitFor(() -> a.scn == scn);
    }

    private static String info(Activity a, String key) {
        // Product info fields are found by tag inside Pd_Info, for example name, pdno, lotno or
        // mount.
        return ((TextView) a.findViewById(R.id.Pd_Info).findViewWithTag(key)).getText().toString();
    }

    private static void edit(Activity a, String key, String value) {
        ((EditText) a.findViewById(R.id.Pd_Info).findViewWithTag(key)).setText(value);
    }

    private static String cell(CountActivity a, int row, String key) {
        return a.mTableView.getValue(row, key);
    }

    @Test
    public void customerListOpensWithTheScreenAndPickSetsTheRule() {
        // An extra depot-1 customer with an empty id, used to check that such a row can't be
        // picked.
        JSONObject blank = new JSONObject();
        blank.put("id", "");
        blank.put("name", "（未指定）");
        blank.put("depot", 1);
        stub.data.getJSONArray("customers").add(blank);
        CountActivity a = open();
        // depot 1's customers, the blank row last
        assertEquals(depotCustomers(), rules(a).getAdapter().getCount());
        scan(WATER);   // ignored while the list is open
        assertEquals("", toast());
        // Picking the blank row is refused with a toast, and the popup stays open.
        clickRow(rules(a), depotCustomers() - 1);
        assertEquals("请选择客户", toast());
        assertNotNull(a.popup);
        clickRow(rules(a), 0);
        assertNull(a.popup);
        assertEquals("甲公司", text(a, R.id.Txt_Cuname));
        // Row 0 is 甲公司, customer id 1.
        assertEquals(1, a.wd.getCuid());
        // the rule of 甲公司 is in force: a pdno code P#### is read
        scanned(a, "P1002", 1);
        assertEquals("蓝牙耳机", info(a, "name"));
    }

    @Test
    public void productScanByBroadcastKeysAndTypingShowsAndMerges() {
        CountActivity a = picked();
        scanned(a, WATER, 1);
        assertEquals("矿泉水", info(a, "name"));
        assertEquals("1001", info(a, "pdno"));
        assertEquals(WATER, cell(a, 0, "bartext"));

        // key-wedge scanner: keys from a device, ended by Enter
        for (char c : (PHONES + "\n").toCharArray()) {
            // Digits map onto consecutive key codes, so '6' becomes KEYCODE_0 + 6, which is
            // KEYCODE_6. The newline becomes Enter.
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            // Each key is sent as a down event and then an up event, with 1 in the constructor's
            // deviceId slot.
            a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0));
            a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, 1, 0));
        }
        waitFor(() -> a.scn == 2);
        assertEquals("蓝牙耳机", info(a, "name"));
        assertEquals(2, a.mTableView.getCount());

        // typed, then 查询: same pid/capacity/lotno/mdate merges into row 0
        ((EditText) a.findViewById(R.id.Edt_Barcode)).setText(WATER);
        a.findViewById(R.id.Btn_Query).performClick();
        waitFor(() -> a.scn == 3);
        // typed, then the IME search action; P1002 is pid 102 too
        EditText edt = a.findViewById(R.id.Edt_Barcode);
        edt.setText("P1002");
        edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> a.scn == 4);
        // Four scans make two rows: the typed WATER joins row 0, and P1002, also pid 102, joins
        // the phones row, so each row has mount 2.
        assertEquals(2, a.mTableView.getCount());
        assertEquals("2", cell(a, 0, "mount"));
        assertEquals("2", cell(a, 1, "mount"));
        assertEquals("已扫描:4件,2项", text(a, R.id.Txt_Stats));
        // The list draws 蓝牙耳机 only once, so a merge updates the row instead of adding one.
        ArrayList<View> drawn = new ArrayList<>();
        a.findViewById(R.id.Scan_List).findViewsWithText(drawn, "蓝牙耳机", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, drawn.size());
        // The typed field is emptied after a query.
        assertEquals("", text(a, R.id.Edt_Barcode));
    }

    @Test
    public void scanErrorsAddNothing() {
        CountActivity a = open();
        // Closing the popup leaves no customer picked, so the next scan is refused until one is
        // chosen.
        a.popup.getContentView().findViewById(R.id.Pop_Rule_Close).performClick();
        scan(WATER);
        assertEquals("请先选择客户", toast());
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> a.popup != null);
        clickRow(rules(a), 0);
        // Next comes each kind of bad code: one no rule matches, a quantity code of 0 that is
        // outside 1~99999, and an EAN with no product.
        scan("hello");
        assertTrue(toast().startsWith("条码无法识别"));
        scan("Q0");
        assertEquals("件数应在1~99999之间", toast());
        scan("6900000000000");
        waitToast("没有找到相应的产品：6900000000000");
        // 纸巾 belongs to 乙公司
        scan("6909876543210");
        waitToast("没有找到相应的产品：6909876543210");
        // None of these changed the count or added a row.
        assertEquals(0, (int) a.scn);
        assertEquals(0, a.mTableView.getCount());
    }

    @Test
    public void boxLabelCountsItsContentsOnceAndARepeatIsRefused() {
        CountActivity a = picked();
        // One box label counts its contents, so scn goes from 0 to 2 in one scan, and the row gets
        // the box's lot, _stp 1 and code W500.
        scanned(a, "BX000001", 2);
        assertEquals("L2601", cell(a, 0, "lotno"));
        assertEquals("1", cell(a, 0, "_stp"));
        assertEquals("W500", cell(a, 0, "code"));
        // A repeat of the label is refused on the screen, and the count stays at 2.
        scan("BX000001");
        assertEquals("当前箱号已扫描：BX000001", toast());
        assertEquals(2, (int) a.scn);
        // another customer's box is not found
        CountActivity b = open();
        // rowOf finds 丙贸易 by name. Boxes are looked up per customer, so BX000001 is not found for
        // this one.
        clickRow(rules(b), rowOf(rules(b), "丙贸易"));
        scan("BX000001");
        waitToast("没有找到箱码/托码：BX000001");
    }

    @Test
    public void labelWithoutProductFieldsChangesTheLastScan() {
        CountActivity a = picked();
        scan("LOT2601");   // nothing scanned yet: nothing to change
        // The lot only goes to the product info panel, and no row is added.
        waitFor(() -> "2601".equals(info(a, "lotno")));
        assertEquals(0, a.mTableView.getCount());

        scanned(a, WATER, 1);
        // After a scan, the lot label sets row 0's lot.
        scan("LOT2601");
        waitFor(() -> "2601".equals(cell(a, 0, "lotno")));
        // Q5 sets the last scan's quantity from 1 to 5, giving scn 5 on the same single row.
        scanned(a, "Q5", 5);
        assertEquals(1, a.mTableView.getCount());
        assertEquals("5", cell(a, 0, "mount"));
        // the same product without the lot no longer merges with it
        scanned(a, WATER, 6);
        assertEquals(2, a.mTableView.getCount());
        assertEquals("", cell(a, 1, "lotno"));
    }

    @Test
    public void editsInProductInfoChangeTheLastScan() {
        CountActivity a = picked();
        scanned(a, WATER, 1);
        scanned(a, WATER, 2);
        // Editing mount sets the last scan's quantity from 1 to 4, so scn is 1 + 4 = 5 and row 0
        // shows mount 5.
        edit(a, "mount", "4");
        assertEquals(5, (int) a.scn);
        assertEquals("5", cell(a, 0, "mount"));
        // Editing the lot moves the last scan out of row 0 into a new row with lot L9: row 0 keeps
        // 1 and row 1 has 4.
        edit(a, "lotno", "L9");
        assertEquals(2, a.mTableView.getCount());
        assertEquals("1", cell(a, 0, "mount"));
        assertEquals("4", cell(a, 1, "mount"));
        assertEquals("L9", cell(a, 1, "lotno"));
        edit(a, "mount", "");   // empty mount keeps the old one
        assertEquals(5, (int) a.scn);
        // Mount 0 drops the last scan: scn becomes 5 − 4 = 1, the L9 row goes, and the info panel
        // is cleared.
        edit(a, "mount", "0");
        assertEquals(1, (int) a.scn);
        assertEquals(1, a.mTableView.getCount());
        assertEquals("", info(a, "name"));
    }

    @Test
    public void undoLastScanAfterConfirm() {
        CountActivity a = picked();
        scanned(a, WATER, 1);
        scanned(a, PHONES, 2);
        scanned(a, WATER, 3);
        // Tapping the stats asks before undoing the last scan.
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);   // 取消
        assertEquals(3, (int) a.scn);
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);   // 确定
        assertEquals("成功撤消最后一次扫描", toast());
        // Undoing the second WATER scan takes row 0 from 2 back to 1.
        assertEquals("1", cell(a, 0, "mount"));
        // A second undo drops the PHONES row.
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, a.mTableView.getCount());
        assertEquals("已扫描:1件,1项", text(a, R.id.Txt_Stats));
        assertEquals("", info(a, "name"));
        // the row left still merges a new scan of its product
        scanned(a, WATER, 2);
        assertEquals(1, a.mTableView.getCount());
    }

    @Test
    public void uploadIsRecordedAndClearsTheScreen() {
        CountActivity a = picked();
        a.findViewById(R.id.Base_Action).performClick();
        // Uploading with nothing scanned is refused with a toast.
        assertEquals("请先扫描产品", toast());
        scanned(a, WATER, 1);
        scanned(a, WATER, 2);
        scanned(a, PHONES, 3);
        // no change of customer once something is scanned
        a.findViewById(R.id.Txt_Cuname).performClick();
        assertNull(a.popup);
        // Keeps the serial and start time to compare with the upload record.
        String sn = a.serialNo;
        long stime = a.startTime;
        // serials are made to the second: let the clock pass this one so the next can differ
        waitFor(() -> !com.syrizo.utils.LocalSys.createSn().equals(sn));
        a.findViewById(R.id.Base_Action).performClick();
        waitToast("成功上传数据");
        // There is one upload record, carrying the customer id, the serial and the start time as
        // text.
        JSONArray rec = stub.records.getJSONArray("WmsCount/index");
        assertEquals(1, rec.size());
        JSONObject up = rec.getJSONObject(0);
        assertEquals(1, up.getIntValue("cuid"));
        assertEquals(sn, up.getString("sn"));
        assertEquals(String.valueOf(stime), up.getString("stime"));
        // rows in reverse order: [bartext, mount, capacity, pid, _stp, mdate, lotno]
        assertEquals(Arrays.asList(PHONES, "1", "1", "102", "0", "", ""), up.getJSONArray("d").getJSONArray(0));
        assertEquals(Arrays.asList(WATER, "2", "24", "101", "0", "", ""), up.getJSONArray("d").getJSONArray(1));
        assertEquals(0, a.mTableView.getCount());
        ArrayList<View> drawn = new ArrayList<>();
        // The drawn list and the stats are cleared along with the table.
        a.findViewById(R.id.Scan_List).findViewsWithText(drawn, "矿泉水", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0, drawn.size());
        assertEquals("已扫描:0件,0项", text(a, R.id.Txt_Stats));
        // A new serial is made, and the customer list opens again.
        assertFalse(sn.equals(a.serialNo));
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> a.popup != null);
    }

    @Test
    public void cameraScanEndsAsAScannerScan() throws Exception {
        CountActivity a = picked();
        a.findViewById(R.id.Base_Photo).performClick();
        // Base_Photo starts CaptureActivity. The count screen is then paused and stopped, as when
        // another screen covers it.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
        ctl.pause().stop();

        // without the camera permission it asks, and a refusal closes it
        CaptureActivity denied = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
        // The capture screen asks for the camera permission, and a refusal passed to
        // onRequestPermissionsResult finishes it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
        // With the permission granted, the capture screen runs in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, cap.getPackageManager().getActivityInfo(cap.getComponentName(), 0).screenOrientation);
        // The screen's camera field is read by reflection so the test can drive its preview
        // callback.
        Camera camera = ReflectionHelpers.getField(cap, "camera");
        ShadowCamera cam = extract(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // The frame has the size of an NV21 preview frame: w*h luminance bytes plus half as many
        // colour bytes. For example, a 640x480 preview gives 460,800 bytes. Filling it with 255
        // makes a white luminance plane with no code in it.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        cam.invokePreviewCallback(frame);   // nothing to read yet
        assertFalse(cap.isFinishing());

        // A QR code of WATER, h − 40 pixels square, is drawn into the luminance plane 20 rows down
        // and centred across, with dark modules set to 0. For a 640x480 preview it is 440 pixels
        // wide and starts at x = (640 − 440) / 2 = 100.
        BitMatrix qr = new QRCodeWriter().encode(WATER, BarcodeFormat.QR_CODE, h - 40, h - 40);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) frame[(y + 20) * w + x + (w - qr.getWidth()) / 2] = 0;
        // Once a code is read the capture screen finishes, and resuming the count screen delivers
        // the code as an ordinary scan.
        cam.invokePreviewCallback(frame);
        assertTrue(cap.isFinishing());
        ctl.start().resume();
        waitFor(() -> a.scn == 1);
        assertEquals("矿泉水", info(a, "name"));
        assertEquals(WATER, cell(a, 0, "bartext"));
    }

    @Test
    public void leavingWithUnsentScansAsksFirst() {
        CountActivity a = picked();
        scanned(a, WATER, 1);
        // Return with an unsent scan shows the confirm message.
        a.findViewById(R.id.Base_Return).performClick();
        assertEquals("当前有扫描数据未上传，\n确定要退出？",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        dialogButton(DialogInterface.BUTTON_POSITIVE);   // 取消
        assertFalse(a.isFinishing());
        // The back key asks the same question, and confirming finishes the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);   // 确定
        assertTrue(a.isFinishing());

        CountActivity empty = open();
        // With the customer popup closed and nothing scanned, Return finishes at once.
        empty.popup.getContentView().findViewById(R.id.Pop_Rule_Close).performClick();
        empty.findViewById(R.id.Base_Return).performClick();
        assertTrue(empty.isFinishing());
    }
}
