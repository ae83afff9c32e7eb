/*
 * Drives an Android screen that records product serial numbers against an outbound order. The user
 * first fixes a customer by picking a row from a popup rule list (loadRule, answered as
 * RULE_CUSTOM), or fixes an order by scanning or picking an order number (queryNo, answered as
 * RULE_QUERYNO). Each later serial barcode is parsed by wd.ParseCode and uploaded by saveSn
 * (answered as DATA_UPLOAD). Requests run through ThreadPool, and every reply comes back to
 * onPostSuccess, which branches on msg.what. The order matters: a customer id must be set before
 * any scan, and an order id before any serial number.
 */
package com.syrizo.wms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SerialNoActivity extends BaseActivity {

    private View mViewRule;
    private TabLayout mTabRule;
    private TextView mTxtSns, mTxtStats, mTxtTip,mTxtCuname, mTxtPdsn;
    private EditText mEdtBarcode;
    private JsonArrayAdapter mRuleAdapter;

    /**
     * Used as a set of "wiid#pdsn" keys for serials the server accepted; the value is always 1.
     * Its size is the "scanned" count, and it also blocks repeat scans locally. clear() does not
     * empty it, so it spans every order handled while the activity lives.
     */
    private final HashMap<String, Integer> pks = new HashMap<>();
    /**
     * Used as a set of order ids that have at least one accepted serial; the value is always 1.
     * Its size is shown as the ticket count.
     */
    private final HashMap<Integer, Integer> wis = new HashMap<>();

    /**
     * One-based index of the selected rule tab, sent to the server as "ot"; 0 until loadRule runs.
     */
    private int ruleType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serialno);
        initView();
        setTitle("出库产品序号扫描", true, "");
        mTagViews = getTagViews(findViewById(R.id.Pd_Info));
        // The rule list opens by itself only while no customer id is set yet.
        if(wd.getCuid() == 0){
            loadRule();
        }
    }

    private void initView(){
        mViewRule = View.inflate(mContext,R.layout.pop_serialno,null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtSns = findViewById(R.id.Txt_Sns);
        mTxtPdsn = findViewById(R.id.Txt_Pdsn);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请输入条码或产品序列号");

        // POP View
        mTabRule = mViewRule.findViewById(R.id.Tab_Rule);
        ListView mListRule = mViewRule.findViewById(R.id.Pop_Rule_List);
        mListRule.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_serialno));
        mRuleAdapter.setRefresh(true);

        // Click Event
        SerialNoActivity.OnClickListener  listener = new SerialNoActivity.OnClickListener();
        mTxtCuname.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);

        mListRule.setOnItemClickListener((parent, view, position, id) -> {
            selRule(view);
        });

        // The search action starts a scan and returns false, so the event is not marked consumed;
        // every other action returns true.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });

        mTabRule.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadRule();
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });

        // Each entry is a column header, the row-map key and the width. The keys "pdsn" and "time"
        // must match the maps added in onPostSuccess.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            add(new String[]{"产品序列号","pdsn",String.valueOf(260)});
            add(new String[]{"扫描时间","time",String.valueOf(80)});
        }}).show();
    }

    private void updateStats(){
        // Shows the count of unique accepted serials over the count of orders. The table count
        // below covers only the current order.
        mTxtStats.setText(String.format("已扫描:%s个/%s票",pks.size(),wis.size()));
        mTxtSns.setText(String.valueOf(mTableView.getCount()));
        mEdtBarcode.setText("");
    }

    /**
     * Returns its argument so a message can be shown in the tip line and passed to a toast in one
     * expression.
     */
    private String setStats(String msg){
        mTxtTip.setText(msg);
        return msg;
    }

    /**
     * Resets the screen for a new order and draws a new serialNo from LocalSys.createSn(). pks and
     * wis are left as they are.
     */
    private void clear(){
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        setInfo(null);
        mTxtPdsn.setText("");
        serialNo = LocalSys.createSn();
        mRuleAdapter.clear();
        updateStats();
        setStats("");
    }

    private void loadRule(){
        mRuleAdapter.clear();
        ruleType = mTabRule.getSelectedTabPosition() + 1;
        TabLayout.Tab tab = mTabRule.getTabAt(ruleType - 1);
        LocalSys.showWaitingDialog(mContext, String.format("正在加载%s信息...",tab.getText()));
        // The reply comes back as RULE_CUSTOM, and the popup with the list opens only then.
        ThreadPool.execute(new ThreadPost(this,"WmsSerialNo/sel",new HashMap<String,String>(){{
            put("ot",String.valueOf(ruleType));
        }},RULE_CUSTOM));

    }

    private void selRule(View view){
        // An empty Rule_bid marks a customer row. It resets the state and takes the customer id
        // and scan rule from the row. A non-empty value is an order id and is looked up instead.
        // The popup is hidden in both cases.
        String wiid = ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString();
        if(TextUtils.isEmpty(wiid)) {
            clear();
            wd.Init();
            wd.setCuid(LocalSys.IntVal(((TextView) view.findViewById(R.id.Rule_cuid)).getText()));
            wd.SetScanRule(((TextView) view.findViewById(R.id.Rule_opts)).getText().toString());
            mTxtCuname.setText(((TextView) view.findViewById(R.id.Rule_cuname)).getText().toString());
        }else{
            queryNo("wiid", wiid);
        }
        hidePop();
    }

    private void setInfo(JSONObject jo){
        // A null object clears every tagged view, because each tag then misses and gets "".
        if(jo == null) jo = new JSONObject();
        for(int i = 0;i < mTagViews.size();i++){
            View v = mTagViews.get(i);
            String tags = v.getTag().toString();
            // Each view's tag names the JSON key whose value it shows.
            if (v instanceof TextView) ((TextView)v).setText(jo.containsKey(tags) ? jo.getString(tags) : "");

        }

    }

    private void scanHandler(final String barcode){
        setStats("");
        if(TextUtils.isEmpty(barcode)) return;
        if(wd.getCuid() == 0){
            ToolToast.error(mContext,setStats("请先选择客户"),3000).show();
            return;
        }
        final HashMap<String,String> barcodeMap = wd.ParseCode(barcode);
        if(barcodeMap == null){
            ToolToast.error(mContext,setStats(TextUtils.isEmpty(wd.error)? "无法识别的条码" : wd.error),3000).show();
            return;
        }

        // Order-number keys are checked in this order, and only the first one present is queried.
        // A serial in the same barcode is then ignored.
        String[] keys = new String[]{"wmno","sbno","crno"};

        for(String key : keys){
            if(barcodeMap.containsKey(key)){
                setStats(String.format("扫描单号%s", LocalSys.HtVal(barcodeMap,key)));
                queryNo(key,LocalSys.HtVal(barcodeMap,key)); // 查找出库单
                return;
            }
        }

        if(barcodeMap.containsKey("pdsn")){
            if(wd.getWiid() == 0){
                ToolToast.error(mContext,setStats("请先扫描或选择出库单"),2000).show();
            }else{

                final String pdsn = LocalSys.HtVal(barcodeMap,"pdsn");
                // Duplicates are checked per order. For example, order 12 with serial "A1" gives
                // the key "12#A1", so the same serial may still be scanned under another order.
                String pkey = String.format("%s#%s",wd.getWiid(),pdsn);
                if(pks.containsKey(pkey)){
                    ToolToast.error(mContext,setStats("重复扫描"),2000).show();
                }else {
                    setStats(String.format("扫描序号%s", pdsn));
                    saveSn(pdsn,false);
                }
            }
        }else{
            ToolToast.error(mContext,setStats("条码没有包含有用的信息"),2000).show();
        }

    }

    private void queryNo(final String key, final String val){
        LocalSys.showWaitingDialog(mContext, "正在查询...");
        // Sends the current customer id with exactly one lookup key (wiid, wmno, sbno or crno). A
        // success replaces the current order.
        ThreadPool.execute(new ThreadPost(this, "WmsSerialNo/wmno", new HashMap<String, String>() {{
            put("cuid", String.valueOf(wd.getCuid()));
            put(key, val);
        }}, RULE_QUERYNO));
    }

    private void saveSn(final String pdsn,final boolean force){
        ThreadPool.execute(new ThreadPost(this,"WmsSerialNo/save",new HashMap<String,String>(){{
            put("wiid",String.valueOf(wd.getWiid()));
            put("pdsn",pdsn);
            // force is "1" only when the user confirms the status-3 dialog in onPostSuccess, so
            // the server is asked again to accept a serial it reported as repeated.
            put("force",force ? "1" : "0");
        }},DATA_UPLOAD));
    }

    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.Base_Photo) {
                scanByCamera();
            } else if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Txt_Cuname) {
                loadRule();
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (id == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            }
        }
    }

    @Override
    public void onScanSuccess(String barcode) {
        scanHandler(barcode);
    }

    @Override
    public void onPostSuccess(Message msg){
        LocalSys.hideWaitingDialog();
        JSONObject respObj = (JSONObject) msg.obj;
        // Status 1 means success. For uploads, status 3 means the server reports a repeated
        // serial. Any other status shows the server's info text when there is one.
        int status = respObj.getInteger("status");
        switch (msg.what){
            case DATA_UPLOAD:
                if(status == 1){
                    JSONObject jo = respObj.getJSONObject("data");
                    // The wiid and pdsn are read from the reply rather than from the current
                    // state, so a reply that arrives after a switch to another order still counts
                    // toward the totals.
                    final Integer wiid = jo.getInteger("wiid");
                    final String pdsn = jo.getString("pdsn");
                    String pkey = String.format("%s#%s",wiid,pdsn);
                    if(!wis.containsKey(wiid)) wis.put(wiid, 1);
                    if(!pks.containsKey(pkey)) pks.put(pkey,1);
                    // A row is added only when the reply belongs to the order now open. The int
                    // from getWiid() unboxes the Integer, so this compares values.
                    if(wd.getWiid() == wiid){
                        mTableView.add(new HashMap<String,String>(){{
                            put("pdsn",pdsn);
                            put("time", new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
                        }});
                        mTableView.notifyDataSetChanged();
                    }
                    mTxtPdsn.setText(pdsn);
                    updateStats();
                    ToolBeep.play(mContext,R.raw.success,false);
                }else if(status == 3){
                    final JSONObject jo = respObj.getJSONObject("data");
                    // The positive button resends the serial from the reply with force set. The
                    // negative button only dismisses the dialog, and nothing is recorded.
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            saveSn(jo.getString("pdsn"),true);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.cancel();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("序号重复扫描，请确认").setMessage(respObj.getString("info")).setIcon(R.drawable.icon_logo);
                    builder.setPositiveButton("确定", listener).setNegativeButton("取消", listener).create().show();
                    ToolBeep.play(mContext,R.raw.failure,true);
                }else if(!TextUtils.isEmpty(respObj.getString("info"))) {
                    ToolToast.error(mContext, setStats(respObj.getString("info")), 3000).show();
                }
                break;
            case RULE_CUSTOM:
                // The popup is created only if none exists yet. A failure reply still opens it,
                // empty, with the info toast.
                if(popup == null) showPop(mTxtCuname,mViewRule);
                if (status == 1){
                    mRuleAdapter.setData(respObj.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                }else {
                    ToolToast.info(mContext, TextUtils.isEmpty(respObj.getString("info"))? "没有符合条件的数据" : respObj.getString("info"), 2000).show();
                }
                break;
            case RULE_QUERYNO:
                if(status == 1){
                    JSONObject jo = respObj.getJSONObject("data");
                    // The screen is cleared before the new ids are set; clear() itself does not
                    // reset them. The scan rule changes only when the reply has "opts", otherwise
                    // the previous rule stays.
                    clear();
                    wd.setWiid(jo.getInteger("wiid"));
                    wd.setCuid(jo.getInteger("cuid"));
                    if(jo.containsKey("opts"))
                        wd.SetScanRule(jo.getString("opts"));
                    mTxtCuname.setText(jo.getString("cuname"));
                    setInfo(jo);
                    ToolBeep.play(mContext,R.raw.success,false);
                }else {
                    ToolToast.error(mContext, TextUtils.isEmpty(respObj.getString("info"))? "查询出库单失败" : respObj.getString("info"), 3000).show();
                }
                break;
            default:
        }

    }

}
