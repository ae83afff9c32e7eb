/*
 * Drives a barcode-scanning screen that moves biological samples in or out against a chosen order
 * or customer. The user opens a popup from the customer label and picks a tab, whose position plus
 * one becomes ruleType, then picks a row. That row sets the scan rule and the order and customer
 * ids, and for orders it loads the order lines into the table and the already-known codes into
 * pks. Every scan then goes through scanHandler: location codes only set the location, and other
 * codes go to BsInOut/query. The reply is checked locally (checkOut for ruleType 3, checkIn
 * otherwise) before BsInOut/save. All replies return through onPostSuccess, keyed by msg.what,
 * which updates the table, the bcs row index and the counters.
 */
package com.syrizo.dz;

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
import com.syrizo.wms.BaseActivity;
import com.syrizo.wms.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Requests run on ThreadPool through ThreadPost, and their results arrive in onPostSuccess, so
 * each network step is split between the method that sends it and the switch case that handles the
 * reply.
 */
public class BsOutActivity extends BaseActivity {

    /**
     * Popup content holding the rule tabs and the rule list; it is inflated once and is only shown
     * once a rule list reply arrives.
     */
    private View mViewRule;
    private TextView mTxtStats, mTxtLocal, mTxtCuname,mTxtTip;
    private TextView mTxtScaned,mTxtBeScan, mTxtBase;
    private TabLayout mTabRule;
    private EditText mEdtBarcode;
    private JsonArrayAdapter mRuleAdapter;
    //扫描编码集合   key:条码
    private final HashMap<String, String> pks = new HashMap<>();
    //样本类型集合   key:样本类型ID  value:列表ID[用于快速定位]
    private final HashMap<String, ArrayList<Integer>> bcs = new HashMap<>();

    /**
     * Info panel that is filled with the first row of each scanned sample type and emptied by
     * clear.
     */
    private ViewTag mTagInfo;

