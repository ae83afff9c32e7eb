/*
 * Robolectric tests for MoveActivity, which moves one customer's stock from an unload location to
 * a put-away location. open() logs in and picks a customer from the popup. Scans and pick-list
 * taps then fill the table on the unload tab, and tab 1 is used to put items away. Txt_Stats reads
 * as put-away pieces over unloaded pieces and serves as the main progress check. unloaded() builds
 * a table of 14 unloaded pieces and putAway() places all of them on A07-01-02. Uploads are checked
 * through stub.records and stub's stock rows.
 */
package com.syrizo.wms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoveActivityTest extends AppTestBase {
    /**
     * Pick-list keys join product id, pieces per unit, lot and date with "!". These two keys are
     * the six-piece 705 batches on A07-01-01 with lots L7A and L7B.
     */
    private static final String L7A = "705!6!L7A!2026-01-10", L7B = "705!6!L7B!2026-02-10";

    private static ListView list(BaseActivity a) {
        // Customer, name and lot lists share the one popup, so every list lookup goes through
        // a.popup. It throws when no popup is open.
        return a.popup.getContentView().findViewById(R.id.Pop_Rule_List);
    }

    /** The rows of the open list, read from its adapter (the ListView's own count lags while its popup is re-shown). */
    private static int rows(BaseActivity a) {
        return list(a).getAdapter().getCount();
    }

    /** Opens the screen and picks customer 70 from the list (another customer bears its name). */
    private MoveActivity open() {
        return open("70");
    }

    private MoveActivity open(String cuid) {
        login("admin", "123456");
        MoveActivity a = Robolectric.buildActivity(MoveActivity.class).setup().get();
        // Waits until the popup exists and holds as many rows as depotCustomers() reports, then
        // taps the row that rowOf finds for the customer id rather than a fixed position.
        waitFor(() -> a.popup != null && rows(a) == depotCustomers());
        clickRow(list(a), rowOf(list(a), cuid));
        return a;
    }

    /** Opens a pick list (Sel_Name / Sel_Lotno) and returns its row keys, sorted. */
    private static List<String> pickList(MoveActivity a, int button) {
        // Each call clicks the button again, so the list is reopened and re-read rather than taken
        // from a stale popup.
        a.findViewById(button).performClick();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < rows(a); i++) keys.add(((JSONArray) list(a).getAdapter().getItem(i)).getString(0));
        Collections.sort(keys);
        return keys;
    }

    /** Taps the row of the open pick list whose key is pk. */
    private static void pick(MoveActivity a, String pk) {
        ListView lv = list(a);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((JSONArray) lv.getAdapter().getItem(i)).getString(0).equals(pk)) { clickRow(lv, i); return; }
        throw new AssertionError("no row " + pk);
    }

    private static void scanTo(MoveActivity a, String code, String stats) {
        // Scans a code and blocks until the stats line reads exactly as expected, which is how
        // each scan's effect on both counts is checked.
        scan(code);
        waitFor(() -> text(a, R.id.Txt_Stats).equals(stats));
    }

    /** Scans the location and waits until its stock (rows keys) is in the name list. */
    private static List<String> unloadLocation(MoveActivity a, String location, int rows) {
        scan(location);
        // Because pickList reopens the name list on every poll, the wait keeps re-reading it until
        // the location's stock has arrived with the expected number of keys.
        waitFor(() -> pickList(a, R.id.Sel_Name).size() == rows);
        return pickList(a, R.id.Sel_Name);
    }

    /** Unloads 2 × 701, 1 box of 705 L7B (scanned) and 1 box of 705 L7A (picked) from A07-01-01. */
    private MoveActivity unloaded() {
        MoveActivity a = open();
        unloadLocation(a, "A07-01-01", 4);
        // Closes the name list that unloadLocation left open before the table scans begin.
        a.hidePop();
        scanTo(a, "P7001", "上架/下架:0/1");
        scanTo(a, "P7001", "上架/下架:0/2");
        // The L7B box adds 6 pieces, taking the total from 2 to 8, and picking L7A adds another 6
        // for 14.
        scanTo(a, "P7005#L7B@2026-02-10", "上架/下架:0/8");
        pickList(a, R.id.Sel_Name);
        pick(a, L7A);
        assertEquals("上架/下架:0/14", text(a, R.id.Txt_Stats));
        return a;
    }

    /** Puts everything away to A07-01-02, editing a count and changing a batch on the way. */
    private void putAway(MoveActivity a) {
        ((TabLayout) a.findViewById(R.id.Tab_Type)).getTabAt(1).select();
        scan("A07-01-02");
        assertEquals("A07-01-02", text(a, R.id.Edt_Uplocal));
        // The first 701 put-away counts 1. Typing 2 into the last row's mount field raises it to 2
        // of 14 without another scan.
        scanTo(a, "P7001", "上架/下架:1/14");
        ((EditText) a.findViewById(R.id.Pd_Info).findViewWithTag("mount")).setText("2");
        assertEquals("上架/下架:2/14", text(a, R.id.Txt_Stats));
        pickList(a, R.id.Sel_Name);
        pick(a, L7A);
        // Picking L7A puts a six-piece unit away: 2 + 6 = 8.
        assertEquals("上架/下架:8/14", text(a, R.id.Txt_Stats));
        // the lot list holds only the last product's batches; picking one moves the last scan there
        assertEquals(3, pickList(a, R.id.Sel_Lotno).size());
        // Choosing L7B in the lot list relabels the last scanned unit without changing any count,
        // so 8 stays.
        pick(a, L7B);
        assertEquals("L7B", ((EditText) a.findViewById(R.id.Pd_Info).findViewWithTag("lotno")).getText().toString());
        assertEquals("上架/下架:8/14", text(a, R.id.Txt_Stats));
        pickList(a, R.id.Sel_Name);
        pick(a, L7A);
        // A second L7A pick adds the last 6, reaching 14 of 14.
        assertEquals("上架/下架:14/14", text(a, R.id.Txt_Stats));
    }

    @Test
    public void picksACustomer() {
        login("admin", "123456");
        MoveActivity a = Robolectric.buildActivity(MoveActivity.class).setup().get();
        // A scan before any customer is chosen is refused with a toast, and the customer popup
        // still opens afterwards.
        scan("A07-01-01");
        assertEquals("请先选择客户", toast());
        waitFor(() -> a.popup != null && rows(a) == depotCustomers());
        clickRow(list(a), rowOf(list(a), "70"));
        assertEquals("丙贸易", text(a, R.id.Txt_Cuname));
        // Choosing a customer shows its name, nulls the popup field and leaves the two tabs used
        // for unloading and putting away.
        assertNull(a.popup);
        assertEquals(2, ((TabLayout) a.findViewById(R.id.Tab_Type)).getTabCount());
    }

    @Test
    public void unloadsProductsOnTheSourceLocationOnly() {
        MoveActivity a = open();
        List<String> keys = unloadLocation(a, "A07-01-01", 4);
        // Only A07-01-01's stock is listed, including a 705 L7A batch packed two per unit besides
        // the six-per-unit ones.
        assertEquals("[701!1!!, 705!2!L7A!2026-01-10, " + L7A + ", " + L7B + "]", keys.toString());
        assertEquals("A07-01-01", text(a, R.id.Edt_Unlocal));
        a.hidePop();
        scanTo(a, "P7001", "上架/下架:0/1");
        scanTo(a, "P7001", "上架/下架:0/2");
        scan("P7005");                                  // no such batch (no lot/date) here
        waitFor(() -> "当前产品批次不在下架库位上！".equals(text(a, R.id.Txt_Tip)));
        scanTo(a, "P7005#L7A@2026-01-10", "上架/下架:0/8");
        scan("P7002");                                  // not on this location
        waitFor(() -> "当前产品批次不在下架库位上！".equals(text(a, R.id.Txt_Tip)));
        // Box codes are refused on the unload tab and add no row. The table keeps two rows: 701
        // merged to mount 2, and the 705 row from A07-01-01.
        scan("BX000001");
        assertEquals("箱码或托码无需下架，\n请直接进行上架扫描即可", toast());
        assertEquals(2, a.mTableView.getCount());
        assertEquals("2", a.mTableView.getValue(0, "mount"));
        assertEquals("A07-01-01", a.mTableView.getValue(1, "location"));
    }

    @Test
    public void aDateInAnotherFormFindsItsBatchAndItsCountCanBeEdited() {
        MoveActivity a = open();
        // the stand-in keeps this batch's date as 2026/03/01
        pick(a, unloadLocation(a, "A07-02-01", 1).get(0));
        // The batch holds 6 pieces per unit, so one pick shows 0/6 and editing the count to 2
        // gives 2 × 6 = 12, while the table keeps the date in dashed form.
        assertEquals("上架/下架:0/6", text(a, R.id.Txt_Stats));
        assertEquals("2026-03-01", a.mTableView.getValue(0, "mdate"));
        ((EditText) a.findViewById(R.id.Pd_Info).findViewWithTag("mount")).setText("2");
        assertEquals("上架/下架:0/12", text(a, R.id.Txt_Stats));
        assertEquals("2", a.mTableView.getValue(0, "mount"));
    }

    @Test
    public void uploadMovesTheStockBetweenTheLocations() {
        MoveActivity a = unloaded();
        putAway(a);
        for (int i = 0; i < a.mTableView.getCount(); i++) assertEquals("0", a.mTableView.getValue(i, "beupm"));
        a.findViewById(R.id.Base_Action).performClick();
        waitToast("成功执行移库作业");
        // The first WmsMove record is marked moved. Its six d rows start with the A07-01-01 entry
        // for 705 L7A with quantity -1 and 6 pieces per unit.
        JSONObject rec = stub.records.getJSONArray("WmsMove").getJSONObject(0);
        assertTrue(rec.getBooleanValue("moved"));
        assertEquals("[\"A07-01-01\",\"705\",\"-1\",\"6\",\"L7A\",\"2026-01-10\"]", rec.getJSONArray("d").getJSONArray(0).toJSONString());
        assertEquals(6, rec.getJSONArray("d").size());
        // A finished upload empties the table, so both counts return to zero.
        assertEquals("上架/下架:0/0", text(a, R.id.Txt_Stats));
        // a new look-up of either location shows the move (the customer stays chosen)
        a.hidePop();
        assertEquals("[701!1!!, " + L7A + ", " + L7B + "]", unloadLocation(a, "A07-01-02", 3).toString());
        // Column 4 reads pieces per unit × units: A07-01-02 now holds 1×5 of 701 while A07-01-01
        // keeps 1×3.
        assertEquals("1×5", pickRow(a, "701!1!!").getString(4));
        a.hidePop();
        unloadLocation(a, "A07-01-01", 4);
        assertEquals("1×3", pickRow(a, "701!1!!").getString(4));
        assertEquals("6×19", pickRow(a, L7A).getString(4));
        assertEquals("6×11", pickRow(a, L7B).getString(4));
    }

    @Test
    public void aBoxUnloadedFromItsLocationMovesElsewhere() {
        MoveActivity a = open("61");
        unloadLocation(a, "F06-01-02", 2);
        a.hidePop();
        // a box is put away directly: it leaves the unload location as it arrives
        ((TabLayout) a.findViewById(R.id.Tab_Type)).getTabAt(1).select();
        scan("F06-01-01");
        // Scanning the box on the put-away tab counts all 12 pieces on both sides at once, so no
        // unload scan is needed before the upload.
        scanTo(a, "BX600001", "上架/下架:12/12");
        a.findViewById(R.id.Base_Action).performClick();
        waitToast("成功执行移库作业");
    }

    /**
     * Returns the whole row of the open pick list for a key, so that tests can read its other
     * columns; an absent key fails the test.
     */
    private static JSONArray pickRow(MoveActivity a, String pk) {
        for (int i = 0; i < rows(a); i++) {
            JSONArray r = (JSONArray) list(a).getAdapter().getItem(i);
            if (r.getString(0).equals(pk)) return r;
        }
        throw new AssertionError("no row " + pk);
    }

    @Test
    public void refusesWhatWasNotUnloadedOverCountsIncompleteUploadsAndShortStock() {
        MoveActivity a = open();
        scan("B07-09-09");                              // a location without stock
        waitFor(() -> "货位上没有产品".equals(text(a, R.id.Txt_Tip)));
        unloadLocation(a, "A07-01-01", 4);
        a.hidePop();
        scanTo(a, "P7001", "上架/下架:0/1");
        ((TabLayout) a.findViewById(R.id.Tab_Type)).getTabAt(1).select();
        scan("A07-01-02");
        // L7A was never unloaded in this test, so putting it away is refused with a tip instead of
        // counting.
        scan("P7005#L7A@2026-01-10");
        waitFor(() -> "上架货物尚未下架！".equals(text(a, R.id.Txt_Tip)));
        a.findViewById(R.id.Base_Action).performClick();
        // One piece is unloaded and none is put away, so the upload is refused at once with a tip,
        // before any request.
        assertEquals("货物还没有全部上架完，无法上传", text(a, R.id.Txt_Tip));
        // After 701 is put away the counts match 1/1, and a second 701 scan would exceed the
        // unloaded count, so it is refused.
        scanTo(a, "P7001", "上架/下架:1/1");
        scan("P7001");
        waitFor(() -> "上架货物件数超过下架数！".equals(text(a, R.id.Txt_Tip)));
        // the source lost its stock meanwhile: the upload is kept but nothing moves
        stub.find("stock", "location", "A07-01-01").put("mount", 0);
        a.findViewById(R.id.Base_Action).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The dialog names the short location and product. The negative button clears the table;
        // the record is kept with moved false and A07-01-02 still holds 3 pieces of 701.
        assertEquals("库存不足：A07-01-01 701\n需要清空已上传的数据吗？",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("上架/下架:0/0", text(a, R.id.Txt_Stats));
        assertFalse(stub.records.getJSONArray("WmsMove").getJSONObject(0).getBooleanValue("moved"));
        assertEquals(3, stub.find("stock", "location", "A07-01-02").getIntValue("mount"));
    }
}
