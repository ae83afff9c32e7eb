/*
 * Tests the inbound screen. It covers choosing a note, an order or a customer in the three-tab
 * picker and scanning products with dates, lots, serials, PINs and box labels. It also covers
 * placing scans on locations or AGV stations and uploading them into stock. The static helpers are
 * shared: open logs in and shows the screen, show waits for the picker to fill or for a toast, and
 * rules, row and cell read the picker list and the scan table. Uploads and AGV calls are checked
 * through the stub's records keyed by request path, and saved stock through a WmsLocal/qpd query.
 */
package com.syrizo.wms;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.AppTestBase;
import com.syrizo.net.ErpService;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InboundActivityTest extends AppTestBase {
    /**
     * Barcodes used in the scans; WATCH needs a serial and a PIN.
     */
    static final String TEA = "6906000000601", WATCH = "6906000000602";

    /** Logs in (depot 2 with its AGV stations when agv) and opens the screen with its picker. */
    static <T extends BaseActivity> T open(Class<T> cls, boolean agv) {
        logIn(agv);
        return show(cls);
    }

    /**
     * Replaces AgvLocs on every call so stations from an earlier test are not kept. With agv, it
     * switches the login to depot 2 through Index/wdset and lists that depot's two stations.
     */
    static void logIn(boolean agv) {
        assertTrue(new ErpService().userLogin("admin", "123456", false));
        LocalSys.AgvLocs = new java.util.ArrayList<>();
        if (agv) {
            new ErpService().httpPost("Index/wdset", new HashMap<String, String>() {{ put("wdid", "2"); }});
            LocalSys.AgvLocs.addAll(Arrays.asList("AGV01", "AGV02"));
        }
    }

    /**
     * The condition reads (popup shown and holding rows) or (a toast shown), because && binds
     * tighter than ||. A toast therefore ends the wait even when no rows come.
     */
    static <T extends BaseActivity> T show(Class<T> cls) {
        T a = Robolectric.buildActivity(cls).setup().get();
        waitFor(() -> a.popup != null && rules(a).getAdapter().getCount() > 0 || !toast().isEmpty());
        return a;
    }

    static ListView rules(BaseActivity a) {
        return a.popup.getContentView().findViewById(R.id.Pop_Rule_List);
    }

    /**
     * Each picker row is a JSONArray; in the tabs used here, index 1 holds the document number.
     */
    static String row(BaseActivity a, int pos, int idx) {
        return ((JSONArray) rules(a).getAdapter().getItem(pos)).getString(idx);
    }

    static String cell(BaseActivity a, int row, String key) {
        return a.mTableView.getValue(row, key);
    }

    /**
     * Formats the date ago days before now as yyyy-MM-dd. Locale.US keeps the digits ASCII
     * whatever the device locale. The result serves as the production date in scanned codes.
     */
    static String day(int ago) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - ago * 86400000L));
    }

    /**
     * Scans a document number and waits for the picker to close with a customer set, which marks
     * the note as loaded.
     */
    private InboundActivity openNote(String no, boolean agv) {
        InboundActivity a = open(InboundActivity.class, agv);
        scan(no);
        waitFor(() -> a.popup == null && a.wd.getCuid() > 0);
        return a;
    }

    /**
     * Waits on the row count, so it suits only scans that add a row; a scan that merges into an
     * existing row never reaches the count.
     */
    private void scanPd(InboundActivity a, String code, int rows) {
        scan(code);
        waitFor(() -> a.mTableView.getCount() == rows);
    }

    @Test
    public void pickerTabsAndRowPickFillHeader() {
        InboundActivity a = open(InboundActivity.class, false);
        TabLayout tabs = a.popup.getContentView().findViewById(R.id.Tab_Rule);
        // Tab 0 lists notes, tab 1 orders, and tab 2 the depot's customers.
        assertEquals(3, tabs.getTabCount());
        assertEquals("RK260601", row(a, 0, 1));
        tabs.getTabAt(1).select();
        waitFor(() -> rules(a).getAdapter().getCount() == 1 && "DD260602".equals(row(a, 0, 1)));
        tabs.getTabAt(2).select();
        waitFor(() -> rules(a).getAdapter().getCount() == depotCustomers());
        // a customer (reply status 1): the row gives the header, the reply the scan rule
        clickRow(rules(a), rowOf(rules(a), "丙商贸"));
        waitFor(() -> a.popup == null);
        assertEquals("丙商贸", text(a, R.id.Txt_Cuname));
        assertEquals(61, a.wd.getCuid());
        // A customer pick sets no note, so wiid stays 0, and the customer's parse rule splits a
        // barcode out of the product code.
        assertEquals(0, a.wd.getWiid());
        assertTrue(a.wd.ParseCode(TEA).containsKey("barcode"));

        // a note (reply status 2): the header comes from the reply
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> a.popup != null && rules(a).getAdapter().getCount() == depotCustomers());
        tabs.getTabAt(0).select();
        waitFor(() -> rules(a).getAdapter().getCount() == 1 && "RK260601".equals(row(a, 0, 1)));
        clickRow(rules(a), 0);
        waitFor(() -> a.popup == null);
        assertEquals("RK260601", text(a, R.id.Txt_Bno));
        assertEquals("PO260601", text(a, R.id.Txt_Sbno));
        // A note pick fills wiid from the note and leaves oid 0; the order scan in the next test
        // is the mirror case.
        assertEquals(601, a.wd.getWiid());
        assertEquals(0, a.wd.getOid());
    }

    @Test
    public void scannedDocumentNumberLoadsItsOrder() {
        InboundActivity a = open(InboundActivity.class, false);
        // An unknown number only raises a toast and leaves no customer set.
        scan("NOPE123");
        waitToast("没有找到入库单");
        assertEquals(0, a.wd.getCuid());
        scan("DD260602");
        waitFor(() -> a.popup == null);
        assertEquals("DD260602", text(a, R.id.Txt_Bno));
        assertEquals("丙商贸", text(a, R.id.Txt_Cuname));
        assertEquals(602, a.wd.getOid());
        assertEquals(0, a.wd.getWiid());
    }

    @Test
    public void productScansExtrasEditsAndUndo() {
        InboundActivity a = openNote("RK260601", false);
        String made = day(10);
        // The code reads barcode/production date#lot; scanning it twice merges into one row of 2.
        scanPd(a, TEA + "/" + made + "#L1", 1);
        scan(TEA + "/" + made + "#L1");
        waitFor(() -> "2".equals(cell(a, 0, "mount")));
        // a code without a product changes the last scan: 1 piece becomes 5
        scan("Q5");
        waitFor(() -> "6".equals(cell(a, 0, "mount")));
        // editing the lot splits the last scan off into a row of its own
        EditText lot = a.findViewById(R.id.Pd_Info).findViewWithTag("lotno");
        // The first scan stays as 1 piece in row 0, and the rewritten 5 pieces move to a new row
        // with lot L2.
        lot.setText("L2");
        assertEquals(2, a.mTableView.getCount());
        assertEquals("1", cell(a, 0, "mount"));
        assertEquals("L2", cell(a, 1, "lotno"));
        assertEquals("5", cell(a, 1, "mount"));
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, a.mTableView.getCount());
        assertEquals("已扫描1件,1项", text(a, R.id.Txt_Stats));

        // the watch needs a serial and a PIN before the location is taken
        scanPd(a, WATCH, 2);
        // The location is refused while the watch row lacks its serial and PIN. Both gaps appear
        // in one toast, and the location field stays empty.
        scan("F06-01-01");
        assertTrue(toast().contains("上次扫描尚缺1个序列号") && toast().contains("上次扫描尚缺1个验证码"));
        assertEquals("", text(a, R.id.Edt_Location));
        scan("SN0001");
        // The toast shows the code without its prefix: SN0001 shows 0001, and PIN77 shows 77.
        waitToast("扫描序列号:0001");
        scan("PIN77");
        waitToast("扫描验证码:77");
        // a box label brings its contents, and counts once
        scanPd(a, "BX600001", 3);
        assertEquals("603", cell(a, 2, "pid"));
        assertEquals("BX600001", cell(a, 2, "pkbar"));
        scan("BX600001");
        waitToast("当前箱号已扫描：BX600001");
        scan("F06-01-01");
        // The location goes onto row 1, the watch row, and the table keeps 3 rows.
        assertEquals("F06-01-01", cell(a, 1, "location"));
        assertEquals(3, a.mTableView.getCount());
    }

    @Test
    public void locationTakesUnplacedScansAndAgvStationGivesOne() {
        InboundActivity a = openNote("RK260603", true);
        // With no product scanned yet, an AGV station is refused just like a location.
        scan("AGV01");
        assertEquals("请先扫描产品", toast());
        scanPd(a, "6906000000621", 1);
        scan("6906000000621");
        waitFor(() -> "2".equals(cell(a, 0, "mount")));
        // The location goes onto the one unplaced row. The next scan of the same product then
        // starts row 2 instead of merging into a placed row.
        scan("G06-01-01");
        assertEquals("G06-01-01", cell(a, 0, "location"));
        scanPd(a, "6906000000621", 2);
        // An AGV station asks WmsAgv/locin for a location, sending the station code and the
        // screen's serialNo. The reply G06-02-02 goes only to the unplaced row.
        scan("AGV02");
        waitFor(() -> "G06-02-02".equals(cell(a, 1, "location")));
        assertEquals("G06-01-01", cell(a, 0, "location"));
        assertEquals("G06-02-02", text(a, R.id.Edt_Location));
        JSONObject call = stub.records.getJSONArray("WmsAgv/locin").getJSONObject(0);
        assertEquals("AGV02", call.getString("bar"));
        assertEquals(a.serialNo, call.getString("sn"));
    }

    @Test
    public void uploadIsRefusedUntilPlacedThenSavedIntoStock() {
        InboundActivity a = openNote("RK260601", false);
        String made = day(3);
        scanPd(a, TEA + "/" + made + "#L9", 1);
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("当前有货物尚未上架，禁止上传！", toast());
        scan("F06-01-02");
        a.findViewById(R.id.Base_Action).performClick();
        // Waits for both the save record and the cleared table, because the upload runs
        // asynchronously.
        waitFor(() -> stub.records.containsKey("WmsIn/save") && a.mTableView.getCount() == 0);
        JSONObject rec = stub.records.getJSONArray("WmsIn/save").getJSONObject(0);
        assertEquals("61", rec.getString("cuid"));
        assertEquals("601", rec.getString("wiid"));
        // Each d row holds the wiid, location, pieces, a 0 field, lot, production date, barcode
        // and two empty fields.
        assertEquals(JSONArray.parseArray("[[\"601\",\"F06-01-02\",\"1\",\"0\",\"L9\",\"" + made + "\",\"" + TEA + "\",\"\",\"\"]]"),
                rec.getJSONArray("d"));
        // the note is received: the reloaded list no longer offers it
        waitFor(() -> a.popup != null && toast().contains("没有待入库的单据"));
        // Asks the stub server for stock at F06-01-02 with stp 3 for customer 61. The loop below
        // confirms the upload put 1 piece of 601, lot L9, there.
        JSONObject qpd = new ErpService().httpPost("WmsLocal/qpd", new HashMap<String, String>() {{
            put("location", "F06-01-02");
            put("stp", "3");
            put("cuid", "61");
        }});
        boolean seen = false;
        for (Object o : qpd.getJSONArray("data")) {
            JSONObject st = (JSONObject) o;
            seen |= st.getIntValue("pid") == 601 && "L9".equals(st.getString("lotno")) && st.getIntValue("mount") == 1;
        }
        assertTrue(seen);
    }

    @Test
    public void expiredGoodsAndPlacedScansAreRefusedAndFreeInboundAsks() {
        InboundActivity a = open(InboundActivity.class, false);
        TabLayout tabs = a.popup.getContentView().findViewById(R.id.Tab_Rule);
        tabs.getTabAt(2).select();
        waitFor(() -> rules(a).getAdapter().getCount() == depotCustomers());
        clickRow(rules(a), rowOf(rules(a), "丙商贸"));
        waitFor(() -> a.popup == null);
        // validday 365, limitdin 180: goods made 200 days ago are refused
        scan(TEA + "/" + day(200) + "#L1");
        // Made 200 days ago leaves 365 − 200 = 165 days, under the 180 limit, so no row is added.
        waitToast("有效期少于180天，禁止入库");
        assertEquals(0, a.mTableView.getCount());
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("请先扫描产品", toast());
        // Made 100 days ago leaves 265 days, which is above 180, so the scan is taken.
        scanPd(a, TEA + "/" + day(100) + "#L1", 1);
        scan("A07-01-01");   // a location that holds stock is a known one
        // placed scans leave the undo history
        a.findViewById(R.id.Txt_Stats).performClick();
        assertEquals("无法撤消", toast());
        // without a note the stand-in saves and asks (status 1)
        a.findViewById(R.id.Base_Action).performClick();
        waitFor(() -> stub.records.containsKey("WmsIn/save"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Without a note the save carries wiid "0". The negative button answers the dialog and
        // clears the table.
        assertEquals("0", stub.records.getJSONArray("WmsIn/save").getJSONObject(0).getString("wiid"));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, a.mTableView.getCount());
    }
}
