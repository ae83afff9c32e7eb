/*
 * Tests the stock-take screen. It covers choosing a customer or a stock-take order, scanning a
 * location and then products, picking products and locations from lists, editing, undoing and
 * uploading. The static helpers list, rows, tap and stats are shared with the outbound tests. rows
 * gives −1 while no popup is open, so a wait on a row count ends only once the list is shown.
 * pickOrder goes through tab 1 of the picker held in ruleView. Uploads are checked through the
 * stub's WmsInv/save records and its stocktakes data.
 */
package com.syrizo.wms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.AppTestBase;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class InventoryActivityTest extends AppTestBase {
    /**
     * The content view of the first popup, kept so pickOrder can reach its tabs.
     */
    private View ruleView;

    private InventoryActivity open() {
        login("admin", "123456");
        InventoryActivity a = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        waitFor(() -> rows(a) == depotCustomers());    // tab 0: the depot's customers
        ruleView = a.popup.getContentView();
        return a;
    }

    static ListView list(BaseActivity a) {
        return a.popup.getContentView().findViewById(R.id.Pop_Rule_List);
    }

    static int rows(BaseActivity a) {
        return a.popup == null ? -1 : list(a).getAdapter().getCount();
    }

    static void tap(BaseActivity a, int id) {
        a.findViewById(id).performClick();
    }

    static String stats(BaseActivity a) {
        return text(a, R.id.Txt_Stats);
    }

    /** Tab 1 of the picker, then the stock-take order in row pos. */
    private void pickOrder(InventoryActivity a, int count, int pos, String bno) {
        ((TabLayout) ruleView.findViewById(R.id.Tab_Rule)).getTabAt(1).select();
        waitFor(() -> rows(a) == count);
        clickRow(list(a), pos);
        waitFor(() -> text(a, R.id.Txt_Bno).equals(bno));
    }

    /**
     * Taps the location selector and clicks the row whose column 0 equals loc; the assertion fails
     * if no row matched.
     */
    private void pickLocation(InventoryActivity a, String loc) {
        tap(a, R.id.Sel_Location);
        ListView l = list(a);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (((JSONArray) l.getAdapter().getItem(i)).getString(0).equals(loc)) clickRow(l, i);
        assertEquals(loc, text(a, R.id.Edt_Location));
    }

    private void scanPd(InventoryActivity a, String code, String after) {
        scan(code);
        waitFor(() -> stats(a).equals(after));
    }

    @Test
    public void picksCustomerOrOrderAndLooksUpOrderNumbers() {
        InventoryActivity a = open();
        // an unparsed scan before anything is chosen is looked up as iono
        scan("PD000802");
        waitFor(() -> text(a, R.id.Txt_Bno).equals("PD000802"));
        assertEquals("CK000802", text(a, R.id.Txt_Sbno));
        assertEquals("八零日化", text(a, R.id.Txt_Cuname));
        assertNull(a.popup);

        tap(a, R.id.Txt_Cuname);
        waitFor(() -> rows(a) == depotCustomers());
        // Picks the customer whose row holds "80"; this clears the order number.
        clickRow(list(a), rowOf(list(a), "80"));
        assertEquals("八零日化", text(a, R.id.Txt_Cuname));
        assertEquals("", text(a, R.id.Txt_Bno));

        pickOrder(a, 2, 0, "PD000801");
        assertEquals("CK000801", text(a, R.id.Txt_Sbno));
        // with the customer's rule the number is parsed and sent as sbno
        scan("CK000802");
        waitFor(() -> text(a, R.id.Txt_Bno).equals("PD000802"));
    }

    @Test
    public void countsLocationProductsPicksFromListEditsAndUndoes() {
        InventoryActivity a = open();
        pickOrder(a, 2, 0, "PD000801");
        pickLocation(a, "C08-01-01");
        // A location is chosen before the products, and two scans of the same product merge into 1
        // row.
        scanPd(a, "6980000000011", "已扫描:1件,1项");
        scanPd(a, "6980000000011", "已扫描:2件,1项");

        tap(a, R.id.Sel_Pd);
        waitFor(() -> rows(a) == 2);
        JSONArray row = (JSONArray) list(a).getAdapter().getItem(0);
        assertEquals("801", row.getString(1));
        // Column 1 holds the product id and column 4 its packing, e.g. 12×30.
        assertEquals("12×30", row.getString(4));
        assertEquals("20×8", ((JSONArray) list(a).getAdapter().getItem(1)).getString(4));
        clickRow(list(a), 0);
        // A list pick adds a row of its own with the listed lot L801, bringing the count to 3
        // pieces in 2 rows.
        assertEquals("已扫描:3件,2项", stats(a));
        assertEquals("L801", a.mTableView.getValue(1, "lotno"));

        EditText mount = a.findViewById(R.id.Pd_Info).findViewWithTag("mount");
        // The edit rewrites the list-picked entry from 1 to 4 pieces, for 2 + 4 = 6.
        mount.setText("4");
        assertEquals("已扫描:6件,2项", stats(a));
        assertEquals("4", a.mTableView.getValue(1, "mount"));

        tap(a, R.id.Txt_Stats);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("成功撤消最后一次扫描", toast());
        // Undo removes that entry as a whole, leaving 2 pieces in 1 row.
        assertEquals("已扫描:2件,1项", stats(a));
    }

    @Test
    public void uploadRecordsTheCountAsksOnStatus1AndClearsOnStatus2() {
        InventoryActivity a = open();
        pickOrder(a, 2, 0, "PD000801");
        scan("C08-01-01");
        scanPd(a, "6980000000011", "已扫描:1件,1项");
        tap(a, R.id.Base_Action);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        JSONObject rec = stub.records.getJSONArray("WmsInv/save").getJSONObject(0);
        assertEquals(801, rec.getIntValue("wiid"));
        // Each d row holds the location, product id, pieces, 12 and two empty fields. One location
        // of the order is still uncounted, so a dialog asks whether to start a new count.
        assertEquals("[[\"C08-01-01\",\"801\",\"1\",\"12\",\"\",\"\"]]", rec.getString("d"));
        String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals("盘点数据已保存，还有1个货位未盘点\n开始新的盘点操作吗？", msg);
        // the new count's serial number (a second's clock) must differ, or its upload replaces this one
        waitFor(() -> !LocalSys.createSn().equals(rec.getString("sn")));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("已扫描:0件,0项", stats(a));
        assertEquals("", text(a, R.id.Txt_Bno));

        // the list comes back on tab 1; the other location closes the order
        waitFor(() -> rows(a) == 2);
        clickRow(list(a), 0);
        waitFor(() -> text(a, R.id.Txt_Bno).equals("PD000801"));
        scan("C08-01-02");
        scanPd(a, "6980000000028", "已扫描:1件,1项");
        tap(a, R.id.Base_Action);
        waitToast("成功上传盘点数据");
        assertEquals("已扫描:0件,0项", stats(a));
        // There are now two save records, and the second one closed order 801 in the stocktakes
        // data, so tab 1 then lists one order.
        assertEquals(2, stub.records.getJSONArray("WmsInv/save").size());
        assertEquals(1, stub.find("stocktakes", "wiid", 801).getIntValue("done"));
        waitFor(() -> rows(a) == 1);
    }

    @Test
    public void mergesPerLocationAndKeepsUndoPerLocation() {
        InventoryActivity a = open();
        pickOrder(a, 2, 0, "PD000801");
        scan("C08-01-01");
        scanPd(a, "6980000000011", "已扫描:1件,1项");
        scan("C08-01-02");
        // the location change dropped the undo history
        tap(a, R.id.Txt_Stats);
        assertEquals("无法撤消", toast());
        scanPd(a, "6980000000011", "已扫描:2件,2项");
        // back on the first location the same product merges into its row
        scan("C08-01-01");
        scanPd(a, "6980000000011", "已扫描:3件,2项");
        // Row 0 stays at C08-01-01 and now holds 2, while C08-01-02 keeps its own row.
        assertEquals("2", a.mTableView.getValue(0, "mount"));
        assertEquals("C08-01-02", a.mTableView.getValue(1, "location"));
        // a new location outside the order is taken too (a customer is set)
        scan("C08-02-01");
        scanPd(a, "6980000000011", "已扫描:4件,3项");
        tap(a, R.id.Base_Action);
        waitFor(() -> stub.records.containsKey("WmsInv/save"));
        // The payload lists rows newest first: C08-02-01, added last, comes first, and the first
        // row, C08-01-01, comes last.
        assertEquals("[[\"C08-02-01\",\"801\",\"1\",\"12\",\"\",\"\"],[\"C08-01-02\",\"801\",\"1\",\"12\",\"\",\"\"],"
                + "[\"C08-01-01\",\"801\",\"2\",\"12\",\"\",\"\"]]", stub.records.getJSONArray("WmsInv/save").getJSONObject(0).getString("d"));
    }

    @Test
    public void refusals() {
        InventoryActivity a = open();
        // Hides the picker so the refusals below hit a screen with nothing chosen.
        a.hidePop();
        tap(a, R.id.Base_Action);
        assertEquals("请先扫描产品", toast());
        scan("C08-01-01");
        // A location scanned before a customer or order is refused, and the finished order
        // PD000803 is refused with its number.
        assertEquals("请选择客户或扫描盘点单", toast());
        scan("PD000803");
        waitToast("盘点单已完成：PD000803");
        tap(a, R.id.Txt_Cuname);
        waitFor(() -> rows(a) == depotCustomers());
        clickRow(list(a), rowOf(list(a), "80"));
        scan("6980000000011");
        // With a customer but no location, a product scan is refused.
        assertEquals("请先扫描货位", toast());
        tap(a, R.id.Sel_Pd);
        tap(a, R.id.Sel_Location);
        // With a customer but no location and no order, neither selector leaves a popup open.
        assertNull(a.popup);
        // an empty location
        scan("C08-02-01");
        tap(a, R.id.Sel_Pd);
        // On an empty location the product list is refused with a toast naming the location.
        waitToast("货位上没有产品：C08-02-01");
    }
}
