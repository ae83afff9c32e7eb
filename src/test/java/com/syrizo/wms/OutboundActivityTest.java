/*
 * Robolectric tests for OutboundActivity, which picks an order's lines by scanning locations,
 * product codes, count codes ("Q"), lot labels ("#"), serials ("SN") and box codes. Each scan
 * lowers a row's bescan towards zero. Login, screen opening and cell reads come from
 * InboundActivityTest's static helpers. pick(false) yields order 611 and pick(true) yields order
 * 612 through the list popup. LocalSys.OutCheck changes the upload rules, and uploads, AGV calls
 * and stock are checked in stub.records and stub.data.
 */
package com.syrizo.wms;

import android.content.DialogInterface;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.AppTestBase;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.syrizo.wms.InboundActivityTest.TEA;
import static com.syrizo.wms.InboundActivityTest.WATCH;
import static com.syrizo.wms.InboundActivityTest.cell;
import static com.syrizo.wms.InboundActivityTest.logIn;
import static com.syrizo.wms.InboundActivityTest.open;
import static com.syrizo.wms.InboundActivityTest.row;
import static com.syrizo.wms.InboundActivityTest.rules;
import static com.syrizo.wms.InboundActivityTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OutboundActivityTest extends AppTestBase {
    /** Opens the screen and picks the first order of the list. Order 611's lines come in reverse: 603, 602, 601. */
    private OutboundActivity pick(boolean agv) {
        logIn(agv);
        return pick(show(OutboundActivity.class));
    }

    private OutboundActivity pick(OutboundActivity a) {
        clickRow(rules(a), 0);
        waitFor(() -> a.mTableView.getCount() > 0);
        return a;
    }

    /**
     * Returns the mount of the first stub stock row matching both location and product id, or -1
     * when none matches, so a missing row is distinguishable from empty stock.
     */
    private int stock(String loc, int pid) {
        for (Object o : stub.data.getJSONArray("stock")) {
            JSONObject st = (JSONObject) o;
            if (st.getString("location").equals(loc) && st.getIntValue("pid") == pid) return st.getIntValue("mount");
        }
        return -1;
    }

    @Test
    public void pickedOrScannedOrderListsItsLines() {
        OutboundActivity a = open(OutboundActivity.class, false);
        // Without AGV the list holds the single order CK260611, whose three lines need 30 pieces
        // in all.
        assertEquals(1, rules(a).getAdapter().getCount());
        assertEquals("CK260611", row(a, 0, 2));
        clickRow(rules(a), 0);
        waitFor(() -> a.mTableView.getCount() == 3);
        assertEquals("CK260611", text(a, R.id.Txt_Bno));
        assertEquals("张三", text(a, R.id.Txt_Rec));
        assertEquals("丙商贸", text(a, R.id.Txt_Cuname));
        assertEquals("已扫描:0/30", text(a, R.id.Txt_Stats));
        assertEquals("603", cell(a, 0, "pid"));
        assertEquals("5", cell(a, 2, "bescan"));
        // the list reopened before any scan: a scanned order number replaces the loaded order
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> a.popup != null);
        // Scanning order 611's SO number while the list is open loads it and closes the popup. The
        // counts stay at 0/30 because no scan had been made yet.
        scan("SO260611");
        waitFor(() -> a.popup == null);
        assertEquals(3, a.mTableView.getCount());
        assertEquals("已扫描:0/30", text(a, R.id.Txt_Stats));
        a.finish();

        OutboundActivity b = open(OutboundActivity.class, false);
        // A fresh screen loads the order straight from a scan without the list, and wd then
        // carries the order id 611.
        scan("SO260611");
        waitFor(() -> b.mTableView.getCount() == 3);
        assertEquals(611, b.wd.getWiid());
        assertEquals("CK260611", text(b, R.id.Txt_Bno));
        assertNull(b.popup);
    }

    @Test
    public void scansCountDownRefuseOverCountKeepBoxesAndUndo() {
        OutboundActivity a = pick(false);
        scan("F06-01-01");
        assertEquals("F06-01-01", text(a, R.id.Edt_Location));
        // A location scan fills the location field, and each TEA scan lowers row 2 by one, from 5
        // to 4.
        scan(TEA);
        waitFor(() -> "4".equals(cell(a, 2, "bescan")));
        // a lot label waits for the next product; a count code raises the last scan from 1 to 4 pieces
        scan("#L601");
        scan("Q4");
        waitFor(() -> "1".equals(cell(a, 2, "bescan")));
        scan(TEA);
        waitFor(() -> "0".equals(cell(a, 2, "bescan")));
        // Row 2 reached 0 at the previous TEA, so this extra scan exceeds the order and is refused
        // with a tip.
        scan(TEA);
        waitFor(() -> text(a, R.id.Txt_Tip).equals("扫描产品超过出库总数量"));

        scan("F06-01-02");
        // Box BX600001 fills row 0's 12 pieces at F06-01-02 and sets bepall to 1, and scanning the
        // same box again is refused.
        scan("BX600001");
        waitFor(() -> "12".equals(cell(a, 0, "bescan")));
        assertEquals("1", cell(a, 0, "bepall"));
        scan("BX600001");
        assertEquals("当前箱号已扫描：BX600001", toast());
        // the watch needs a serial when it goes out
        scan(WATCH);
        waitFor(() -> "0".equals(cell(a, 1, "bescan")));
        // The upload is blocked while the last watch scan lacks its serial, and the SN scan
        // supplies it.
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("上次扫描尚缺1个序列号", toast());
        scan("SN9001");
        waitToast("扫描序列号:9001");

        // Tapping the stats offers an undo, and the negative button accepts it. Only the last scan
        // (the watch) is undone: row 1 goes back to 1 and the total to 5 + 12 = 17 of 30. A second
        // undo is refused.
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("成功撤消最后一次扫描", toast());
        assertEquals("1", cell(a, 1, "bescan"));
        assertEquals("已扫描:17/30", text(a, R.id.Txt_Stats));
        a.findViewById(R.id.Txt_Stats).performClick();
        assertEquals("无法撤消", toast());
    }

    @Test
    public void undoGoesBackToTheRowTheScanTook() {
        OutboundActivity a = pick(true);
        // no location scanned: both rows of 621 take scans, G06-01-01 (row 1) first
        scan("6906000000621");
        waitFor(() -> "2".equals(cell(a, 1, "bescan")));
        // Q3 raises the last scan to 3 pieces, emptying row 1, so the next scan of the same
        // product falls to row 0.
        scan("Q3");
        waitFor(() -> "0".equals(cell(a, 1, "bescan")));
        scan("6906000000621");
        waitFor(() -> "1".equals(cell(a, 0, "bescan")));
        // The undo gives row 0 back exactly the piece the last scan took, from 1 to 2, and leaves
        // row 1 at 0.
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2", cell(a, 0, "bescan"));
        assertEquals("0", cell(a, 1, "bescan"));
    }

    @Test
    public void autoUploadSendsTheLastScansBoxAndExtras() {
        logIn(false);
        // With OutCheck "4" the scan that completes the order triggers the upload with no button
        // press.
        LocalSys.OutCheck = "4";
        OutboundActivity a = Robolectric.buildActivity(OutboundActivity.class).setup().get();
        scan("SO260611");
        waitFor(() -> a.mTableView.getCount() == 3);
        scan(TEA);
        waitFor(() -> "4".equals(cell(a, 2, "bescan")));
        // Q5 turns the last TEA scan into 5 pieces, finishing row 2 at once.
        scan("Q5");
        waitFor(() -> "0".equals(cell(a, 2, "bescan")));
        scan(WATCH);
        waitFor(() -> "0".equals(cell(a, 1, "bescan")));
        scan("SN9001");
        waitToast("扫描序列号:9001");
        scan("BX600001");
        waitFor(() -> "12".equals(cell(a, 0, "bescan")));
        // the last box completes the order and is sent with its box code
        scan("BX600002");
        waitFor(() -> stub.records.containsKey("WmsOut/save"));
        JSONObject rec = stub.records.getJSONArray("WmsOut/save").getJSONObject(0);
        // pk lists both box codes. In ed the two boxes appear under "0" and the watch serial 9001
        // under "1".
        assertEquals(2, rec.getJSONArray("pk").size());
        assertEquals(JSONObject.parseObject("{\"0\":[[\"BX600001\",\"\",\"\"],[\"BX600002\",\"\",\"\"]],\"1\":[[\"\",\"9001\",\"\"]]}"),
                rec.getJSONObject("ed"));
    }

    @Test
    public void agvStationFetchesAndPutsBackShelves() {
        OutboundActivity a = pick(true);
        assertEquals("CK260612", text(a, R.id.Txt_Bno));
        // The station scan sends a locout request for order 612 with location G06-01-01 and
        // quantity 3. The location field then follows the fetched shelf.
        scan("AGV01");
        waitFor(() -> "G06-01-01".equals(text(a, R.id.Edt_Location)));
        assertEquals(JSONObject.parseObject("{\"bar\":\"AGV01\",\"loc\":\"G06-01-01\",\"qty\":\"3\",\"wiid\":\"612\"}"),
                stub.records.getJSONArray("WmsAgv/locout").getJSONObject(0));
        scan("6906000000621");
        waitFor(() -> "2".equals(cell(a, 1, "bescan")));

        // the station holds a shelf: 是 sends it back
        scan("AGV01");
        assertEquals("需要将剩余货物放回原处吗?\n是-放回，否-取新货", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Here the negative button posts a second locout with back "1". The wait also covers the
        // waiting dialog closing before the next scan.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> stub.records.getJSONArray("WmsAgv/locout").size() == 2 && !LocalSys.waitingDialog.isShowing());
        assertEquals("1", stub.records.getJSONArray("WmsAgv/locout").getJSONObject(1).getString("back"));
        // the station is free again: the next shelf comes
        scan("AGV01");
        // With the station free, the next fetch brings G06-01-02 with quantity 2.
        waitFor(() -> "G06-01-02".equals(text(a, R.id.Edt_Location)));
        assertEquals("2", stub.records.getJSONArray("WmsAgv/locout").getJSONObject(2).getString("qty"));
        // 否 forgets the shelf and asks for new goods, but none are left
        scan("AGV01");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已经没有待取的货物了", toast());
        assertEquals(3, stub.records.getJSONArray("WmsAgv/locout").size());
    }

    @Test
    public void partPickConfirmedUploadIsRecordedAndLowersStock() {
        OutboundActivity a = pick(false);
        ((EditText) a.findViewById(R.id.Edt_Mk)).setText("急件");
        scan("F06-01-02");
        scan("BX600001");
        waitFor(() -> "12".equals(cell(a, 0, "bescan")));
        // A partial pick asks for confirmation before uploading, and the negative button confirms.
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("拣货尚未完成，\n确定上传数据？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> stub.records.containsKey("WmsOut/save") && !LocalSys.waitingDialog.isShowing());
        JSONObject rec = stub.records.getJSONArray("WmsOut/save").getJSONObject(0);
        // The d row holds product, location, pieces and a last value matching the row's bepall of
        // 1, and the box goes into pk and ed.
        assertEquals(JSONArray.parseArray("[[\"603\",\"F06-01-02\",12,1]]"), rec.getJSONArray("d"));
        assertEquals(JSONArray.parseArray("[\"BX600001\"]"), rec.get("pk"));
        assertEquals(JSONObject.parseObject("{\"0\":[[\"BX600001\",\"\",\"\"]]}"), rec.getJSONObject("ed"));
        assertEquals("急件", rec.getString("mk"));
        // Stock of 603 at F06-01-02 is read back after the upload and now stands at 36.
        assertEquals(36, stock("F06-01-02", 603));
        // part of the order is left: the user is asked whether to clear
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("出库单尚有18件未拣货"));
        // Clearing empties the table and reopens the order list, which still holds one order.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, a.mTableView.getCount());
        waitFor(() -> a.popup != null && rules(a).getAdapter().getCount() == 1);
    }

    @Test
    public void outCheckBitsRefuseOrUploadByThemselves() {
        logIn(false);
        // With OutCheck "2" an incomplete pick is refused with a toast, and no WmsOut/save request
        // reaches stub.
        LocalSys.OutCheck = "2";
        OutboundActivity a = pick(show(OutboundActivity.class));
        scan("F06-01-01");
        scan(TEA);
        waitFor(() -> "4".equals(cell(a, 2, "bescan")));
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("拣货未完成，禁止上传", toast());
        assertFalse(stub.records.containsKey("WmsOut/save"));
        a.finish();

        // bit 4: no list at start; the last piece uploads the order
        logIn(true);
        LocalSys.OutCheck = "4";
        OutboundActivity b = Robolectric.buildActivity(OutboundActivity.class).setup().get();
        assertNull(b.popup);
        scan("CK260612");
        waitFor(() -> b.mTableView.getCount() == 2);
        scan("G06-01-01");
        scan("6906000000621");
        waitFor(() -> "2".equals(cell(b, 1, "bescan")));
        scan("Q3");
        waitFor(() -> "0".equals(cell(b, 1, "bescan")));
        scan("G06-01-02");
        scan("6906000000621");
        waitFor(() -> "1".equals(cell(b, 0, "bescan")));
        scan("6906000000621");
        waitFor(() -> stub.records.containsKey("WmsOut/save") && b.mTableView.getCount() == 0);
        // Both G06 rows go out in one upload, the G06-01-02 row first, and stock of 621 at
        // G06-01-01 ends at 7.
        assertEquals(JSONArray.parseArray("[[\"621\",\"G06-01-02\",2,0],[\"621\",\"G06-01-01\",3,0]]"),
                stub.records.getJSONArray("WmsOut/save").getJSONObject(0).getJSONArray("d"));
        assertEquals(7, stock("G06-01-01", 621));
        assertNull(b.popup);
    }
}
