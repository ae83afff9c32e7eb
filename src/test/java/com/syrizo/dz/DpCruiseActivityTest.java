/*
 * Drives DpCruiseActivity through scans of point URLs, the task and history popups and the save
 * form. Tests log in through open, then wait on loaded, which checks the name in Dp_Info, and on
 * chksta, which selects a result and waits for the form rows to follow it. Popups are read through
 * BaseActivity's protected popup field. Outcomes are read from the bodies that stub records under
 * DpCruise/info and DpCruise/save.
 */
package com.syrizo.dz;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.AppTestBase;
import com.syrizo.wms.BaseActivity;
import com.syrizo.wms.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DpCruiseActivityTest extends AppTestBase {

    private DpCruiseActivity open() {
        login("admin", "123456");
        return Robolectric.buildActivity(DpCruiseActivity.class).setup().get();
    }

    /** The list of the open popup, or null. */
    private static ListView popList(DpCruiseActivity a, int id) {
        try {
            java.lang.reflect.Field f = BaseActivity.class.getDeclaredField("popup");
            f.setAccessible(true);
            PopupWindow p = (PopupWindow) f.get(a);
            return p == null ? null : p.getContentView().findViewById(id);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test, with the reflection error as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each list row is a JSONArray whose columns the tests read by index, for example 1 for the
     * name and 4 for the check count.
     */
    private static JSONArray row(ListView list, int pos) {
        return (JSONArray) list.getAdapter().getItem(pos);
    }

    private static TableLayout form(DpCruiseActivity a) {
        return a.findViewById(R.id.Dp_Form);
    }

    private static View field(DpCruiseActivity a, String tag) {
        return form(a).findViewWithTag(tag);
    }

    private static void loaded(DpCruiseActivity a, String name) {
        // Waits for the name and also for the tip to leave its "Scanned" text, so that later tip
        // assertions see the final message.
        waitFor(() -> ((android.widget.TextView) a.findViewById(R.id.Dp_Info).findViewWithTag("name")).getText().toString().equals(name)
                && !text(a, R.id.Txt_Tip).startsWith("Scanned"));
    }

    private static void chksta(DpCruiseActivity a, int pos) {
        ((Spinner) a.findViewById(R.id.Dp_Chksta)).setSelection(pos);
        // Form row 1 is visible only for result 1, so its visibility shows that the spinner change
        // has been applied.
        waitFor(() -> (form(a).getChildAt(1).getVisibility() == View.VISIBLE) == (pos == 1));
    }

    @Test
    public void scannedPointFillsInfoAndForm() {
        DpCruiseActivity a = open();
        assertEquals(View.GONE, form(a).getVisibility());
        // A URL with a tsid path segment loads that task. The form is shown, with row 3 hidden
        // until the result is set to 1.
        scan("http://dp.example.com/dp/tsid/901");
        loaded(a, "一号仓消防通道");
        assertEquals("成功加载巡检任务", text(a, R.id.Txt_Tip));
        assertEquals("通道堵塞", ((android.widget.TextView) a.findViewById(R.id.Dp_Info).findViewWithTag("dgname")).getText().toString());
        assertEquals(View.VISIBLE, form(a).getVisibility());
        assertEquals(View.VISIBLE, form(a).getChildAt(0).getVisibility());
        assertEquals(View.GONE, form(a).getChildAt(3).getVisibility());
        assertTrue(a.findViewById(R.id.Btn_Save).isEnabled());
        chksta(a, 1);
        assertEquals(View.VISIBLE, form(a).getChildAt(3).getVisibility());

        // with the switch on, a scan of a hazard point's code is a finished check
        a.findViewById(R.id.Sw_Auto).performClick();
        assertTrue(((Switch) a.findViewById(R.id.Sw_Auto)).isChecked());
        assertEquals(View.GONE, form(a).getVisibility());
        scan("http://dp.example.com/dp?dgid=952");
        loaded(a, "一号仓配电柜");
        assertEquals("扫描巡检成功", text(a, R.id.Txt_Tip));
        assertEquals("已巡检1", text(a, R.id.Base_Action));
        assertEquals(View.GONE, form(a).getVisibility());
        JSONObject ck = stub.records.getJSONArray("DpCruise/info").getJSONObject(0);
        // dgid 952 resolves to task 902.
        assertEquals(902, ck.getIntValue("tsid"));
        assertEquals(0, ck.getIntValue("chksta"));
    }

    @Test
    public void taskListFromTxtTaskOrAScannedUrl() {
        DpCruiseActivity a = open();
        a.findViewById(R.id.Txt_Task).performClick();
        waitFor(() -> popList(a, R.id.Task_List) != null && popList(a, R.id.Task_List).getAdapter().getCount() == 2);
        assertEquals("一号仓配电柜", row(popList(a, R.id.Task_List), 1).getString(1));
        clickRow(popList(a, R.id.Task_List), 1);
        loaded(a, "一号仓配电柜");
        // Picking a row loads that task and closes the popup.
        assertNull(popList(a, R.id.Task_List));

        ((EditText) a.findViewById(R.id.Edt_Barcode)).setText("消防");
        a.findViewById(R.id.Txt_Task).performClick();
        waitFor(() -> popList(a, R.id.Task_List) != null && popList(a, R.id.Task_List).getAdapter().getCount() == 1);
        assertEquals("901", row(popList(a, R.id.Task_List), 0).getString(0));
        popList(a, R.id.Task_List).getRootView().findViewById(R.id.Pop_Close).performClick();
        assertNull(popList(a, R.id.Task_List));

        // a URL without tsid/dgid filters the list
        scan("http://dp.example.com/dp/area/B区");
        waitFor(() -> popList(a, R.id.Task_List) != null && popList(a, R.id.Task_List).getAdapter().getCount() == 1);
        assertEquals("902", row(popList(a, R.id.Task_List), 0).getString(0));
    }

    @Test
    public void historyEntryLoadsItsCheckForUpdate() {
        DpCruiseActivity a = open();
        // Base_Action opens the history list; column 3 of a row holds the result text.
        a.findViewById(R.id.Base_Action).performClick();
        waitFor(() -> popList(a, R.id.His_List) != null && popList(a, R.id.His_List).getAdapter().getCount() == 1);
        assertEquals("隐患", row(popList(a, R.id.His_List), 0).getString(3));
        clickRow(popList(a, R.id.His_List), 0);
        loaded(a, "一号仓配电柜");
        // The entry's result, level and description fill the form, and the save button switches to
        // its update text.
        assertEquals(1, ((Spinner) a.findViewById(R.id.Dp_Chksta)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) field(a, "level")).getSelectedItemPosition());
        assertEquals("柜门未关", ((EditText) field(a, "desc")).getText().toString());
        assertEquals("更　新", ((Button) a.findViewById(R.id.Btn_Save)).getText().toString());
        // Row 2 may become visible only after the result is applied, so the test waits for it.
        waitFor(() -> form(a).getChildAt(2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void saveRecordsTheCheckAndTheTaskCountGoesUp() {
        DpCruiseActivity a = open();
        scan("http://dp.example.com/dp/tsid/901");
        loaded(a, "一号仓消防通道");
        chksta(a, 1);
        ((Spinner) field(a, "level")).setSelection(2);
        ((EditText) field(a, "desc")).setText("通道堆放纸箱");
        ((EditText) field(a, "measure")).setText("当班清理");
        // The save body carries tsid, result, level, desc and measure.
        a.findViewById(R.id.Btn_Save).performClick();
        waitFor(() -> text(a, R.id.Txt_Tip).equals("成功提交巡检结果"));
        JSONObject ck = stub.records.getJSONArray("DpCruise/save").getJSONObject(0);
        assertEquals(901, ck.getIntValue("tsid"));
        assertEquals(1, ck.getIntValue("chksta"));
        assertEquals(2, ck.getIntValue("level"));
        assertEquals("通道堆放纸箱", ck.getString("desc"));
        assertEquals("当班清理", ck.getString("measure"));
        // After a successful save, the button is disabled and the form is hidden and cleared until
        // another task loads.
        assertFalse(a.findViewById(R.id.Btn_Save).isEnabled());
        assertEquals(View.GONE, form(a).getVisibility());
        assertEquals("", ((EditText) field(a, "desc")).getText().toString());

        a.findViewById(R.id.Txt_Task).performClick();
        waitFor(() -> popList(a, R.id.Task_List) != null && popList(a, R.id.Task_List).getAdapter().getCount() == 2);
        // Column 4 of task 901's row, its check count, has risen to 1.
        assertEquals("1", row(popList(a, R.id.Task_List), 0).getString(4));
    }

    @Test
    public void normalResultSendsNoDetailsAndARefusedSaveKeepsTheForm() {
        DpCruiseActivity a = open();
        scan("http://dp.example.com/dp/tsid/901");
        loaded(a, "一号仓消防通道");
        chksta(a, 1);
        a.findViewById(R.id.Btn_Save).performClick();
        // Result 1 with an empty description is refused by a toast: nothing is posted and the form
        // stays open.
        waitToast("请填写隐患描述");
        assertTrue(a.findViewById(R.id.Btn_Save).isEnabled());
        assertEquals(View.VISIBLE, form(a).getChildAt(2).getVisibility());
        assertNull(stub.records.get("DpCruise/save"));

        ((EditText) field(a, "desc")).setText("不应发送");
        // Switching back to result 0 leaves the typed description out of the save body.
        chksta(a, 0);
        a.findViewById(R.id.Btn_Save).performClick();
        waitFor(() -> text(a, R.id.Txt_Tip).equals("成功提交巡检结果"));
        JSONObject ck = stub.records.getJSONArray("DpCruise/save").getJSONObject(0);
        assertEquals(0, ck.getIntValue("chksta"));
        assertFalse(ck.containsKey("desc"));
    }
}
