/*
 * Drives the packing screen end to end: log in, pick or scan an order, scan a box, then scan
 * products, quantity codes, group headers, serials and PINs until the order is packed and
 * uploaded. Each test sets LocalSys.OutCheck through open before the activity is built, and the
 * asserts show what each value changes: "1" shows an order list at start and asks before a partial
 * upload, "2" refuses a partial upload, and "4" shows no list and uploads by itself once all is
 * packed. Results are read from the stats line, the tip line, toasts, alert dialogs, the table's
 * bescan values and the save requests kept in stub.records.
 */
package com.syrizo.wms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.AppTestBase;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PackageActivityTest extends AppTestBase {

    /**
     * OutCheck is set after login and before the activity is built, so it is already in place
     * during setup; a test can then check right after open, as with "4", that no list popup was
     * opened.
     */
    private PackageActivity open(String outCheck) {
        login("admin", "123456");
        LocalSys.OutCheck = outCheck;
        return Robolectric.buildActivity(PackageActivity.class).setup().get();
    }

    /**
     * The list lives in the activity's popup, so callers must first wait for popup to be non-null,
     * as the tests do; on a null popup getContentView throws.
     */
    private static ListView list(BaseActivity a) {
        return a.popup.getContentView().findViewById(R.id.Pop_Rule_List);
    }

    /**
     * A dismissed dialog can stay the latest one, so isShowing keeps an old alert from satisfying
     * a wait for a new one.
     */
    private static boolean alert() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private static String alertText() {
        // The cast only holds when the latest dialog is an AlertDialog, so call this after alert()
        // or after a wait on it.
        return org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Scans a code and waits until the stats line reads stats. */
    private static void pack(PackageActivity a, String code, String stats) {
        scan(code);
        // The whole line must match, e.g. "已扫描:1/6" for one of six units scanned, so a wrong total
        // fails as surely as a wrong count.
        waitFor(() -> text(a, R.id.Txt_Stats).equals(stats));
    }

    /** Scans order PK70001 (picked: loaded without asking) and box BX700001. */
    private PackageActivity order1(String outCheck) {
        PackageActivity a = open(outCheck);
        scan("PK70001");
        // Waiting for the customer name ensures the order has loaded before the box is scanned.
        waitFor(() -> "丙贸易".equals(text(a, R.id.Txt_Cuname)));
        scan("BX700001");
        return a;
    }

    @Test
    public void loadsAnOrderFromTheListOrByScanningItsNumber() {
        PackageActivity a = open("1");
        // With OutCheck "1" the list popup opens at start and holds two orders here.
        waitFor(() -> a.popup != null && list(a).getAdapter().getCount() == 2);
        clickRow(list(a), 0);
        waitFor(() -> "丙贸易".equals(text(a, R.id.Txt_Cuname)));
        assertEquals("已扫描:0/6", text(a, R.id.Txt_Stats));
        assertEquals("PK70001", wm(a, "bno"));
        assertEquals("王五", wm(a, "rec"));
        assertEquals(3, a.mTableView.getCount());
        a.finish();

        // by number: the order is not picked yet, so packing asks first
        PackageActivity b = open("1");
        scan("SO70002");
        waitFor(PackageActivityTest::alert);
        assertEquals("库单尚未拣货，确定要装箱？", alertText());
        // In this alert the negative button is the one that goes on: after it the order is loaded
        // with 2 units.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("已扫描:0/2", text(b, R.id.Txt_Stats));
        assertEquals("PK70002", wm(b, "bno"));
    }

    private static String wm(PackageActivity a, String key) {
        return ((android.widget.TextView) a.findViewById(R.id.Wm_Info).findViewWithTag(key)).getText().toString();
    }

    @Test
    public void scansBoxProductsGroupExtrasQuantityAndUndo() {
        PackageActivity a = open("1");
        scan("PK70001");
        waitFor(() -> "丙贸易".equals(text(a, R.id.Txt_Cuname)));
        scan("P7001");
        // A product scanned before any box is refused with a tip, and the stats do not move.
        assertEquals("请先扫描箱号", text(a, R.id.Txt_Tip));
        scan("BX700001");
        assertEquals("BX700001", text(a, R.id.Edt_Location));
        pack(a, "P7001", "已扫描:1/6");
        pack(a, "Q2", "已扫描:2/6");                   // a quantity code raises the last scan to 2
        scan("P7003");                                  // a combination header opens a group
        waitFor(() -> "茶具礼盒".equals(text(a, R.id.Txt_Group)));
        pack(a, "P7004", "已扫描:3/6");
        pack(a, "P7004", "已扫描:4/6");
        pack(a, "P7001", "已扫描:5/6");
        // Clicking the group bar closes the open group, so the next product (P7002) is packed
        // outside it.
        a.findViewById(R.id.Lay_Group).performClick();
        assertEquals("", text(a, R.id.Txt_Group));
        pack(a, "P7002", "已扫描:6/6");
        scan("SN0001");                                 // serial and PIN asked by 702's limits
        waitToast("序列号:0001");
        scan("PIN88");
        waitToast("验证码:88");
        a.findViewById(R.id.Txt_Stats).performClick();  // undo the last scan
        // The negative button confirms the undo here; the stats drop from 6/6 to 5/6.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("已扫描:5/6", text(a, R.id.Txt_Stats));
        assertEquals("成功撤消最后一次扫描", text(a, R.id.Txt_Tip));
        // bescan holds the units still to scan, so "1" means row 0 has one unit open again after
        // the undo.
        assertEquals("1", a.mTableView.getValue(0, "bescan"));
    }

    @Test
    public void uploadsTheBoxesWithARemarkAndByItselfUnderBit4() {
        PackageActivity a = order1("1");
        pack(a, "P7001", "已扫描:1/6");
        pack(a, "Q3", "已扫描:3/6");
        // Later scans go into the second box, which is why the 704 row below names BX700002.
        scan("BX700002");
        scan("P7003");
        waitFor(() -> "茶具礼盒".equals(text(a, R.id.Txt_Group)));
        pack(a, "P7004", "已扫描:4/6");
        // The quantity code sets the last scan (704) to 2, so the total goes from 4 to 5, not up
        // by 2.
        pack(a, "Q2", "已扫描:5/6");
        pack(a, "P7002", "已扫描:6/6");
        scan("SN0001");
        waitToast("序列号:0001");
        scan("PIN88");
        waitToast("验证码:88");
        ((EditText) a.findViewById(R.id.Edt_Mk)).setText("易碎");
        a.findViewById(R.id.Base_Action).performClick();
        waitToast("成功执行装箱出库操作");
        // The first save request recorded for WmsPack/save holds the remark and one row per box
        // and product.
        JSONObject rec = stub.records.getJSONArray("WmsPack/save").getJSONObject(0);
        assertEquals("易碎", rec.getString("mk"));
        JSONArray boxes = rec.getJSONArray("boxes");
        // Three rows: 701 with three units in the first box, and 704 and 702 in the second.
        assertEquals(3, boxes.size());
        int serialRow = -1;
        for (int i = 0; i < boxes.size(); i++) {
            JSONArray r = boxes.getJSONArray(i);
            // A row outside any group has empty group fields and "0" as the header product in the
            // last place.
            if (r.getString(1).equals("701")) assertEquals("[\"BX700001\",\"701\",\"\",\"3\",\"1\",\"\",\"\",\"0\"]", r.toJSONString());
            if (r.getString(1).equals("704")) {
                assertEquals("BX700002", r.getString(0));
                assertEquals("2", r.getString(3));
                // A grouped row carries a group key starting with the header product 703 and the
                // header id itself.
                assertTrue(r.getString(6).startsWith("703-"));
                assertEquals("703", r.getString(7));
            }
            if (r.getString(1).equals("702")) serialRow = i;
        }
        // The extras map "ed" is keyed by the index of the 702 row as text, and holds one entry
        // with the serial and the PIN.
        assertEquals("[[\"\",\"0001\",\"88\"]]", rec.getJSONObject("ed").getJSONArray(String.valueOf(serialRow)).toJSONString());
        assertEquals(3, stub.find("packs", "wiid", 701).getIntValue("status"));
        // After the upload the screen is reset, so the stats read 0/0.
        assertEquals("已扫描:0/0", text(a, R.id.Txt_Stats));
        a.finish();

        // bit 4: no list at start; once all is packed the upload starts by itself
        PackageActivity b = open("4");
        assertNull(b.popup);
        scan("PK70002");
        waitFor(PackageActivityTest::alert);
        // As in the first test, the negative button loads the unpicked order despite the question.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        scan("BX700003");
        pack(b, "P7001", "已扫描:1/2");
        // the first upload's toast is still the latest: wait for a new one
        int shown = org.robolectric.shadows.ShadowToast.shownToastCount();
        scan("P7001");
        waitFor(() -> org.robolectric.shadows.ShadowToast.shownToastCount() > shown);
        waitToast("成功执行装箱出库操作");
        // Two saves in all: the one from the first part and the one sent by itself once 2/2 was
        // reached.
        assertEquals(2, stub.records.getJSONArray("WmsPack/save").size());
        assertEquals(3, stub.find("packs", "wiid", 702).getIntValue("status"));
    }

    @Test
    public void autoUploadWaitsForTheLastProductsExtras() {
        PackageActivity a = order1("4");
        pack(a, "P7001", "已扫描:1/6");
        pack(a, "Q3", "已扫描:3/6");
        pack(a, "P7004", "已扫描:4/6");
        pack(a, "Q2", "已扫描:5/6");
        pack(a, "P7002", "已扫描:6/6");                // 702 still lacks its serial and PIN
        // With OutCheck "4" the upload waits while 702 lacks its serial and PIN, so no save
        // request exists.
        waitToast("上次扫描尚缺1个序列号");
        assertFalse(stub.records.containsKey("WmsPack/save"));
    }

    @Test
    public void undoGoesBackToTheRowTheScanTook() {
        InboundActivityTest.logIn(true);                // depot 2: order PK62001 holds 621 in two lots
        LocalSys.OutCheck = "1";
        PackageActivity a = Robolectric.buildActivity(PackageActivity.class).setup().get();
        scan("PK62001");
        waitFor(() -> "丁电子".equals(text(a, R.id.Txt_Cuname)));
        scan("BX620001");
        pack(a, "6906000000621", "已扫描:1/3");         // fills row 0 (L62B)
        pack(a, "6906000000621", "已扫描:2/3");         // so this one goes to row 1 (L62A)
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // bescan counts units still to scan: row 0 held one unit and the first scan left it at 0;
        // the second scan went to row 1 (2 left, then 1), and the undo put it back there, so row 1
        // reads 2 and row 0 stays 0.
        assertEquals("0", a.mTableView.getValue(0, "bescan"));
        assertEquals("2", a.mTableView.getValue(1, "bescan"));
    }

    @Test
    public void refusesOutsideOrderOverCountMissingExtrasAndRepeats() {
        PackageActivity a = order1("2");
        scan("P7005");                                  // a product of the customer, not of the order
        waitFor(() -> "扫描产品不是指定的装箱产品".equals(text(a, R.id.Txt_Tip)));
        pack(a, "P7002", "已扫描:1/6");
        scan("P7001");                                  // 702 still lacks its serial and PIN
        waitToast("上次扫描尚缺1个序列号");
        // The refused product scan leaves the count at 1/6.
        assertEquals("已扫描:1/6", text(a, R.id.Txt_Stats));
        scan("SN0001");
        waitToast("序列号:0001");
        // Scanning the same serial twice is refused with a repeat toast.
        scan("SN0001");
        waitToast("序列号重复扫描:0001");
        scan("PIN88");
        waitToast("验证码:88");
        scan("P7002");
        // 702 needs only one unit, so a second P7002 exceeds the order total.
        waitFor(() -> "扫描产品超过装箱总数量".equals(text(a, R.id.Txt_Tip)));
        scan("BX700001");                               // the box already holds units
        waitFor(PackageActivityTest::alert);
        assertEquals("当前箱号已使用，确定再次使用？", alertText());
        // Here the positive button accepts the reuse of the box.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // bit 2 forbids a partial upload
        a.findViewById(R.id.Base_Action).performClick();
        // With OutCheck "2" the upload is refused at once and no save request is sent.
        assertEquals("装箱未完成，禁止上传！", toast());
        assertFalse(stub.records.containsKey("WmsPack/save"));
    }

    @Test
    public void partialUploadFromTheListAsksAndTheOrderKeepsTheRest() {
        PackageActivity a = open("1");
        waitFor(() -> a.popup != null && list(a).getAdapter().getCount() == 2);
        clickRow(list(a), 0);
        waitFor(() -> "丙贸易".equals(text(a, R.id.Txt_Cuname)));
        scan("BX700001");
        pack(a, "P7001", "已扫描:1/6");
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("装箱尚未完成，\n确定上传数据？", alertText());
        // The negative button confirms the partial upload.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> alert() && alertText().startsWith("已装箱，库单尚未装完"));
        // The second alert reports the order still has units left; its negative button clears the
        // screen and reloads the order list.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);  // clears and reloads the list
        waitFor(() -> a.popup != null && list(a).getAdapter().getCount() == 2);
        clickRow(list(a), 0);
        // One of six units was packed, so the reloaded order shows 0 of the 5 left, and row 2
        // still has its 2 units open.
        waitFor(() -> "已扫描:0/5".equals(text(a, R.id.Txt_Stats)));
        assertEquals("2", a.mTableView.getValue(2, "bescan"));
    }
}
