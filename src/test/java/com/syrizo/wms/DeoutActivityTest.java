/*
 * Tests the reverse-outbound screen. It loads an outbound order, checks each product scan against
 * the order's remaining quantity in units, and sends the scanned rows back into stock once every
 * row has a location. openWith851 logs in and picks order 851 from the popup list. left reads the
 * screen's private pidBuff map, which tracks the remaining units per product id as scans, undos
 * and edits change it. Uploads are checked through the records the server stub keeps under
 * WmsDeout/save and through its stock data.
 */
package com.syrizo.wms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.syrizo.wms.InventoryActivityTest.list;
import static com.syrizo.wms.InventoryActivityTest.rows;
import static com.syrizo.wms.InventoryActivityTest.stats;
import static com.syrizo.wms.InventoryActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeoutActivityTest extends AppTestBase {
    /**
     * Product barcodes: P811 and P812 are on order 851, and P813 is not.
     */
    private static final String P811 = "6981000000018", P812 = "6981000000025", P813 = "6981000000032";

    /**
     * Kept so a test can pause the first screen before building a second one that takes the next
     * scan.
     */
    private ActivityController<DeoutActivity> ctl;

    /** Opens the screen and picks order 851 (811: 24+12 units, 812: 30) from the list. */
    private DeoutActivity openWith851() {
        login("admin", "123456");
        ctl = Robolectric.buildActivity(DeoutActivity.class).setup();
        DeoutActivity a = ctl.get();
        tap(a, R.id.Txt_Cuname);
        waitFor(() -> rows(a) == 2);
        clickRow(list(a), 0);
        waitFor(() -> text(a, R.id.Txt_Bno).equals("OUT0851"));
        return a;
    }

    /**
     * Reads the remaining units per product id by reflection and copies them into a TreeMap, so
     * the string is sorted by key and stable for assertEquals, e.g. "{811=36, 812=30}".
     */
    private static String left(DeoutActivity a) throws Exception {
        Field f = DeoutActivity.class.getDeclaredField("pidBuff");
        f.setAccessible(true);
        return new java.util.TreeMap<>((java.util.Map<?, ?>) f.get(a)).toString();
    }

    /**
     * Scans code and waits until the stats line reads after, so the next assertion sees the scan
     * applied.
     */
    private static void scanPd(DeoutActivity a, String code, String after) {
        scan(code);
        waitFor(() -> stats(a).equals(after));
    }

    @Test
    public void picksOrScansAnOrderAndLoadsItsQuantities() throws Exception {
        DeoutActivity a = openWith851();
        assertEquals("SH0851", text(a, R.id.Txt_Sbno));
        assertEquals("张三", text(a, R.id.Txt_Rec));
        assertEquals("八一食品", text(a, R.id.Txt_Cuname));
        // Product 811 starts at 24 + 12 = 36 units, and 812 at 30.
        assertEquals("{811=36, 812=30}", left(a));
        assertNull(a.popup);

        ctl.pause();    // its scanner stops listening
        DeoutActivity b = Robolectric.buildActivity(DeoutActivity.class).setup().get();
        scan("SH0852");     // unparsed: sent as iono, matching the ship number
        waitFor(() -> text(b, R.id.Txt_Bno).equals("OUT0852"));
        assertEquals("李四", text(b, R.id.Txt_Rec));
        assertEquals("{812=20}", left(b));
    }

    @Test
    public void scansProductsThenALocationAndUndoes() throws Exception {
        DeoutActivity a = openWith851();
        scanPd(a, P811, "已扫描:1件,1项");
        assertEquals("饼干", ((TextView) a.findViewById(R.id.Pd_Info).findViewWithTag("name")).getText().toString());
        scanPd(a, P812, "已扫描:2件,2项");
        // One piece of 811 takes 6 units (36 → 30) and one piece of 812 takes 10 (30 → 20).
        assertEquals("{811=30, 812=20}", left(a));

        tap(a, R.id.Txt_Stats);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("成功撤消最后一次扫描", toast());
        assertEquals("已扫描:1件,1项", stats(a));
        // The undo gave back only the last scan, which was 812's 10 units.
        assertEquals("{811=30, 812=30}", left(a));

        // The location scan fills the unplaced row and clears the product panel.
        scan("C08-01-01");
        assertEquals("C08-01-01", a.mTableView.getValue(0, "location"));
        assertEquals("", ((TextView) a.findViewById(R.id.Pd_Info).findViewWithTag("name")).getText().toString());
        // located scans are final
        tap(a, R.id.Txt_Stats);
        assertEquals("无法撤消", toast());
    }

    @Test
    public void quantitiesAreCheckedInUnitsAndEditsAreCheckedAgain() throws Exception {
        DeoutActivity a = openWith851();
        scanPd(a, P811, "已扫描:1件,1项");
        scanPd(a, "Q5", "已扫描:5件,1项");      // the count code rewrites the last scan: 5 x 6 units
        scanPd(a, P811, "已扫描:6件,1项");
        // The scans were 1 piece, rewritten to 5, then 1 more, for 6 pieces of 6 units each: 36 −
        // 36 = 0 left.
        assertEquals("{811=0, 812=30}", left(a));
        scan(P811);
        // With nothing left, one more piece of 6 units is refused with the excess in the message.
        // P813 is refused because it is not on the order. Neither refusal changes the count.
        waitToast("产品扫描数量超过出库清单6件");
        scan(P813);
        waitToast("当前产品未在出库清单中");
        assertEquals("已扫描:6件,1项", stats(a));

        // a hand edit of the last scan to 7 pieces (42 units, 6 left) is refused and keeps it
        EditText mount = a.findViewById(R.id.Pd_Info).findViewWithTag("mount");
        mount.setText("7");
        // The message reports the excess of 42 − 6 = 36 units, and the field falls back to 1.
        assertEquals("产品扫描数量超过出库清单36件", toast());
        assertEquals("已扫描:6件,1项", stats(a));
        assertEquals("{811=0, 812=30}", left(a));
        assertEquals("1", mount.getText().toString());
        // an edit to 0 drops it
        mount.setText("0");
        // Dropping the last 1-piece scan leaves the 5-piece one.
        assertEquals("已扫描:5件,1项", stats(a));

        // after a location the same product starts a new row
        scan("C08-01-01");
        scanPd(a, P811, "已扫描:6件,2项");
        // The new row has no location yet.
        assertEquals("", a.mTableView.getValue(1, "location"));
    }

    @Test
    public void uploadNeedsLocationsTakesStockBackOrAsks() throws Exception {
        DeoutActivity a = openWith851();
        scanPd(a, P811, "已扫描:1件,1项");
        tap(a, R.id.Base_Action);
        // Upload is refused while any row lacks a location.
        assertEquals("当前有货物尚未上架，禁止上传！", toast());
        scan("C08-01-01");
        tap(a, R.id.Base_Action);
        waitToast("成功执行反出库作业");
        assertEquals("已扫描:0件,0项", stats(a));
        assertEquals("", text(a, R.id.Txt_Bno));
        JSONObject back = stub.records.getJSONArray("WmsDeout/save").getJSONObject(0);
        // Each d row holds the product id, the location, 1 piece, its 6 units, four empty fields
        // and the barcode; done is true for an executed take-back.
        assertEquals("[[\"811\",\"C08-01-01\",\"1\",\"6\",\"\",\"\",\"\",\"\",\"6981000000018\"]]", back.getString("d"));
        assertTrue(back.getBooleanValue("done"));
        JSONObject stock = null;
        for (Object o : stub.data.getJSONArray("stock"))
            if (((JSONObject) o).getIntValue("pid") == 811) stock = (JSONObject) o;
        assertEquals("C08-01-01", stock.getString("location"));
        // The stub's stock now holds those 6 units of 811 at C08-01-01.
        assertEquals(6, stock.getIntValue("mount"));
        // picked from the list, so the list comes back
        waitFor(() -> rows(a) == 2);

        a.hidePop();
        scan("CR0851");     // parsed by the customer's rule, sent as crno
        waitFor(() -> text(a, R.id.Txt_Bno).equals("OUT0851"));
        // After 6 units went back, order 851 now leaves 36 − 6 = 30 units of 811.
        assertEquals("{811=30, 812=30}", left(a));
        scanPd(a, P812, "已扫描:1件,1项");
        // The server does not know location Z99-99-99, so the upload below is saved but not
        // executed.
        scan("Z99-99-99");
        tap(a, R.id.Base_Action);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The failure vibrates for 500 ms and asks whether to clear the saved data.
        assertEquals(500, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("货位不存在：Z99-99-99\n数据已保存，未执行反出库\n需要清空已上传的数据吗？",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The second save record carries done false.
        assertFalse(stub.records.getJSONArray("WmsDeout/save").getJSONObject(1).getBooleanValue("done"));
        // The negative button clears the table and the order header.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("已扫描:0件,0项", stats(a));
        assertEquals("", text(a, R.id.Txt_Bno));
        assertNull(a.popup);
        // nothing was taken back for it
        tap(a, R.id.Txt_Cuname);
        waitFor(() -> rows(a) == 2);
        clickRow(list(a), 0);
        waitFor(() -> text(a, R.id.Txt_Bno).equals("OUT0851"));
        // Product 812 is still at 30, so the failed upload took nothing back.
        assertEquals("{811=30, 812=30}", left(a));
    }
}
