/*
 * Tests the box-in screen with Robolectric against the stub's data. Each test logs in, builds a
 * CbInActivity, may pick an order from the tabbed popup, and scans location and box codes through
 * the scan helper. Every accepted box leaves one WmsCbIn/save record in the stub, and the tests
 * read those records along with the table, text views and toasts. Boxes share a pcid until
 * Base_Action restarts the screen, after which the next save carries a new one. A box the server
 * refuses is freed and may be sent again.
 */
package com.syrizo.wms;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class CbInActivityTest extends AppTestBase {

    private CbInActivity open() {
        login("admin", "123456");
        return Robolectric.buildActivity(CbInActivity.class).setup().get();
    }

    /**
     * The order list inside the popup; it can be read only while a.popup is non-null.
     */
    private ListView orders(CbInActivity a) {
        return a.popup.getContentView().findViewById(R.id.Pop_Rule_List);
    }

    /** Opens the order list on tab (0 采购入库, 1 退货入库) and picks its first order. */
    private void pick(CbInActivity a, int tab) {
        a.findViewById(R.id.Txt_Cuname).performClick();
        waitFor(() -> a.popup != null && orders(a).getAdapter().getCount() > 0);
        // Switching tab reloads the list, so the helper waits again before picking row 0.
        if (tab > 0) {
            ((TabLayout) a.popup.getContentView().findViewById(R.id.Tab_Rule)).getTabAt(tab).select();
            waitFor(() -> orders(a).getAdapter().getCount() > 0);
        }
        clickRow(orders(a), 0);
    }

    /**
     * Waits until the stats show the given box count and the tip reports success, so the save's
     * reply has been applied. A refused box never meets this condition.
     */
    private void scanBox(CbInActivity a, String code, int boxes) {
        scan(code);
        waitFor(() -> text(a, R.id.Txt_Stats).startsWith("已扫描:" + boxes + "箱") && text(a, R.id.Txt_Tip).startsWith("成功扫描"));
    }

    /**
     * Null until the first save reaches the stub.
     */
    private JSONArray saves() {
        return stub.records.getJSONArray("WmsCbIn/save");
    }

    @Test
    public void picksAnOrderFromTheTabbedList() {
        CbInActivity a = open();
        a.findViewById(R.id.Txt_Cuname).performClick();
        // The first tab lists one order. Each item is a JSONArray whose index 1 holds the order
        // number.
        waitFor(() -> a.popup != null && orders(a).getAdapter().getCount() == 1);
        assertEquals("CBI2601", ((JSONArray) orders(a).getAdapter().getItem(0)).getString(1));
        ((TabLayout) a.popup.getContentView().findViewById(R.id.Tab_Rule)).getTabAt(1).select();
        // The wait also checks the number, so the old list's count of one can't pass early.
        waitFor(() -> orders(a).getAdapter().getCount() == 1 && ((JSONArray) orders(a).getAdapter().getItem(0)).getString(1).equals("CBR2601"));
        clickRow(orders(a), 0);
        // Picking closes the popup and fills the header from the order: its number, its source and
        // 应扫 with the count to scan.
        assertNull(a.popup);
        assertEquals("CBR2601", text(a, R.id.Txt_Bno));
        assertEquals("RT-902", text(a, R.id.Txt_Src));
        assertEquals("应扫2", text(a, R.id.Txt_Cuname));
    }

    @Test
    public void scansLocationThenBoxesOneRowPerModelAndRefusesARepeat() {
        CbInActivity a = open();
        pick(a, 0);
        // A location code is taken on the screen itself: the tip shows it at once, and later saves
        // carry it as pos.
        scan("A01-01-02");
        assertEquals("货位：A01-01-02", text(a, R.id.Txt_Tip));
        // CB900001 and CB900002 are both 小号周转箱 and share row 0, while CB900003 is a second model
        // on row 1.
        scanBox(a, "CB900001", 1);
        scanBox(a, "CB900003", 2);
        scanBox(a, "CB900002", 3);
        assertEquals("已扫描:3箱/2箱型", text(a, R.id.Txt_Stats));
        // Row 0's qty counts its two boxes, and its cbno shows the latest box scanned.
        assertEquals("2", a.mTableView.getValue(0, "qty"));
        assertEquals("小号周转箱", a.mTableView.getValue(0, "model"));
        assertEquals("CB900002", a.mTableView.getValue(0, "cbno"));
        assertEquals("1", a.mTableView.getValue(1, "qty"));
        assertEquals("2", text(a, R.id.Txt_Sns));
        assertEquals("应扫4", text(a, R.id.Txt_Cuname));
        // There is one save per box, each with the picked order's oid 901, the scanned location
        // and a single shared pcid.
        assertEquals(3, saves().size());
        assertEquals("901", saves().getJSONObject(0).getString("oid"));
        assertEquals("A01-01-02", saves().getJSONObject(2).getString("pos"));
        assertEquals(saves().getJSONObject(0).getString("pcid"), saves().getJSONObject(2).getString("pcid"));
        // The stub marks a saved box as in stock.
        assertEquals(1, stub.find("cbboxes", "cbno", "CB900002").getIntValue("instock"));

        // A repeat is refused on the screen, shown as both tip and toast, and nothing is sent.
        scan("CB900001");
        assertEquals("重复扫描", text(a, R.id.Txt_Tip));
        assertEquals("重复扫描", toast());
        assertEquals(3, saves().size());
    }

    @Test
    public void sendsTheRemarkOnceTheBatchHasAPcid() {
        CbInActivity a = open();
        EditText remark = a.findViewById(R.id.Edt_remark);
        // A remark typed before any scan goes with the first save and becomes the new batch's
        // mark.
        remark.setText("首批");
        scanBox(a, "CB900001", 1);
        String pcid = saves().getJSONObject(0).getString("pcid");
        assertEquals("首批", stub.find("cbbatches", "pcid", pcid).getString("mark"));
        remark.setText("箱体有破损");
        // Once a pcid exists, the send action posts the new remark to WmsCbIn/exsave under that
        // pcid.
        remark.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> text(a, R.id.Txt_Tip).equals("保存成功"));
        assertEquals(pcid, stub.records.getJSONArray("WmsCbIn/exsave").getJSONObject(0).getString("pcid"));
        assertEquals("箱体有破损", stub.find("cbbatches", "pcid", pcid).getString("mark"));
    }

    @Test
    public void restartEmptiesTheScreenAndOpensANewBatch() {
        CbInActivity a = open();
        pick(a, 0);
        scan("A01-01-01");
        scanBox(a, "CB900001", 1);
        // Restart clears the table, the counters, the order, the location and the box count.
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals(0, a.mTableView.getCount());
        assertEquals("已扫描:0箱/0箱型", text(a, R.id.Txt_Stats));
        assertEquals("选择订单", text(a, R.id.Txt_Cuname));
        assertEquals("", text(a, R.id.Edt_Location));
        assertEquals("0", text(a, R.id.Txt_Sns));
        scanBox(a, "CB900002", 1);
        // With no order picked, the next box gets a new pcid and an empty oid and pos.
        assertFalse(saves().getJSONObject(0).getString("pcid").equals(saves().getJSONObject(1).getString("pcid")));
        assertEquals("", saves().getJSONObject(1).getString("oid"));
        assertEquals("", saves().getJSONObject(1).getString("pos"));
        // After a scan with no order picked, Txt_Cuname is empty instead of 选择订单.
        assertEquals("", text(a, R.id.Txt_Cuname));
    }

    @Test
    public void refusedSaveFreesItsBoxButKeepsConfirmedOnesAndLocksTheOrderList() {
        CbInActivity a = open();
        // Tab 1 is the return-order list.
        pick(a, 1);
        scanBox(a, "CB900003", 1);
        // a box already in stock: the server refuses it, and it may be scanned again
        scan("CB900011");
        waitToast("周转箱已在库：CB900011");
        // The refused box is not counted. A second scan of it reaches the server again and gets
        // the same message, not 重复扫描.
        assertEquals("已扫描:1箱/1箱型", text(a, R.id.Txt_Stats));
        scan("CB900011");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("周转箱已在库：CB900011"));
        // CB900003 was accepted, so its repeat is stopped on the screen, and only its own save is
        // recorded.
        scan("CB900003");
        assertEquals("重复扫描", text(a, R.id.Txt_Tip));
        assertEquals(1, saves().size());
        // with boxes scanned, the order list no longer opens
        a.findViewById(R.id.Txt_Cuname).performClick();
        // The condition is already true, so this is one pass of the wait helper before popup is
        // checked.
        waitFor(() -> true);
        assertNull(a.popup);
    }

    @Test
    public void aSaveReplyThatComesAfterARestartStaysOutOfTheNewBatch() {
        CbInActivity a = open();
        // the reply waits on the main looper, which runs only after the restart
        ((EditText) a.findViewById(R.id.Edt_Barcode)).setText("CB900001");
        a.findViewById(R.id.Btn_Query).performClick();
        a.findViewById(R.id.Base_Action).performClick();
        // saves() turns non-null once the late reply's save has reached the stub.
        waitFor(() -> saves() != null);
        scanBox(a, "CB900002", 1);
        // The late reply's box stays out of the table: only the new scan shows, and its save has a
        // different pcid.
        assertEquals(1, a.mTableView.getCount());
        assertEquals("CB900002", a.mTableView.getValue(0, "cbno"));
        assertFalse(saves().getJSONObject(0).getString("pcid").equals(saves().getJSONObject(1).getString("pcid")));
    }
}
