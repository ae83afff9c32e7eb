/*
 * Tests the stock lookup screen in its modes. A location scan lists the stock on it, and a product
 * scan lists the product's locations once a customer is picked. Tab 1 relabels a location by
 * scanning its old label and then the new one. Helpers from InfoVerifyTestBase open the screen
 * logged in, pick popup rows and read drawn table cells, where row −1 is the header.
 */
package com.syrizo.wms;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoActivityTest extends InfoVerifyTestBase {

    @Test
    public void aLocationScanListsItsStock() {
        InfoActivity a = open(InfoActivity.class);
        scan("E05-01-02");
        waitFor(() -> a.mTableView.getCount() == 2);
        // The header's first column shows which list is on screen: product code after a location
        // scan, location after a product scan.
        assertEquals("产品编码", cell(a, -1, 0).getText().toString());
        assertEquals("5100", cell(a, 0, 0).getText().toString());
        assertEquals("L5102", a.mTableView.getValue(0, "lotno"));
        assertEquals("香皂", a.mTableView.getValue(1, "name"));
        assertEquals("成功加载库存信息", text(a, R.id.Txt_Stats));
        scan("E05-02-01");
        // A location with no stock empties the table and says so on the stats line.
        waitFor(() -> text(a, R.id.Txt_Stats).equals("货位上没有库存：E05-02-01"));
        assertEquals(0, a.mTableView.getCount());
    }

    @Test
    public void aProductScanAfterPickingACustomerListsItsLocations() {
        InfoActivity a = open(InfoActivity.class);
        scan("6905100000017");
        assertEquals("扫描产品时，请先选择客户", text(a, R.id.Txt_Stats));
        // the customer picker sits on the title bar's action
        assertEquals(View.VISIBLE, a.findViewById(R.id.Base_Action).getVisibility());
        a.findViewById(R.id.Base_Action).performClick();
        pick(a, "库存查询客户");
        // After the pick, the title action shows the customer's name.
        assertEquals("库存查询客户", text(a, R.id.Base_Action));
        scan("6905100000017");
        waitFor(() -> a.mTableView.getCount() == 2);
        assertEquals("库位", cell(a, -1, 0).getText().toString());
        assertEquals("E05-01-01", a.mTableView.getValue(0, "loca"));
        assertEquals("120", a.mTableView.getValue(0, "mount"));
        assertEquals("E05-01-02", a.mTableView.getValue(1, "loca"));
    }

    @Test
    public void relabelsALocationOldThenNew() {
        InfoActivity a = open(InfoActivity.class);
        TabLayout tabs = a.findViewById(R.id.Tab_Type);
        tabs.getTabAt(1).select();
        EditText bar = a.findViewById(R.id.Edt_Barcode);
        assertEquals("请扫描旧标签", bar.getHint().toString());
        scan("6905100000017");
        // In relabel mode only location labels are taken, and the new label must differ from the
        // old one.
        assertEquals("扫描的不是库位标签", toast());
        scan("E05-01-01");
        assertEquals("请扫描新标签", bar.getHint().toString());
        // The old label's stock loads as one row before the new label is asked for.
        waitFor(() -> a.mTableView.getCount() == 1);
        scan("E05-01-01");
        assertEquals("旧货位不能与新货位相同！", toast());
        scan("E05-09-09");
        waitFor(() -> text(a, R.id.Txt_Stats).equals("成功更换货位标签"));
        // The save sends only the two labels. The stub then holds the new location and has moved
        // stock row R5101 onto it, and the hint resets for the next pair.
        assertEquals("{\"olabel\":\"E05-01-01\",\"nlabel\":\"E05-09-09\"}",
                stub.records.getJSONArray("WmsLocal/save").getJSONObject(0).toJSONString());
        assertTrue(stub.data.getJSONArray("locations").contains("E05-09-09"));
        assertEquals("E05-09-09", stub.find("stock", "refno", "R5101").getString("location"));
        assertEquals("请扫描旧标签", bar.getHint().toString());
    }
}
