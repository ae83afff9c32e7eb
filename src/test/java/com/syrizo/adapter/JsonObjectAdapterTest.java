package com.syrizo.adapter;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.wms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectAdapterTest {

    @Test
    public void aReusedRowViewDropsTheColorOfTheRowBefore() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObjectAdapter adapter = new JsonObjectAdapter(a, R.layout.item_rule_depot, null, null);
        adapter.add(JSONObject.parseObject("{\"1\":\"一号仓\"}"));
        adapter.add(JSONObject.parseObject("{\"1\":\"二号仓\"}"));
        adapter.setColor(0, R.color.txtToDay);
        ViewGroup row = (ViewGroup) adapter.getView(0, null, null);
        TextView name = (TextView) row.getChildAt(1);
        assertEquals(0xFFE53935, name.getCurrentTextColor());
        adapter.getView(1, row, null);
        assertEquals("二号仓", name.getText().toString());
        assertEquals(0xFF333333, name.getCurrentTextColor());
    }
}
