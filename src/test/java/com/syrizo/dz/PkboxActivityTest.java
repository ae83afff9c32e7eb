/*
 * Drives PkboxActivity, which lists assembly labels read from product URLs and uploads them as one
 * box when a box URL is scanned. Each test opens the screen for customer 110 through
 * PkbarActivityTest.open. scanLabel waits for the list to grow or for a toast, and info reads the
 * product panel by tag. Uploads are checked in the ShllPack/pkbox bodies and in the assemblies
 * rows held by stub.
 */
package com.syrizo.dz;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.AppTestBase;
import com.syrizo.wms.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.syrizo.dz.PkbarActivityTest.open;
import static com.syrizo.dz.PkbarActivityTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class PkboxActivityTest extends AppTestBase {
    private PkboxActivity a;

    private ListView list() {
        return a.findViewById(R.id.Pkbox_Scan_List);
    }

    /** Scans a label and waits for the list to grow or for a toast. */
    private void scanLabel(String code) {
        int n = list().getAdapter().getCount();
        // The wait ends on a new row or on any toast, so earlier toasts are cleared first to keep
        // them from ending it.
        ShadowToast.reset();
        scan(code);
        waitFor(() -> list().getAdapter().getCount() > n || !toast().isEmpty());
    }

    private String info(String tag) {
        return ((TextView) a.findViewById(R.id.Pkbox_Pd_Info).findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void pickCustomerFromList() {
        login("admin", "123456");
        a = open(PkboxActivity.class, "110");
        assertEquals("大众成品", text(a, R.id.Txt_Cuname));
        assertFalse(popup().isShowing());
        assertEquals("已扫描:0件", text(a, R.id.Txt_Stats));
    }

    @Test
    public void knownAssemblyLabelsJoinTheList() {
        login("admin", "123456");
        a = open(PkboxActivity.class, "110");
        scanLabel("http://qr.example/p/BX110001");
        assertEquals("果汁礼盒", info("1"));
        assertEquals("BX110001", info("2"));
        assertEquals("3", info("4"));
        // Both http and https labels are read; column 2 of a row holds the label code.
        scanLabel("https://qr.example/p/BX110002");
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("BX110002", ((JSONArray) list().getAdapter().getItem(1)).getString(2));
        assertEquals("已扫描:2件", text(a, R.id.Txt_Stats));
    }

    @Test
    public void refusedLabels() {
        login("admin", "123456");
        a = open(PkboxActivity.class, "110");
        scanLabel("http://qr.example/p/BX110001");
        // one already listed
        scanLabel("http://qr.example/p/BX110001");
        // A second scan of a label already in the list is refused with a toast.
        assertEquals("当前成品重复扫描", toast());
        // unknown, boxed already, another customer's: the stand-in's reason is shown
        scanLabel("http://qr.example/p/BX119999");
        assertEquals("没有找到成品：BX119999", toast());
        scanLabel("http://qr.example/p/BX110003");
        assertEquals("成品已装箱：CT110001", toast());
        // Another customer's label gets the same not-found message as an unknown label.
        scanLabel("http://qr.example/p/BX111001");
        assertEquals("没有找到成品：BX111001", toast());
        // only URL labels are read
        scanLabel("BX110002");
        assertEquals("无法识别的标签", toast());
        // Of all these scans, only the first was added to the list.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("已扫描:1件", text(a, R.id.Txt_Stats));
    }

    @Test
    public void boxLabelUploadsTheBox() {
        login("admin", "123456");
        a = open(PkboxActivity.class, "110");
        scanLabel("http://qr.example/p/BX110001");
        scanLabel("http://qr.example/p/BX110002");
        ((EditText) a.findViewById(R.id.Pkbox_Pkname)).setText("OD110009");
        ShadowToast.reset();
        // The /b/ path marks a box label, while the /p/ path marks a product label.
        scan("http://qr.example/b/CT110009");
        waitToast("操作成功");
        JSONObject box = stub.records.getJSONArray("ShllPack/pkbox").getJSONObject(0);
        assertEquals("CT110009", box.getString("boxbar"));
        assertEquals("OD110009", box.getString("odno"));
        assertEquals(110, box.getIntValue("cuid"));
        // odno comes from the Pkbox_Pkname field.
        assertEquals("[\"1102\",\"1101\"]", box.getString("d"));
        // The box code is written onto each boxed assembly, which is why a later look-up of
        // BX110001 is refused as boxed.
        assertEquals("CT110009", stub.find("assemblies", "pkbar", "BX110001").getString("box"));
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("", ((EditText) a.findViewById(R.id.Pkbox_Pkname)).getText().toString());
        assertEquals("", info("2"));
        assertEquals("已扫描:0件", text(a, R.id.Txt_Stats));
        // boxed now: a second look-up is refused
        scanLabel("http://qr.example/p/BX110001");
        assertEquals("成品已装箱：CT110009", toast());
    }

    @Test
    public void boxUploadRefusals() {
        login("admin", "123456");
        a = open(PkboxActivity.class, "110");
        // A box label scanned before any product is refused by a toast.
        scanLabel("http://qr.example/b/CT110009");
        assertEquals("请先扫描成品", toast());
        scanLabel("http://qr.example/p/BX110001");
        // a box label used before: refused, the list stays
        ShadowToast.reset();
        scan("http://qr.example/b/CT110001");
        // A box label already used is refused: the list stays and nothing is recorded.
        waitToast("操作失败");
        assertEquals(1, list().getAdapter().getCount());
        assertNull(stub.records.get("ShllPack/pkbox"));
    }
}
