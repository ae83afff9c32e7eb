/*
 * Keeps rows built from JSON objects as string maps and shows them in a list, filling each tagged
 * TextView of the row layout from the row's fields. Each add copies every key of the object into a
 * row, counts rows for each value of the unique field, and adds the listed stats fields into
 * running totals; remove reverses both for one matching row. init empties rows and counts and sets
 * every total back to zero. add does not call notifyDataSetChanged, so the caller refreshes the
 * list after adding, while init, setVal and remove refresh it themselves.
 */
package com.syrizo.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.utils.LocalSys;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JsonObjectAdapter extends BaseAdapter {
	private Activity activity;
	private int mResourceId;
	private HashMap<String, Integer> unique=new HashMap<String, Integer>();
	/**
	 * Its keys are fixed in the constructor, and each value is that field's sum over the current
	 * rows.
	 */
	private HashMap<String, Double> stats=new HashMap<String, Double>();
	/**
	 * Keys are list positions and values are color resource ids, resolved with
	 * ContextCompat.getColor when drawing.
	 */
	private HashMap<Integer, Integer> mRowColors = new HashMap<Integer, Integer>();
	private ArrayList<HashMap<String, String>> data=new ArrayList<HashMap<String, String>>();
	private String ufield;
	public JsonObjectAdapter(Activity activity, int resourceId, String unique_field, String[] stats_field){
		this.activity=activity;
		mResourceId=resourceId;
		ufield=unique_field;
		if(stats_field!=null){
			// Only fields listed here are ever summed, and each starts at zero.
			for(int i=0,len=stats_field.length;i<len;i++){
				stats.put(stats_field[i], (double) 0);
			}
		}
	}
	public void init(){
		this.unique.clear();
		this.data.clear();
		for(String key : stats.keySet()){
			stats.put(key, (double) 0);
		}
		notifyDataSetChanged();
	}
	public void add(JSONObject json){
		add(json, false);
	}
	public void add(JSONObject json, Boolean first){
		HashMap<String, String> row=new HashMap<String, String>();
		Iterator<String> iterators = json.keySet().iterator();
		while(iterators.hasNext()){
			String key=iterators.next();
			row.put(key, json.getString(key));
		}
		// Rows without the unique field, or an empty ufield, are not counted, so contains never
		// reports them.
		if(!TextUtils.isEmpty(ufield) && row.containsKey(ufield)){
			// Rows with the same unique value share one entry, which counts them.
			Integer n=unique.get(row.get(ufield));
			unique.put(row.get(ufield), n==null?1:n+1);
		}
		for(String field:stats.keySet()){
			if(row.containsKey(field)){
				// The field's value must parse as a double, or a NumberFormatException is thrown;
				// for example, a total of 2.5 plus a row value of "1.5" gives 4.0.
				stats.put(field, stats.get(field)+Double.parseDouble(row.get(field)));
			}
		}
		// With first set to true the row goes to index 0 and every other row moves down one
		// position.
		if(first){
			data.add(0,row);
		}else{
			data.add(row);
		}
	}
	public void setVal(int index, String key, String val){
		// An index at or past the end is ignored, and only the row map changes, not the totals or
		// the unique counts.
		if(index<data.size()){
			data.get(index).put(key, val);
			notifyDataSetChanged();
		}
	}
	public String getVal(int index, String field){
		if(index<data.size() && data.get(index).containsKey(field)){
			return data.get(index).get(field);
		}
		// A missing row or field gives an empty string rather than null.
		return "";
	}
	public void setColor(int index,int color){
		mRowColors.put(index, color);
	}
	/***
	 *  Delete Color by Index
	 * @param index
	 */
	public void setColor(int index){
		if(mRowColors.containsKey(index)){
			mRowColors.remove(index);
		}
	}
	/**
	 * Only the first row whose field equals value is removed.
	 */
	public boolean remove(String field, String value){
		for(int i=0;i<data.size();i++){
			HashMap<String, String> row=data.get(i);
			if(row.containsKey(field) && value.equals(row.get(field))){
				for(String ifield : stats.keySet()){
					if(row.containsKey(ifield)){
						stats.put(ifield, stats.get(ifield)-Double.parseDouble(row.get(ifield)));
					}
				}
				if(!TextUtils.isEmpty(ufield) && row.containsKey(ufield)){
					Integer n=unique.get(row.get(ufield));
					// A count of one, or no entry at all, drops the key entirely.
					if(n!=null && n>1){
						unique.put(row.get(ufield), n-1);
					}else{
						unique.remove(row.get(ufield));
					}
				}
				data.remove(i);
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}
	public boolean contains(String value){
		return unique.containsKey(value);
	}
	public int getItems(){
		return data.size();
	}
	public String stats(String field){
		// The pattern prints up to 11 fraction digits with no grouping or trailing zeros, so 4.0
		// becomes "4" and 1.25 stays "1.25".
		DecimalFormat myformat=new DecimalFormat("###################.###########");
		return stats.containsKey(field)?myformat.format(stats.get(field)):"0";
	}

	public HashMap<String, Double> getStats(){
		HashMap<String,Double> stats_map = new HashMap<>(stats);
		// An "items" entry holding the row count is added to the copy and would replace any stats
		// field of that name.
		stats_map.put("items",0d+data.size());
		return stats_map;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// On inflation the TextViews are collected in tree order and their original colors are
		// saved in the same order, so colors.get(i) belongs to views.get(i).
		if(convertView == null){
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(mResourceId, null);
			holder.views = getChildTextViews((ViewGroup) convertView);
			for(TextView view : holder.views){
				holder.colors.add(view.getTextColors());
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String,String> item=getItem(position);
		for(int i=0,len=holder.views.size();i<len;i++){
			TextView textView = holder.views.get(i);
			Object tag=textView.getTag();
			// Untagged TextViews are left untouched, and the tag's text is the field name passed
			// to LocalSys.HtVal.
			if(tag != null){
				textView.setText(LocalSys.HtVal(item, tag.toString()));
				if(mRowColors.containsKey(position)){
					textView.setTextColor(ContextCompat.getColor(activity,mRowColors.get(position)));
				}else{
					// A reused row view gets the layout's own color back.
					textView.setTextColor(holder.colors.get(i));
				}
			}
		}
		return convertView;
	}
	
	static class ViewHolder{
		ArrayList<TextView> views;
		ArrayList<ColorStateList> colors=new ArrayList<ColorStateList>();
	}
    /**
     * Searches depth-first in child order; a TextView is collected without looking inside it, and
     * other groups are searched recursively.
     */
    private ArrayList<TextView> getChildTextViews(ViewGroup parent) {
        ArrayList<TextView> views = new ArrayList<TextView>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if(child instanceof TextView){
            	views.add((TextView) child);
            } else if(child instanceof ViewGroup){
            	views.addAll(getChildTextViews((ViewGroup) child));
            }
        }
        return views;
    }
}