    /**
     * beScan is the expected total summed from the loaded rows, scaned counts the samples
     * confirmed by saves, and scanbx is shown as the box count; clear resets all three to zero.
     */
    private int beScan=0,scaned = 0,scanbx=0;
    /**
     * Holds 1, 2 or 3 from the selected tab; 3 is order outbound, which refuses location scans and
     * runs checkOut, while 1 and 2 need a location before any code.
     */
    private int ruleType = 0;
    /**
     * scanHandler refuses every code while strCuid is empty; strOid is filled only by order rows,
     * and only then is loadOrder called.
     */
    private String strOid = "",strCuid = "";
    /**
     * Set from each successful save reply; while it is empty, save also sends the serial number,
     * the order id and the customer id.
     */
    private String strPcid = "";
    private String strName = "生物出库";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dz_bs_activity_in);

        initView();
        setTitle(strName, true,"");
    }

    private void initView() {
        // Inflated without a parent because it becomes popup content, so its child views must be
        // found on mViewRule rather than on the activity.
        mViewRule = View.inflate(mContext, R.layout.dz_bs_pop_in, null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtLocal = findViewById(R.id.Edt_Location);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtScaned = findViewById(R.id.Txt_Scaned);
        mTxtBeScan = findViewById(R.id.Txt_BeScan);
        mTxtBase = findViewById(R.id.Base_Action);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请扫描或输入条码");

        mTabRule = mViewRule.findViewById(R.id.Tab_Rule);
        final ListView mLvRules = mViewRule.findViewById(R.id.Pop_Rule_List);
        mLvRules.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.dz_bs_xview_item_rule));
        mRuleAdapter.setRefresh(true);

        //注册点击事件
        OnClickListener mOnClick = new OnClickListener();
        mTxtCuname.setOnClickListener(mOnClick);
        mTxtLocal.setOnClickListener(mOnClick);
        findViewById(R.id.Base_Return).setOnClickListener(mOnClick);
        findViewById(R.id.Btn_Query).setOnClickListener(mOnClick);
        findViewById(R.id.Base_Photo).setOnClickListener(mOnClick);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(mOnClick);
        // selRule reads the order and customer fields straight from the tapped row view, so the
        // row layout must contain every Rule_ id it looks up.
        mLvRules.setOnItemClickListener((parent, view, position, id) -> selRule(view));

        // Returns false after the search action so default handling still runs, and returns true
        // for any other action to consume it.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });

        // Switching tabs reloads the rule list for the new type; reselecting the current tab does
        // nothing.
        mTabRule.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadRule();
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
        });

        // Each entry is the header text, the data key and the column width; the keys pos, bescan,
        // qty and isscan are read and written by checkOut, setScan and addBcs.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            add(new String[]{"货位", "pos","90"});
            add(new String[]{"应扫描", "bescan","55"});
            add(new String[]{"数量", "qty","55"});
            add(new String[]{"盒数", "pal","50"});
            add(new String[]{"容数", "pm","50"});
            add(new String[]{"样本类型", "bcname","120"});
            add(new String[]{"项目名称", "bpname","120"});
            add(new String[]{"类型编码", "bccode","120"});
            add(new String[]{"类型", "stype","70"});
            add(new String[]{"病种", "disease","80"});
        }}).show();

        mTagInfo = new ViewTag(mContext.findViewById(R.id.Pd_Info));
    }

    private void setStats() {
        // Remaining equals beScan minus scaned, and it shows 0 until any rows are loaded; for
        // example, 20 expected with 7 scanned shows 13. The barcode field is also emptied here,
        // ready for the next scan.
        mTxtBeScan.setText(String.valueOf(beScan > 0 ? beScan-scaned : 0));
        mTxtScaned.setText(String.valueOf(scaned));
        mTxtStats.setText(String.format("已扫描:%s盒/%s样本", scanbx, scaned));
        mEdtBarcode.setText("");

    }

    /**
     * Returns the message so a caller can pass it straight into a toast while it is also shown in
     * the tip line.
     */
    private String setTip(String msg){
        mTxtTip.setText(msg);
        return msg;
    }

    //清除信息
    private void clear() {
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        mTagInfo.fill();
        mTxtLocal.setText("");
        serialNo = LocalSys.createSn();
        pks.clear();
        bcs.clear();

        strPcid = "";
        strCuid = "";
        strOid = "";
        beScan = 0;
        scaned = 0;
        scanbx = 0;
        setStats();

        mRuleAdapter.clear();

        mTxtCuname.setText("选择订单/客户");
        mTxtScaned.setText("0");
    }

    //加载数据
    private void loadRule(){
        mRuleAdapter.clear();
        // Tab position 0 becomes ruleType 1; the tab is fetched back only to put its label into
        // the waiting message.
        ruleType = mTabRule.getSelectedTabPosition() + 1;
        TabLayout.Tab tab = mTabRule.getTabAt(ruleType - 1);
        LocalSys.showWaitingDialog(mContext, String.format("正在加载%s信息...", tab.getText()));
        // The reply comes back as RULE_CUSTOM, which also opens the popup when none is showing.
        ThreadPool.execute(new ThreadPost(this, "BsInOut/sel", new HashMap<String, String>() {{
            put("qtype", String.valueOf(ruleType));
        }},RULE_CUSTOM));
    }

    //选择规则
    private void selRule(View view) {
        // clear runs first so that the table, counters and ids from the previous rule do not mix
        // with the new one.
        clear();
        hidePop();
        // The options text from the row becomes the rule that ParseCode later uses to recognise
        // box codes.
        wd.SetScanRule(((TextView) view.findViewById(R.id.Rule_opts)).getText().toString());
        // Title suffix: ruleType 1 gives order inbound, 3 gives order outbound, and anything else
        // gives customer inbound.
        setTitle(String.format("%s%s", strName, ruleType == 1 ? "订单入库" : ruleType == 3 ? "订单出库" : "客户入库"), true, "");
        mTxtCuname.setText(((TextView) view.findViewById(R.id.Rule_cuname)).getText().toString());
        mTxtBeScan.setText(((TextView) view.findViewById(R.id.Rule_mount)).getText());
        ((TextView) findViewById(R.id.Txt_Rec)).setText(((TextView) view.findViewById(R.id.Rule_rec)).getText());
        strOid = ((TextView) view.findViewById(R.id.Rule_oid)).getText().toString();
        strCuid = ((TextView) view.findViewById(R.id.Rule_cuid)).getText().toString();
        // Customer rows have no order id, so they load no lines and customer inbound starts with
        // an empty table.
        if (!TextUtils.isEmpty(strOid)) {
            ((TextView) findViewById(R.id.Txt_Bno)).setText(((TextView) view.findViewById(R.id.Rule_bno)).getText());
            ((TextView) findViewById(R.id.Txt_Src)).setText(((TextView) view.findViewById(R.id.Rule_sbno)).getText());
            loadOrder(strOid);
        }
    }

    //加载订单详细数据
    private void loadOrder(final String oid) {
        LocalSys.showWaitingDialog(mContext, "正在加载订单信息...");
        // ot carries the same ruleType, and the reply is handled as RULE_DETAIL.
        ThreadPool.execute(new ThreadPost(this, "BsInOut/order", new HashMap<String, String>() {{
            put("oid", oid);
            put("ot", String.valueOf(ruleType));
        }},RULE_DETAIL));
    }

    //扫描条码处理
    private void scanHandler(String keycode) {
        setTip("");
        // Empty input is dropped before the customer check, so an empty search action shows no
        // error.
        if (TextUtils.isEmpty(keycode)) return;
        if (TextUtils.isEmpty(strCuid)) {
            ToolToast.error(mContext, setTip("请选择订单或客户"), 2000).show();
            return;
        }
        //设置扫描位置信息
        if (LocalSys.IsPos(keycode))
        {
            // Location codes are handled before the location requirement below, so scanning one is
            // how that requirement is met.
            setLoc(keycode);
            return;
        }
        // Inbound types 1 and 2 need a location before any sample or box code; outbound does not.
        if (ruleType < 3 && TextUtils.isEmpty(mTxtLocal.getText())) {
            ToolToast.error(mContext, setTip("请先扫描货位"), 2000).show();
            return;
        }

        HashMap<String, String> map = wd.ParseCode(keycode);
        // A code that the scan rule parses into a pkbar key is a box and is sent as bxno; any
        // other code is treated as a sample and sent as bsno.
        if (map != null && map.containsKey("pkbar")) {
            query("",keycode);
            setTip(String.format("扫描箱号：%s",keycode));
            return;
        }
        String bno = "";
        // A code counts as a repeat only when pks holds it with the current location; codes stored
        // with an empty location, as addPks stores them, still go to the server.
        if (pks.containsKey(keycode)) {
            bno = pks.get(keycode);
        }
        if (!TextUtils.isEmpty(bno) && bno.equals(mTxtLocal.getText().toString())) {
            ToolToast.error(mContext, setTip("重复扫描"), 2000).show();
            return;
        }
        query(keycode,"");
        setTip(String.format("扫描样本编码：%s",keycode));
    }

    private void query(String bsno,String bxno){
        // Exactly one of bsno and bxno is non-empty, depending on whether scanHandler saw a sample
        // or a box.
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("otype", String.valueOf(ruleType));
            put("cuid", strCuid);
            put("bsno", bsno);
            put("bxno", bxno);
        }};
        LocalSys.showWaitingDialog(mContext, "正在查询条码...");
        // 505 is the what code that onPostSuccess matches to route the reply to checkOut or
        // checkIn.
        ThreadPool.execute(new ThreadPost(this, "BsInOut/query", params,505));
    }


    //出库核对
    private void checkOut(JSONArray arr, String bar) {

        // Each sample type must be fully covered by rows at its own location; if any samples are
        // left over, the loop stops and nothing is saved. Only the check happens here: the rows are
        // counted down by setScan once the save succeeds.
        for (int i = 0; i < arr.size(); i++) {
            JSONObject data = arr.getJSONObject(i);
            String bcid = data.getString("bcid");
            String bcpos = data.getString("pos");
            String ids = data.getString("ids");
            //样本数 = 逗号数 + 1
            int qty = ids.length() - ids.replace(",", "").length() + 1;
            // A type with no rows in bcs leaves qty untouched, so the scan is refused.
            if (bcs.containsKey(bcid)) {
                ArrayList<Integer> arrs = bcs.get(bcid);
                for (int j = 0; j < arrs.size(); j++)
                {
                    int p = arrs.get(j);
                    // Only rows whose location matches the scanned sample's location can absorb
                    // its count, e.g. 5 samples fit rows needing 3 and 4 at that location.
                    if (bcpos.equals(mTableView.getValue(p, "pos"))) {
                        int needqty = LocalSys.IntVal(mTableView.getValue(p, "bescan"));
                        int d = Math.min(qty, needqty);
                        qty -= d;
                    }
                    if (qty == 0) break;
                }
            }
            // One uncovered entry refuses the whole scan, including the entries already checked
            // earlier in the array.
            if (qty > 0) {
                ToolToast.error(mContext, setTip(String.format("%s不在出库清单中", bar)), 2000).show();
                return;
            }
        }
        //更新暂存数据
        save(arr.toString(), "", bar);
    }

    //入库核对
    private void checkIn(JSONArray arr, String bar) {
        // Inbound never refuses a scan locally; it only collects the type ids that have no table
        // row yet, comma-separated, so missing types 7 and 9 give "7,9".
        StringBuilder bcids = new StringBuilder();

        for (int i = 0; i < arr.size(); i++) {
            JSONObject dt = arr.getJSONObject(i);
            String bcid = dt.getString("bcid");
            if (!bcs.containsKey(bcid)) {
                bcids.append(String.format("%s%s", bcids.length() > 0 ? "," : "", bcid));
            }
        }
        save(arr.toString(),bcids.toString(),bar);
    }

    /**
     * Both directions use the same request; pos carries the location text, which outbound never
     * sets through setLoc.
     */
    private void save(final String arr,final String bcids,final String bar){
        HashMap<String, String> mapv = new HashMap<String, String>() {{
            put("otype",String.valueOf(ruleType));
            put("cuid",strCuid);
            put("pcid",strPcid);
            put("bcs",bcids);
            put("bbls",arr);
            put("bar",bar);
            put("pos",mTxtLocal.getText().toString());
        }};
        // The serial number and order id are sent only while pcid is empty; cuid is written again
        // with the same value.
        if (TextUtils.isEmpty(strPcid)) {
            mapv.put("sn", serialNo);
            mapv.put("oid",strOid);
            mapv.put("cuid",strCuid);
        }
        LocalSys.showWaitingDialog(mContext, "正在更新数据...");
        ThreadPool.execute(new ThreadPost(this, "BsInOut/save", mapv,DATA_UPLOAD));
    }

    //设置货物位置
    private void setLoc(String loc) {
        // Outbound takes each sample's location from the server reply, so a scanned location is
        // refused in that mode.
        if (ruleType == 3) {
            ToolToast.error(mContext, setTip("出库无需扫描货位"), 2000).show();
            return;
        }
        mTxtLocal.setText(loc);
        // setStats also empties the barcode field that held the location code.
        setStats();
        setTip(String.format("扫描货位：%s",loc));
        ToolBeep.play(mContext, R.raw.beep, false);
    }

    //添加样本类型到table
    private void addBcs(final JSONArray arr){
        // Appends the reply rows and records each row's table index under its type id. getCount()
        // is read before the add, so it is the index the new row will take. One type can own
        // several rows, for example one per location.
        for (int i = 0; i< arr.size();i++){
            JSONObject data = arr.getJSONObject(i);
            HashMap<String,String> map = wd.toMap(data);
            String bcid = LocalSys.HtVal(map, "bcid");

            ArrayList<Integer> arrs;
            if(bcs.containsKey(bcid))
            {
                arrs = bcs.get(bcid);
            }else{
                arrs = new ArrayList<>();
            }
            // beScan grows by the bescan value of each appended row.
            beScan += LocalSys.IntVal(LocalSys.HtVal(map, "bescan"));
            arrs.add(mTableView.getCount());
            bcs.put(bcid, arrs);
            mTableView.add(map);
        }
        //更新待扫描数量
        mTxtBeScan.setText(String.valueOf(beScan));
        mTableView.notifyDataSetChanged();
    }

    /**
     * Applies a successful save to the table: scaned grows by every sample in the reply, and each
     * type's rows are counted down in the order they were added.
     */
    private void setScan(JSONArray arr,String bpos){
        //扫描内容
        for (int i = 0; i < arr.size(); i++) {
            JSONObject data = arr.getJSONObject(i);
            String bcid = data.getString("bcid");
            String ids = data.getString("ids");
            //样本数 = 逗号数 + 1
            int qty = ids.length() - ids.replace(",", "").length() + 1;
            scaned += qty;
            if (bcs.containsKey(bcid)) {
                ArrayList<Integer> arrs = bcs.get(bcid);
                // The first row of the type is shown in the info panel; the index list cannot be
                // empty, because addBcs adds an index whenever it creates one.
                mTagInfo.fill(mTableView.getItem(arrs.get(0)));
                for (int j = 0; j < arrs.size(); j++) {
                    int p = arrs.get(j);
                    int needqty = LocalSys.IntVal(mTableView.getValue(p, "bescan"));
                    //isscan为1的行累加扫描数量
                    String isscan = mTableView.getValue(p, "isscan");
                    // A row flagged isscan counts up instead: bescan and qty both grow by the
                    // scanned count, and no other row of that type is touched, so 4 becomes 7
                    // after 3 samples.
                    if("1".equals(isscan)){
                        needqty+=qty;
                        mTableView.setValue(p, "bescan", String.valueOf(needqty));
                        mTableView.setValue(p, "qty", String.valueOf(needqty));
                        break;
                    }
                    // Inbound takes from rows at any location, while outbound takes only from rows
                    // at the saved position; 5 samples against rows needing 3 and 4 leave 0 and 2.
                    if (ruleType != 3 || bpos.equals(mTableView.getValue(p, "pos"))) {
                        int d = Math.min(qty, needqty);
                        qty -= d;
                        mTableView.setValue(p, "bescan", String.valueOf(needqty - d));
                        if (qty == 0) break;
                    }
                }
            }
        }
    }

    /**
     * Order codes are stored with an empty location, and each code is kept only once.
     */
    private void addPks(JSONArray arr ){
        for (int i = 0; i< arr.size();i++){
            String code = arr.getString(i);
            if(!pks.containsKey(code)) pks.put(code,"");
        }
        mTableView.notifyDataSetChanged();
        setStats();
    }

    @Override
    public void onScanSuccess(String barcode) {
        scanHandler(barcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
        JSONObject obj = (JSONObject) msg.obj;
        String info = obj.getString("info");
        switch (msg.what){
            case DATA_UPLOAD:
                //保存结果，更新扫描数量
                if (obj.getInteger("status")==1) {
                    JSONObject data = obj.getJSONObject("data");
                    String pos = data.getString("pos");
                    String bar = data.getString("bar");
                    strPcid = data.getString("pcid");
                    // onScanStart runs on a successful save while scaned is still zero, which is
                    // the case for the first one after clear.
                    if (scaned == 0) onScanStart();
                    // Rows for newly seen types are added before setScan so that their counts can
                    // be reduced in the same pass.
                    if (data.containsKey("list")) addBcs(data.getJSONArray("list"));
                    // The pos from the reply, not the location field, decides which outbound rows
                    // are counted down.
                    setScan(data.getJSONArray("bbls"), pos);
                    setStats();
                    setTip(TextUtils.isEmpty(info)?String.format("成功扫描：%s", bar):info);
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    if (!TextUtils.isEmpty(info)) ToolToast.error(mContext, setTip(info), 3000).show();
                }
                break;
            case DATA_EXSAVE:
                if (obj.getInteger("status") == 1) {
                    setTip(TextUtils.isEmpty(info)?"保存成功":info);
                } else {
                    if (!TextUtils.isEmpty(info))ToolToast.error(mContext, setTip(info), 3000).show();
                }
                break;
            case RULE_CUSTOM:
                //规则查询结果
                if (popup == null) {
                    showPop(mTxtCuname, mViewRule);
                }
                if (obj.getInteger("status")==1) {
                    mRuleAdapter.setData(obj.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(info)?"没有符合条件的数据":info, 2000).show();
                }
                break;
            case RULE_DETAIL:
                //加载指定订单信息
                if (obj.getInteger("status")==1) {
                    JSONObject data = obj.getJSONObject("data");
                    // Order options, when present, replace the scan rule that selRule took from
                    // the row.
                    if (data.containsKey("opts")) wd.SetScanRule(data.getString("opts"));
                    if (data.containsKey("list")) addBcs(data.getJSONArray("list"));
                    if (data.containsKey("slst")) addPks(data.getJSONArray("slst"));
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    ToolToast.error(mContext, TextUtils.isEmpty(info)?"查询订单失败":info, 3000).show();
                }
                break;
            // A failed query shows the server message; a passing one is checked locally by
            // direction before anything is saved.
            case 505:
                //条码查询结果
                if (obj.getInteger("status") != 1) {
                    if (!TextUtils.isEmpty(info)) ToolToast.error(mContext, setTip(info), 3000).show();
                } else {
                    JSONObject data = obj.getJSONObject("data");
                    String bar = data.getString("bar");
                    if (ruleType == 3) {
                        checkOut(data.getJSONArray("bcs"), bar);
                    } else {
                        checkIn(data.getJSONArray("bcs"), bar);
                    }
                }
                break;
        }
    }

    /**
     * A single listener serves every clickable view and dispatches by view id: Base_Action resets
     * all state, tapping the location field clears it, and tapping the customer label reloads the
     * rule list.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.Base_Photo) {
                //摄像头扫描
                scanByCamera();
            } else if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Base_Action) {
                clear();
            } else if (id == R.id.Edt_Location) {
                mTxtLocal.setText("");
            } else if (id == R.id.Txt_Cuname) {
                loadRule();
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (id == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            }
        }


    }


}
