/*
 * Runs a reverse-outbound scanning screen. An order is loaded either by picking it from a popup
 * list or by scanning an order number, and the reply fills pidBuff with the units still allowed
 * for each product id. Product scans are parsed, looked up remotely and handed to addPd, which
 * checks them against pidBuff, merges a scan into the last table row when it matches and records
 * it in alHis. Scanning a location stamps it onto the trailing unlocated rows and clears alHis,
 * which ends the undo and edit window, and upload is refused while alHis still holds scans. Edits
 * typed into the detail fields replay the last scan through popHis and addPd, and sysup keeps
 * fills made by the code from counting as edits.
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
import com.syrizo.tools.ToolVibrate;
import com.syrizo.utils.LocalSys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DeoutActivity extends BaseActivity {

    private EditText mEdtBarcode;
    private TextView mTxtCuname, mTxtLocal, mTxtStats;
    private JsonArrayAdapter mRuleAdapter;
    private View mViewRule;

    /**
     * Units still allowed per product id. RULE_DETAIL sums the order's rows into it, addPd
     * subtracts mount × capacity (capacity of 0 or less counts as 1), and popHis adds the same
     * amount back.
     */
    private final HashMap<String, Integer> pidBuff = new HashMap<>();
    /**
     * Scans added since the last location was set, newest last. popHis only takes back the final
     * entry, and setLocal empties the list.
     */
    private final ArrayList<HashMap<String, String>> alHis = new ArrayList<>();
    /**
     * Keys whose blank field values updScan ignores, so clearing the quantity field mid-edit does
     * not write an empty mount or capacity into the scan.
     */
    private final List<String> mtags = Arrays.asList("mount", "capacity");

    /**
     * True while the code itself writes to the detail fields, so the TextWatchers' updScan calls
     * return at once instead of treating the fill as a user edit.
     */
    private boolean sysup = false;
    /**
     * 0 when the order was picked from the list and 1 when it was found from a scanned number;
     * renew reloads the list only in the first case.
     */
    private int wmtype = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deout);
        initView();
        setTitle("反出库扫描", true, "上传数据");
        mTagViews = getTagViews(findViewById(R.id.Pd_Info));
        // Every EditText among the detail views gets a watcher that passes only that view to
        // updScan, so each change to one field re-applies the last scan with that field's new
        // value.
        for (int i = 0; i < mTagViews.size(); i++) {
            View tv = mTagViews.get(i);
            if (tv instanceof EditText){
                ((EditText) tv).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updScan(new ArrayList<View>() {{
                            add(tv);
                        }});
                    }
                });
            }
        }
    }

    private void initView() {
        mViewRule = View.inflate(mContext, R.layout.pop_outbound, null);

        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtLocal = findViewById(R.id.Edt_Location);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请输入条码或库位");

        ListView mvListView = mViewRule.findViewById(R.id.Pop_Rule_List);
        mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_outbound);
        mvListView.setAdapter(mRuleAdapter);
        mRuleAdapter.setRefresh(true);

        OnClickListener mOnClickListener = new OnClickListener();
        mTxtCuname.setOnClickListener(mOnClickListener);
        mTxtStats.setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Return).setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Action).setOnClickListener(mOnClickListener);
        findViewById(R.id.Btn_Query).setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Photo).setOnClickListener(mOnClickListener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(mOnClickListener);
        mvListView.setOnItemClickListener((parent, view, position, id) -> selRule(view));

        // For the search action the listener returns false, so the editor's default handling still
        // runs; every other action is reported as consumed.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
                scanHandler(v.getText().toString());
            return actionId != EditorInfo.IME_ACTION_SEARCH;
        });

        // Each entry gives the column header, the row map key and a width; the keys are the ones
        // addPd, setLocal and upload read from rows.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {
            {
                add(new String[]{"货位", "location", "90"});
                add(new String[]{"件数", "mount", "39"});
                add(new String[]{"容数", "capacity", "35"});
                add(new String[]{"品名", "name", "150"});
                add(new String[]{"编码", "pdno", "150"});
                add(new String[]{"代码", "code", "120"});
                add(new String[]{"批号", "lotno", "150"});
                add(new String[]{"生产日期", "mdate", "80"});
                add(new String[]{"规格", "spec", "100"});
                add(new String[]{"箱码", "pkbar", "120"});
                add(new String[]{"托码", "pabar", "100"});
                add(new String[]{"产品条码", "barcode", "120"});
            }
        }).show();
    }

    /**
     * 更新扫描页面信息
     */
    private void updateStats() {
        // scn counts units while getCount counts rows, e.g. three matching scans of 1 piece show 3
        // pieces in 1 row. Because the barcode field is also emptied here, every stat refresh
        // clears the input.
        mTxtStats.setText(String.format("已扫描:%s件,%s项", scn, mTableView.getCount()));
        mEdtBarcode.setText("");
    }

    /**
     * 清除当前所有扫描信息
     */
    private void clear() {
        LocalSys.hideWaitingDialog();
        pidBuff.clear();
        mTableView.clear();
        alHis.clear();
        mTxtLocal.setText("");
        scn = 0;
        fillPd(null);
        // A new serialNo is made on every clear, so the next upload is sent under a fresh sn.
        serialNo = LocalSys.createSn();
        updateStats();
        mRuleAdapter.clear();

        ((TextView) findViewById(R.id.Txt_Bno)).setText("");
        ((TextView) findViewById(R.id.Txt_Sbno)).setText("");
        ((TextView) findViewById(R.id.Txt_Rec)).setText("");
    }

    /**
     * 重置页面所有信息
     */
    private void renew(){
        clear();
        wd.Init();
        // Only an order picked from the list brings the list back; a scanned order leaves it
        // closed.
        if(wmtype == 0){
            loadRule();
        }
    }

    /**
     * 加载反出库单
     */
    private void loadRule() {
        // Once anything is scanned the list is not reloaded, so the order cannot be swapped in the
        // middle of a scan session.
        if (scn > 0) return;
        mRuleAdapter.clear();

        LocalSys.showWaitingDialog(mContext, "正在加载出库单，请稍候...");
        ThreadPool.execute(new ThreadPost(this, "WmsDeout/sel", new HashMap<String, String>(), RULE_CUSTOM));
    }

    /**
     * 选择出库单
     *
     * @param view 选中项
     */
    private void selRule(final View view) {
        // All scan state is dropped before the new order's detail is requested, so its pidBuff
        // counts are not added to the previous order's.
        clear();
        wd.Init();
        wmtype = 0;
        hidePop();

        LocalSys.showWaitingDialog(mContext, "正在加载出库信息...");
        ThreadPool.execute(new ThreadPost(this, "WmsDeout/wmno", new HashMap<String, String>() {
            {
                // The order id is read from the Rule_bid text of the tapped list row.
                put("wiid", ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString());
            }
        }, RULE_DETAIL));
    }

    /**
     * 填充产品信息控件
     *
     * @param mPd 填充数据
     */
    private void fillPd(HashMap<String, String> mPd) {
        // A null map blanks every detail field. Each view's tag is used as the key into the map.
        if (mPd == null)
            mPd = new HashMap<>();
        // Raised for the whole loop so none of the setText calls reaches updScan as an edit.
        sysup = true;
        for (int i = 0; i < mTagViews.size(); i++) {
            View item = mTagViews.get(i);
            String fd = item.getTag().toString();
            if (item instanceof TextView) {
                ((TextView) item).setText(LocalSys.HtVal(mPd, fd));
            }
        }
        sysup = false;
    }

    /**
     * 新增扫描条码
     *
     * @param mPd 待新增数据
     * @return true 成功
     */
    private boolean addPd(HashMap<String, String> mPd) {
        // An empty map is refused before any state changes.
        if (mPd.size() == 0) return false;
        String pid = mPd.get("pid");
        int mount = LocalSys.IntVal(LocalSys.HtVal(mPd, "mount", "1"));
        int capacity = LocalSys.IntVal(LocalSys.HtVal(mPd, "capacity", "0"));
        // Merging is considered only when the table has a row and alHis has a scan since the last
        // location. Rows that already carry a location therefore never absorb new scans.
        boolean mcmp = mTableView.getCount() - 1 >= 0 && alHis.size() != 0, isnew = !mcmp;
        mPd.put("mount", String.valueOf(mount));

        if (!pidBuff.containsKey(pid)) {
            ToolToast.error(mContext, "当前产品未在出库清单中", 3000).show();
            return false;
        }

        int old_mount = LocalSys.IntVal(pidBuff.get(pid));
        // Example: 10 left, mount 2, capacity 3 gives 10 - 6 = 4; with capacity 0 it gives 10 - 2
        // = 8. With only 4 left the first case yields -2, and the toast reports 2 pieces over.
        int new_mount = old_mount - (mount * (capacity <= 0 ? 1 : capacity));
        if (new_mount < 0) {
            ToolToast.error(mContext, String.format("产品扫描数量超过出库清单%s件", new_mount * -1), 3000).show();
            return false;
        }

        // A scan merges only when pid, mdate, lotno and capacity all equal those of the last row.
        if (mcmp) {
            String[] cks = new String[]{"pid", "mdate", "lotno", "capacity"};
            HashMap<String, String> last = mTableView.getItem(mTableView.getCount() - 1);
            for (String ck : cks) {
                isnew = isnew || !TextUtils.equals(LocalSys.HtVal(last, ck), LocalSys.HtVal(mPd, ck));
            }
        }

        if (isnew) {
            // "0" marks the row as awaiting a location; setLocal walks back from the end until it
            // meets a row marked "1".
            mPd.put("hasset", "0");
            mTableView.add(mPd);
        } else {
            int row = mTableView.getCount() - 1;
            int bmount = LocalSys.IntVal(mTableView.getValue(row, "mount"));
            // The merged row's mount grows, while the scan's own map is still stored separately in
            // alHis so it can be undone on its own.
            mTableView.setValue(row, "mount", String.valueOf(bmount + mount));
        }

        alHis.add(mPd);
        mTableView.notifyDataSetChanged();
        // onScanStart is called only when this is the first unit of the session.
        if (scn == 0) onScanStart();
        scn += mount;
        // pidBuff and scn change only after every check has passed, so a refused scan leaves both
        // untouched.
        pidBuff.put(pid, new_mount);
        updateStats();
        return true;
    }

    /**
     * 弹出最新扫描
     *
     * @return 弹出扫描
     */
    private HashMap<String, String> popHis() {
        int idx = alHis.size() - 1;
        // Null means there is nothing left to undo.
        if (idx < 0) return null;
        int mount = 0, bmount = 0, capacity = 0;
        String pid;
        HashMap<String, String> mcurrent = alHis.get(idx);

        // The undo is refused unless the last table row still matches the scan on the same four
        // keys addPd merges by.
        String[] cks = new String[]{"pid", "mdate", "lotno", "capacity"};
        HashMap<String, String> last = mTableView.getItem(mTableView.getCount() - 1);
        for (String ck : cks) {
            if (!TextUtils.equals(LocalSys.HtVal(last, ck), LocalSys.HtVal(mcurrent, ck)))
                return null;
        }

        pid = LocalSys.HtVal(mcurrent, "pid");
        mount = LocalSys.IntVal(LocalSys.HtVal(mcurrent, "mount", "1"));
        if (mcurrent.containsKey("capacity"))
            capacity = LocalSys.IntVal(mcurrent.get("capacity"));

        int row = mTableView.getCount() - 1;
        bmount = LocalSys.IntVal(mTableView.getValue(row, "mount"));
        // The scan's units come off the last row, and the row goes once they cover it all, e.g.
        // row 5 minus scan 2 leaves 3, and row 5 minus scan 5 removes it.
        if (mount >= bmount) {
            mTableView.removeItem(row);
        } else {
            mTableView.setValue(row, "mount", String.valueOf(bmount - mount));
        }

        int old_mount = LocalSys.IntVal(pidBuff.get(pid));
        // Restores exactly what addPd took, but capacity is counted only if the key is present;
        // otherwise each unit returns 1.
        int new_mount = old_mount + (mount * (capacity > 0 ? capacity : 1));
        pidBuff.put(pid, new_mount);
        alHis.remove(idx);
        mTableView.notifyDataSetChanged();
        scn -= mount;
        updateStats();
        return mcurrent;
    }

    /**
     * 处理总的扫描消息
     *
     * @param data 扫描数据
     */
    private void scanHandler(String data) {
        // While wd.getWiid() is 0 every scan is treated as an order number. After that, a location
        // is checked before a product code, and only codes that parse go to the remote lookup.
        if (TextUtils.isEmpty(data)) return;
        HashMap<String, String> mPd;
        if (wd.getWiid() == 0) {
            queryNo(data);
        } else if (LocalSys.IsPos(data)) {
            mTxtLocal.setText(data);
            setLocal(true);
        } else if ((mPd = wd.ParseCode(data)) == null) {
            ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "无法识别的条码" : wd.error, 3000).show();
        } else {
            LocalSys.showWaitingDialog(mContext, "正在远程查询产品...");
            threadGetPds(mPd);
        }
    }

    /**
     * 扫描出库单号
     *
     * @param data 单号
     */
    private void queryNo(String data) {
        HashMap<String, String> mPd = wd.ParseCode(data);
        if (mPd == null) mPd = new HashMap<>();
        // The raw text is always stored under iono, so the loop below finds at least one key.
        // Because of the key order, a parsed wmno, sbno or crno is sent in preference to it.
        mPd.put("iono", data);

        String[] keys = new String[]{"wmno", "sbno", "crno", "iono"};
        for (String key : keys) {
            if (mPd.containsKey(key)) {
                wmtype = 1;
                String val = LocalSys.HtVal(mPd, key);
                LocalSys.showWaitingDialog(mContext, "查询出库单...");
                ThreadPool.execute(new ThreadPost(this, "WmsDeout/wmno", new HashMap<String, String>() {
                    {
                        put(key, val);
                    }
                }, RULE_DETAIL));
                // Only the first matching key is queried.
                break;
            }
        }
    }

    /**
     * 将当前库位设置到尚未上架的扫描记录
     */
    private void setLocal(boolean isSubmit) {
        String local = mTxtLocal.getText().toString();
        boolean has = false;

        // Walks back from the last row and stops at the first row already located, so only rows
        // added since the last location get this one.
        for (int i = mTableView.getCount() - 1; i >= 0; i--) {
            if (mTableView.getValue(i, "hasset").equals("1")) break;
            mTableView.setValue(i, "hasset", "1");
            mTableView.setValue(i, "location", local);
            has = true;
        }

        if (!has) {
            ToolToast.error(mContext, "请先扫描产品", 3000).show();
        } else {
            fillPd(null);
            mEdtBarcode.setText("");
            mTableView.notifyDataSetChanged();
            // Clearing alHis fixes the located scans: after this they can no longer be undone or
            // edited, and upload is allowed.
            alHis.clear();
            ToolBeep.play(mContext, R.raw.beep, false);
        }
    }

    /**
     * 更新扫描消息
     *
     * @param views 需要更新的控件
     */
    private void updScan(ArrayList<View> views) {
        HashMap<String, String> mcurrent;
        // Nothing is done during programmatic fills or when there is no scan left to adjust.
        if (sysup || alHis.size() == 0) return;
        View item;
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < views.size(); i++) {
            item = views.get(i);
            if (item instanceof EditText) {
                String key = item.getTag().toString();
                String val = ((TextView) item).getText().toString();
                // Blank mount or capacity values are skipped, but any other key is taken even when
                // blank, so clearing e.g. the lot number field sets lotno to an empty string.
                if (val.length() > 0 || !mtags.contains(key)) {
                    data.put(key, val);
                }
            }
        }
        if (data.size() > 0) {
            if ((mcurrent = popHis()) == null) {
                ToolToast.error(mContext, "调整扫描信息失败", 3000).show();
            } else {
                // The copy is taken before putAll so the unedited scan is still available to
                // restore.
                HashMap<String, String> mold = new HashMap<>(mcurrent);
                mcurrent.putAll(data);
                // An edited mount of 0 or less drops the scan instead of re-adding it, and frees its
                // serial. A refused edit puts the scan back as it was.
                if (LocalSys.IntVal(LocalSys.HtVal(mcurrent, "mount")) > 0) {
                    if (!addPd(mcurrent) && addPd(mold)) fillPd(mold);
                } else {
                    fillPd(null);
                    if (mcurrent.containsKey("serial")) wd.DelSerial(LocalSys.HtVal(mcurrent, "serial"));
                }
            }
        }
    }

    /**
     * 撤消扫描
     *
     * @param isOnce true 直接撤消上次扫描，false 先确认
     */
    private void unscan(boolean isOnce) {
        // With no units scanned there is nothing to undo.
        if (scn == 0) return;
        if (isOnce) { //撤消最后一次
            HashMap<String, String> mPd = popHis();
            if (mPd == null) {
                ToolToast.error(mContext, "撤消扫描失败", 2000).show();
            } else {
                fillPd(null);
                if (mPd.containsKey("serial"))
                    wd.DelSerial(LocalSys.HtVal(mPd, "serial"));
                ToolToast.success(mContext, "成功撤消最后一次扫描").show();
            }
        } else {  //确认后撤消最后一次
            if (alHis.size() == 0) {
                ToolToast.warning(mContext, "无法撤消", 2000).show();
            } else {
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    // The negative button carries the confirm label, so BUTTON_NEGATIVE is the
                    // confirm choice here.
                    if (which == DialogInterface.BUTTON_NEGATIVE) unscan(true);
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示").setNegativeButton("确定", listener).setPositiveButton("取消", listener);
                builder.setMessage("确定要撤消最后一次扫描？").create().show();
            }
        }
    }

    /**
     * 上传出库清单
     */
    private void upload() {
        // Upload needs at least one scanned unit and no scans still waiting for a location.
        if (scn == 0) {
            ToolToast.warning(mContext, "请先扫描产品", 3000).show();
            return;
        }

        if (alHis.size() > 0) {
            ToolToast.warning(mContext, "当前有货物尚未上架，禁止上传！", 3000).show();
            return;
        }

        JSONArray jarr = new JSONArray();
        // Rows are sent from last to first, and each row's values are positional: pid, location,
        // mount, capacity, lotno, mdate, pkbar, pabar, barcode.
        for (int i = mTableView.getCount() - 1; i >= 0; i--) {
            final HashMap<String, String> row = mTableView.getItem(i);
            jarr.add(new JSONArray() {{
                add(LocalSys.HtVal(row, "pid"));
                add(LocalSys.HtVal(row, "location"));
                add(LocalSys.HtVal(row, "mount"));
                add(LocalSys.HtVal(row, "capacity"));
                add(LocalSys.HtVal(row, "lotno"));
                add(LocalSys.HtVal(row, "mdate"));
                add(LocalSys.HtVal(row, "pkbar"));
                add(LocalSys.HtVal(row, "pabar"));
                add(LocalSys.HtVal(row, "barcode"));
            }});
        }

        HashMap<String, String> mFields = new HashMap<String, String>() {{
            put("cuid", String.valueOf(wd.getCuid()));
            put("wiid", String.valueOf(wd.getWiid()));
            put("oid", String.valueOf(wd.getOid()));
            put("stime", String.valueOf(startTime));
            put("sn", serialNo);
            put("d", jarr.toString());
            put("mk", "");
        }};

        LocalSys.showWaitingDialog(mContext, "请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(this, "WmsDeout/save", mFields, DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String mBarcode) {
        scanHandler(mBarcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        JSONArray mData;
        // The waiting dialog is closed for every reply before it is dispatched.
        LocalSys.hideWaitingDialog();
        switch (msg.what) {
            case RULE_CUSTOM:  //反出库单
                // The list popup is opened only when no popup is already showing.
                if (popup == null) showPop(mTxtCuname, mViewRule);
                JSONObject jret = (JSONObject) msg.obj;

                if (jret.getInteger("status") == 1) {
                    mRuleAdapter.setData(jret.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(jret.getString("info")) ? "没有符合条件的出库单" : jret.getString("info"), 2000).show();
                }
                break;
            case DATA_UPLOAD:  //上传数据
                JSONObject jinf = (JSONObject) msg.obj;
                // Status 2 means the reverse outbound was carried out, so everything is reset.
                // Status 1 means the data was uploaded but the operation was not carried out, so
                // the user is asked whether to clear. Any other status shows a toast only when
                // info text is present.
                if (jinf.getInteger("status") == 2) { //完成出库
                    renew();
                    ToolToast.success(mContext, "成功执行反出库作业", 3000).show();
                } else if (jinf.getInteger("status") == 1) { //询问是否清除数据
                    ToolVibrate.vibrateOnce(mContext, 500);
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        // As in unscan, the negative button is the confirm choice.
                        if (which == DialogInterface.BUTTON_NEGATIVE) renew();
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示").setNegativeButton("确定", listener).setPositiveButton("取消", listener);
                    builder.setMessage(String.format("%s\n需要清空已上传的数据吗？", TextUtils.isEmpty(jinf.getString("info")) ? "成功上传数据！\n但未成功执行反出库操作！" : jinf.getString("info"))).create().show();
                } else {
                    if (!TextUtils.isEmpty(jinf.getString("info"))) {
                        ToolToast.error(mContext, "操作失败：" + jinf.getString("info"), 3000).show();
                    }
                }
                break;
            case RULE_DETAIL: //反出单
                jret = (JSONObject) msg.obj;
                if (jret.getInteger("status") != 1) {
                    ToolToast.error(mContext, TextUtils.isEmpty(jret.getString("info")) ? "加载出库信息失败" : jret.getString("info"), 3000).show();
                } else {
                    mData = jret.getJSONArray("data");
                    // Quantities are summed per pid across rows and added to any existing entry,
                    // e.g. rows of 4 and 6 for one pid leave 10.
                    for (int i = 0; i < mData.size(); i++) {
                        JSONObject jobj = mData.getJSONObject(i);
                        String pid = jobj.getString("pid");
                        Integer mount = jobj.getInteger("mount");

                        if (pidBuff.containsKey(pid)) {
                            mount += pidBuff.get(pid);
                        }

                        pidBuff.put(pid, mount);
                        wd.AddPd(wd.toMap(jobj));
                    }
                    JSONObject mInfo = jret.getJSONObject("info");
                    // These ids come from the reply's info object; scanHandler stops routing scans
                    // to queryNo once wd.getWiid() is no longer 0.
                    wd.setCuid(mInfo.getIntValue("cuid"));
                    wd.setWiid(mInfo.getIntValue("wiid"));
                    wd.SetScanRule(mInfo.getString("sopt"));
                    ((TextView) findViewById(R.id.Txt_Bno)).setText(mInfo.getString("iono"));
                    ((TextView) findViewById(R.id.Txt_Sbno)).setText(mInfo.getString("shno"));
                    ((TextView) findViewById(R.id.Txt_Rec)).setText(mInfo.getString("recr"));
                    mTxtCuname.setText(mInfo.getString("cunm"));
                    ToolBeep.play(mContext, R.raw.success, false);
                }
                break;
            case CODE_HANDLE:  //扫描单品
                ArrayList<HashMap<String, String>> pds = (ArrayList<HashMap<String, String>>) msg.obj;
                // The lookup must match exactly one product. On a successful add the fields show
                // that product and wd.AddSerial is called; a refused add blanks the fields.
                if (pds == null) {
                    ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "扫描失败" : wd.error, 3000).show();
                    break;
                } else if (pds.size() != 1) {
                    ToolToast.error(mContext, String.format("匹配到%s条产品信息", pds.size()), 3000).show();
                } else if (addPd(pds.get(0))) {
                    fillPd(pds.get(0));
                    wd.AddSerial();
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    fillPd(null);
                }
                break;
            case CODE_NONEPD:
                // Only keys present in the reply are written, under sysup. The single updScan call
                // that follows then applies all the changed fields as one adjustment instead of
                // one per field.
                HashMap<String, String> jval = (HashMap<String, String>) msg.obj;
                sysup = true;
                for (int i = 0; i < mTagViews.size(); i++) {
                    View item = mTagViews.get(i);
                    String key = item.getTag().toString();
                    if (jval.containsKey(key)) {
                        ((TextView) item).setText(jval.get(key));
                    }
                }
                sysup = false;
                updScan(mTagViews);
                break;
        }
    }

    private class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.Base_Photo) {
                scanByCamera();
            } else if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Base_Action) {
                upload();
            } else if (id == R.id.Txt_Cuname) {
                // The order list can be reopened only before any unit is scanned; loadRule repeats
                // the same check.
                if (scn == 0) loadRule();
            } else if (id == R.id.Txt_Stats) {
                // Tapping the stats line asks for confirmation before undoing the last scan.
                unscan(false);
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (id == R.id.Btn_Query) {
                // The query button sends the typed text down the same path as the keyboard search
                // action.
                scanHandler(mEdtBarcode.getText().toString());
            }
        }
    }
}
