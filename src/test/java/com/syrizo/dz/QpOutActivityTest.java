/*
 * Drives the pallet-out screen with Robolectric against the stub's data. Each test logs in, builds
 * a QpOutActivity and waits for its two-task popup and for the pallet rule. It then feeds scans
 * and dialog clicks and reads the screen's text views, table cells, and the stub's pallet rows and
 * recorded saves. A task can be loaded by picking a popup row, by scanning a task number or by
 * scanning one of its pallets. Replies arrive later than the scan, so any check that depends on
 * one first waits on a view's text or the table size.
 */
package com.syrizo.dz;

import android.content.DialogInterface;

import com.syrizo.wms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QpOutActivityTest extends DzTestBase {
    /**
     * Null until the first open(); after that it holds the controller of the newest screen.
     */
    private ActivityController<QpOutActivity> last;

    /**
     * Each call logs in again and builds a fresh screen. It returns only once both the task list
     * and the pallet rule are in.
     */
    private QpOutActivity open() {
        login("admin", "123456");
        // a screen left behind would take the scans too
        if (last != null) last.pause();
        last = Robolectric.buildActivity(QpOutActivity.class).setup();
        QpOutActivity a = last.get();
        // The popup lists the tasks to pick from, and the stub serves two, so a count of 2 means
        // the list reply has been drawn.
        waitFor(() -> popup(a) != null && popList(a).getAdapter().getCount() == 2);
        // the pallet rule (DzQpIn/sopts) comes in its own reply: until then every code reads as a pallet
        waitFor(() -> !".+".equals(field(a, QpOutActivity.class, "barRegx").toString()));
        return a;
    }

    private QpOutActivity openTask() {
        QpOutActivity a = open();
        // Row 0 is the task with three pallets, as the wait below and the 0/3 count in the first
        // test show.
        clickRow(popList(a), 0);
        waitFor(() -> table(a).getCount() == 3);
        return a;
    }

    @Test
    public void aPickedScannedOrPalletFoundTaskFillsTheTable() {
        QpOutActivity a = openTask();
        // Picking a row closes the popup and fills the header from the task: car, driver, 0 of 3
        // pallets scanned, and Txt_Ods at 0 / 2.
        assertNull(popup(a));
        assertEquals("沪A12345", text(a, R.id.Txt_Carno));
        assertEquals("王师傅", text(a, R.id.Txt_Driver));
        assertEquals("已扫描:0/3托", text(a, R.id.Txt_Stats));
        assertEquals("0 / 2", text(a, R.id.Txt_Ods));

        QpOutActivity b = open();
        // With no task loaded, a task number loads its task; this one has the single pallet
        // QD100005-01.
        scan("TT100002");
        waitFor(() -> table(b).getCount() == 1);
        assertEquals("沪B67890", text(b, R.id.Txt_Carno));
        assertEquals("QD100005-01", cell(b, 0, "cbno"));

        QpOutActivity c = open();
        // With no task loaded, a pallet code finds its task and counts that pallet as scanned
        // straight away, so Sns reads 1 / 1 and the stats read 1/3.
        scan("QD100004-01");
        waitFor(() -> "1 / 1".equals(text(c, R.id.Txt_Sns)));
        assertEquals("沪A12345", text(c, R.id.Txt_Carno));
        assertEquals("已扫描:1/3托", text(c, R.id.Txt_Stats));
        // The stub pallet's out field now holds the task id 1001, the same value the save in the
        // next test records as ttid.
        assertEquals("1001", stub.find("qppallets", "cbno", "QD100004-01").getString("out"));
    }

    @Test
    public void scannedPalletsMarkTheirRowsAnOutsideOrderAsksFirst() {
        QpOutActivity a = openTask();
        // Finds the row that holds QD100003-01; if it is in neither row 0 nor row 1, it must be
        // row 2 of the three.
        int row = "QD100003-01".equals(cell(a, 0, "cbno")) ? 0 : "QD100003-01".equals(cell(a, 1, "cbno")) ? 1 : 2;
        scan("QD100003-01");
        waitFor(() -> "1 / 2".equals(text(a, R.id.Txt_Sns)));
        assertFalse(cell(a, row, "time").isEmpty());
        assertEquals("成功扫描：QD100003-01", text(a, R.id.Txt_Tip));
        // A second scan of the same code is refused on the screen without waiting for a reply. A
        // code the rule doesn't match is reported as an illegal pallet code.
        scan("QD100003-01");
        assertEquals("重复扫描", text(a, R.id.Txt_Tip));
        scan("XYZ");
        assertEquals("非法的托码", text(a, R.id.Txt_Tip));

        // QD100005-01 belongs to task TT100002, not the loaded one, so a confirm dialog comes up
        // before anything is sent.
        scan("QD100005-01");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The positive button declines, so the save count stays at the one save of QD100003-01.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stub.records.getJSONArray("DzQpOut/save").size());
        scan("QD100005-01");
        // The negative button accepts: the pallet joins as a fourth row with no position, shown as
        // "-", and the stats become 2 of 4.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> table(a).getCount() == 4);
        assertEquals("-", cell(a, 3, "pos"));
        assertEquals("已扫描:2/4托", text(a, R.id.Txt_Stats));
        assertEquals("1001", stub.records.getJSONArray("DzQpOut/save").getJSONObject(0).getString("ttid"));
    }

    @Test
    public void aRuleWithADigitClassTakesPlainPalletCodes() {
        // Customer 102 gets a rule with a digit class, and the screen must still match plain
        // pallet codes such as QD100003-01 against it.
        stub.find("customers", "id", 102).put("qpregex", "^QD\\d{6}-\\d{2}$");
        QpOutActivity a = openTask();
        scan("QD100003-01");
        waitFor(() -> "1 / 2".equals(text(a, R.id.Txt_Sns)));
        // with no task loaded, a pallet code finds its task instead of reading as a task number
        QpOutActivity b = open();
        scan("QD100004-01");
        waitFor(() -> "1 / 1".equals(text(b, R.id.Txt_Sns)));
    }

    @Test
    public void aPalletAlreadyOutIsRefusedAndCanBeTriedAgain() {
        QpOutActivity a = openTask();
        // Marks the pallet as already out under another task id before it is scanned.
        stub.find("qppallets", "cbno", "QD100003-02").put("out", "1002");
        scan("QD100003-02");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("托码已出库：QD100003-02"));
        assertEquals("已扫描:0/3托", text(a, R.id.Txt_Stats));
        // Refused pallets are not remembered, so the same code goes out again and gets the same
        // refusal instead of 重复扫描.
        scan("QD100003-02");
        waitFor(() -> text(a, R.id.Txt_Tip).equals("托码已出库：QD100003-02"));
    }

    @Test
    public void restartOrLeaveAnUnfinishedTaskAsksFirst() {
        QpOutActivity a = openTask();
        scan("QD100003-01");
        waitFor(() -> "1 / 2".equals(text(a, R.id.Txt_Sns)));
        // Return with one pallet scanned asks first, and the positive button keeps the screen
        // open.
        a.findViewById(R.id.Base_Return).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());

        // Base_Action restarts the screen. Its negative button confirms, which empties the table
        // and resets the header to 选择排班 and 0 / 0.
        a.findViewById(R.id.Base_Action).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, table(a).getCount());
        assertEquals("选择排班", text(a, R.id.Txt_Cuname));
        assertEquals("0 / 0", text(a, R.id.Txt_Ods));
        // nothing left to scan: leaving needs no confirm
        a.findViewById(R.id.Base_Return).performClick();
        assertTrue(a.isFinishing());
    }
}
