/*
 * Runs a scan session for shipping turnover boxes out. The user may pick an order from a popup
 * list, then scans or types box codes. Each code is posted to WmsCbOut/save and, on a status 1
 * reply, tallied per box model in a table. Two maps hold the session state: pks tracks each code
 * as pending (1) or confirmed (2), and mds maps a box model to its table row. The pcid from a
 * successful save is reused by later saves and by the remark update, and all replies arrive in
 * onPostSuccess keyed by request code.
 */
package com.syrizo.wms;

import android.annotation.SuppressLint;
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
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * 周转箱出库扫描
 */
public class CbOutActivity extends BaseActivity {
    /**
     * Popup content holding the order list; it is built once in initView and shown through showPop
     * when an order-list reply arrives.
     */
    private View mViewRule;

    private TextView mTxtCuname,mTxtSns,mTxtTip,mTxtStats;
    private EditText mEdtBarcode,mEdtRemark;
    private ViewTag mTagInfo;
    private JsonArrayAdapter mRuleAdapter;

    // pks KEY - 条码、VALUE：1 待获取详细数据 2 已获取详细数据--
    private final HashMap<String,Integer> pks = new HashMap<>();
    // mds KEY - 箱型、VALUE：所在行号-----
    private final HashMap<String,Integer> mds = new HashMap<>();
    /**
     * Id of the chosen order; while no order is chosen it stays empty and a save without a pcid
     * sends it as an empty oid.
     */
    private String strOid="";
    /**
     * Set from each successful save reply; while it is empty every save also sends oid and the
     * remark, and the remark field's own save is not sent.
     */
    String strPcid="";
    /**
     * Counts restarts, so a save reply can tell whether it belongs to the current session.
     */
    private int session = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cb_out);
        initView();
        setTitle("周转箱出库扫描",true,"重新开始");
    }

    private void initView(){
        mViewRule = View.inflate(mContext,R.layout.pop_cb_out,null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtSns = findViewById(R.id.Txt_Sns);
        mEdtRemark = findViewById(R.id.Edt_remark);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请扫描或输入箱码");
        ListView lv = mViewRule.findViewById(R.id.Pop_Rule_List);
        // The adapter is refilled on each order-list reply; selRule reads the tapped row's bid,
        // bno, sbno and mount text views.
        lv.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext,R.layout.item_rule_cb));
        mRuleAdapter.setRefresh(true);

        OnClickListener onClickListener = new OnClickListener();
        mTxtCuname.setOnClickListener(onClickListener);
        findViewById(R.id.Base_Return).setOnClickListener(onClickListener);
        findViewById(R.id.Base_Action).setOnClickListener(onClickListener);
        findViewById(R.id.Btn_Query).setOnClickListener(onClickListener);
        findViewById(R.id.Base_Photo).setOnClickListener(onClickListener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(onClickListener);

        lv.setOnItemClickListener((parent, view, position, id) -> selRule(view));

        // 箱号输入回车扫描
        mEdtBarcode.setOnEditorActionListener((textView, actionId, event) -> {
            // Only the search action triggers a scan and returns false, leaving the action
            // unconsumed; any other action returns true and is consumed with no effect.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(textView.getText().toString());
                return false;
            }
            return true;
        });

        // 备注输入
        mEdtRemark.setOnEditorActionListener((textView, actionId, event) -> {
            // The remark is saved on its own only once a pcid exists; before that it travels
            // inside the save request instead.
            if(actionId == EditorInfo.IME_ACTION_SEND && !TextUtils.isEmpty(strPcid)) {
                ThreadPool.execute(new ThreadPost(this,"WmsCbOut/exsave", new HashMap<String, String>() {{
                    put("pcid",strPcid);
                    put("mark",textView.getText().toString());
                }},DATA_EXSAVE));
                return false;
            }
            return true;
        });

        // 列表
        createTableView(R.id.Scan_List,new ArrayList<String[]>() {{
            add(new String[]{"数量","qty","60"});
            add(new String[]{"应扫","bescan","60"});
            add(new String[]{"箱型","model","120"});
            add(new String[]{"适用产品","pd","260"});
            add(new String[]{"最后扫描","cbno","80"});
            add(new String[]{"扫描时间","time","80"});
        }}).show();

        mTagInfo = new ViewTag(mContext.findViewById(R.id.Pd_Info));
    }

    private void updateStats(){
        // pks.size() counts pending codes as well as confirmed ones; after three codes of two
        // models it reads 3 boxes and 2 models. The barcode field is emptied so the next entry
        // starts blank.
        mTxtStats.setText(String.format("已扫描:%s箱/%s箱型",pks.size(),mds.size()));
        mEdtBarcode.setText("");
    }
    private String setStats(String text){
        // Returns its argument so one call can show the tip and hand the same text to a toast.
        mTxtTip.setText(text);
        return text;
    }
    private void clear(){
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        mTagInfo.fill();
        // A new serial number starts a separate batch for later saves, and bumping session stops
        // save replies still in flight from touching the reset state.
        serialNo = LocalSys.createSn();
        session++;
        pks.clear();
        mds.clear();
        strPcid = "";
        strOid = "";
        updateStats();
        mRuleAdapter.clear();
        mTxtCuname.setText("选择订单");
        mTxtSns.setText("0");
    }

    private void loadRule(){
        // The order can be changed only before any code is scanned; once pks has entries, the user
        // must restart with the action button, which calls clear().
        if(pks.size()>0){
            return;
        }
        mRuleAdapter.clear();
        LocalSys.showWaitingDialog(mContext,"正在加载订单列表...");
        ThreadPool.execute(new ThreadPost(this,"WmsCbOut/sel",new HashMap<String, String>(),RULE_CUSTOM));
    }
    private void selRule(View view){
        // Clearing comes first, so choosing a row always starts a new session; if the row has no
        // id, only the popup is closed afterwards.
        clear();
        strOid = ((TextView)view.findViewById(R.id.Rule_bid)).getText().toString();
        if(!TextUtils.isEmpty(strOid)){

            ((TextView)findViewById(R.id.Txt_Bno)).setText(((TextView)view.findViewById(R.id.Rule_bno)).getText()); // 出库单号
            ((TextView)findViewById(R.id.Txt_Src)).setText(((TextView)view.findViewById(R.id.Rule_sbno)).getText()); // 原单号
            mTxtCuname.setText(String.format("应扫%s",((TextView)view.findViewById(R.id.Rule_mount)).getText()));

            // Loads the order's expected lines; that reply fills the table and mds, so later scans
            // of those models land on the existing rows.
            queryNo("oid",strOid);
        }
        hidePop();
    }
    //扫描箱号
    private void scanHandler(String cbno){
        setStats("");
        if (TextUtils.isEmpty(cbno)){
            return;
        }
        // A code is rejected whether pending or confirmed, so scanning A twice before its reply
        // arrives shows the duplicate toast instead of posting A again.
        if (pks.containsKey(cbno)){
            ToolToast.error(mContext,setStats("重复扫描"),2000).show();
            return;
        }
        // Marks the code pending and posts it; the tip below shows the code at once, before any
        // reply.
        saveSn(cbno);
        setStats(String.format("扫描条码：%s",cbno));
    }
    // 获取箱号/订单信息
    private void queryNo(String key,String val){
        LocalSys.showWaitingDialog(mContext,"正在查询...");
        ThreadPool.execute(new ThreadPost(this,"WmsCbOut/wmno",new HashMap<String, String>() {{
            put(key,val);
        }},RULE_QUERYNO));
    }

    private void saveSn(String cbno){
        // The guard keeps a confirmed value 2 from being reset to pending.
        if(!pks.containsKey(cbno)) {
            pks.put(cbno, 1);
        }
        HashMap<String,String> params = new HashMap<String,String>(){{
            put("sn",serialNo);
            put("pcid",strPcid);
            put("cbno",cbno);
        }};
        // Saves sent before the first successful reply has set a pcid all carry the order id and
        // remark.
        if (TextUtils.isEmpty(strPcid))
        {
            params.put("oid",strOid);
            params.put("mark",mEdtRemark.getText().toString());
        }
        // A reply that comes after the session was restarted belongs to the earlier batch and is
        // dropped.
        int sent = session;
        ThreadPool.execute(new ThreadPost(msg -> { if (sent == session) onPostSuccess(msg); },"WmsCbOut/save",params,DATA_UPLOAD));
    }
    @Override
    public void onScanSuccess(String result) {
        scanHandler(result);
    }
    @SuppressLint("NonConstantResourceId")
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.Base_Photo) {
                scanByCamera();
            } else if (vId == R.id.Base_Return) {
                onClose();
            } else if (vId == R.id.Base_Action) {
                // Restart action: drops all scanned state and the chosen order.
                clear();
            } else if (vId == R.id.Txt_Cuname) {
                loadRule();
            } else if (vId == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (vId == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            }
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onPostSuccess(Message msg){
        // Runs for every reply kind; query and order-list requests show a waiting dialog, while
        // save requests do not.
        LocalSys.hideWaitingDialog();
        JSONObject jo = (JSONObject) msg.obj;
        String info = jo.getString("info");
        switch (msg.what) {
            case DATA_UPLOAD: // 扫描箱号
            {
                if (jo.getInteger("status")==1){
                    JSONObject savd = jo.getJSONObject("data");

                    final String model = savd.getString("model");
                    final String cbno = savd.getString("cbno");
                    final String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

                    // Every successful save replaces the pcid with the returned one, which the
                    // next save and the remark update send.
                    strPcid = savd.getString("pcid");
                    // This runs only while the table has no model rows. That happens on the first
                    // scan without a chosen order; a chosen order fills the rows from RULE_QUERYNO first.
                    if (mds.size() == 0) {
                        onScanStart();
                        mTxtCuname.setText(TextUtils.isEmpty(strOid)?"":mTxtCuname.getText());
                    }
                    // Marks the returned code confirmed, so a later failure reply no longer
                    // removes it from pks.
                    pks.put(cbno, 2);
                    // 箱型已存在
                    if (mds.containsKey(model)){
                        // Existing model row: its qty text is parsed and raised by one, so "3"
                        // becomes 4. Its last code and time are replaced, and the count label
                        // shows that row's new quantity.
                        int idx = mds.get(model);
                        int qty = (Integer.parseInt(mTableView.getValue(idx,"qty")))+1;
                        mTableView.setValue(idx,"qty",String.valueOf(qty));
                        mTableView.setValue(idx,"cbno",cbno);
                        mTableView.setValue(idx,"time",time);
                        mTxtSns.setText(String.valueOf(qty));
                    }else {
                        //新增箱型
                        mds.put(model, mTableView.getCount());
                        mTableView.add(new HashMap<String, String>() {{
                            put("qty", "1");
                            put("cbno", cbno);
                            put("time", time);
                            put("uns", "0");
                            put("model", model);
                            put("pd", savd.getString("pd"));
                        }});
                        mTxtSns.setText(String.valueOf(1));
                        mTableView.notifyDataSetChanged();
                    }
                    mTagInfo.fill(savd);
                    mTableView.notifyDataSetChanged();
                    updateStats();
                    // A message from the server takes precedence over the default success text.
                    setStats(TextUtils.isEmpty(info)?String.format("成功扫描：%s",cbno):info);
                    ToolBeep.play(mContext, R.raw.success,false);
                }else {
                    // A failure reply drops every code still pending, not only the one it answers,
                    // so those codes can be scanned again; confirmed codes stay.
                    Iterator<HashMap.Entry<String, Integer>> it = pks.entrySet().iterator();
                    while(it.hasNext()){
                        HashMap.Entry<String, Integer> entry = it.next();
                        if(entry.getValue() == 1) {
                            it.remove();
                        }
                    }
                    if(!TextUtils.isEmpty(info)) ToolToast.error(mContext, setStats(info), 3000).show();
                }
                break;
            }
            case RULE_CUSTOM: // 订单列表
                // The popup is shown only while popup is null, before the status is checked, so a
                // failure reply still opens it with an empty list.
                if(popup == null) {
                    showPop(mTxtCuname, mViewRule);
                }
                if (jo.getInteger("status")==1){
                    mRuleAdapter.setData(jo.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                }else {
                    ToolToast.info(mContext, TextUtils.isEmpty(info) ? "没有符合条件的数据" : info, 2000).show();
                }
                break;
            case RULE_QUERYNO: // 查询订单
            {
                if (jo.getInteger("status")==1){
                    JSONArray items = jo.getJSONArray("data");
                    // Rebuilds session state from the order lines: earlier codes are forgotten,
                    // and each line's model maps to its row index in list order.
                    pks.clear();
                    mds.clear();
                    mTableView.clear();
                    for (int i=0;i<items.size();i++){
                        JSONObject item = items.getJSONObject(i);
                        mds.put(item.getString("model"),mTableView.getCount());
                        mTableView.add(wd.toMap(item));
                    }
                    mTableView.notifyDataSetChanged();
                }else {
                    ToolToast.error(mContext,TextUtils.isEmpty(info)?"查询订单失败":info,3000).show();
                }
                break;
            }
            case DATA_EXSAVE: //保存备注
            {
                // A failure reply without a message changes nothing on screen.
                if (jo.getInteger("status")==1){
                    setStats(TextUtils.isEmpty(info)?"保存成功":info);
                }else if(!TextUtils.isEmpty(info)) {
                    ToolToast.error(mContext,setStats(info),3000).show();
                }
                break;
            }
        }
    }
}
