/*
 * Tests the box-out screen with Robolectric against the stub's data. Each test logs in, builds a
 * CbOutActivity and, through pick, takes the single order in the popup. That order's table has one
 * row per box model, with the count to scan (bescan) and the count scanned (qty). Scanned boxes
 * are saved one at a time to WmsCbOut/save. The server may refuse a box that is over its model's
 * count or not in stock, and a refused box is freed for another try. Base_Action restarts with a
 * new pcid, and a later pick of the same order shows what earlier batches already took out.
 */
package com.syrizo.wms;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class CbOutActivityTest extends AppTestBase {

    private CbOutActivity open() {
        login("admin", "123456");
        return Robolectric.buildActivity(CbOutActivity.class).setup().get();
    }

    private void pick(CbOutActivity a) {
        a.findViewById(R.id.Txt_Cuname).performClick();
        // The stub offers exactly one order, and picking it loads two box-model rows.
        waitFor(() -> a.popup != null && ((ListView) a.popup.getContentView().findViewById(R.id.Pop_Rule_List)).getAdapter().getCount() == 1);
        clickRow(a.popup.getContentView().findViewById(R.id.Pop_Rule_List), 0);
        waitFor(() -> a.mTableView.getCount() == 2);
    }

    private void scanBox(CbOutActivity a, String code, int boxes) {
        scan(code);
        // Returns only for a box the server accepted, since a refusal never shows the success tip
        // or the new count.
        waitFor(() -> text(a, R.id.Txt_Stats).startsWith("已扫描:" + boxes + "箱") && text(a, R.id.Txt_Tip).startsWith("成功扫描"));
    }

    private JSONArray saves() {
        return stub.records.getJSONArray("WmsCbOut/save");
    }

    @Test
    public void pickedOrderListsItsBoxModels() {
        CbOutActivity a = open();
        pick(a);
        assertNull(a.popup);
        // The order fills the header, and each model row starts at qty 0 against its bescan; the
        // small-box row wants one box.
        assertEquals("CBO2601", text(a, R.id.Txt_Bno));
        assertEquals("SO-903", text(a, R.id.Txt_Src));
        assertEquals("应扫2", text(a, R.id.Txt_Cuname));
        assertEquals("小号周转箱", a.mTableView.getValue(0, "model"));
        assertEquals("0", a.mTableView.getValue(0, "qty"));
        assertEquals("1", a.mTableView.getValue(0, "bescan"));
        assertEquals("大号周转箱", a.mTableView.getValue(1, "model"));
    }

    @Test
    public void scannedBoxesAreCountedAgainstTheOrder() {
        CbOutActivity a = open();
        pick(a);
        // A box lands on the row of its model, not in scan order: CB900013 goes to row 1 (大号) and
        // CB900011 to row 0 (小号).
        scanBox(a, "CB900013", 1);
        assertEquals("1", a.mTableView.getValue(1, "qty"));
        assertEquals("CB900013", a.mTableView.getValue(1, "cbno"));
        assertEquals("0", a.mTableView.getValue(0, "qty"));
        scanBox(a, "CB900011", 2);
        assertEquals("1", a.mTableView.getValue(0, "qty"));
        assertEquals("已扫描:2箱/2箱型", text(a, R.id.Txt_Stats));
        // Scans add no rows, so the table keeps the order's two models.
        assertEquals(2, a.mTableView.getCount());
        // Saves carry the order's oid 903, and the stub marks a box taken out as no longer in
        // stock.
        assertEquals("903", saves().getJSONObject(0).getString("oid"));
        assertEquals(0, stub.find("cbboxes", "cbno", "CB900011").getIntValue("instock"));
    }

    @Test
    public void refusesBoxesOverTheOrderOrNotInStockAndFreesThem() {
        CbOutActivity a = open();
        pick(a);
        scanBox(a, "CB900011", 1);
        // Row 0 already has its one small box, so the server refuses CB900012 and qty stays at 1.
        scan("CB900012");
        waitToast("超出订单数量：小号周转箱");
        assertEquals("1", a.mTableView.getValue(0, "qty"));
        // CB900001 is refused because it is not in stock.
        scan("CB900001");
        waitToast("周转箱不在库：CB900001");
        // refused boxes are not kept as scanned: a second try goes to the server again
        scan("CB900012");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("超出订单数量：小号周转箱"));
        // The accepted CB900011 is stopped on the screen as a repeat, so only its save exists.
        scan("CB900011");
        assertEquals("重复扫描", text(a, R.id.Txt_Tip));
        assertEquals(1, saves().size());
    }

    @Test
    public void sendsTheRemarkForTheBatch() {
        CbOutActivity a = open();
        EditText remark = a.findViewById(R.id.Edt_remark);
        remark.setText("出库备注");
        // no pcid yet: the send action does nothing
        remark.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The condition is already true: one pass of the wait helper before checking that no
        // exsave was recorded.
        waitFor(() -> true);
        assertNull(stub.records.get("WmsCbOut/exsave"));
        // After the first accepted box there is a pcid, so the send action posts the remark with
        // it.
        scanBox(a, "CB900012", 1);
        remark.setText("司机张三");
        remark.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> text(a, R.id.Txt_Tip).equals("保存成功"));
        String pcid = saves().getJSONObject(0).getString("pcid");
        assertEquals("司机张三", stub.records.getJSONArray("WmsCbOut/exsave").getJSONObject(0).getString("mark"));
        assertEquals("司机张三", stub.find("cbbatches", "pcid", pcid).getString("mark"));
    }

    @Test
    public void restartEmptiesTheTableAndTheNextOrderShowsWhatIsDone() {
        CbOutActivity a = open();
        pick(a);
        scanBox(a, "CB900013", 1);
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals(0, a.mTableView.getCount());
        assertEquals("已扫描:0箱/0箱型", text(a, R.id.Txt_Stats));
        assertEquals("选择订单", text(a, R.id.Txt_Cuname));
        // On picking the same order after a restart, the box taken out in the earlier batch still
        // counts: 应扫 falls to 1 and row 1 shows qty 1.
        pick(a);
        assertEquals("应扫1", text(a, R.id.Txt_Cuname));
        assertEquals("1", a.mTableView.getValue(1, "qty"));
        scanBox(a, "CB900011", 1);
        // The stats count only this batch's boxes, over the order's two models, and the new save
        // has a different pcid.
        assertEquals("已扫描:1箱/2箱型", text(a, R.id.Txt_Stats));
        assertNotEquals(saves().getJSONObject(0).getString("pcid"), saves().getJSONObject(1).getString("pcid"));
    }

    @Test
    public void aSaveReplyThatComesAfterARestartStaysOutOfTheNewBatch() {
        CbOutActivity a = open();
        // the reply waits on the main looper, which runs only after the restart
        ((EditText) a.findViewById(R.id.Edt_Barcode)).setText("CB900013");
        a.findViewById(R.id.Btn_Query).performClick();
        a.findViewById(R.id.Base_Action).performClick();
        // Non-null once the late CB900013 save is recorded.
        waitFor(() -> saves() != null);
        scanBox(a, "CB900011", 1);
        // Only the new batch's box is in the table.
        assertEquals(1, a.mTableView.getCount());
        assertEquals("CB900011", a.mTableView.getValue(0, "cbno"));
        assertNotEquals(saves().getJSONObject(0).getString("pcid"), saves().getJSONObject(1).getString("pcid"));
    }
}
