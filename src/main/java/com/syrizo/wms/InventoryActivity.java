/*
 * Runs a warehouse stock-count screen. The user picks a count rule from a popup or scans a
 * count-order number, then scans a location, then scans products, and each scan is merged into one
 * table row per location and product key. Server requests go out through ThreadPool tagged with a
 * result code, and onPostSuccess dispatches the replies on that code. pks maps product keys to
 * table rows for the current location only, alHis records each addition in order for undo and
 * field edits, posBuff holds known locations, and scn holds the running unit total. A customer id
 * must be set before a new location is accepted, and a location before any product is looked up.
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
import com.google.android.material.tabs.TabLayout;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class InventoryActivity extends BaseActivity {
    private TextView mTxtStats,mTxtCuname,mTxtBno,mTxtSbno,mTxtLocal;
    private EditText mEdtBarcode;
    private JsonArrayAdapter mRuleAdapter, mPdlsAdapter, mLocalAdapter;
    private View mViewRule, mViewPdls,mViewLocal;
    private TabLayout mTabRule;
    private String posCode="";
    private ViewTag mTagInfo;
    /**
     * Scan history for the current location, newest last. popHis undoes from the end, and setLocal
     * empties it, so undo and field edits never reach rows of an earlier location.
     */
    private final ArrayList<HashMap<String, String>> alHis = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> alLpd = new ArrayList<>();
    /**
     * Keys whose empty field values updScan ignores, so blanking the count or capacity field does
     * not overwrite the last scan with an empty value.
     */
    private final List<String> mtags = Arrays.asList("mount", "capacity");
    /**
     * Keys in a parsed barcode that mark a document number rather than a product; scanHandler
     * checks them in this order and the first one present wins.
     */
    private final String[] nkeys = {"wmno", "sbno"};
    /**
     * Locations known in this session, used as a set (the value is always 1). Entries come from
     * setLocal or from the location list of a queried count order.
     */
    private final HashMap<String,Integer> posBuff=new HashMap<>();
    /**
     * Covers only rows of the current location; setLocal rebuilds or empties it whenever the
     * location changes.
     */
    private final HashMap<String, Integer> pks = new HashMap<>();//  产品键 -> 表格行号
    /**
     * Joins pid, capacity, lotno and mdate with "!", so pid 12, capacity 6, lot L1 and no mdate
     * give "12!6!L1!null", because String.format prints a null as "null".
     */
    private final String pkFmt = "%s!%s!%s!%s";//  产品键格式
    /**
     * While true, updScan returns at once, so fields filled by code are not read back as user
     * edits of the last scan.
     */
    private boolean sysup=false;//   系统修订

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        initView();
        setTitle("库存盘点", true, "上传数据");
        mTagViews = getTagViews(findViewById(R.id.Pd_Info));
        // Every editable field in the product panel gets a watcher that passes just that one view
        // to updScan, so each keystroke re-applies that field to the last scan.
        for (int i = 0; i < mTagViews.size(); i++) {
            View tv = mTagViews.get(i);
            if (tv instanceof EditText) {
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
        // Loads the rule list for the selected tab; the RULE_CUSTOM reply opens the rule popup.
        loadRule();
    }

    private void initView() {
        // The three popups share list and close-button ids, so one listener closes any of them and
        // each list is looked up inside its own inflated view.
        mViewRule = View.inflate(mContext, R.layout.pop_inventory, null);
        mViewPdls = View.inflate(mContext, R.layout.pop_product, null);
        mViewLocal=  View.inflate(mContext, R.layout.pop_location, null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtBno=findViewById(R.id.Txt_Bno);
        mTxtSbno=findViewById(R.id.Txt_Sbno);
        mTxtLocal=findViewById(R.id.Edt_Location);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请输入条码或库位");
        mTabRule = mViewRule.findViewById(R.id.Tab_Rule);

        ListView ruleList = mViewRule.findViewById(R.id.Pop_Rule_List);
        ListView pdlsList = mViewPdls.findViewById(R.id.Pop_Rule_List);
        ListView localList=mViewLocal.findViewById(R.id.Pop_Rule_List);

        mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_inventory);
        mPdlsAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_product);
        mLocalAdapter=new JsonArrayAdapter(mContext,R.layout.item_rule_location);

        ruleList.setAdapter(mRuleAdapter);
        pdlsList.setAdapter(mPdlsAdapter);
        localList.setAdapter(mLocalAdapter);

        mRuleAdapter.setRefresh(true);
        mPdlsAdapter.setRefresh(true);
        mLocalAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();
        mTxtCuname.setOnClickListener(listener);
        mTxtStats.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        findViewById(R.id.Sel_Pd).setOnClickListener(listener);
        findViewById(R.id.Sel_Location).setOnClickListener(listener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);
        mViewPdls.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);
        mViewLocal.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);
        ruleList.setOnItemClickListener((parent, item, position, id) -> selRule(item));
        pdlsList.setOnItemClickListener((parent, item, position, id) -> selPdls(item));
        // Choosing a location from the popup goes through setLocal, the same path as scanning that
        // location.
        localList.setOnItemClickListener((parent, item, position, id) -> {
            hidePop();
            setLocal(((TextView)item.findViewById(R.id.Rule_location)).getText().toString());
        });

        // Only the IME search action submits the text, and it returns false so default handling
        // still runs; every other editor action returns true and is consumed.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });
        // The selected tab position is sent as "ot" by loadRule, so switching tabs fetches a
        // different rule list.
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
        // Each entry holds a column title, the row-map key it shows, and a width.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            add(new String[]{"货位", "location", "90"});
            add(new String[]{"产品编码", "pdno", "120"});
            add(new String[]{"件数", "mount", "39"});
            add(new String[]{"容数", "capacity", "35"});
            add(new String[]{"品名", "name", "150"});
            add(new String[]{"产品代码", "code", "120"});
            add(new String[]{"批号", "lotno", "150"});
            add(new String[]{"生产日期", "mdate", "80"});
            add(new String[]{"规格", "spec", "100"});
            add(new String[]{"产品条码", "barcode", "120"});
        }}).show();
        mTagInfo = new ViewTag(findViewById(R.id.Pd_Info));
    }

    private void updateStats() {
        // scn counts units across all rows, while the second number is the row count; one row can
        // hold many units.
        mTxtStats.setText(String.format("已扫描:%s件,%s项", scn, mTableView.getCount()));
        mEdtBarcode.setText("");
    }

    private void setStats(String msg) {
        mEdtBarcode.setText("");
        mEdtBarcode.setHint(msg);
    }

    /**
     * Resets the whole session: rows, keys, locations, history, order labels, the unit count and
     * the parser state, and draws a fresh serial number for the next upload. alLpd is left as it
     * was.
     */
    private void clear() {
        LocalSys.hideWaitingDialog();
        pks.clear();
        posBuff.clear();
        mTableView.clear();
        alHis.clear();
        mTxtLocal.setText("");
        mTxtBno.setText("");
        mTxtSbno.setText("");
        posCode="";
        scn=0;
        wd.Init();
        fillPd(null);
        serialNo = LocalSys.createSn();
        updateStats();
        setStats("请扫描条码");
    }

    /**
     * The reply arrives as RULE_CUSTOM in onPostSuccess, which hides this waiting dialog.
     */
    private void loadRule() {
        mRuleAdapter.clear();
        TabLayout.Tab tab = mTabRule.getTabAt(mTabRule.getSelectedTabPosition());
        LocalSys.showWaitingDialog(mContext, String.format("正在加载%s信息...", tab.getText()));
        ThreadPool.execute(new ThreadPost(InventoryActivity.this, "WmsInv/sel", new HashMap<String, String>() {{
            put("ot", String.valueOf(tab.getPosition()));
        }}, RULE_CUSTOM));
    }

    /**
     * Clears the session first, so scans made under a previous customer are not carried over to
     * the new rule.
     */
    private void selRule(View item) {
        hidePop();
        clear();
        wd.setCuid(Integer.parseInt(((TextView) item.findViewById(R.id.Rule_cuid)).getText().toString()));
        wd.SetScanRule(((TextView) item.findViewById(R.id.Rule_opts)).getText().toString());
        mTxtCuname.setText(((TextView) item.findViewById(R.id.Rule_cuname)).getText().toString());
        // On the second tab a row stands for a count order, so its id is also queried as wiid to
        // load the order header and locations.
        if(mTabRule.getSelectedTabPosition()==1){
            queryNo("wiid",((TextView) item.findViewById(R.id.Rule_bid)).getText().toString());
        }
    }

    /**
     * The list position equals the index into alLpd, because the RULE_PRODUCT handler adds rows
     * and alLpd entries in the same order.
     */
    private void selPdls(View item) {
        hidePop();
        int pk = Integer.parseInt(((TextView) item.findViewById(R.id.Rule_pk)).getText().toString());
        fillPd(alLpd.get(pk));
        addPd(alLpd.get(pk));
        ToolBeep.play(mContext, R.raw.success, false);
    }

    /**
     * Wraps the fill in sysup so the field watchers do not take the filled values as edits; a null
     * map clears the panel.
     */
    private void fillPd(HashMap<String, String> pd) {
        sysup=true;
        mTagInfo.fill(pd == null ? new HashMap<>() : pd);
        sysup=false;
    }

    /**
     * Adds the scan's count to the row with the same product key at the current location, or opens
     * a new row stamped with posCode. For example a row at 5 plus a scan of 3 becomes 8. The scan
     * map is pushed onto alHis either way, so popHis can later subtract exactly that count.
     */
    private void addPd(HashMap<String, String> pd) {
        if (pd.size() == 0) {
            return;
        }
        String pk=String.format(pkFmt,pd.get("pid"),pd.get("capacity"),pd.get("lotno"),pd.get("mdate"));//    获取产品键
        // A missing count means one unit.
        int mount = LocalSys.IntVal(LocalSys.HtVal(pd, "mount", "1"));
        pd.put("mount", String.valueOf(mount));
        if(pks.containsKey(pk)){
            int row=LocalSys.IntVal(pks.get(pk));
            String val=mTableView.getValue(row,"mount");
            int total=(val != null ? LocalSys.IntVal(val) : 0)+mount;
            mTableView.setValue(row,"mount",String.valueOf(total));
        }else {
            pd.put("mount",String.valueOf(mount));
            pd.put("location",posCode);
            mTableView.add(pd);
            pks.put(pk, mTableView.getCount() - 1);
        }
        alHis.add(pd);
        mTableView.notifyDataSetChanged();
        // The first unit of a session triggers onScanStart before scn grows.
        if (scn == 0) {
            onScanStart();
        }
        scn += mount;
        setStats("");
        updateStats();
    }

    /**
     * Routes one scanned or typed code. Location codes switch location, order numbers start an
     * order query, and anything else is looked up as a product at the current location.
     */
    private void scanHandler(String code) {
        if(TextUtils.isEmpty(code)){
            return;
        }
        if(LocalSys.IsPos(code)){
            setLocal(code);
            return;
        }
        HashMap<String, String> rst = wd.ParseCode(code);
        if (rst == null) {
            // An unparsable code is taken as an order number only before anything is scanned and
            // while no order is loaded; after that it is reported as an error.
            if(scn == 0&&wd.getWiid()==0) {
                queryNo("iono",code);
            }else {
                ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "无法识别的条码" : wd.error, 3000).show();
            }
            return;
        }
        for (String nv : nkeys) {
            if (rst.containsKey(nv)) {
                setStats(String.format("扫描单号%s", LocalSys.HtVal(rst, nv)));
                queryNo(nv,LocalSys.HtVal(rst, nv));
                return;
            }
        }
        // Product lookups require a location, since addPd stamps new rows with posCode.
        if(posCode.isEmpty()){
            ToolToast.error(mContext,"请先扫描货位",3000).show();
            return;
        }
        LocalSys.showWaitingDialog(mContext,  "正在远程查询产品...");
        threadGetPds(rst);
    }

    /**
     * Sends the customer id plus one lookup field (wiid, iono, wmno or sbno); the reply is handled
     * as RULE_QUERYNO.
     */
    private void queryNo(String key,String code) {
        LocalSys.showWaitingDialog(mContext, "查询盘点单...");
        ThreadPool.execute(new ThreadPost(InventoryActivity.this, "WmsInv/wmno", new HashMap<String, String>() {{
            put("cuid",String.valueOf(wd.getCuid()));
            put(key, code);
        }}, RULE_QUERYNO));
    }

    /**
     * Returning to a known location rebuilds pks from the rows already stamped with it, so further
     * scans merge into those rows. The loop runs upward, so if two rows share a key, the lowest
     * index is kept.
     */
    private void setLocal(String local){
        if(posBuff.containsKey(local)){
            pks.clear();
            for (int x=mTableView.getCount()-1;x>=0;x--){
                HashMap<String,String> item= mTableView.getItem(x);
                if(TextUtils.equals(local,item.get("location"))){
                    pks.put(String.format(pkFmt,item.get("pid"),item.get("capacity"),item.get("lotno"),item.get("mdate")),x);
                }
            }
        }else {
            // A new location is accepted only once a customer is set, either from a rule or from a
            // queried order.
            if(wd.getCuid()==0){
                ToolToast.error(mContext,"请选择客户或扫描盘点单",3000).show();
                return;
            }
            posBuff.put(local, 1);
            pks.clear();
        }
        // History is dropped because popHis looks rows up through pks, which now covers only the
        // new location.
        alHis.clear();
        mTxtLocal.setText(posCode=local);
        setStats(String.format("扫描货位%s",local));
        ToolBeep.play(mContext,R.raw.beep,false);
    }

    /**
     * Applies field edits to the last scan by undoing it, merging the edited values and adding it
     * again. For example, typing "12" into an empty count field for a scan of 1 first re-adds 1,
     * then pops that 1 and adds 12. A count of zero or less leaves the scan removed and clears the
     * panel.
     */
    private void updScan(ArrayList<View> views) {
        if (sysup||alHis.size() == 0) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof EditText) {
                String key = view.getTag().toString();
                String val = ((TextView) view).getText().toString();
                if (val.length() > 0 || !mtags.contains(key)) {
                    data.put(key, val);
                }
            }
        }
        if (data.size() > 0) {
            // A null result means there is no history entry or its key is no longer mapped to a
            // row.
            HashMap<String, String> pdm = popHis();
            if (pdm == null) {
                ToolToast.error(mContext, "调整扫描信息失败", 3000).show();
            } else {
                pdm.putAll(data);
                if (LocalSys.IntVal(LocalSys.HtVal(pdm, "mount")) > 0) {
                    addPd(pdm);
                } else {
                    fillPd(null);
                }
            }
        }
    }

    /**
     * Without confirmation it only opens a dialog, and the dialog calls back with isConfirm set to
     * do the actual undo.
     */
    private void unscan(boolean isConfirm) {
        if (scn == 0) {
            return;
        }
        if (isConfirm) {
            HashMap<String, String> item = popHis();
            if (item == null) {
                ToolToast.error(mContext, "撤消扫描失败", 2000).show();
            } else {
                fillPd(null);
                // A scan that carried a serial also has that serial removed from the parser.
                if(item.containsKey("serial")) {
                    wd.DelSerial(LocalSys.HtVal(item,"serial"));
                }
                ToolToast.success(mContext, "成功撤消最后一次扫描").show();
            }
        } else {
            if (alHis.size() == 0) {
                ToolToast.warning(mContext, "无法撤消", 2000).show();
            } else {
                // "确定" is set as the negative button and "取消" as the positive one, so confirming
                // is detected as BUTTON_NEGATIVE.
                DialogInterface.OnClickListener clickListener = (dialogInterface, i) -> {
                    if (i == DialogInterface.BUTTON_NEGATIVE) {
                        unscan(true);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示").setNegativeButton("确定", clickListener).setPositiveButton("取消", clickListener);
                builder.setMessage("确定要撤消最后一次扫描？").create().show();
            }
        }
    }

    /**
     * Undoes the newest history entry: it rebuilds the entry's product key, finds its row, and
     * subtracts the entry's count. A row at 8 with an entry of 3 drops to 5. It returns the
     * removed map, or null without changing anything.
     */
    private HashMap<String, String> popHis() {
        int idx = alHis.size() - 1;
        if (idx < 0) {
            return null;
        }
        HashMap<String, String> pd = alHis.get(idx);
        String pk=String.format(pkFmt,pd.get("pid"),pd.get("capacity"),pd.get("lotno"),pd.get("mdate"));
        if(!pks.containsKey(pk)){
            return null;
        }
        int row=pks.get(pk);
        int mount = LocalSys.IntVal(LocalSys.HtVal(pd, "mount", "1")),rowMount=LocalSys.IntVal(mTableView.getValue(row,"mount"));
        // When the undone count covers the whole row, the row is removed and every later row moves
        // up one, so stored indexes above row drop by one. With rows 0..3, removing row 1 turns
        // indexes 2 and 3 into 1 and 2.
        if(mount>=rowMount){
            mTableView.removeItem(row);
            pks.remove(pk);
            for (String item : pks.keySet()) {
                int pki=pks.get(item);
                if(pki>row){
                    pks.put(item,pki-1);
                }
            }
        }else {
            rowMount=rowMount-mount;
            mTableView.setValue(row,"mount",String.valueOf(rowMount));
        }
        alHis.remove(idx);
        mTableView.notifyDataSetChanged();
        // scn drops by the entry's full count even when the row held fewer units.
        scn -= mount;
        updateStats();
        return pd;
    }

    /**
     * Sends every row at once as an array of [location, pid, mount, capacity, lotno, mdate], read
     * from the last row to the first. wiid is 0 when no count order was loaded. The reply is
     * handled as DATA_UPLOAD.
     */
    private void upload(){
        if(scn==0){
            ToolToast.error(mContext,"请先扫描产品",3000).show();
            return;
        }
        JSONArray jarr=new JSONArray();
        for (int x=mTableView.getCount()-1;x>=0;x--){
            final HashMap<String,String> ht=mTableView.getItem(x);
            jarr.add(new JSONArray(){{
                add(LocalSys.HtVal(ht,"location"));
                add(LocalSys.HtVal(ht,"pid"));
                add(LocalSys.HtVal(ht,"mount"));
                add(LocalSys.HtVal(ht,"capacity"));
                add(LocalSys.HtVal(ht,"lotno"));
                add(LocalSys.HtVal(ht,"mdate"));
            }});
        }
        HashMap<String,String> data=new HashMap<String,String>(){{
            put("cuid",String.valueOf(wd.getCuid()));
            put("wiid",String.valueOf(wd.getWiid()));
            put("stime",String.valueOf(startTime));
            put("sn",serialNo);
            put("d",jarr.toString());
            put("mk","");
        }};
        LocalSys.showWaitingDialog(mContext,"请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(InventoryActivity.this,"WmsInv/save",data ,DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String stc) {
        // Hardware and camera scans go through the same routing as typed input.
        scanHandler(stc);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // Every reply closes the waiting dialog first, whatever its code.
        LocalSys.hideWaitingDialog();
        switch (msg.what){
            case DATA_UPLOAD:
                JSONObject jo_ret=(JSONObject)msg.obj;
                // Status 2 resets at once. Status 1 keeps the scanned data until the user confirms
                // a new count, again through the negative button. Any other status leaves
                // everything as it was.
                if(jo_ret.getInteger("status")==2){
                    ToolToast.success(mContext, "成功上传盘点数据！\n扫描数据已清空！", 3000).show();
                    clear();
                    loadRule();
                }else if(jo_ret.getInteger("status")==1){
                    DialogInterface.OnClickListener l = (dialog, which) -> {
                        if(which == DialogInterface.BUTTON_NEGATIVE) {
                            clear();
                            loadRule();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                     builder.setTitle("提示").setNegativeButton("确定", l).setPositiveButton("取消", l);
                     builder.setMessage(String.format("%s\n开始新的盘点操作吗？",TextUtils.isEmpty( jo_ret.getString("info") )?"上传数据成功":jo_ret.getString("info"))).create().show();
                }else {
                    ToolToast.error(mContext, TextUtils.isEmpty(jo_ret.getString("info")) ? "上传数据失败" : jo_ret.getString("info"), 3000).show();
                }
                break;
            case RULE_QUERYNO://    查询盘点单返回
                JSONObject job_WmNO=(JSONObject)msg.obj;
                if(job_WmNO.getInteger("status")==1){
                    JSONArray ja_pos=job_WmNO.getJSONArray("data");
                    // Each location listed on the order joins posBuff, so it is accepted by
                    // setLocal without a new entry and offered by the location picker.
                    for(int i=0;i<ja_pos.size();i++){
                        posBuff.put(ja_pos.getString(i),1);
                    }
                    JSONObject Wbinfo=job_WmNO.getJSONObject("info");
                    wd.setWiid(Wbinfo.getInteger("wiid"));
                    wd.setCuid(Wbinfo.getInteger("cuid"));
                    wd.SetScanRule(Wbinfo.getString("sopt"));
                    mTxtCuname.setText(Wbinfo.getString("cuname"));
                    mTxtBno.setText(Wbinfo.getString("bno"));
                    mTxtSbno.setText(Wbinfo.getString("sbno"));
                    ToolBeep.play(mContext,R.raw.success,false);
                    hidePop();
                }else {
                    ToolToast.error(mContext, TextUtils.isEmpty(job_WmNO.getString("info")) ? "查询盘点单失败" : job_WmNO.getString("info"), 3000).show();
                }
                break;
            case CODE_HANDLE://  产品查询返回
                // Exactly one match is needed; zero or several are reported with the match count
                // and nothing is added.
                ArrayList<HashMap<String, String>> al = (ArrayList<HashMap<String, String>>) msg.obj;
                if (al == null) {
                    ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "扫描失败" : wd.error, 3000).show();
                } else if (al.size() != 1) {
                    ToolToast.error(mContext, String.format("匹配到%s条产品信息", al.size()), 3000).show();
                } else {
                    fillPd(null);
                    addPd(al.get(0));
                    // The parser records the serial only after the product was added, which unscan
                    // reverses with DelSerial.
                    wd.AddSerial();
                    ToolBeep.play(mContext, R.raw.success, false);
                }
                break;
            case CODE_NONEPD://   按返回数据填写产品信息
                // Fills every matching panel field with sysup set, so the watchers stay silent. A
                // single updScan over all views then applies the whole set as one adjustment of
                // the last scan.
                sysup=true;
                HashMap<String,String> ht=(HashMap<String,String>)msg.obj;
                for (int i = 0; i < mTagViews.size(); i++) {
                    View tv = mTagViews.get(i);
                    String tag=tv.getTag().toString();
                    if(ht.containsKey(tag)){
                        ((TextView)tv).setText(ht.get(tag));
                    }
                }
                sysup=false;
                updScan(mTagViews);
                break;
            case RULE_CUSTOM://    盘点规则列表返回
                // The popup opens even when the reply fails, so the user still sees the rule list
                // area.
                showPop(mTxtCuname, mViewRule);
                JSONObject jo_rule = (JSONObject) msg.obj;
                if (jo_rule.getInteger("status") == 1) {
                    mRuleAdapter.setData(jo_rule.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(jo_rule.getString("info")) ? "没有数据" : jo_rule.getString("info"), 2000).show();
                }
                break;
            case RULE_PRODUCT://    库位产品查询
                JSONObject loct=(JSONObject)msg.obj;
                if(loct.getInteger("status")==1){
                    final JSONArray array=new JSONArray();
                    JSONArray jpds=loct.getJSONArray("data");
                    alLpd.clear();
                    for (int i=0;i<jpds.size();i++){
                        final int idx=i;
                        final HashMap<String,String> pd=wd.toMap(jpds.getJSONObject(i));
                        // A capacity larger than the count is treated as 0. For example, capacity
                        // 6 with 20 units shows "6×3" through integer division, while capacity 30
                        // with 20 units shows "0×20".
                        int capacity=LocalSys.IntVal(LocalSys.HtVal(pd,"capacity","1"));
                        int mount=LocalSys.IntVal(LocalSys.HtVal(pd,"mount","1"));
                        if(capacity>mount){
                            capacity=0;
                        }
                        final int cap=capacity;
                        array.add(new JSONArray(){{
                            add(String.valueOf(idx));
                            add(pd.get("pid"));
                            add(pd.get("name"));
                            add(pd.get("mdate"));
                            add( String.format("%s×%s", cap,cap > 1 ? LocalSys.IntVal(mount / cap) : mount));
                            add(pd.get("pdno"));
                            add(pd.get("lotno"));
                            add(pd.get("spec"));
                            add(pd.get("code"));
                        }});
                        // The stored entry keeps the adjusted capacity and a count of one, so
                        // picking it from the list adds a single unit.
                        pd.put("capacity",String.valueOf(capacity));
                        pd.put("mount","1");
                        alLpd.add(pd);
                    }
                    mPdlsAdapter.setData(array);
                    mPdlsAdapter.notifyDataSetChanged();
                    showPop(mTxtCuname, mViewPdls);
                }else {
                    ToolToast.info(mContext, TextUtils.isEmpty(loct.getString("info")) ? "当前库位上没有货物" : loct.getString("info"), 2000).show();
                }
                break;
        }
    }

    /**
     * One handler for every button on the screen and in the popups, dispatched on view id.
     */
    private class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.Base_Photo) {
                scanByCamera();
            } else if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Base_Action) {//    上传数据
                upload();
            } else if (id == R.id.Txt_Cuname) {
                loadRule();
            } else if (id == R.id.Txt_Stats) {
                // Tapping the stats line asks for confirmation and then undoes the last scan.
                unscan(false);
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (id == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            } else if (id == R.id.Sel_Pd) {//      库位产品查询
                // The shelf product list is queried only once a location is set; the reply is
                // handled as RULE_PRODUCT.
                if(TextUtils.isEmpty(posCode)){
                    return;
                }else {
                    LocalSys.showWaitingDialog(mContext,  "加载库位产品...");
                }
                ThreadPool.execute(new ThreadPost(InventoryActivity.this, "WmsLocal/qpd", new HashMap<String, String>() {{
                    put("cuid",String.valueOf(wd.getCuid()));
                    put("stp", "3");
                    put("location", posCode);
                }}, RULE_PRODUCT));
            } else if (id == R.id.Sel_Location) {//  选择库位
                // The location picker opens only while a count order is loaded. It lists posBuff
                // keys in HashMap order, which is not sorted.
                if(wd.getWiid()>0){
                    final JSONArray arr=new JSONArray();
                    for(String loc:posBuff.keySet()){
                        arr.add(new JSONArray(){{
                            add(loc);
                        }});
                    }
                    mLocalAdapter.setData(arr);
                    mLocalAdapter.notifyDataSetChanged();
                    showPop(mTxtCuname,mViewLocal);
                }
            }
        }
    }
}
