package com.syrizo.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 容器内带 tag 的控件：按 tag 键填值
 */
public class ViewTag {
    private final ArrayList<View> views = new ArrayList<>();

    public ViewTag(View container) {
        collect(container);
    }

    /// 收集所有层级中带 tag 的子控件(不含容器本身)
    private void collect(View view) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.getTag() != null) views.add(v);
            collect(v);
        }
    }

    public ArrayList<View> getViews() {
        return views;
    }

    /// 按 tag 填值，缺少的键清空
    public void fill(HashMap<String, String> map) {
        for (View v : views) {
            if (!(v instanceof TextView)) continue;
            String key = v.getTag().toString();
            ((TextView) v).setText(map.containsKey(key) && map.get(key) != null ? map.get(key) : "");
        }
    }

    public void fill(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : json.keySet()) map.put(key, json.getString(key));
        fill(map);
    }

    /// 全部清空
    public void fill() {
        fill(new HashMap<String, String>());
    }
}
