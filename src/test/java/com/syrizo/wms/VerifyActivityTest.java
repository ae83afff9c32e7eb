/*
 * Tests the label check screen: binding a customer or order, scanning a product, then scanning a
 * label whose vendor code and quantity are compared with that product's row, and uploading the
 * checked rows to WmsVer/index. Scans alternate between a product and its label; row colour and
 * the tip line show the comparison result.
 */
package com.syrizo.wms;

import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VerifyActivityTest extends InfoVerifyTestBase {
    private VerifyActivity a;

    private void start() {
        a = open(VerifyActivity.class);
        pick(a, "标签较验客户");
    }

    /** Scans a product and waits for its row. */
    private void product(String code, int rows) {
        scan(code);
        waitFor(() -> a.mTableView.getCount() == rows);
    }

    /**
     * The text colour of a row's first cell shows the comparison result.
     */
    private int color(int row) {
        return cell(a, row, 0).getCurrentTextColor();
    }

    @Test
    public void bindsAScannedOrderNumberACustomerOrAnOrder() {
        a = open(VerifyActivity.class);
        waitFor(() -> row(a, "标签较验客户") >= 0);
        // The popup is closed without a choice, so scanning the order then binds the order and its
        // customer together.
        a.popup.getContentView().findViewById(R.id.Pop_Rule_Close).performClick();
        scan("SO5301");
        waitFor(() -> a.wd.getWiid() == 5301);
        assertEquals("标签较验客户", text(a, R.id.Txt_Cuname));
        assertEquals("VO5301", tagged(a, R.id.Wm_Info, "iono"));

        a.findViewById(R.id.Txt_Cuname).performClick();
        pick(a, "标签较验客户");
        // Picking the customer again drops the bound order and clears its number.
        assertEquals(0, a.wd.getWiid());
        assertEquals(53, a.wd.getCuid());
        assertEquals("", tagged(a, R.id.Wm_Info, "iono"));

        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> row(a, "标签较验客户") >= 0);
        ((TabLayout) a.popup.getContentView().findViewById(R.id.Tab_Rule)).getTabAt(1).select();
        waitFor(() -> row(a, "VO5301") >= 0);
        assertEquals(-1, row(a, "VO5401"));
        pick(a, "VO5301");
        waitFor(() -> a.wd.getWiid() == 5301);
        assertEquals("赵六", tagged(a, R.id.Wm_Info, "rec"));
    }

    @Test
    public void aLabelMatchingTheVendorCodeColoursTheRowAndAnotherIsRefused() {
        start();
        product("6905300000013", 1);
        assertEquals("12", a.mTableView.getValue(0, "qty"));
        assertEquals("五号电池", tagged(a, R.id.Pd_Info, "name"));
        scan("VD530B-12-A");
        // The label's 12 equals the row's qty 12, so the row turns blue and takes VD530 as its
        // vendor code.
        assertEquals("对比成功，数量一致", text(a, R.id.Txt_Tip));
        assertEquals(a.getColor(R.color.blue), color(0));
        assertEquals("VD530", a.mTableView.getValue(0, "spcode"));
        product("6905300000013", 2);
        scan("VD530-24");
        // The label says 24 against the row's 12, so the vendor code matches but the row takes the
        // other colour.
        assertEquals("对比成功，但数量不匹配", text(a, R.id.Txt_Tip));
        assertEquals(a.getColor(R.color.txtToDay), color(1));
        product("6905300000013", 3);
        scan("XY999-12");
        assertEquals("标签与产品不匹配:XY999-12", toast());
        // The refused label drops the third product row, leaving two rows and a count of 2.
        assertEquals(2, a.mTableView.getCount());
        assertEquals("已扫描:2", text(a, R.id.Txt_Stats));
    }

    @Test
    public void uploadsTheCheckedRowsWithTheRemark() {
        start();
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("没有数据需要上传", toast());
        product("6905300000013", 1);
        scan("VD530-12");
        ((EditText) a.findViewById(R.id.Edt_MK)).setText("外箱破损");
        a.findViewById(R.id.Base_Action).performClick();
        waitToast("上传数据成功");
        JSONObject up = stub.records.getJSONArray("WmsVer/index").getJSONObject(0);
        assertEquals("53", up.getString("cuid"));
        assertEquals("外箱破损", up.getString("mk"));
        assertTrue(up.getString("stime").matches("\\d+"));
        // One row is sent for the one checked product, with the label as scanned and its vendor
        // code.
        assertEquals("[[\"530\",\"12\",\"\",\"VD530-12\",\"\",\"VD530\"]]", up.getJSONArray("d").toJSONString());
        // A successful upload clears the table.
        assertEquals(0, a.mTableView.getCount());
    }

    @Test
    public void aProductWaitingForItsLabelIsNotUploaded() {
        start();
        product("6905300000013", 1);
        scan("VD530-12");
        product("6905300000013", 2);
        a.findViewById(R.id.Base_Action).performClick();
        waitToast("上传数据成功");
        // Only the labelled product is sent; the one still waiting for its label is left out.
        assertEquals(1, stub.records.getJSONArray("WmsVer/index").getJSONObject(0).getJSONArray("d").size());
        // a customer bound again starts with a product scan
        a.findViewById(R.id.Txt_Cuname).performClick();
        pick(a, "标签较验客户");
        // After the customer is bound again the table starts from one row, so the first scan is
        // taken as a product.
        product("6905300000013", 1);
    }

    @Test
    public void aProductWithoutVendorCodeIsNotAdded() {
        start();
        product("6905300000020", 0);
        waitFor(() -> text(a, R.id.Txt_Tip).equals("厂商编码为空，无法对比，请修改产品资料"));
        // A product without a vendor code is not added, and the tip asks to fix the product data.
        assertEquals(0, a.mTableView.getCount());
        // the next scan is read as a product again
        product("6905300000013", 1);
        assertNull(a.popup);
    }
}
