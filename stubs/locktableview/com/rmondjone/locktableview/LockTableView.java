/*
 * Stand-in for the outside LockTableView library, with only the members the app calls: a
 * scrollable table drawn into the container view, with a header row of column titles and one
 * row of TextViews per HashMap row. Rows keep every key they are given, columns or not.
 */
package com.rmondjone.locktableview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LockTableView {
    private final Context context;
    private final ViewGroup container;
    private final ArrayList<String[]> columns;
    private final ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    private final HashMap<Integer, Integer> colors = new HashMap<>();
    private int textSize = 14;
    private LinearLayout header;
    private LinearLayout body;

    /**
     * columns: {title, field key, width in dp}
     */
    public LockTableView(Context context, View container, ArrayList<String[]> columns, boolean lockFirst) {
        this.context = context;
        this.container = (ViewGroup) container;
        this.columns = columns;
    }

    public void setTextViewSize(int size) {
        textSize = size;
    }

    public void show() {
        container.removeAllViews();
        HorizontalScrollView hs = new HorizontalScrollView(context);
        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
        header = new LinearLayout(context);
        header.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        table.addView(header);
        ScrollView vs = new ScrollView(context);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        vs.addView(body);
        table.addView(vs);
        hs.addView(table);
        container.addView(hs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawHeader();
        notifyDataSetChanged();
    }

    private TextView cell(String text, String[] column, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setTextColor(color);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(6, 6, 6, 6);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(column[2]),
                context.getResources().getDisplayMetrics());
        tv.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    private void drawHeader() {
        if (header == null) return;
        header.removeAllViews();
        for (String[] column : columns) header.addView(cell(column[0], column, Color.BLACK));
    }

    public void notifyDataSetChanged() {
        if (body == null) return;
        body.removeAllViews();
        for (int i = 0; i < rows.size(); i++) {
            LinearLayout line = new LinearLayout(context);
            int color = colors.containsKey(i) ? context.getResources().getColor(colors.get(i)) : Color.DKGRAY;
            for (String[] column : columns) line.addView(cell(getValue(i, column[1]), column, color));
            body.addView(line);
        }
    }

    public void add(HashMap<String, String> row) {
        rows.add(row);
    }

    public int getCount() {
        return rows.size();
    }

    public HashMap<String, String> getItem(int index) {
        return rows.get(index);
    }

    public String getValue(int index, String key) {
        String value = rows.get(index).get(key);
        return value == null ? "" : value;
    }

    public void setValue(int index, String key, String value) {
        rows.get(index).put(key, value);
    }

    public void removeItem(int index) {
        rows.remove(index);
        HashMap<Integer, Integer> moved = new HashMap<>();
        for (Integer row : colors.keySet()) {
            if (row < index) moved.put(row, colors.get(row));
            else if (row > index) moved.put(row - 1, colors.get(row));
        }
        colors.clear();
        colors.putAll(moved);
    }

    public void clear() {
        rows.clear();
        colors.clear();
        notifyDataSetChanged();
    }

    /**
     * color: a colour resource id
     */
    public void setColor(int index, int color) {
        colors.put(index, color);
    }

    public void setTitle(int column, String title) {
        columns.get(column)[0] = title;
        drawHeader();
    }
}
