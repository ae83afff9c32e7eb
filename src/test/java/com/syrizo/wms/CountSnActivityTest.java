/*
 * Drives the serial-number counting screen through scans, hand edits, undo and upload, and checks
 * the table rows, the piece counter scn and the stats line. Each test except the first picks the
 * counting customer through start(). It then feeds codes with scan and waits for scn or a toast
 * before asserting, because the screen applies each scan asynchronously.
 */
package com.syrizo.wms;

import android.content.DialogInterface;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CountSnActivityTest extends InfoVerifyTestBase {
    private CountSnActivity a;

    /**
     * Opens the screen and picks the counting customer from its popup; the tests call this before
     * their first scan.
     */
    private void start() {
        a = open(CountSnActivity.class);
        pick(a, "序号点数客户");
    }

    /** Scans code and waits until the number of scanned pieces is n. */
    private void scanTo(String code, int n) {
        scan(code);
        waitFor(() -> a.scn == n);
    }

    @Test
    public void picksACustomerOfTheDepot() {
        a = open(CountSnActivity.class);
        waitFor(() -> row(a, "序号点数客户") >= 0);
        assertEquals(-1, row(a, "自动仓客户"));
        pick(a, "序号点数客户");
        assertEquals("序号点数客户", text(a, R.id.Txt_Cuname));
        assertEquals(50, a.wd.getCuid());
    }

    @Test
    public void scansMergeIntoTheLastRowOnTheSameProduct() {
        start();
        // The first two scans of the same product merge into one row. The box label then adds 2
        // more pieces to that row (2 → 4), and a repeat of the box is refused with a toast.
        scanTo("6905000000028", 1);
        scanTo("6905000000028", 2);
        scanTo("BX500001", 4);
        assertEquals(1, a.mTableView.getCount());
        assertEquals("4", a.mTableView.getValue(0, "mount"));
        scan("BX500001");
        waitToast("当前箱号已扫描：BX500001");
        scanTo("6905000000011", 5);
        assertEquals("蓝牙音箱", a.mTableView.getValue(1, "name"));
        assertEquals("已扫描:5件,2项", text(a, R.id.Txt_Stats));
    }

    @Test
    public void serialAndPinLabelsGoOntoTheLastRow() {
        start();
        // The *2 suffix counts two pieces in one scan, so scn goes straight from 0 to 2.
        scanTo("6905000000011*2", 2);
        scan("S500001");
        waitToast("扫描序列号:S500001");
        scan("PIN1234");
        waitToast("扫描验证码:1234");
        // The PIN label lands in the row's _bar column with its prefix stripped, so PIN1234
        // becomes 1234.
        assertEquals("验证码:1234", a.mTableView.getValue(0, "_bar"));
        scan("S500001");
        waitToast("序列号重复扫描:S500001");
        scan("S500002");
        waitToast("S500002");
        // a third serial on a row of two pieces raises its count
        scanTo("S500003", 3);
        assertEquals("3", a.mTableView.getValue(0, "mount"));
    }

    @Test
    public void editingTheMountRewritesTheLastScanAndUndoTakesItBack() {
        start();
        scanTo("6905000000028", 1);
        scanTo("6905000000028", 2);
        ((EditText) a.findViewById(R.id.Edt_Mount)).setText("5");
        // Typing 5 replaces the last scan of 1 piece, so the row goes from 2 to 1 + 5 = 6. Each
        // undo below removes one scan: first the 5, leaving 1, then the remaining 1, leaving no
        // rows.
        assertEquals("6", a.mTableView.getValue(0, "mount"));
        assertEquals("已扫描:6件,1项", text(a, R.id.Txt_Stats));
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", a.mTableView.getValue(0, "mount"));
        a.findViewById(R.id.Txt_Stats).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, a.mTableView.getCount());
        assertEquals("已扫描:0件,0项", text(a, R.id.Txt_Stats));
    }

    @Test
    public void uploadSendsRowsAndExtras() {
        start();
        a.findViewById(R.id.Base_Action).performClick();
        // Upload with an empty table is refused with a toast.
        assertEquals("请先扫描产品", toast());
        scanTo("6905000000028", 1);
        scanTo("6905000000011", 2);
        scan("S500001");
        waitToast("S500001");
        // a second serial raises the row to 2 pieces
        scanTo("S500002", 3);
        a.findViewById(R.id.Base_Action).performClick();
        waitToast("成功上传数据");
        JSONObject up = stub.records.getJSONArray("WmsCount/index").getJSONObject(0);
        assertEquals(50, up.getIntValue("cuid"));
        // Each d row starts with the barcode and then the piece count. Serials go into ed, keyed
        // by row position; "1" is the second row, whose two serials raised it to 2 pieces.
        assertEquals("[[\"6905000000028\",\"1\",\"10\",\"501\",\"0\",\"\",\"\"],[\"6905000000011\",\"2\",\"1\",\"500\",\"0\",\"\",\"\"]]",
                up.getJSONArray("d").toJSONString());
        assertEquals("{\"1\":[[\"\",\"S500001\",\"\"],[\"\",\"S500002\",\"\"]]}", up.getJSONObject("ed").toJSONString());
        assertEquals(0, a.mTableView.getCount());
    }

    @Test
    public void aSerialProductNeedsItsSerialsBeforeTheNextProduct() {
        start();
        scan("S500001");
        waitToast("请先扫描产品");
        scanTo("6905000000011", 1);
        // The serial product scanned last still lacks one serial, so the next product is refused
        // and no row is added until S500001 fills it.
        scan("6905000000028");
        waitToast("上次扫描尚缺1个序列号");
        assertEquals(1, a.mTableView.getCount());
        scan("S500001");
        waitToast("扫描序列号");
        scanTo("6905000000028", 2);
        assertNull(a.popup);
    }
}
