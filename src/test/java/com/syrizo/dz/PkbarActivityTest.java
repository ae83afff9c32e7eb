/*
 * Drives PkbarActivity, which gathers scanned product codes into a list and uploads them as one
 * assembly when a box code is scanned. open is shared with PkboxActivityTest: it builds the
 * screen, waits for the customer picker it shows at start and clicks the wanted customer. scanPd
 * waits for each scan's effect. Results are checked against the list rows, Txt_Stats, toasts and
 * the ShllPack/pkbar bodies in stub.
 */
package com.syrizo.dz;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.AppTestBase;
import com.syrizo.wms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PkbarActivityTest extends AppTestBase {

    /** Opens the screen and picks customer cuid from the list it loads at once. */
    static <T extends android.app.Activity> T open(Class<T> cls, String cuid) {
        T a = Robolectric.buildActivity(cls).setup().get();
        // The screen shows the picker on its own, so the test waits for it instead of clicking
        // anything.
        waitFor(() -> popup() != null && popup().isShowing());
        ListView list = popup().getContentView().findViewById(R.id.Pop_Rule_List);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // A null cuid leaves the picker open for the test to use.
        if (cuid == null) return a;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Column 0 of a customer row holds its id; the first matching row is clicked.
            if (((JSONArray) list.getAdapter().getItem(i)).getString(0).equals(cuid)) {
                clickRow(list, i);
                return a;
            }
        }
        throw new AssertionError("no customer " + cuid);
    }

    static PopupWindow popup() {
        // Reads Robolectric's latest popup window rather than BaseActivity's field, so it works
        // for any Activity class.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private PkbarActivity a;

    private ListView list() {
        return a.findViewById(R.id.Pkbar_Scan_List);
    }

    /** Scans a product and waits for the list to grow, or for a toast. */
    private void scanPd(String code) {
        // A scan can grow the list, merge into an existing row and change only Txt_Stats, or be
        // refused with a toast. The count and stats are taken beforehand so the wait can tell
        // these cases apart.
        int n = list().getAdapter().getCount();
        String stats = text(a, R.id.Txt_Stats);
        // Clearing earlier toasts keeps an old one from ending the wait.
        ShadowToast.reset();
        scan(code);
        waitFor(() -> list().getAdapter().getCount() > n || !stats.equals(text(a, R.id.Txt_Stats)) || !toast().isEmpty());
    }

    private static String inDays(int days) {
        // The long multiplier keeps the product from overflowing int: 25 days is 2,160,000,000 ms,
        // which is above Integer.MAX_VALUE (2,147,483,647).
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    @Test
    public void pickCustomerFromList() {
        login("admin", "123456");
        a = open(PkbarActivity.class, null);
        ListView custs = popup().getContentView().findViewById(R.id.Pop_Rule_List);
        // the depot's customers only (112 is in depot 2)
        assertEquals(depotCustomers(), custs.getAdapter().getCount());
        clickRow(custs, 2);
        assertEquals("大众成品", text(a, R.id.Txt_Cuname));
        assertFalse(popup().isShowing());
        assertEquals("已扫描:0件,0项", text(a, R.id.Txt_Stats));
    }

    @Test
    public void scannedProductsShowAndMergeOnPidDateLot() {
        login("admin", "123456");
        a = open(PkbarActivity.class, "110");
        scanPd("P1101-D20991231-L01");
        assertEquals("果汁", textTag("name"));
        assertEquals("20991231", textTag("mdate"));
        assertEquals("01", textTag("lotno"));
        // This scan has the same pid, date and lot as the first, so its -Q3 quantity merges into
        // row 0, giving 4. The L02 scan then makes a new row.
        scanPd("P1101-D20991231-L01-Q3");
        scanPd("P1101-D20991231-L02");
        // no pdno on the product: the code stands in for it
        scanPd("M110-D20990101-L05");
        assertEquals(3, list().getAdapter().getCount());
        // The row layout is pid, quantity, lot, date with dashes, name, pdno and a spec.
        assertEquals("[\"1101\",4,\"01\",\"2099-12-31\",\"果汁\",\"1101\",\"1L\"]", list().getAdapter().getItem(0).toString());
        assertEquals("M110", ((JSONArray) list().getAdapter().getItem(2)).getString(5));
        // The 6 pieces are 1 + 3 + 1 + 1, spread over 3 rows.
        assertEquals("已扫描:6件,3项", text(a, R.id.Txt_Stats));
    }

    private String textTag(String tag) {
        return ((android.widget.TextView) a.findViewById(R.id.Pkbar_Pd_Info).findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void boxCodeUploadsTheAssembly() {
        login("admin", "123456");
        a = open(PkbarActivity.class, "110");
        scanPd("P1101-D20991231-L01-Q2");
        scanPd("P1102-D20990630-L02");
        ((EditText) a.findViewById(R.id.Pkbar_Pkname)).setText("新礼盒");
        // A URL ending in a box code triggers the upload, which also carries the name field and
        // the customer.
        scan("http://qr.example/p/BX110009");
        waitToast("操作成功");
        JSONObject as = stub.records.getJSONArray("ShllPack/pkbar").getJSONObject(0);
        assertEquals("BX110009", as.getString("pkbar"));
        assertEquals("新礼盒", as.getString("name"));
        assertEquals(110, as.getIntValue("cuid"));
        // d holds pid, quantity as text, lot and date for each row, with the later-scanned row
        // first.
        assertEquals("[[\"1102\",\"1\",\"02\",\"2099-06-30\"],[\"1101\",\"2\",\"01\",\"2099-12-31\"]]", as.getString("d"));
        // A successful upload clears the list, the name, the stats and the product info.
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("", ((EditText) a.findViewById(R.id.Pkbar_Pkname)).getText().toString());
        assertEquals("已扫描:0件,0项", text(a, R.id.Txt_Stats));
        assertEquals("", textTag("name"));
    }

    @Test
    public void shelfLifeBelowLimitdayIsRefused() {
        login("admin", "123456");
        a = open(PkbarActivity.class, "110");
        scanPd("P1101-D20200101-L01");
        // A date long past is refused against product 1101's 180-day limit.
        assertEquals("有效期少于180天，不能组合成品！", toast());
        // 90 days left: too few for the 180-day product, enough for the 30-day one
        scanPd("P1101-D" + inDays(90) + "-L01");
        assertEquals("有效期少于180天，不能组合成品！", toast());
        assertEquals(0, list().getAdapter().getCount());
        scanPd("P1102-D" + inDays(20) + "-L01");
        assertEquals("有效期少于30天，不能组合成品！", toast());
        // Product 1102 needs 30 days, so 20 days is refused and 90 days is accepted.
        scanPd("P1102-D" + inDays(90) + "-L01");
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("饼干", textTag("name"));
    }

    @Test
    public void uploadRefusals() {
        login("admin", "123456");
        a = open(PkbarActivity.class, "110");
        // a box code before any product
        scan("BX110009");
        assertEquals("请先扫描产品", toast());
        scanPd("P1101-D20991231-L01");
        // the stand-in refuses a box code already assembled: the list stays for another try
        ShadowToast.reset();
        scan("BX110001");
        // A refused upload keeps the list and records nothing, and a fresh box code then succeeds.
        waitToast("操作失败");
        assertEquals(1, list().getAdapter().getCount());
        assertNull(stub.records.get("ShllPack/pkbar"));
        scan("BX110010");
        waitToast("操作成功");
        assertEquals(1, stub.records.getJSONArray("ShllPack/pkbar").size());
    }

    @Test
    public void scansWaitForACustomer() {
        login("admin", "123456");
        a = open(PkbarActivity.class, null);
        // Closing the picker without a choice leaves no customer, so product scans are refused.
        popup().dismiss();
        scan("P1101-D20991231-L01");
        assertEquals("请选择客户", toast());
        assertEquals(0, list().getAdapter().getCount());
    }
}
