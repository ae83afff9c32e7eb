/*
 * Drives QpInActivity, which puts pallets on a scanned location and groups them by order in the
 * scan table. open waits until the screen has loaded its customer by itself. Tests scan a
 * location, then pallet codes made of QD, six digits, a dash and two digits. They check the table,
 * the tip and Txt_Stats, then the DzQpIn/save and DzQpIn/exsave bodies and the qppallets rows in
 * stub.
 */
package com.syrizo.dz;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.wms.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class QpInActivityTest extends DzTestBase {
    private QpInActivity open() {
        login("admin", "123456");
        QpInActivity a = Robolectric.buildActivity(QpInActivity.class).setup().get();
        waitFor(() -> "大众汽配".equals(text(a, R.id.Txt_Cuname)));
        return a;
    }

    @Test
    public void palletsOfAnOrderShareARowAndRepeatsAreRefused() {
        QpInActivity a = open();
        scan("QD100001-01");
        // A pallet scanned before any location is refused, and nothing is saved.
        assertEquals("请先扫描货位", text(a, R.id.Txt_Tip));
        scan("A01-01-01");
        scan("QD100001-01");
        waitFor(() -> table(a).getCount() == 1);
        scan("QD100001-02");
        // The order's second pallet raises the row's qty to 2, and cbno shows the last pallet
        // code.
        waitFor(() -> "2".equals(cell(a, 0, "qty")));
        assertEquals("QD100001-02", cell(a, 0, "cbno"));
        assertEquals("2", text(a, R.id.Txt_Sns));
        scan("QD100002-01");
        waitFor(() -> table(a).getCount() == 2);
        assertEquals("博世", cell(a, 1, "spname"));
        // The stats read 3 pallets over 2 orders.
        assertEquals("已扫描:3托/2订单", text(a, R.id.Txt_Stats));
        assertEquals("成功入库：QD100002-01", text(a, R.id.Txt_Tip));

        scan("QD100001-01");
        // A repeat and a malformed code are refused without a save, so the save count stays at
        // three.
        assertEquals("重复扫描", text(a, R.id.Txt_Tip));
        scan("QD1-01");
        assertEquals("非法的托码", text(a, R.id.Txt_Tip));
        JSONArray saves = stub.records.getJSONArray("DzQpIn/save");
        assertEquals(3, saves.size());
        assertEquals("102", saves.getJSONObject(0).getString("cuid"));
        assertEquals("A01-01-01", stub.find("qppallets", "cbno", "QD100001-02").getString("pos"));
    }

    @Test
    public void remarkGoesWithTheFirstSaveThenOnItsOwnAndRestartStartsANewBatch() {
        QpInActivity a = open();
        EditText remark = a.findViewById(R.id.Edt_remark);
        remark.setText("夜班");
        // no batch yet: the send key saves nothing
        remark.onEditorAction(EditorInfo.IME_ACTION_SEND);
        scan("A01-01-01");
        scan("QD100001-01");
        waitFor(() -> table(a).getCount() == 1);
        assertNull(stub.records.get("DzQpIn/exsave"));
        String pcid = stub.records.getJSONArray("DzQpIn/save").getJSONObject(0).getString("pcid");
        // The first save carries the remark typed before it.
        assertEquals("夜班", stub.records.getJSONArray("DzQpIn/save").getJSONObject(0).getString("mark"));

        remark.setText("夜班，外包装破损");
        // Once a batch exists, the send key posts the remark to exsave with the batch's pcid.
        remark.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> "保存成功".equals(text(a, R.id.Txt_Tip)));
        assertEquals(pcid, stub.records.getJSONArray("DzQpIn/exsave").getJSONObject(0).getString("pcid"));
        assertEquals("夜班，外包装破损", stub.records.getJSONArray("DzQpIn/exsave").getJSONObject(0).getString("mark"));

        // serials are made to the second: let the clock pass the first batch's one
        String sn = stub.records.getJSONArray("DzQpIn/save").getJSONObject(0).getString("sn");
        // createSn works to the second, so the test waits for a new value before restarting to get
        // a distinct serial.
        waitFor(() -> !com.syrizo.utils.LocalSys.createSn().equals(sn));
        // Base_Action starts a new batch and clears the table, the stats and the location.
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals(0, table(a).getCount());
        assertEquals("已扫描:0托/0订单", text(a, R.id.Txt_Stats));
        assertEquals("", text(a, R.id.Edt_Location));
        scan("A01-01-02");
        scan("QD100001-01");
        waitFor(() -> table(a).getCount() == 1);
        assertEquals("成功移库：QD100001-01", text(a, R.id.Txt_Tip));
        JSONArray saves = stub.records.getJSONArray("DzQpIn/save");
        // The pallet already sits at A01-01-01, so this save has status 2 and the tip reports a
        // move.
        assertEquals(2, saves.getJSONObject(1).getIntValue("status"));
        // a new serial number and a new batch
        assertNotEquals(saves.getJSONObject(0).getString("sn"), saves.getJSONObject(1).getString("sn"));
        assertNotEquals(pcid, saves.getJSONObject(1).getString("pcid"));
    }

    @Test
    public void aRuleWithADigitClassTakesPlainPalletCodes() {
        // A customer rule using a \d class must still accept plain pallet codes.
        stub.find("customers", "id", 102).put("qpregex", "^QD\\d{6}-\\d{2}$");
        QpInActivity a = open();
        scan("A01-01-01");
        scan("QD100001-01");
        waitFor(() -> table(a).getCount() == 1);
        assertEquals("成功入库：QD100001-01", text(a, R.id.Txt_Tip));
    }

    @Test
    public void refusedPalletsCanBeScannedAgain() {
        QpInActivity a = open();
        scan("B02-01-01");
        scan("QD100003-01");
        // A pallet already at the scanned location is refused, as is an unknown one; neither is
        // saved or listed.
        waitFor(() -> text(a, R.id.Txt_Tip).equals("QD100003-01已在货位B02-01-01"));
        scan("QD999999-01");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("托码不存在：QD999999-01"));
        assertEquals(0, table(a).getCount());
        assertNull(stub.records.get("DzQpIn/save"));
        // Clicking the location field clears it, so the next pallet scan asks for a location
        // again.
        a.findViewById(R.id.Edt_Location).performClick();
        scan("QD100003-01");
        assertEquals("请先扫描货位", text(a, R.id.Txt_Tip));
        scan("A01-01-01");
        scan("QD100003-01");
        waitFor(() -> table(a).getCount() == 1);
        // The pallet goes from B02-01-01 to A01-01-01, so it is reported as moved.
        assertEquals("成功移库：QD100003-01", text(a, R.id.Txt_Tip));
    }
}
