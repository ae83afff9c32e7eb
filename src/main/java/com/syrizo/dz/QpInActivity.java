/*
 * Drives a pallet inbound scanning screen: a location code is scanned first, then each pallet code
 * is checked against a pattern and posted to a save endpoint. Replies come back through
 * onPostSuccess, keyed by request code. A successful save marks the pallet as saved, adds or
 * updates that order's table row, and refreshes the counters. The pallet map, the order-to-row
 * map, the batch id returned by the first save and the session serial number are shared between
 * these paths, and clear() resets them together. Scan rules and customer are requested once at
 * creation.
 */
package com.syrizo.dz;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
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
import java.util.regex.Pattern;

public class QpInActivity extends BaseActivity {
    // scanned pallet code -> 1 while the save request is pending, 2 once saved
    private final HashMap<String,Integer> pks =new HashMap<>();
    /**
     * Maps each order number to the index of its table row. Rows are only appended, and this map
     * is cleared together with the table, so the indexes stay valid: the first order gets row 0,
     * the next new order row 1.
     */
    private final HashMap<String,Integer> ods=new HashMap<>();
    private EditText mEdtBarcode,mEdtRemark;
    private TextView mTxtTip,mTxtLocal,mTxtStats,mTxtCuname,mTxtSns;
    private ViewTag mTagInfo;
    /**
     * The customer id comes from the rules reply. The order id is sent only while no batch id
     * exists.
     */
    private String strOid ="",strCuid="";
    /**
     * Batch id taken from each successful save reply. While it is empty, saves also send the order
     * id and remark, and the remark field cannot be sent on its own.
     */
    String strPcid="";
    /**
     * Accepts any non-empty code until the server pattern arrives. matches() tests the whole code,
     * not a substring.
     */
    private Pattern barRegx=Pattern.compile(".+");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dz_qp_activity_in);
        initView();
        setTitle("汽配入库扫描", true,"重新开始");
        this.loadOpts();
    }

    private void initView(){
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtLocal = findViewById(R.id.Edt_Location);
        mTxtCuname =findViewById(R.id.Txt_Cuname);
        mTxtTip= findViewById(R.id.Txt_Tip);
        mTxtSns = findViewById(R.id.Txt_Sns);
        mEdtRemark= findViewById(R.id.Edt_remark);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请扫描或输入托码");

        OnClickListener listener =new OnClickListener();
        mTxtLocal.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);

        // The search action on the barcode field and the query button both lead into scanHandler.
        mEdtBarcode.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                scanHandler(view.getText().toString());
                return false;
            }
            return  true;
        });

        mEdtRemark.setOnEditorActionListener((view, actionId, keyEvent) -> {
            // A remark is saved separately only once a batch exists. Before that, the remark
            // travels with the first pallet save instead.
            if(actionId == EditorInfo.IME_ACTION_SEND && !TextUtils.isEmpty(strPcid)){
                ThreadPool.execute(new ThreadPost(this,"DzQpIn/exsave", new HashMap<String, String>(){{
                    put("pcid", strPcid);
                    put("mark", view.getText().toString());
                }},DATA_EXSAVE));
                return false;
            }
            return true;
        });

        // Each entry is a header, the data key used by setValue and add, and a width.
        super.createTableView(R.id.Scan_List, new ArrayList<String[]>(){{
            add(new String[]{"托数", "qty", "50"});
            add(new String[]{"订单号", "odno", "120"});
            add(new String[]{"最后扫描", "cbno", "180"});
            add(new String[]{"扫描时间", "time", "60"});
            add(new String[]{"供应商","spname","90"});
        }}).show();
        mTagInfo = new ViewTag(mContext.findViewById(R.id.Pd_Info));
    }

    private void updateStats(){
        // Counts every pallet key, including ones still waiting for a reply, against the number of
        // distinct orders.
        mTxtStats.setText(String.format("已扫描:%s托/%s订单",pks.size(),ods.size()));
        mEdtBarcode.setText("");
    }

    private String setStats(String msg){
        mTxtTip.setText(msg);
        return msg;
    }

    private void clear(){
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        mTagInfo.fill();
        mTxtLocal.setText("");
        // A new serial number starts a fresh session, and every later save sends it as "sn".
        this.serialNo= LocalSys.createSn();
        pks.clear();
        ods.clear();
        // Emptying the batch id makes the next save carry the order id and remark again.
        strPcid =strCuid=strOid ="";
        mTxtCuname.setText("");
        mTxtSns.setText("0");
        setStats("");
        updateStats();
    }

    private void loadOpts(){
        // Loading is skipped once pallets are in the map, so the pattern is not replaced in the
        // middle of a session.
        if(pks.size()>0) {
            return;
        }
        LocalSys.showWaitingDialog(mContext,"正在载入扫码规则...");
        ThreadPool.execute(new ThreadPost(this,
                "DzQpIn/sopts", new HashMap<String, String>(), 300));
    }

    private void scanHandler(String str){
        setStats("");
        if(TextUtils.isEmpty(str)){
            return;
        }
        // Location codes are detected first, so a location scan replaces the current location
        // without being checked as a pallet.
        if(LocalSys.IsPos(str)){
            this.mTxtLocal.setText(str);
            this.setStats(String.format("货位：%s", str));
            ToolBeep.play(mContext,R.raw.beep, true);
            return;
        }
        if(TextUtils.isEmpty(this.mTxtLocal.getText())){
            ToolToast.error(mContext, setStats("请先扫描货位"),2000).show();
            return;
        }
        // Pallet validation runs in this order: location present, pattern match, then not already
        // in the map. For example, the same code scanned twice is rejected as a repeat even if its
        // first save has not replied yet.
        if(!barRegx.matcher(str).matches()){
            ToolToast.error(mContext, setStats("非法的托码"),2000).show();
            return;
        }
        if(pks.containsKey(str)){
            ToolToast.error(mContext,setStats("重复扫描"),2000).show();
            return;
        }
        saveSn(str);
        setStats(String.format("扫描条码：%s", str));
    }

    private void saveSn(String cbno){
        // The code is marked pending before the request goes out. This blocks a repeat scan while
        // the save is in flight.
        if(!pks.containsKey(cbno)){
            pks.put(cbno, 1);
        }
        HashMap<String,String> params =new HashMap<String,String>(){{
            put("sn", serialNo);
            put("cuid",strCuid);
            put("pcid",strPcid);
            put("cbno", cbno);
            put("pos", mTxtLocal.getText().toString());
        }};
        // Extra fields go only with the first save of a batch. Later saves identify the batch by
        // its pcid.
        if(TextUtils.isEmpty(strPcid)){
            params.put("oid", strOid);
            params.put("mark",mEdtRemark.getText().toString());
        }
        ThreadPool.execute(new ThreadPost(this,
                "DzQpIn/save", params,DATA_UPLOAD));
    }

    private void cleanSn(){
        Iterator<Map.Entry<String,Integer>> iterator=pks.entrySet().iterator();
        while(iterator.hasNext()){
            if(iterator.next().getValue()==1){
                iterator.remove();
            }
        }
    }

    @Override
    public void onScanSuccess(String code) {
        scanHandler(code);
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
        JSONObject json = (JSONObject) msg.obj;
        String strInfo = json.getString("info");
        // 300 is the reply that loads the scan rules.
        switch (msg.what){
            case DATA_UPLOAD:
                // Any status of 1 or more counts as saved. A status of 2 changes the message label
                // and the beep flag.
                int status=json.getInteger("status");
                if(status >= 1){
                    JSONObject savd=json.getJSONObject("data");
                    String odno=savd.getString("odno");
                    String cbno=savd.getString("cbno");
                    String sTime =new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date());
                    strPcid=savd.getString("pcid");
                    // onScanStart runs only for the first successful save, while no order rows
                    // exist yet.
                    if(ods.size()==0){
                        this.onScanStart();
                    }
                    pks.put(cbno,2);
                    // For a known order, the stored quantity is parsed and incremented: a row
                    // showing 3 becomes 4, and the last-pallet and time columns are overwritten.
                    if(ods.containsKey(odno)){
                        int row = ods.get(odno);
                        int qty = Integer.parseInt(mTableView.getValue(row,"qty"))+1;
                        mTableView.setValue(row,"qty",String.valueOf(qty));
                        mTableView.setValue(row, "cbno", cbno);
                        mTableView.setValue(row, "time",sTime);
                        mTxtSns.setText(String.valueOf(qty));
                    }else {
                        // The new row's index is the table count taken before adding, which
                        // matches where add places it.
                        ods.put(odno,mTableView.getCount());
                        mTableView.add(new HashMap<String,String>(){{
                            put("qty","1");
                            put("cbno",cbno);
                            put("time",sTime);
                            put("odno",odno);
                            put("spname",savd.getString("spname"));
                        }});
                        mTxtSns.setText(String.valueOf(1));
                        mTableView.notifyDataSetChanged();
                    }
                    mTagInfo.fill(savd);
                    mTableView.notifyDataSetChanged();
                    updateStats();
                    // Text sent by the server overrides the built-in success message.
                    setStats(TextUtils.isEmpty(strInfo)
                            ? String.format("成功%s：%s", status==2 ? "移库":"入库", cbno)
                            : strInfo);
                    ToolBeep.play(mContext,R.raw.success,status==2);
                }else{
                    // This removes every entry still marked 1, not only the pallet this
                    // response is for.
                    cleanSn();
                    if(!TextUtils.isEmpty(strInfo)){
                        ToolToast.error(mContext,setStats(strInfo),3000).show();
                    }
                }
                break;
            case DATA_EXSAVE:
                status=json.getInteger("status");
                // Only status 1 is reported as success here, unlike the save reply, which accepts
                // 1 or more.
                if(status==1){
                    setStats(TextUtils.isEmpty(strInfo) ? "保存成功": strInfo);
                }else if (!TextUtils.isEmpty(strInfo)){
                    ToolToast.error(mContext,setStats(strInfo),3000).show();
                }
                break;
            case 300:
                if(json.getInteger("status")==1){
                    JSONObject jopt = json.getJSONObject("data");
                    strCuid=jopt.getString("cuid");
                    mTxtCuname.setText(jopt.getString("cuname"));
                    try {
                        // If the server pattern fails to compile, the previous pattern stays in
                        // use and an error is shown.
                        barRegx = Pattern.compile(jopt.getString("regex"));
                    }catch (Exception e){
                        setStats("扫码规则配置有问题，请联系系统管理员");
                        ToolToast.error(mContext,"扫码规则配置有问题，请联系系统管理员",3000).show();
                    }
                }else{
                    ToolToast.info(mContext, TextUtils.isEmpty(strInfo)
                            ? "加载扫描规则失败"
                            : strInfo,2000).show();
                }
                break;
        }
    }

    private class OnClickListener implements  View.OnClickListener{
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.Base_Photo:
                    scanByCamera();
                    break;
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Base_Action:
                    // Clearing also hides any waiting dialog and begins a new session serial
                    // number.
                    clear();
                    break;
                case R.id.Edt_Location:
                    // Tapping the location field empties it, so the next pallet scan is refused
                    // until a location is scanned again.
                    mTxtLocal.setText("");
                    break;
                case R.id.Btn_Query:
                    scanHandler(mEdtBarcode.getText().toString());
                    break;
            }
        }
    }

}
