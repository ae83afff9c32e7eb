/*
 * Helpers for tests that read BaseActivity's protected popup and mTableView fields by reflection.
 * popup, popView and popList walk down to the picker list, while table and cell read the scan
 * table's rows by key.
 */
package com.syrizo.dz;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.rmondjone.locktableview.LockTableView;
import com.syrizo.AppTestBase;
import com.syrizo.wms.BaseActivity;
import com.syrizo.wms.R;

import java.lang.reflect.Field;

/** Reaches the popup and the scan table that BaseActivity keeps in protected fields. */
abstract class DzTestBase extends AppTestBase {
    static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test as an assertion rather than as an
            // unchecked error.
            throw new AssertionError(e);
        }
    }

    static PopupWindow popup(BaseActivity a) {
        return (PopupWindow) field(a, BaseActivity.class, "popup");
    }

    static View popView(BaseActivity a) {
        // Throws NullPointerException when no popup is open, so callers wait for popup to be
        // non-null first.
        return popup(a).getContentView();
    }

    static ListView popList(BaseActivity a) {
        return popView(a).findViewById(R.id.Pop_Rule_List);
    }

    static LockTableView table(BaseActivity a) {
        return (LockTableView) field(a, BaseActivity.class, "mTableView");
    }

    static String cell(BaseActivity a, int row, String key) {
        return table(a).getValue(row, key);
    }
}
