/*
 * Drives a patrol-inspection screen where the user scans a QR code or types a code to load one
 * inspection task, optionally fills in a result form, and submits it. Scans, list clicks and
 * buttons all end in background posts to the "DpCruise" endpoints, and every reply comes back
 * through onPostSuccess, which switches on the request code. A POST_INFO reply sets utid, tsid and
 * csid, and those fields then decide whether saving is possible and whether the form is shown. A
 * successful save calls clear, which resets the ids so the screen is ready for the next scan.
 */
package com.syrizo.dz;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;
import com.syrizo.wms.BaseActivity;
import com.syrizo.wms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DpCruiseActivity extends BaseActivity{

	private TextView mTxtStats,mTxtTip,mTxtTask;
	private EditText mBaseCode;
	private Button mBtnSave;
	
	/**
	 * Tasks recorded in this session, keyed by task id as a string, so scanning the same task
	 * twice still counts once in the header.
	 */
	private final HashMap<String, Integer> tss = new HashMap<>();
	private final HashMap<String, Integer> czs = new HashMap<>();
	
	/**
	 * Ids from the last loaded task info, where 0 means none is loaded. A tsid above 0 enables
	 * Save, and a csid above 0 marks an existing record being updated.
	 */
	int utid=0,tsid=0,csid=0;
	
	private Switch mSwAuto;
	
	private View mTaskView,mHisView;
	private TableLayout mTabForm;
	private Spinner mSpnSta;
	private ViewTag mTagInfo,mTagForm;
	
	private JsonArrayAdapter mTaskAdapter,mHisAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dp_cruise);
		setTitle("双重预防巡检",true,"巡检记录");
		initView();
		mTxtStats.setHint("巡检记录");
		updateStats();
	}
		
	private void initView(){
		mTaskView = View.inflate(mContext, R.layout.pop_dp_task, null);
		mHisView = View.inflate(mContext, R.layout.pop_dp_his, null);
		
		ListView mTaskList = mTaskView.findViewById(R.id.Task_List);
		ListView mHisList = mHisView.findViewById(R.id.His_List);
		
		mTabForm = findViewById(R.id.Dp_Form);
		mSpnSta = findViewById(R.id.Dp_Chksta);
		mBtnSave = findViewById(R.id.Btn_Save);
		mSwAuto = findViewById(R.id.Sw_Auto);
		mBaseCode = findViewById(R.id.Edt_Barcode);
		mTxtStats = findViewById(R.id.Base_Action);
		mTxtTip = findViewById(R.id.Txt_Tip);
		mTxtTask = findViewById(R.id.Txt_Task);
		
		mTaskAdapter = new JsonArrayAdapter(mContext, R.layout.item_pop_dp_task);
		mHisAdapter = new JsonArrayAdapter(mContext, R.layout.item_pop_dp_his);
		mTaskList.setAdapter(mTaskAdapter);
		mHisList.setAdapter(mHisAdapter);
		
		OnClickListener listener = new OnClickListener();
		mTxtTask.setOnClickListener(listener);
		mBtnSave.setOnClickListener(listener);
		mSwAuto.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        mTaskView.findViewById(R.id.Pop_Close).setOnClickListener(listener);
        mHisView.findViewById(R.id.Pop_Close).setOnClickListener(listener);
        
        mTaskList.setOnItemClickListener((r,v,p,i)-> selTask(v));
        mHisList.setOnItemClickListener((r,v,p,i)-> selHis(v,p));
        
        // The search action is handled but returns false, so it is not marked consumed. Every
        // other editor action returns true.
        mBaseCode.setOnEditorActionListener((v,actionId,event)->{
			if(actionId==EditorInfo.IME_ACTION_SEARCH){
				onScanSuccess(v.getText().toString());
			}
			return actionId!=EditorInfo.IME_ACTION_SEARCH;
        });
		
        // Changing the check status can show or hide the detail rows of the form, so auto() runs
        // again on each selection.
        mSpnSta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	auto();
		    }
		    @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        
		mTagInfo = new ViewTag(findViewById(R.id.Dp_Info));
		mTagForm = new ViewTag(mTabForm);
	}
	
	private void clear(){
		scn=0;
		utid=0;
		tsid=0;
		csid=0;
		tss.clear();
		czs.clear();
		mTagInfo.fill();
		fillForm(new JSONObject());
		setStats("");
		updateStats();
	}
	
	private void updateStats(){
		// The header shows the session count only once at least one task has been recorded.
		mTxtStats.setText(tss.size()>0?String.format("已巡检%s", tss.size()):"巡检记录");
		mBtnSave.setEnabled(tsid>0);
		mBtnSave.setText(csid>0?"更　新":"");
		auto();
	}
	
	/**
	 * Returns its argument so a caller can show the same text in the tip line and in a toast.
	 */
	private String setStats(String s){
		mTxtTip.setText(s);
		return s;
	}
	
	private void loadHis(){
		mHisAdapter.clear();
		LocalSys.showWaitingDialog(mContext, "Please waiting...");
		ThreadPool.execute(new ThreadPost(this, "DpCruise/his", new HashMap<String, String>(){
			{	put("utid", String.valueOf(utid)); 
				put("tsid", String.valueOf(tsid)); 
			}
		},POST_DATA));
	}
	
	/**
	 * Passes the row's record id together with its list position as "idx".
	 */
	private void selHis(View v,int p) {
		queryInfo(new HashMap<String,String>(){
			{   put("csid",((TextView)v.findViewById(R.id.Pop_sid)).getText().toString());
				put("idx", String.valueOf(p)); }});
	}
	
	private void loadTask(HashMap<String,String> map){
		mTaskAdapter.clear();
		LocalSys.showWaitingDialog(mContext, "请稍候...");
		ThreadPool.execute(new ThreadPost(this, "DpCruise/task", map,POST_LIST));
	}
	
	private void selTask(View v) {
		queryInfo(new HashMap<String,String>(){
			{ put("tsid",((TextView)v.findViewById(R.id.Pop_sid)).getText().toString()); }});
	}
	
	/**
	 * Any waiting dialog still open is hidden before this one is shown, so a scan made while a
	 * list is loading leaves only one dialog.
	 */
	private void queryInfo(HashMap<String,String> map){
		hidePop();
		mTagInfo.fill();
		LocalSys.hideWaitingDialog();
		LocalSys.showWaitingDialog(mContext, "加载巡查任务...");
		ThreadPool.execute(new ThreadPost(this, "DpCruise/info", map,POST_INFO));
	}
	
	@Override
	public void onScanSuccess(String txt) {
		// An empty scan is ignored silently.
		if( TextUtils.isEmpty(txt) )return;//没有扫到数据
		mTxtTip.setText(String.format("Scanned : %s",txt));
		// Only URL-shaped codes are accepted. Their parameters decide the request: a "tsid" or
		// "dgid" loads one task directly, carrying the auto switch state, and anything else is
		// sent as a task-list search.
		if(LocalSys.IsUrl(txt)){
			mTxtTip.setText(String.format("Scanned : %s","QRCode"));
			HashMap<String, String> q = LocalSys.ParseNo(txt);
			if( q.containsKey("tsid")||q.containsKey("dgid") ){
				q.put("auto", mSwAuto.isChecked()?"1":"0");
				queryInfo(q); 
			}else loadTask(q);
		}else{
			ToolToast.error(mContext, setStats(String.format("不支持: %s",txt)), 3000).show();
		}
	}

	private void auto(){
		// The form is hidden when no record exists yet and either no task is loaded or auto mode
		// is on. For example, csid=0, tsid=5 with the switch off shows the form.
		boolean auto = csid==0&&(tsid==0||mSwAuto.isChecked());
		boolean fault = mSpnSta.getSelectedItemId()!=1;
		mTabForm.setVisibility(auto?View.GONE:View.VISIBLE);
		// The loop stops before child 0, so the first row always keeps its visibility. The other
		// rows appear only when the status item id is 1, matching the condition under which save()
		// sends the form fields.
		for(int i=mTabForm.getChildCount()-1;i>0;i--){
			mTabForm.getChildAt(i).setVisibility((auto||fault)?View.GONE:View.VISIBLE);
		}
	}
	
	private void fillForm(JSONObject j){
		ArrayList<View> vs = mTagForm.getViews();
		for(int i=vs.size()-1;i>=0;i--){
			View v = vs.get(i);
			String k = v.getTag().toString();
			if(v instanceof Spinner){
				// A missing, null or out-of-range value selects item 0. For example, a value of 3
				// on a three-item spinner falls back to 0.
				int sta = j.containsKey(k)&&j.get(k)!=null?j.getInteger(k):0;
				((Spinner)v).setSelection(sta<((Spinner) v).getCount()?sta:0);
			}else ((TextView)v).setText(j.containsKey(k)?j.getString(k):"");
		}
	}
	
	private void save(){
		final long chksta = mSpnSta.getSelectedItemId();
		HashMap<String, String> map = new HashMap<String,String>(){
			{ put("csid", String.valueOf(csid)); 
			  put("tsid", String.valueOf(tsid)); 
			  put("chksta", String.valueOf(chksta)); 
			}};
		// Form values are posted only when the status id is 1. Any other status sends just the ids
		// and chksta.
		if(chksta==1){
			ArrayList<View> vs = mTagForm.getViews();
			for(int i=vs.size()-1;i>=0;i--){
				View v = vs.get(i);
				map.put(v.getTag().toString(), v instanceof Spinner?
							String.valueOf(((Spinner)v).getSelectedItemId()):
							((TextView)v).getText().toString());
			}
		}
		ThreadPool.execute(new ThreadPost(this, "DpCruise/save", map,POST_SAVE));
	}
	
	/**
	 * Removes every entry whose value is 1. Entries stored as 2 by auto scans stay.
	 */
	private void cleanSn(HashMap<String, Integer> map){
		for(Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();it.hasNext();){
			if(it.next().getValue()==1) it.remove();
		}
	}
	
	@Override
	public void onPostSuccess(Message msg) {
		super.onPostSuccess(msg);
		JSONObject j = (JSONObject) msg.obj;
		String info = j.getString("info");
		int status = j.getInteger("status");
		// A failed reply returns before the barcode field is cleared, so the user can retry the
		// same input.
		if( status<=0 ){
			ToolToast.error(mContext, setStats(TextUtils.isEmpty(info)?"Operation failed":info), 3000).show();
			ToolBeep.play(mContext,R.raw.failure, true);
			if(msg.what==POST_SAVE) cleanSn(tss);
			return;
		}
		
		mBaseCode.setText("");
		// When "data" is absent or not an object, an empty object is used, so the later lookups
		// never run on a missing value.
		JSONObject data = j.get("data") instanceof JSONObject?j.getJSONObject("data"):new JSONObject();
		switch(msg.what){
		case POST_DATA:
			if(popup==null) showPop(mTxtTask, mHisView);
			mHisAdapter.setData(data.getJSONArray("list"));
			mHisAdapter.notifyDataSetChanged();
			break;
		case POST_INFO:
			// An auto value of 1 means the scan itself recorded the inspection, so the task is
			// counted in tss straight away.
			int auto = data.getInteger("auto");
			JSONObject taskInfo = data.getJSONObject("info");
			utid = taskInfo.getInteger("utid");
			tsid = taskInfo.getInteger("tsid");
			csid = taskInfo.getInteger("csid");
			mTagInfo.fill(taskInfo);
			fillForm(taskInfo);
			if(auto==1){
				tss.put(String.valueOf(tsid), 2);
				setStats("扫描巡检成功");
				ToolBeep.play(mContext,R.raw.success, true);
			}else{
				setStats("成功加载巡检任务");
				ToolBeep.play(mContext,R.raw.beep,false);
			}
			// Must run after the ids are set, so the Save button and form visibility reflect the
			// new task.
			updateStats();
			break;
		case POST_LIST:
			if(popup==null) showPop(mTxtTask, mTaskView);
			mTaskAdapter.setData(data.getJSONArray("list"));
			mTaskAdapter.notifyDataSetChanged();
			break;
		case POST_SAVE:
			// clear() empties the tip line, so the success message has to be set after it.
			clear();
			setStats("成功提交巡检结果");
			ToolBeep.play(mContext,R.raw.success,false);
			break;
		}
	}

	private class OnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			int id = v.getId();
			if(id==R.id.Base_Photo) scanByCamera();
			else if(id==R.id.Base_Return) onClose();
			else if(id==R.id.Base_Action) loadHis();
			else if(id==R.id.Pop_Close) hidePop();
			else if(id==R.id.Sw_Auto) auto();
			else if(id==R.id.Btn_Save) save();
			else if(id==R.id.Btn_Query) onScanSuccess(mBaseCode.getText().toString());
			else if(id==R.id.Txt_Task) loadTask(new HashMap<String,String>(){
			{   put("utid", String.valueOf(utid));
				put("key", mBaseCode.getText().toString()); }});
		}
	}
	
}
