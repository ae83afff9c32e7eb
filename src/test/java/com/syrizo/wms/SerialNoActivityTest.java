/*
 * Tests the serial number screen: binding a customer from the popup list or an order from its
 * second tab, binding an order by scanning its number, then scanning serials saved to
 * WmsSerialNo/save. A serial scan is only taken once an order is bound, so most tests call start
 * and then scan or pick an order first.
 */
package com.syrizo.wms;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONArray;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class SerialNoActivityTest extends InfoVerifyTestBase {
    private SerialNoActivity a;

    private void start() {
        a = open(SerialNoActivity.class);
        pick(a, "出库序号客户");
    }

    @Test
    public void picksACustomerOrAnOrderFromTheTabbedList() {
        a = open(SerialNoActivity.class);
        pick(a, "出库序号客户");
        assertEquals("出库序号客户", text(a, R.id.Txt_Cuname));
        assertEquals(52, a.wd.getCuid());
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> row(a, "出库序号客户") >= 0);
        ((TabLayout) a.popup.getContentView().findViewById(R.id.Tab_Rule)).getTabAt(1).select();
        waitFor(() -> row(a, "SO5202") >= 0);
        assertEquals(-1, row(a, "SO5401"));
        pick(a, "SO5202");
        waitFor(() -> a.wd.getWiid() == 5202);
        assertEquals("SO5202", tagged(a, R.id.Pd_Info, "wmno"));
        assertEquals("王五", tagged(a, R.id.Pd_Info, "rec"));
    }

    @Test
    public void scansAnOrderNumber() {
        start();
        // SB5201 binds order SO5201, so a scanned code need not equal the shown order number.
        scan("SB5201");
        waitFor(() -> a.wd.getWiid() == 5201);
        assertEquals("SO5201", tagged(a, R.id.Pd_Info, "wmno"));
        assertEquals("李四", tagged(a, R.id.Pd_Info, "rec"));
        scan("SO9999");
        waitToast("没有找到出库单");
        // An unknown order number leaves the bound order unchanged.
        assertEquals(5201, a.wd.getWiid());
    }

    @Test
    public void savesSerialsAndForcesOneSeenBefore() {
        start();
        scan("SN52000001");
        assertEquals("请先扫描或选择出库单", toast());
        scan("SO5201");
        waitFor(() -> a.wd.getWiid() == 5201);
        scan("SN52000001");
        waitFor(() -> a.mTableView.getCount() == 1);
        assertEquals("SN52000001", text(a, R.id.Txt_Pdsn));
        // One serial on one order.
        assertEquals("已扫描:1个/1票", text(a, R.id.Txt_Stats));
        scan("SN52000001");
        assertEquals("重复扫描", toast());
        // saved earlier on order SO5202: the stand-in asks, and 确定 sends it again with force
        scan("SN52000009");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Declining sends nothing more, so only the first serial's save is recorded.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, stub.records.getJSONArray("WmsSerialNo/save").size());
        scan("SN52000009");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.mTableView.getCount() == 2);
        JSONArray saved = stub.records.getJSONArray("WmsSerialNo/save");
        // The same serial is sent twice: first with force 0, then after the positive button with
        // force 1.
        assertEquals("[{\"wiid\":5201,\"pdsn\":\"SN52000001\",\"force\":0},{\"wiid\":5201,\"pdsn\":\"SN52000009\",\"force\":1}]",
                saved.toJSONString());
        assertEquals("2", text(a, R.id.Txt_Sns));
    }
}
