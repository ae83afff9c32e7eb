package com.syrizo.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

/**
 * 行为JSONArray的列表适配器：item布局中 tag 为序号的 TextView 显示该行对应位置的值
 */
public class JsonArrayAdapter extends BaseAdapter {
	private Activity activity;
	private int mResourceId;
	private boolean refresh = false;
	private ArrayList<JSONArray> data = new ArrayList<JSONArray>();

	public JsonArrayAdapter(Activity activity, int resourceId) {
		this.activity = activity;
		mResourceId = resourceId;
	}

	/**
	 * true: setData replaces the rows; false: setData appends them.
	 */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public void setData(JSONArray rows) {
		if (refresh) data.clear();
		if (rows == null) return;
		for (int i = 0; i < rows.size(); i++) {
			data.add(rows.getJSONArray(i));
		}
	}

	public void clear() {
		data.clear();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public JSONArray getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(mResourceId, parent, false);
		}
		fill(convertView, getItem(position));
		return convertView;
	}

	private void fill(View view, JSONArray row) {
		if (view instanceof TextView && view.getTag() != null) {
			int idx = Integer.parseInt(view.getTag().toString());
			((TextView) view).setText(idx < row.size() && row.get(idx) != null ? row.getString(idx) : "");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) fill(group.getChildAt(i), row);
		}
	}
}
