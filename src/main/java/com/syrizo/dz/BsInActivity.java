/*
 * Drives a sample intake screen. The user picks an order or customer from a rule popup, scans a
 * storage position, then scans box or sample codes, and each code is posted to the server on its
 * own. Replies reach onPostSuccess under the message code passed to each ThreadPost, and they
 * update the scan table, the running counts and the batch id. The three maps shared by scanning
 * and replies mark a code as pending (1) when it is sent and confirmed (2) when the server accepts
 * it, so a failed save can roll back only the pending ones.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class BsInActivity extends BaseActivity {
    private final String strName="样本入库";
    /**
     * Values in pks and bxs are 1 while a save is in flight and 2 once confirmed, and both states
     * count toward the stats line.
     */
    private final HashMap<String,Integer>  pks = new HashMap<>();   //当前已扫描的样本
    private final HashMap<String,Integer>  bxs = new HashMap<>();   //当前已扫描的箱码
    /**
     * Maps an order line id (olid) to the table row index it was added at, so later saves for the
     * same line update that row.
     */
    private final HashMap<String,Integer>  ols = new HashMap<>();   //当前扫描订单行号

    private ViewTag mTagInfo;
    private View mViewRule,mViewPack;
    private EditText mEdtBarcode;
    private TabLayout mTabRule;
    private TextView mTxtCuname,mTxtStats,mTxtTip,mTxtLocal,mTxtBase;
    private JsonArrayAdapter mRuleAdapter;

    /**
     * Set in loadRule to the selected tab position plus one, so the first tab gives 1 (order
     * mode). It is sent as qtype and ot and picks the title suffix.
     */
    private int ruleType = 0;         //1订单模式/其他客户入库
    private String strOid = "";
    private String strCuid = "";
    /**
     * Batch id returned by the server on the first accepted save; while it is empty, saveSn also
     * sends the local serialNo.
     */
    private String strPcid = "";
    /**
     * Expected sample and box totals summed over order lines in RULE_DETAIL. They are the
     * denominators in the stats line and are zeroed by clear.
     */
    private int beqty = 0;
    private int bebox = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dz_bs_activity_in);
        initView();
        setTitle(strName,true,"装盒扫描");
    }

    /**
     * Builds both popup views up front and wires the clickable views to one shared listener that
     * switches on view id. Rule list clicks pass the row view to selRule so it can read the row's
     * fields.
     */
    private void initView(){
        mViewRule=View.inflate(mContext, R.layout.dz_bs_pop_in, null);
        mViewPack=View.inflate(mContext, R.layout.dz_bs_pop_pack, null);
        mTxtStats = findViewById(R.id.Txt_Stats);       //扫描统计
        mTxtLocal = findViewById(R.id.Edt_Location);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtBase = findViewById(R.id.Base_Action);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请扫描或输入条码");
        mTabRule = mViewRule.findViewById(R.id.Tab_Rule);
        ListView mListRule = mViewRule.findViewById(R.id.Pop_Rule_List);

        mListRule.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext,R.layout.dz_bs_xview_item_rule));
        mRuleAdapter.setRefresh(true);      //开启本地刷新
        View.OnClickListener mOnClickListener = new OnClickListener();
        mTxtBase.setOnClickListener(mOnClickListener);
        mTxtCuname.setOnClickListener(mOnClickListener);
        mTxtLocal.setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Return).setOnClickListener(mOnClickListener);
        findViewById(R.id.Btn_Query).setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Photo).setOnClickListener(mOnClickListener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(mOnClickListener);
        mListRule.setOnItemClickListener((adapterView, view, i, l) -> selRule(view));

        // Only the IME search action triggers a scan, and it returns false, leaving the action
        // unconsumed. Every other action returns true and is swallowed without scanning.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId== EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });
        mTabRule.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadRule();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Row maps use the second entry of each column as their key; DATA_UPLOAD writes beqty,
        // bsno, boxno and time into these rows.
        createTableView(R.id.Scan_List,new ArrayList<String[]>() {{
                add(new String[]{"数量", "qty", "50"});
                add(new String[]{"待扫", "beqty", "50"});
                add(new String[]{"盒数", "bebox", "42"});
                add(new String[]{"容数", "pm", "42"});
                add(new String[]{"参考盒号", "refno", "120"});
                add(new String[]{"样本类型", "bcname", "120"});
                add(new String[]{"项目名称", "bpname", "120"});
                add(new String[]{"类型编码", "bccode", "120"});
                add(new String[]{"类型", "stype", "60"});
                add(new String[]{"病种", "disease", "60"});
                add(new String[]{"规格", "lotno", "100"});
                add(new String[]{"最后扫描", "bsno", "150"});
                add(new String[]{"扫描盒号", "boxno", "150"});
                add(new String[]{"扫描货位", "pos", "100"});
                add(new String[]{"扫描时间", "time", "60"});
            }
        }).show();
        mTagInfo = new ViewTag(mContext.findViewById(R.id.Pd_Info));
    }
    /**
     * The counts include pending codes. With 5 samples against 20 expected and 1 of 4 boxes, the
     * line reads 扫描:5/20, 1/4盒. The barcode field is also emptied for the next scan.
     */
    private void updateStats(){
        //扫描统计
        mTxtStats.setText(String.format("扫描:%s/%s, %s/%s盒",pks.size(),beqty,bxs.size(),bebox));
        mEdtBarcode.setText("");
    }
    /**
     * Returns its argument, so one call can set the tip and feed the same text to a toast.
     */
    private String setTip(String val){ mTxtTip.setText(val); return val;}
    /**
     * Resets the screen for a new selection. A fresh serialNo is created and all scan maps, ids
     * and totals are emptied, so the next save starts a new batch.
     */
    private void clear(){
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        mTagInfo.fill();
        mTxtLocal.setText("");
        serialNo = LocalSys.createSn();
        pks.clear();
        bxs.clear();
        ols.clear();
        strPcid = strCuid = strOid = "";
        beqty = bebox = 0;
        updateStats();
        mTxtCuname.setText("选择订单/客户");
    }
    private void loadPack(){
        hidePop();
        showPop(mTxtCuname,mViewPack);
    }

    /**
     * Clears the list, then requests rules for the selected tab. The reply comes back as
     * RULE_CUSTOM. Called from the customer label and on every tab change.
     */
    private void loadRule(){   //读取RULE
        mRuleAdapter.clear();
        ruleType = mTabRule.getSelectedTabPosition()+1;
        TabLayout.Tab mTab = mTabRule.getTabAt(ruleType-1);
        LocalSys.showWaitingDialog(mContext,String.format("正在加载%s信息...",mTab.getText()));

        //加载规则列表
        ThreadPool.execute(new ThreadPost(BsInActivity.this,"DzBsIn/sel",new HashMap<String,String>(){{
            put("qtype",String.valueOf(ruleType));
        }},RULE_CUSTOM));
    }
    /**
     * Reads the order and customer ids from text views in the clicked row. clear runs first
     * because it sets those ids to empty and would wipe them if called afterwards. Only rows with
     * an order id load order lines, so customer rows leave the table empty.
     */
    private void selRule(View view){
        clear();
        hidePop();
        ((TextView)findViewById(R.id.Base_Title)).setText(String.format("%s%s", strName,(ruleType==1?"订单模式":"客户入库")));
        mTxtCuname.setText(((TextView)view.findViewById(R.id.Rule_cuname)).getText().toString());
        ((TextView)findViewById(R.id.Txt_Rec)).setText(((TextView)view.findViewById(R.id.Rule_rec)).getText());

        strOid = ((TextView)view.findViewById(R.id.Rule_oid)).getText().toString();
        strCuid = ((TextView)view.findViewById(R.id.Rule_cuid)).getText().toString();
        if(!TextUtils.isEmpty(strOid)){
            ((TextView)findViewById(R.id.Txt_Bno)).setText(((TextView)view.findViewById(R.id.Rule_bno)).getText());
            ((TextView)findViewById(R.id.Txt_Src)).setText(((TextView)view.findViewById(R.id.Rule_sbno)).getText());
            loadOrder(strOid);
        }
    }
    /**
     * The reply arrives as RULE_DETAIL, with ruleType sent as ot.
     */
    private void loadOrder(final String strOid){
        LocalSys.showWaitingDialog(mContext,"正在加载订单信息...");
        ThreadPool.execute(new ThreadPost(BsInActivity.this,"DzBsIn/order", new HashMap<String,String>(){{
            put("oid",strOid);
            put("ot",String.valueOf(ruleType));
        }},RULE_DETAIL));
    }
    /**
     * Checks run in this order: a position code only updates the position field, and any other
     * code needs a position first. Box codes are then accepted without a customer, but sample
     * codes need a selected customer. Duplicates, whether pending or confirmed, are rejected
     * before saving.
     */
    private void scanHandler(final String barcode){
        setTip("");
        if(TextUtils.isEmpty(barcode)) return;
        if(LocalSys.IsPos(barcode)){
            mTxtLocal.setText(barcode);
            setTip(String.format("扫描货位：%s",barcode));
            ToolBeep.play(mContext,R.raw.beep,true);
        }else if(TextUtils.isEmpty(mTxtLocal.getText())){
            ToolToast.error(mContext,setTip("请先扫描货位"),2000).show();
        }else if(LocalSys.IsBox(barcode)){          //扫描盒码
            if(bxs.containsKey(barcode)){
                ToolToast.error(mContext,setTip("重复扫描"),2000).show();
            }else{
                saveSn("bxno",barcode);
                setTip(String.format("扫描箱码：%s",barcode));
            }
        }else if(TextUtils.isEmpty(strCuid)){
            ToolToast.error(mContext,setTip("扫描样本编号，请先选择订单/客户"),2000).show();
        }else if(pks.containsKey(barcode)){
            ToolToast.error(mContext,setTip("重复扫描"),2000).show();
        }else{
            saveSn("bsno",barcode);
            setTip(String.format("扫描样本：%s",barcode));
        }
    }
    /**
     * Marks the code pending before posting, so a second scan of it is refused while the request
     * is in flight. The key is bxno or bsno, the same fields the server reply is read from.
     */
    private void saveSn(final String key,final String val){
        if(key.equals("bxno"))
            bxs.put(val,1);
        else
            pks.put(val,1);
        HashMap<String,String> map = new HashMap<String,String>(){{
            put("pcid",strPcid);
            put("cuid",strCuid);
            put("oid",strOid);
            put(key,val);
            put("pos",mTxtLocal.getText().toString());
        }};
        // Only the first save of a batch has no pcid, so only it carries serialNo; later saves
        // send the pcid the server returned.
        if(TextUtils.isEmpty(strPcid))
            map.put("sn",serialNo);
        ThreadPool.execute(new ThreadPost(this,"DzBsIn/save",map,DATA_UPLOAD));
    }
    private void scanBxno(JSONObject info){
    }
    /**
     * Removes only pending (1) entries and keeps confirmed (2) ones, going through the iterator so
     * removal during the loop is allowed.
     */
    private void cleanSn(final HashMap<String,Integer> values){
        Iterator<Map.Entry<String,Integer>> it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            if(entry.getValue() == 1)
                it.remove();
        }
    }

    @Override
    public void onScanSuccess(String barcode) {
        scanHandler(barcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // msg.what is the code given to the ThreadPost that made the request.
        LocalSys.hideWaitingDialog();
        JSONObject res = (JSONObject) msg.obj;
        String info = res.getString("info");

        switch (msg.what){
            case DATA_UPLOAD:   //保存结果
                int iStatus = res.getInteger("status");
                // Any status of 1 or above counts as success. Status 2 is reported as a move (移库)
                // rather than an intake and plays the success sound with the flag set.
                if(iStatus >= 1){
                    JSONObject obj = res.getJSONObject("data");
                    String bsno = obj.getString("bsno");
                    String bxno = obj.getString("bxno");
                    String olid = obj.getString("olid");
                    String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

                    // No pcid yet means this is the batch's first confirmed save.
                    if(TextUtils.isEmpty(strPcid))
                        onScanStart();                      //计时开始
                    // Replaced on every success, so each later save is tied to the batch the
                    // server names.
                    strPcid = obj.getString("pcid");

                    // Setting 2 confirms the code the server echoed back, so it survives a later
                    // rollback.
                    if(!TextUtils.isEmpty(bxno)){
                        bxs.put(bxno,2);
                    }
                    if(!TextUtils.isEmpty(bsno)){
                        pks.put(bsno,2);
                    }
                    // A known order line gets one less sample waiting, floored at zero: beqty 3
                    // becomes 2, while 0 stays 0. A line seen for the first time gets a new row at
                    // the current count, which becomes its index in ols.
                    if(ols.containsKey(olid)){
                        int row = ols.get(olid);
                        int ibeqty = LocalSys.IntVal(mTableView.getValue(row,"beqty"));
                        int ibebox = LocalSys.IntVal(mTableView.getValue(row,"bebox"));
                        mTableView.setValue(row,"beqty",String.valueOf(ibeqty>0?ibeqty-1:0));
                        mTableView.setValue(row,"bsno",bsno);
                        mTableView.setValue(row,"boxno",bxno);
                        mTableView.setValue(row,"time",time);
                    }else{
                        ols.put(olid,mTableView.getCount());
                        mTableView.add(new HashMap<String,String>(){{
                            put("qty","1");
                            put("bsno",bsno);
                            put("time",time);
                            put("boxno",bxno);
                            put("spname",obj.getString("spname"));
                        }});
                    }

                    mTagInfo.fill(obj);
                    mTableView.notifyDataSetChanged();
                    updateStats();
                    setTip(TextUtils.isEmpty(info)?String.format("成功%s：%s",(iStatus == 2?"移库":"入库"),TextUtils.isEmpty(bxno)?bsno:bxno):info);
                    ToolBeep.play(mContext,R.raw.success, iStatus==2);
                }else{
                    // Pending codes are rolled back on every failure; a server message is also
                    // shown.
                    cleanSn(pks);
                    cleanSn(bxs);
                    // A failure without a message rolls back silently.
                    if(!TextUtils.isEmpty(info)){
                        ToolToast.error(mContext,setTip(info),3000).show();
                    }
                }
                break;
            case DATA_EXSAVE:
                // Unlike uploads, only status 1 counts as success here.
                if(res.getInteger("status") == 1)
                    setTip(TextUtils.isEmpty(info)?"保存成功":info);
                else if(!TextUtils.isEmpty(info))
                    ToolToast.error(mContext,setTip(info),3000).show();
                break;

            case RULE_CUSTOM:
                // The popup opens on the first reply even if the query failed, so the tabs stay
                // reachable for another try.
                if(popup == null) showPop(mTxtCuname,mViewRule); //显示出来
                if(res.getInteger("status") == 1 ){
                    mRuleAdapter.setData(res.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                }else{
                    ToolToast.info(mContext,TextUtils.isEmpty(info)?"没有符合条件的数据":info,2000).show();
                }
                break;
            case RULE_DETAIL:   // 加载订单信息
                int status = res.getInteger("status");
                if(status == 1){
                    JSONObject data = res.getJSONObject("data");
                    JSONArray ruleList = data.getJSONArray("list");
                    // opts holds a scan rule handed to wd before the lines are read.
                    if(data.containsKey("opts")){   //扫描规则
                        wd.SetScanRule(data.getString("opts"));
                    }
                    // Lines are added last to first, and each olid is mapped to the row index it
                    // receives so upload replies can find it. Totals accumulate without a reset
                    // here; selRule calls clear first, so they start from zero.
                    for(int i=ruleList.size()-1;i>=0;i--){
                        JSONObject obj = ruleList.getJSONObject(i);
                        ols.put(obj.getString("olid"),mTableView.getCount());
                        mTableView.add(wd.toMap(obj));
                        beqty += LocalSys.IntVal(obj.getString("beqty"));
                        bebox += LocalSys.IntVal(obj.getString("bebox"));
                    }
                    mTableView.notifyDataSetChanged();
                    updateStats();
                    ToolBeep.play(mContext,R.raw.success, false);
                }else{
                    ToolToast.error(mContext, TextUtils.isEmpty(info)?"查询订单失败":info,3000).show();
                }
                break;
        }
    }
    /**
     * Dispatches each wired view by its id. Tapping the position field clears it so a new position
     * can be scanned, and Btn_Query submits the typed barcode the same way a hardware scan does.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int eid = view.getId();
            if(eid == R.id.Base_Photo){
                scanByCamera();
            }else if(eid == R.id.Base_Return){
                onClose();
            }else if(eid == R.id.Base_Action){
                loadPack();     //装盒扫描
            }else if(eid == R.id.Edt_Location){
                mTxtLocal.setText("");
            }else if(eid == R.id.Txt_Cuname){
                loadRule();
            }else if(eid == R.id.Pop_Rule_Close){
                hidePop();
            }else if(eid == R.id.Btn_Query){
                scanHandler(mEdtBarcode.getText().toString());
            }
        }
    }
}
