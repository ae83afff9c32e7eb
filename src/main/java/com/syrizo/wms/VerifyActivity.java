/*
 * Runs a two-step label check: a product barcode is scanned and resolved to one product row, then
 * a label barcode is scanned and matched against that product's manufacturer code and quantity.
 * Before a product can be scanned, a customer or outbound order must be bound. This is done either
 * by picking a row from the rule popup, loaded per tab from WmsVer/sel, or by scanning an order
 * number that is sent to WmsVer/wmno. opType switches between 0 (expect product) and 1 (expect
 * label) and decides how scanHandler routes each barcode. Server replies arrive in onPostSuccess
 * keyed by message code. Matched rows are uploaded together to WmsVer/index, after which the state
 * is reset.
 */
package com.syrizo.wms;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * State from the base class ties the steps together: wd holds the bound customer, order and scan
 * rule; scn counts matched labels; mTableView holds one row per resolved product.
 */
public class VerifyActivity extends BaseActivity {
    private TextView mTxtStats, mTxtCuname, mTxtTip;
    private EditText mEdtBarcode;
    /**
     * mTagWm shows the bound order and mTagPd the last resolved product; clear calls fill with no
     * data on both to empty them.
     */
    private ViewTag mTagWm, mTagPd;

    private TabLayout mTabRule;
    private View mViewRule;
    /**
     * mViewRule is the popup content holding the tabs and the rule list; the selected tab position
     * is sent as the query type when rules load.
     */
    private JsonArrayAdapter mRuleAdapter;

