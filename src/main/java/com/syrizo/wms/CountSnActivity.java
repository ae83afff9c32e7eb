/*
 * Runs a scanning screen that counts products by serial for one customer. The customer list comes
 * from "WmsCount/custom". Picking a customer resets all state and passes its id and scan rule to
 * wd. Each barcode goes through wd.ParseCode and then threadGetPds, and only a single matching
 * product is added to the table. Back-to-back scans with equal pid, mdate, lotno and capacity
 * merge into one row by adding their mount. alHis keeps every scan in order, so the last one can
 * be undone or rewritten from the info fields. scn is the running piece count and gates showRule,
 * unscan and upload.
 */
package com.syrizo.wms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;
import com.syrizo.utils.WmExtras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CountSnActivity extends BaseActivity {

	private WmExtras we;
	private ViewTag mTagInfo;

	private TextView mTxtStats, mTxtCuname;
	private EditText mEdtBarcode, mEdtMount;
	private View viewRule;
	private JsonArrayAdapter mRuleAdapter;
	/**
	 * Holds one entry per accepted scan, in scan order; popHis only ever takes from its end, so
	 * undo and edits always work on the most recent scan.
	 */
	private final ArrayList<HashMap<String, String>> alHis = new ArrayList<>();

	/**
	 * Lists the tags whose empty input updScan skips, so clearing mount or capacity keeps the old
	 * value instead of writing an empty string.
	 */
	private final List<String> mtags = Arrays.asList("mount", "capacity");
	/**
	 * Names the keys that must all be equal, by TextUtils.equals, for a scan to merge into the
	 * last row, and for popHis to treat the last row as the one the last history entry belongs to.
	 */
	private final String[] uniks = {"pid","mdate","lotno","capacity"};
	private final String pkFmt = "%s!%s!%s!%s";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countsn);
		initView();
		we = new WmExtras(mContext, WmExtras.OPTYPE_IN);
		setTitle("点数序号扫描", true, "上传数据");
		mTagViews = getTagViews(findViewById(R.id.Pd_Info));
		// Gives each EditText among the tag views in Pd_Info a watcher that sends only that view
		// to updScan, so typing in one field rewrites the last scan.
		for (int i = 0; i < mTagViews.size(); i++) {
			final View tv = mTagViews.get(i);
			if (tv instanceof EditText)
				((EditText) tv).addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence str, int start, int before, int count) {
					}
					@Override
					public void beforeTextChanged(CharSequence str, int start, int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable str) {
						updScan(new ArrayList<View>() {{ add(tv); }});
					}
				});
		}
		showRule();
	}

	/**
	 * Stays true while code fills the info fields, so the watchers fired by those fills return
	 * early in updScan.
	 */
	private boolean sysup = false;

	private void initView() {
		viewRule = View.inflate(mContext, R.layout.pop_custom, null);
		mTxtStats = findViewById(R.id.Txt_Stats);
		mTxtCuname = findViewById(R.id.Txt_Cuname);
		mEdtBarcode = findViewById(R.id.Edt_Barcode);
		mEdtMount = findViewById(R.id.Edt_Mount);

		ListView listView = viewRule.findViewById(R.id.Pop_Rule_List);
		listView.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_custom));
		mRuleAdapter.setRefresh(true);

		OnClickListener listener = new OnClickListener();
		mTxtCuname.setOnClickListener(listener);
		mTxtStats.setOnClickListener(listener);
		findViewById(R.id.Base_Return).setOnClickListener(listener);
		findViewById(R.id.Base_Action).setOnClickListener(listener);
		findViewById(R.id.Btn_Query).setOnClickListener(listener);
		findViewById(R.id.Base_Photo).setOnClickListener(listener);
		viewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);
		// The search action submits the typed text and returns false; any other action returns
		// true, which marks it as handled.
		mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				scanHandler(v.getText().toString());
				return false;
			}
			return true;
		});
		// A row with an empty Rule_cuid is refused; otherwise clear() runs before the new customer
		// and rule are set, so no scans from the previous customer remain.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			String cuid = ((TextView) view.findViewById(R.id.Rule_cuid)).getText().toString();
			if (cuid.isEmpty()) {
				ToolToast.warning(mContext, "请选择客户", 3000).show();
				return;
			}
			clear();
			wd.Init();
			wd.setCuid(LocalSys.IntVal(cuid));
			wd.SetScanRule(((TextView) view.findViewById(R.id.Rule_opts)).getText().toString());
			mTxtCuname.setText(((TextView) view.findViewById(R.id.Rule_cuname)).getText().toString());
			hidePop();
		});

		// Each entry gives a column title, the row map key it shows and a width; "_bar" shows the
		// tip that extraScan writes to the last row.
		createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
			add(new String[]{"编码", "bartext", "150"});
			add(new String[]{"件数", "mount", "50"});
			add(new String[]{"容数", "capacity", "50"});
			add(new String[]{"品名", "name", "150"});
			add(new String[]{"最后序号", "_bar", "150"});
			add(new String[]{"代码", "code", "150"});
			add(new String[]{"批号", "lotno", "150"});
			add(new String[]{"生产日期", "mdate", "80"});
			add(new String[]{"规格", "spec", "100"});
		}}).show();

		// Wraps the same Pd_Info views that carry the watchers, which is why fillPd sets sysup
		// around its fill.
		mTagInfo = new ViewTag(findViewById(R.id.Pd_Info));
	}

	private void updateStats() {
		// scn counts pieces, while getCount counts rows; for example, three merged scans of one
		// product show 3 pieces in 1 item.
		mTxtStats.setText(String.format("已扫描:%s件,%s项", scn, mTableView.getCount()));
		mEdtBarcode.setText("");
	}

	private void clear() {
		LocalSys.hideWaitingDialog();
		mTableView.clear();
		alHis.clear();
		scn = 0;
		fillPd(null);
		serialNo = LocalSys.createSn();
		updateStats();
		mRuleAdapter.clear();
		we.clear();
	}

	private void showRule() {
		// Once anything is scanned the customer list does not reopen, because picking a customer
		// would call clear and drop the scans.
		if (scn > 0) return;
		LocalSys.showWaitingDialog(mContext, "请稍候，正在加载客户信息...");
		ThreadPool.execute(new ThreadPost(this, "WmsCount/custom", new HashMap<>(), RULE_CUSTOM));
	}

	private void fillPd(HashMap<String, String> pd) {
		sysup = true;
		mTagInfo.fill(pd == null ? new HashMap<>() : pd);
		sysup = false;
	}

	// Merges into the last row when all unique keys match, otherwise appends a new row
	private void addPd(HashMap<String, String> pd) {
		if (pd == null || pd.size() == 0) return;
		int lastRow = mTableView.getCount() - 1;
		boolean nos = false;
		HashMap<String, String> lastItem;
		// With no rows or no history there is nothing to merge with, so the scan becomes a new
		// row.
		if (lastRow < 0 || alHis.size() == 0) nos = true;
		if (!nos) {
			lastItem = mTableView.getItem(lastRow);
			for (String uk : uniks) {
				String vi = LocalSys.HtVal(lastItem, uk), vj = LocalSys.HtVal(pd, uk);
				// nos turns true at the first differing key and stays true.
				nos = nos || !TextUtils.equals(vi, vj);
			}
		}
		// A missing mount counts as 1 and is written back. For example, last row mount 2 plus a
		// matching pd with mount 3 sets the row to 5, while alHis stores pd with 3.
		int mount = LocalSys.IntVal(LocalSys.HtVal(pd, "mount", "1"));
		pd.put("mount", String.valueOf(mount));
		if (!nos) mount += LocalSys.IntVal(mTableView.getValue(lastRow, "mount"));
		if (!nos) mTableView.setValue(lastRow, "mount", String.valueOf(mount));
		else mTableView.add(pd);
		alHis.add(pd);
		mTableView.notifyDataSetChanged();
		// onScanStart runs only on the first accepted scan, before scn grows.
		if (scn == 0) onScanStart();
		scn += LocalSys.IntVal(LocalSys.HtVal(pd, "mount", "1"));
		updateStats();
	}

	private void scanHandler(String barcode) {
		// Scans are ignored while a popup is open, such as the customer list.
		if (TextUtils.isEmpty(barcode) || popup != null) return;
		if (wd.getCuid() == 0) {
			ToolToast.error(mContext, "请先选择客户", 3000).show();
			return;
		}
		HashMap<String, String> pd = wd.ParseCode(barcode);
		if (pd == null) {
			ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "无法识别的条码" : wd.error, 3000).show();
			return;
		}
		LocalSys.showWaitingDialog(mContext, "正在远程查询产品...");
		threadGetPds(pd);
	}

	private boolean extraCheck() {
		int lastRow = mTableView.getCount() - 1;
		// Checks the current last row against we, keyed by its row index, before another product
		// is added; a failure blocks the new scan.
		if (lastRow >= 0 && !we.check(String.valueOf(lastRow), mTableView.getItem(lastRow))) {
			ToolToast.error(mContext, we.error, 3000).show();
			return false;
		}
		return true;
	}

	private void extraScan(HashMap<String, String> pd) {
		int idx = mTableView.getCount() - 1;
		int pid = LocalSys.IntVal(LocalSys.HtVal(pd, "pid"));
		// A pd without a pid takes the last row's values. The local pid stays 0, so the tip and
		// mount adjustment below apply only to such scans.
		if (pid == 0 && idx >= 0) pd.putAll(mTableView.getItem(idx));
		boolean ok = we.add(String.valueOf(idx), pd);
		if (pid == 0 && ok) {
			int mine = we.count(String.valueOf(idx));
			// fx is how far the count in we is ahead of the row's mount; for example, a count of 5
			// against mount 3 adds 2 to the mount field.
			int tc = LocalSys.IntVal(mTableView.getValue(idx, "mount")), fx = mine - tc;
			if (fx > 0) {
				int vm = LocalSys.IntVal(mEdtMount.getText());
				mEdtMount.setText(String.valueOf(vm + fx));
			}
			mTableView.setValue(idx, "_bar", we.sbTip.toString());
			ToolToast.success(mContext, String.format("扫描%s", we.sbTip), 3000).show();
		} else if (pid == 0 && !ok && !TextUtils.isEmpty(we.error))
			ToolToast.error(mContext, we.error, 3000).show();
	}

	private void updScan(ArrayList<View> tags) {
		// Ignores changes made by fillPd or the CODE_NONEPD handler while sysup is set, and edits made
		// before any scan, since there is no history entry to rewrite.
		if (sysup || alHis.size() == 0) return;
		HashMap<String, String> data = new HashMap<>(), lsv;
		String tag, val;
		for (int i = 0; i < tags.size(); i++) {
			final View vi = tags.get(i);
			if (vi instanceof EditText) {
				tag = vi.getTag().toString();
				val = ((TextView) vi).getText().toString();
				// Fields other than mount and capacity are written even when empty.
				if (val.length() > 0 || !mtags.contains(tag))data.put(tag, val);
			}
		}
		if (data.size() == 0) return;
		// The last scan is taken out of the table and history and then re-added with the edits.
		// For example, a scan of 2 edited to 4 lowers its row by 2 and then addPd adds 4.
		if ((lsv = popHis()) == null) {
			ToolToast.error(mContext, "调整扫描信息失败", 3000).show();
			return;
		}
		lsv.putAll(data);
		if (LocalSys.IntVal(LocalSys.HtVal(lsv, "mount")) > 0) //修改，件数为0则去除
			addPd(lsv);
		else fillPd(null);
	}

	private void unscan(boolean last) {
		if (scn == 0) return;
		HashMap<String,String> his;
		if (last) {
			// lastRow is read before popHis so the code can tell afterwards whether that row
			// survived: if it did, its remaining mount goes to we.sync, otherwise 0.
			int lastRow = mTableView.getCount() - 1;
			his = popHis();
			if (his == null) ToolToast.error(mContext, "撤消扫描失败", 2000).show();
			else {
				fillPd(null);
				if (his.containsKey("serial"))
					wd.DelSerial(LocalSys.HtVal(his, "serial"));
				int mount = mTableView.getCount() > lastRow ?
						LocalSys.IntVal(LocalSys.HtVal(mTableView.getItem(lastRow), "mount")) : 0;
				we.sync(String.valueOf(lastRow), mount);
				ToolToast.success(mContext, "成功撤消最后一次扫描").show();
			}
			return;
		}
		if (alHis.size() == 0) {
			ToolToast.warning(mContext, "无法撤消", 2000).show();
			return;
		}
		DialogInterface.OnClickListener listener = (dialog, which) -> {
			// The confirm button "确定" is set as the negative button, so BUTTON_NEGATIVE means the
			// user confirmed.
			if (which == DialogInterface.BUTTON_NEGATIVE) unscan(true);
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示").setNegativeButton("确定", listener).setPositiveButton("取消", listener);
		builder.setMessage("确定要撤消最后一次产品扫描？").create().show();
	}

	private HashMap<String, String> popHis() {
		// Returns null, changing nothing, when there is no history or the last entry differs from
		// the last row on any unique key.
		int fi = alHis.size() - 1;
		if (fi < 0) return null;
		HashMap<String, String> his = alHis.get(fi);
		int fj = mTableView.getCount() - 1;
		HashMap<String, String> lsv = mTableView.getItem(fj);
		for (String uk : uniks) {
			String lss = LocalSys.HtVal(lsv, uk), his_s = LocalSys.HtVal(his, uk);
			if (!TextUtils.equals(lss, his_s)) return null;
		}
		int c = LocalSys.IntVal(LocalSys.HtVal(his, "mount", "1")),
				m = LocalSys.IntVal(mTableView.getValue(fj, "mount"));
		// Takes the entry's mount off the row and removes the row when nothing is left; for
		// example, row 5 minus entry 2 leaves 3.
		if (c >= m) mTableView.removeItem(fj);
		else mTableView.setValue(fj, "mount", String.valueOf(m - c));
		alHis.remove(fi);
		mTableView.notifyDataSetChanged();
		scn -= c;
		updateStats();
		return his;
	}

	private void upload() {
		if (scn == 0) {
			ToolToast.error(mContext, "请先扫描产品", 3000).show();
			return;
		}
		final JSONArray jarr = new JSONArray();
		for (int i = 0; i < mTableView.getCount(); i++) {
			HashMap<String,String> ht = mTableView.getItem(i);
			// Each row is sent as a positional array in this fixed order: bartext, mount,
			// capacity, pid, _stp, mdate, lotno.
			jarr.add(new JSONArray() {{
				add(LocalSys.HtVal(ht, "bartext"));
				add(LocalSys.HtVal(ht, "mount"));
				add(LocalSys.HtVal(ht, "capacity"));
				add(LocalSys.HtVal(ht, "pid"));
				add(LocalSys.HtVal(ht, "_stp"));
				add(LocalSys.HtVal(ht, "mdate"));
				add(LocalSys.HtVal(ht, "lotno"));
			}});
		}
		final HashMap<String, String> params = new HashMap<String, String>() {{
			put("cuid", String.valueOf(wd.getCuid()));
			put("stime", String.valueOf(startTime));
			// clear() creates a new serialNo after a successful upload, so each batch is sent with
			// its own sn.
			put("sn", serialNo);
			put("d", jarr.toString());
			put("ed", we.toJSON().toString());
		}};
		LocalSys.showWaitingDialog(mContext, "请稍候，正在上传数据");
		ThreadPool.execute(new ThreadPost(this, "WmsCount/index", params, DATA_UPLOAD));
	}

	private class OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int id = view.getId();
            if (id == R.id.Base_Photo) scanByCamera();
            else if (id == R.id.Base_Return) 
                onClose();
            else if (id == R.id.Base_Action) {
                upload();
            } else if (id == R.id.Txt_Cuname) 
                showRule();
            else if (id == R.id.Txt_Stats) 
                unscan(false);
            else if (id == R.id.Pop_Rule_Close) 
                hidePop();
            else if (id == R.id.Btn_Query)
				scanHandler(mEdtBarcode.getText().toString());
		}

	}

	@Override
	public void onScanSuccess(String barcode) {
		scanHandler(barcode);
	}

	@Override
	public void onPostSuccess(Message msg) {
		// Every post result first hides the waiting dialog opened before the request.
		LocalSys.hideWaitingDialog();
		String info;
		switch (msg.what) {
			case DATA_UPLOAD:
				JSONObject jobj = (JSONObject) msg.obj;
				info = jobj.getString("info");
				if (jobj.getInteger("status") == 1) {
					clear();
					ToolToast.success(mContext, TextUtils.isEmpty(info) ? "成功上传数据" : info, 3000).show();
				} else ToolToast.error(mContext, TextUtils.isEmpty(info) ? "上传数据失败" : info, 3000).show();
				break;
			case RULE_CUSTOM:
				JSONObject res = (JSONObject) msg.obj;
				if (res.getInteger("status") == 1) {
					// The popup is shown before its adapter gets the returned data, and then it is
					// refreshed.
					showPop(mTxtCuname, viewRule);
					mRuleAdapter.setData(res.getJSONArray("data"));
					mRuleAdapter.notifyDataSetChanged();
				} else ToolToast.info(mContext, TextUtils.isEmpty(res.getString("info")) ?
						"没有存放在本仓库的客户" : res.getString("info"), 2000).show();
				break;
			case CODE_HANDLE:
				ArrayList<HashMap<String,String>> pds = (ArrayList<HashMap<String,String>>) msg.obj;
				if (pds == null)
					ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "扫描失败" : wd.error, 3000).show();
				else if (pds.size() != 1)
					ToolToast.error(mContext, String.format("匹配到%s条产品信息", pds.size()), 3000).show();
				else {
					// The previous row is checked first. Then the scan is recorded, shown in the
					// info fields, registered with wd.AddSerial and passed to extraScan.
					if (extraCheck()) {
						addPd(pds.get(0));
						fillPd(pds.get(0));
						wd.AddSerial();
						extraScan(pds.get(0));
						ToolBeep.play(mContext, R.raw.success, false);
					}
				}
				break;
			case CODE_NONEPD:
				HashMap<String,String> data = (HashMap<String,String>) msg.obj;
				// The fields are filled under sysup so each watcher skips its own updScan. A
				// single updScan over all tag views then applies them together as one rewrite of
				// the last scan.
				sysup = true;
				for (int i = 0; i < mTagViews.size(); i++) {
					final View ti = mTagViews.get(i);
					String tag = ti.getTag().toString();
					if (!data.containsKey(tag)) continue;
					((TextView) ti).setText(data.get(tag));
				}
				sysup = false;
				updScan(mTagViews);
				extraScan(data);
				break;
		}
	}
}
