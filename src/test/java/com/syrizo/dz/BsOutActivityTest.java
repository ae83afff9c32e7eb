/*
 * Drives BsOutActivity through Robolectric for three flows: order inbound, order outbound and
 * customer inbound. Each test starts with pick, which logs in, opens the picker popup, picks a tab
 * and clicks its first row. Scans then fill the LockTableView, which the tests read through the
 * DzTestBase helpers. Assertions check the screen's fields and tip, then the bodies recorded under
 * BsInOut/save and the sample rows held by stub.
 */
package com.syrizo.dz;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.wms.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BsOutActivityTest extends DzTestBase {
    /** Opens the screen, shows the picker on tab (position) and picks its first row. */
    private BsOutActivity pick(int tab, int rows) {
        login("admin", "123456");
        BsOutActivity a = Robolectric.buildActivity(BsOutActivity.class).setup().get();
        a.findViewById(R.id.Txt_Cuname).performClick();
        // The list is filled after the click returns, so the test waits for the popup to exist and
        // to have rows.
        waitFor(() -> popup(a) != null && popList(a).getAdapter().getCount() > 0);
        // Tab 0 is shown on open, so only the other tabs need selecting. Waiting for the exact row
        // count (1 or 2 here) makes sure the list has reloaded for the new tab before row 0 is
        // clicked.
        if (tab > 0) {
            ((TabLayout) popView(a).findViewById(R.id.Tab_Rule)).getTabAt(tab).select();
            waitFor(() -> popList(a).getAdapter().getCount() == rows);
        }
        clickRow(popList(a), 0);
        return a;
    }

    @Test
    public void orderInboundPlacesABoxAndCountsDownItsLine() {
        BsOutActivity a = pick(0, 1);
        waitFor(() -> table(a).getCount() == 2);
        assertEquals("华康生物样本库", text(a, R.id.Txt_Cuname));
        assertEquals("生物出库订单入库", text(a, R.id.Base_Title));
        assertEquals("BSI1001", text(a, R.id.Txt_Bno));
        assertEquals("5", text(a, R.id.Txt_BeScan));
        assertEquals("血清", cell(a, 0, "bcname"));
        assertEquals("3", cell(a, 0, "bescan"));
        assertEquals("1", cell(a, 0, "pal"));

        // A box scanned before any location is refused with a tip and changes nothing.
        scan("BX100001");
        assertEquals("请先扫描货位", text(a, R.id.Txt_Tip));
        scan("A01-01-01");
        scan("BX100001");
        // Box BX100001 counts as two samples: Scaned goes to 2, its line's bescan drops from 3 to
        // 1 and the order's BeScan drops from 5 to 3.
        waitFor(() -> "2".equals(text(a, R.id.Txt_Scaned)));
        assertEquals("1", cell(a, 0, "bescan"));
        assertEquals("3", text(a, R.id.Txt_BeScan));
        assertEquals("成功扫描：BX100001", text(a, R.id.Txt_Tip));
        assertEquals("血清", ((android.widget.TextView) a.findViewById(R.id.Pd_Info).findViewWithTag("bcname")).getText().toString());
        JSONObject saved = stub.records.getJSONArray("BsInOut/save").getJSONObject(0);
        assertEquals("1001", saved.getString("oid"));
        assertEquals("A01-01-01", saved.getString("pos"));
        // The save also moves the box's sample rows in stub to the scanned location.
        assertEquals("A01-01-01", stub.find("samples", "bsno", "S100002").getString("pos"));
    }

    @Test
    public void orderOutboundChecksScansAgainstTheOrder() {
        // Tab 2 holds one order in the outbound flow, where locations are not asked for.
        BsOutActivity a = pick(2, 1);
        waitFor(() -> table(a).getCount() == 2);
        assertEquals("3", text(a, R.id.Txt_BeScan));
        assertEquals("生物出库订单出库", text(a, R.id.Base_Title));
        scan("A01-01-01");
        assertEquals("出库无需扫描货位", text(a, R.id.Txt_Tip));

        scan("BX100101");
        // The box clears its line, so bescan goes from 2 to 0, and its sample row is marked with
        // order 1003.
        waitFor(() -> "2".equals(text(a, R.id.Txt_Scaned)));
        assertEquals("0", cell(a, 0, "bescan"));
        assertEquals("1003", stub.find("samples", "bsno", "S100102").getString("out"));
        // a type and location the order does not ask for
        scan("S100105");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("S100105不在出库清单中"));
        scan("S100103");
        waitFor(() -> "3".equals(text(a, R.id.Txt_Scaned)));
        // its line is done, so a second sample of that type is refused too
        scan("S100104");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("S100104不在出库清单中"));
        // Only the box and S100103 were saved. S100103 has its location cleared, while the refused
        // S100104 keeps its own.
        assertEquals(2, stub.records.getJSONArray("BsInOut/save").size());
        assertEquals("", stub.find("samples", "bsno", "S100103").getString("pos"));
        assertEquals("A01-01-02", stub.find("samples", "bsno", "S100104").getString("pos"));
    }

    @Test
    public void outboundCountsEachScanOnceAndARefusedBoxLeavesTheRows() {
        BsOutActivity a = pick(2, 1);
        waitFor(() -> table(a).getCount() == 2);
        // the box also holds a sample of a type the order does not take
        stub.find("samples", "bsno", "S100105").put("bxno", "BX100101");
        scan("BX100101");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("BX100101不在出库清单中"));
        // A refused box changes no row: bescan stays at 2 until a single sample scan lowers it to
        // 1.
        assertEquals("2", cell(a, 0, "bescan"));
        scan("S100101");
        waitFor(() -> "1".equals(text(a, R.id.Txt_Scaned)));
        assertEquals("1", cell(a, 0, "bescan"));
    }

    @Test
    public void customerInboundGrowsRowsAndTheServerRefusals() {
        // Tab 1 starts with no order, so Bno is empty and rows are grown from the scans.
        BsOutActivity a = pick(1, 2);
        assertEquals("", text(a, R.id.Txt_Bno));
        scan("A01-01-01");
        scan("S100023");
        waitFor(() -> table(a).getCount() == 1);
        assertEquals("1", cell(a, 0, "qty"));
        assertEquals("尿液", cell(a, 0, "bcname"));
        scan("BX100021");
        // The box adds a second row with quantity 2 instead of adding to the first row.
        waitFor(() -> table(a).getCount() == 2 && "2".equals(cell(a, 1, "qty")));
        assertEquals("1003", stub.records.getJSONArray("BsInOut/save").getJSONObject(0).getString("bcs"));
        // The second save body carries no sn.
        assertNull(stub.records.getJSONArray("BsInOut/save").getJSONObject(1).get("sn"));

        // the same sample at the same location, and another customer's sample
        scan("S100023");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("S100023已在货位A01-01-01"));
        scan("S100011");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("样本不属于该客户：S100011"));
        // Both refusals show only in the tip and add no save. Scaned stays at 3: the first sample
        // plus the box's two.
        assertEquals(2, stub.records.getJSONArray("BsInOut/save").size());
        assertEquals("3", text(a, R.id.Txt_Scaned));
    }
}