    //操作类型 1扫描标签 0扫描产品
    private int opType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_verify);
        initView();
        setTitle("标签较验", true, "上传数据");
        // With no customer bound, the rule list is loaded straight away so one can be picked;
        // otherwise scanning can start at once.
        if (wd.getCuid() == 0)
            loadRule();
    }

    private void initView() {
        mViewRule = View.inflate(mContext, R.layout.pop_serialno, null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请输入条码");
        //列表
        mTabRule = mViewRule.findViewById(R.id.Tab_Rule);
        ListView listView = mViewRule.findViewById(R.id.Pop_Rule_List);
        // Each rule item carries the views Rule_bid, Rule_cuid, Rule_opts and Rule_cuname, which
        // selRule reads back to bind the choice.
        listView.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_verify));
        mRuleAdapter.setRefresh(true);

        OnClickListener onClickListener = new OnClickListener();
        mTxtCuname.setOnClickListener(onClickListener);
        findViewById(R.id.Base_Return).setOnClickListener(onClickListener);
        findViewById(R.id.Base_Action).setOnClickListener(onClickListener);
        findViewById(R.id.Btn_Query).setOnClickListener(onClickListener);
        findViewById(R.id.Base_Photo).setOnClickListener(onClickListener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(onClickListener);
        listView.setOnItemClickListener((parent, view, position, id) -> selRule(view));
        // Returning false for the search action lets the editor's default handling continue after
        // the scan; any other action returns true and is consumed.
        mEdtBarcode.setOnEditorActionListener(((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        }));
        // Switching tabs reloads the rule list, using the new tab position as the query type.
        mTabRule.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadRule();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Each column gives header text, the row map key it shows, and a third value for
        // createTableView; spbar and spcode are overwritten by checkSpno once a label matches, and
        // qty is computed in onPostSuccess.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {
            {
                add(new String[]{"条码", "spbar", "150"});
                add(new String[]{"数量", "qty", "50"});
                add(new String[]{"厂商编码", "spno", "150"});
                add(new String[]{"品名", "name", "150"});
                add(new String[]{"编码", "pdno", "150"});
                add(new String[]{"代码", "code", "150"});
                add(new String[]{"规格", "spec", "100"});
                add(new String[]{"标签编码", "spcode", "100"});
            }
        }).show();

        //创建信息栏
        mTagWm = new ViewTag(mContext.findViewById(R.id.Wm_Info));
        mTagPd = new ViewTag(mContext.findViewById(R.id.Pd_Info));
    }

    private void updateStats() {
        // scn counts matched labels, not product scans; clearing the input readies it for the next
        // barcode.
        mTxtStats.setText(String.format("已扫描:%s", scn));
        mEdtBarcode.setText("");
    }

    /**
     * Returns its argument, so one call can both set the tip line and supply the text for a toast.
     */
    private String setStats(String text) {
        mTxtTip.setText(text);
        return text;
    }

    /**
     * 清空
     */
    private void clear() {
        // Resets everything tied to the current order: wd, all table rows, both info panels, the
        // rule list, scn and opType. A new serialNo is created so the next upload carries a
        // different serial number.
        LocalSys.hideWaitingDialog();
        wd.Init();
        mTableView.clear();
        mTagPd.fill();
        mTagWm.fill();
        this.serialNo = LocalSys.createSn();
        mRuleAdapter.clear();
        scn = 0;
        opType = 0;
        updateStats();
        setStats("");
    }

    /**
     * 加载所有校验单
     */
    private void loadRule() {
        // Once any label has matched, the rule list is no longer reloaded, which also blocks the
        // Txt_Cuname click and tab switching from changing the binding.
        if (scn > 0) return;
        mRuleAdapter.clear();
        // Tab 0 sends qt "0", tab 1 sends "1", and so on; the reply is handled as RULE_CUSTOM.
        int ruleType = mTabRule.getSelectedTabPosition();
        TabLayout.Tab mTab = mTabRule.getTabAt(ruleType);
        LocalSys.showWaitingDialog(mContext, String.format("正在加载%s信息...", mTab.getText()));
        ThreadPool.execute(new ThreadPost(this, "WmsVer/sel", new HashMap<String, String>() {{
            put("qt", String.valueOf(ruleType));
        }}, RULE_CUSTOM));
    }

    private void selRule(View view) {
        // A bid of "0" binds only the customer, scan rule and name from the row, leaving wiid as
        // wd.Init set it. Any other bid is looked up as an order by wiid and bound when
        // RULE_QUERYNO returns.
        String bid = ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString();
        if ("0".equals(bid)) {
            //重新绑定流水单
            clear();
            this.wd.Init();
            this.wd.setCuid(LocalSys.IntVal(((TextView) view.findViewById(R.id.Rule_cuid)).getText()));
            this.wd.SetScanRule(((TextView) view.findViewById(R.id.Rule_opts)).getText().toString());
            this.mTxtCuname.setText(((TextView) view.findViewById(R.id.Rule_cuname)).getText().toString());
        } else {
            queryNo("wiid", bid);
        }
        // The popup closes in both branches, before any query reply arrives.
        this.hidePop();
    }

    private void scanHandler(String barcode) {
        setStats("");
        // Empty input only clears the tip line.
        if (TextUtils.isEmpty(barcode)) return;
        // While no customer is bound, every barcode is treated as an order number (key iono)
        // rather than a product.
        if (this.wd.getCuid() == 0) {
            //尝试查询流水号
            setStats(String.format("扫描单号%s", barcode));
            queryNo("iono", barcode);
            return;
        }
        // opType 1 means the last table row is a product still waiting for its label.
        if (opType == 1) {
            //检测标签信息
            checkSpno(barcode);
            return;
        }
        //检测产品资料
        mTagPd.fill();
        HashMap<String, String> pd = this.wd.ParseCode(barcode);
        if (pd == null) {
            ToolToast.error(mContext, setStats(TextUtils.isEmpty(wd.error) ? "无法识别的产品条码" : wd.error), 3000).show();
            return;
        }
        LocalSys.showWaitingDialog(mContext, "正在远程查询产品...");
        // The waiting dialog stays up until onPostSuccess hides it.
        threadGetPds(pd);
    }

    /**
     * 尝试与标签匹配
     */
    private void checkSpno(String barcode) {
        // The label always belongs to the last table row, the product just added in CODE_HANDLE;
        // rows added earlier have all passed their label check.
        int id = this.mTableView.getCount() - 1;
        if (id < 0 || opType == 0) {
            ToolToast.error(mContext, "请先扫描产品", 2000).show();
            opType = 0;
            return;
        }
        HashMap<String, String> data = this.mTableView.getItem(id);
        //尝试检测标签是否能与产品匹配
        if (!compare(barcode, LocalSys.HtVal(data, "spno"))) {
            //移除当前标签
            opType = 0;
            this.mTagPd.fill();
            this.mTableView.removeItem(id);
            this.mTableView.notifyDataSetChanged();
            return;
        }
        //记录扫描标签的序列数
        this.wd.AddSerial();

        //尝试检测扫描标签中的数量与产品资料是否一致
        int qty = LocalSys.IntVal(LocalSys.HtVal(data, "qty"));
        if (qty > 1) {
            Pattern pattern = Pattern.compile(String.format("([^0-9]+|^)%s([^0-9]+|$)", qty));
            if (pattern.matcher(barcode).find()) {
                //对比成功，数量一致
                this.mTableView.setColor(id, R.color.blue);
                setStats("对比成功，数量一致");
                ToolBeep.play(mContext, R.raw.success, false);
            } else {
                //对比成功，数量不一致
                this.mTableView.setColor(id, R.color.txtToDay);
                setStats("对比成功，但数量不匹配");
                ToolBeep.play(mContext, R.raw.beep, true);
            }
        } else {
            //对比成功，
            setStats("对比成功");
            ToolBeep.play(mContext, R.raw.success, false);
        }
        // Stores the label text and the value the scan rule extracts for spno, then opType returns
        // to 0 for the next product.
        this.mTableView.setValue(id, "spbar", barcode);
        this.mTableView.setValue(id, "spcode", this.wd.GetScanVal("spno", barcode));
        opType = 0;
        // onScanStart runs only before the first matched label; scn is then what upload and
        // loadRule check.
        if (scn == 0) onScanStart();
        this.scn++;
        this.mTableView.notifyDataSetChanged();
        updateStats();
    }

    /**
     * 尝试检测扫描标签是否与产品匹配
     *
     * @param spno    产品厂商编码
     * @return 匹配成功则返回 true 否则返回 false
     */
    private boolean compare(String barcode, String spno) {
        if (TextUtils.isEmpty(spno)) {
            ToolToast.error(mContext, "产品资料厂商编码为空", 3000).show();
            return false;
        }
        if (TextUtils.isEmpty(barcode)) {
            ToolToast.error(mContext, setStats("标签内容为空"), 3000).show();
            return false;
        }
        //尝试对比成功
        String[] strs = spno.split("[,; ，；　]");
        for (String str : strs) {
            str = str.trim();
            if (TextUtils.isEmpty(str)) continue;
            if (barcode.contains(str)) return true;
        }
        ToolToast.error(mContext, setStats(String.format("标签与产品不匹配:%s", barcode)), 3000).show();
        return false;
    }


    /**
     * 查询流水号信息
     */
    private void queryNo(String key, String value) {
        LocalSys.showWaitingDialog(mContext, "请稍候，正在查询...");
        ThreadPool.execute(new ThreadPost(this, "WmsVer/wmno", new HashMap<String, String>() {{
            // cuid is 0 when no customer is bound; key is iono for a scanned order number or wiid
            // for a chosen rule row.
            put("cuid", String.valueOf(wd.getCuid()));
            put(key, value);
        }}, RULE_QUERYNO));
    }


    /**
     * 上传
     */
    private void upload() {
        if (scn == 0) {
            ToolToast.warning(mContext, "没有数据需要上传", 3000).show();
            return;
        }
        final JSONArray jarr = new JSONArray();
        // Rows are sent from the last table row to the first. A last row still waiting for its label
        // (opType 1) is not sent.
        for (int i = this.mTableView.getCount() - opType; i >= 1; i--) {
            // Each row is a plain array, so its meaning rests on the order of the six values: pid,
            // qty, serial, spbar, pkbar, spcode.
            int id = i - 1;
            final HashMap<String, String> item = this.mTableView.getItem(id);
            JSONArray row = new JSONArray() {{
                add(LocalSys.HtVal(item, "pid"));
                add(LocalSys.HtVal(item, "qty"));
                add(LocalSys.HtVal(item, "serial"));
                add(LocalSys.HtVal(item, "spbar"));
                add(LocalSys.HtVal(item, "pkbar"));
                add(LocalSys.HtVal(item, "spcode"));
            }};
            jarr.add(row);
        }

        HashMap<String, String> params = new HashMap<String, String>() {{
            put("cuid", String.valueOf(wd.getCuid()));
            put("wiid", String.valueOf(wd.getWiid()));
            put("stime", String.valueOf(startTime));
            put("sn", serialNo);
            put("d", jarr.toString());
            // mk carries the free-text remark typed into Edt_MK.
            put("mk", ((TextView) findViewById(R.id.Edt_MK)).getText().toString());
        }};
        LocalSys.showWaitingDialog(mContext, "请稍候，正在上传数据");
        // The reply comes back as DATA_UPLOAD; success clears everything, while a failure keeps
        // the rows so the upload can be retried.
        ThreadPool.execute(new ThreadPost(this, "WmsVer/index", params, DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String barcode) {
        scanHandler(barcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // The waiting dialog is hidden first, whatever the reply code.
        LocalSys.hideWaitingDialog();
        switch (msg.what) {
            case CODE_NONEPD:
                ToolToast.error(mContext, setStats("条码不包含产品信息"), 3000).show();
                break;
            case CODE_HANDLE:
                // Exactly one product is needed; a null list or any other count is reported and
                // nothing is added, so opType stays 0.
                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) msg.obj;
                if (list == null) {
                    ToolToast.error(mContext, setStats(TextUtils.isEmpty(this.wd.error) ? "扫描失败" : this.wd.error), 3000).show();
                } else if (list.size() != 1) {
                    ToolToast.error(mContext, setStats(String.format("匹配到%s条产品信息", list.size())), 3000).show();
                } else {
                    HashMap<String, String> pd = list.get(0);
                    mTagPd.fill(pd);
                    // A product with no manufacturer code is shown in the panel but not added,
                    // because its label could never be compared.
                    if (TextUtils.isEmpty(LocalSys.HtVal(pd, "spno"))) {
                        ToolToast.error(mContext, setStats("厂商编码为空，无法对比，请修改产品资料"), 3000).show();
                        return;
                    }
                    setStats(String.format("扫描产品:%s", wd.getBAR()));
                    // Example: mount 2 and capacity 6 give qty 12; a capacity of 0 or less falls
                    // back to mount, giving 2; a missing field counts as 1.
                    int mount = LocalSys.IntVal(LocalSys.HtVal(pd, "mount", "1"));
                    int capacity = LocalSys.IntVal(LocalSys.HtVal(pd, "capacity", "1"));
                    pd.put("qty", String.valueOf(capacity > 0 ? mount * capacity : mount));
                    this.mTableView.add(pd);
                    this.mTableView.notifyDataSetChanged();
                    //切换到尝试对比标签状态
                    this.opType = 1;
                    ToolBeep.play(mContext, R.raw.beep, false);
                }
                break;
            case DATA_UPLOAD: {
                JSONObject json = (JSONObject) msg.obj;
                if (json.getInteger("status") == 1) {
                    ToolToast.success(mContext, setStats("上传数据成功"), 3000).show();
                    clear();
                } else {
                    ToolToast.error(mContext, setStats(TextUtils.isEmpty(json.getString("info")) ? "上传数据失败" : json.getString("info")), 3000).show();
                }
            }
            break;
            case RULE_CUSTOM:
                JSONObject res = (JSONObject) msg.obj;
                // The popup is opened only if none exists yet; the list is filled only when status
                // is 1.
                if (popup == null) this.showPop(mTxtCuname, mViewRule);
                if (res.getInteger("status") == 1) {
                    mRuleAdapter.setData(res.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(res.getString("info")) ? "没有符合条件的数据" : res.getString("info"), 2000).show();
                }
                break;
            case RULE_QUERYNO: {
                JSONObject json = (JSONObject) msg.obj;
                if (json.getInteger("status") == 1) {
                    JSONObject wm = json.getJSONObject("data");
                    // clear runs before binding, so scans made for a previous order are dropped;
                    // opts is applied only when present, otherwise the rule stays as clear left
                    // it.
                    clear();
                    this.wd.setWiid(wm.getInteger("wiid"));
                    this.wd.setCuid(wm.getInteger("cuid"));
                    if (wm.containsKey("opts"))
                        this.wd.SetScanRule(wm.getString("opts"));
                    mTxtCuname.setText(wm.getString("cuname"));
                    mTagWm.fill(wm);
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    String msge = TextUtils.isEmpty(json.getString("info")) ? "查询出库单失败" : json.getString("info");
                    ToolToast.error(mContext, setStats(msge), 3000).show();
                }
            }
            break;
        }
    }

    /**
     * One listener routes every click by view id; Btn_Query sends typed text through the same
     * scanHandler path as onScanSuccess.
     */
    private class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.Base_Photo) {
                //调用相机扫描
                scanByCamera();
            } else if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Base_Action) {
                //上传检测数据
                upload();
            } else if (id == R.id.Txt_Cuname) {
                loadRule();
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (id == R.id.Btn_Query) {
                //手动搜索条码
                scanHandler(mEdtBarcode.getText().toString());
            }
        }
    }
}
