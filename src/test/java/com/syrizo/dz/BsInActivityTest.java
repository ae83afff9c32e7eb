package com.syrizo.dz;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.wms.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class BsInActivityTest extends DzTestBase {
    private BsInActivity open() {
        login("admin", "123456");
        BsInActivity a = Robolectric.buildActivity(BsInActivity.class).setup().get();
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> popup(a) != null && popList(a).getAdapter().getCount() > 0);
        return a;
    }

    private void pickOrder(BsInActivity a) {
        clickRow(popList(a), 0);
        waitFor(() -> table(a).getCount() == 2);
    }

    @Test
    public void pickOrderScanLocationThenBoxAndSampleCountsTheLines() {
        BsInActivity a = open();
        assertEquals("BSI1001", ((TextView) popList(a).getAdapter().getView(0, null, popList(a)).findViewById(R.id.Rule_bno)).getText().toString());
        pickOrder(a);
        assertEquals("华康生物样本库", text(a, R.id.Txt_Cuname));
        assertEquals("HIS-7001", text(a, R.id.Txt_Src));
        assertEquals("扫描:0/5, 0/1盒", text(a, R.id.Txt_Stats));
        // lines are added last first: row 1 is line 10011 (血清, 3 samples)
        assertEquals("血清", cell(a, 1, "bcname"));
        assertEquals("3", cell(a, 1, "beqty"));

        scan("S100003");
        assertEquals("请先扫描货位", text(a, R.id.Txt_Tip));
        scan("A01-01-01");
        scan("BX100001");
        waitFor(() -> "BX100001".equals(cell(a, 1, "boxno")));
        scan("S100004");
        waitFor(() -> "S100004".equals(cell(a, 0, "bsno")));
        assertEquals("2", cell(a, 1, "beqty"));
        assertEquals("1", cell(a, 0, "beqty"));
        assertEquals("扫描:1/5, 1/1盒", text(a, R.id.Txt_Stats));
        assertEquals("成功入库：S100004", text(a, R.id.Txt_Tip));
        assertEquals(2, stub.records.getJSONArray("DzBsIn/save").size());
        JSONObject first = stub.records.getJSONArray("DzBsIn/save").getJSONObject(0);
        assertEquals("1001", first.getString("oid"));
        assertEquals("BX100001", first.getString("bxno"));
        assertEquals("A01-01-01", stub.find("samples", "bsno", "S100002").getString("pos"));
        // the second save carries the batch instead of the serial number
        assertNull(stub.records.getJSONArray("DzBsIn/save").getJSONObject(1).get("sn"));
    }

    @Test
    public void customerEntryNewRowsShowTheBoxCode() {
        BsInActivity a = open();
        TabLayout tabs = popView(a).findViewById(R.id.Tab_Rule);
        tabs.getTabAt(1).select();
        waitFor(() -> popList(a).getAdapter().getCount() == 2);
        clickRow(popList(a), 0);
        assertEquals("样本入库客户入库", text(a, R.id.Base_Title));
        assertEquals("华康生物样本库", text(a, R.id.Txt_Cuname));
        scan("A01-01-01");
        scan("BX100021");
        waitFor(() -> table(a).getCount() == 1);
        assertEquals("BX100021", cell(a, 0, "boxno"));
        assertEquals("1", cell(a, 0, "qty"));
        scan("S100023");
        waitFor(() -> table(a).getCount() == 2);
        assertEquals("S100023", cell(a, 1, "bsno"));
        assertEquals("100", stub.records.getJSONArray("DzBsIn/save").getJSONObject(1).getString("cuid"));
    }

    @Test
    public void refusalsRollBackPendingCodesAndAStoredSampleMoves() {
        BsInActivity a = open();
        hidePopAndScanWithoutOrder(a);
        pickOrder(a);
        scan("A01-01-01");
        scan("S100023");
        waitToast("样本不在当前订单中：S100023");
        assertNull(stub.records.getJSONArray("DzBsIn/save"));
        // the refused code was dropped, so a second scan asks the server again
        scan("S100023");
        waitFor(() -> text(a, R.id.Txt_Tip).startsWith("样本不在当前订单中"));

        scan("S100003");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("成功入库：S100003"));
        scan("S100003");
        assertEquals("重复扫描", text(a, R.id.Txt_Tip));

        stub.find("samples", "bsno", "S100005").put("pos", "B02-01-01");
        scan("S100005");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("成功移库：S100005"));
        assertEquals("A01-01-01", stub.find("samples", "bsno", "S100005").getString("pos"));
        assertEquals(2, stub.records.getJSONArray("DzBsIn/save").getJSONObject(1).getIntValue("status"));
    }

    @Test
    public void packActionShowsThePackingView() {
        login("admin", "123456");
        BsInActivity a = Robolectric.buildActivity(BsInActivity.class).setup().get();
        a.findViewById(R.id.Base_Action).performClick();
        // the packing view is shown, not the order list
        assertNotNull(popup(a));
        assertNull(popList(a));
    }

    private void hidePopAndScanWithoutOrder(BsInActivity a) {
        popView(a).findViewById(R.id.Pop_Rule_Close).performClick();
        assertNull(popup(a));
        scan("A01-01-01");
        scan("S100003");
        assertEquals("扫描样本编号，请先选择订单/客户", text(a, R.id.Txt_Tip));
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> popup(a) != null && popList(a).getAdapter().getCount() > 0);
    }
}
