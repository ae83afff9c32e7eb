package com.syrizo.wms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrizo.AppTestBase;

import org.robolectric.Robolectric;

/** Steps shared by several screens' tests: opening logged in, picking a popup row, reading the drawn table. */
public abstract class InfoVerifyTestBase extends AppTestBase {

    /** Logs in as admin and opens the screen. */
    <T extends BaseActivity> T open(Class<T> screen) {
        login("admin", "123456");
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Waits for the popup's list to hold a row showing text, and taps that row. */
    static void pick(BaseActivity a, String text) {
        waitFor(() -> row(a, text) >= 0);
        clickRow(list(a), row(a, text));
        waitFor(() -> a.popup == null);
    }

    static ListView list(BaseActivity a) {
        return a.popup.getContentView().findViewById(R.id.Pop_Rule_List);
    }

    /** The position of the first popup row whose values hold text, or -1. */
    static int row(BaseActivity a, String text) {
        if (a.popup == null) return -1;
        ListView l = list(a);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i).toString().contains("\"" + text + "\"")) return i;
        return -1;
    }

    /** The scan table's drawn header (row -1) or body row: cell col. */
    static TextView cell(BaseActivity a, int row, int col) {
        ViewGroup table = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.Scan_List)).getChildAt(0)).getChildAt(0);
        View line = row < 0 ? table.getChildAt(0) : ((ViewGroup) ((ViewGroup) table.getChildAt(1)).getChildAt(0)).getChildAt(row);
        return (TextView) ((ViewGroup) line).getChildAt(col);
    }

    /** The text of the tagged view under container id. */
    static String tagged(BaseActivity a, int id, String tag) {
        return ((TextView) a.findViewById(id).findViewWithTag(tag)).getText().toString();
    }
}
