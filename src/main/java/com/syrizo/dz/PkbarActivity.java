/*
 * Builds a finished-product assembly for a chosen customer. Scanned product codes are resolved
 * into rows, merged by product, date and lot, and counted. The whole list is posted when a code
 * that LocalSys.IsBox accepts is scanned. A customer must be picked from the popup list before any
 * scan is handled, and picking one resets the session. Scanner, camera and query-button input all
 * enter scanHandler. Network requests run on ThreadPool and their replies come back to
 * onPostSuccess, switched on the request code. The adapter rows, pks and the inherited scn counter
 * must stay in step, and clear() resets all three and draws a new serial number.
 */
package com.syrizo.dz;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.Time;
import com.syrizo.wms.BaseActivity;
import com.syrizo.wms.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class PkbarActivity extends BaseActivity {
    private EditText mBarcode,mPkname;
    private View viewRule;
    private TextView mStats,mCuname;
    private JsonArrayAdapter mPdAdapter,mCuAdapter;
    private TableLayout mPdInfo;
    /**
     * Maps a merge key of product, date and lot to that row's position in mPdAdapter. Its size is
     * the distinct-item count shown in the stats line.
     */
    private final Hashtable<String,Integer> pks = new Hashtable<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android refuses window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pkbar);
        initView();
        setTitle("成品组装",true,"");
        // mTagViews is filled after initView, which works because scanned() is only reached from
        // later callbacks: a customer click or a server reply.
        mTagViews = getTagViews(mPdInfo);
    }

    private void initView(){
        viewRule = View.inflate(mContext, R.layout.pop_pk,null);
        mStats = findViewById(R.id.Txt_Stats);
        mCuname = findViewById(R.id.Txt_Cuname);
        mBarcode = findViewById(R.id.Edt_Barcode);
        mPkname = findViewById(R.id.Pkbar_Pkname);
        mPdInfo = findViewById(R.id.Pkbar_Pd_Info);
        ListView rule_list = viewRule.findViewById(R.id.Pop_Rule_List);
        ListView scn_list = findViewById(R.id.Pkbar_Scan_List);
        mCuAdapter = new JsonArrayAdapter(mContext,R.layout.item_pk_custom);
        mPdAdapter = new JsonArrayAdapter(mContext,R.layout.item_pkbar_list);
        rule_list.setAdapter(mCuAdapter);
        scn_list.setAdapter(mPdAdapter);
        mCuAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();
        findViewById(R.id.Txt_Cuname).setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        viewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);

        // Choosing a customer first discards everything scanned so far, then passes the row's id
        // and scan-rule text to wd.
        rule_list.setOnItemClickListener((parent,view,pos,id)->{
            String cuid = ((TextView)view.findViewById(R.id.Rule_Custom_cuid)).getText().toString();
            // An empty id is refused here, before Integer.parseInt, which would throw on an empty
            // string.
            if(cuid.isEmpty()){
                ToolToast.error(mContext,"请选择客户",3000).show();
                return;
            }
            clear();
            wd.Init();
            wd.setCuid(Integer.parseInt(cuid));
            wd.SetScanRule(((TextView)view.findViewById(R.id.Rule_Custom_opts)).getText().toString());
            mCuname.setText(((TextView)view.findViewById(R.id.Rule_Custom_name)).getText().toString());
            hidePop();
        });

        // With no customer yet, the customer list is fetched at once, since scanHandler refuses
        // every scan until one is chosen.
        if(wd.getCuid() == 0){
            showRule();
        }
    }

    private void updateStats(){
        // Example: lot A scanned with mount 3 and again with 2, plus lot B with 1, shows 6 pieces
        // and 2 items.
        mStats.setText(String.format("已扫描:%s件,%s项",scn,pks.size()));
    }

    private void clear(){
        LocalSys.hideWaitingDialog();
        mPdAdapter.clear();
        pks.clear();
        scn = 0;
        mPdAdapter.notifyDataSetChanged();
        mBarcode.setText("");
        mPkname.setText("");
        // An empty map blanks every tagged field and then returns before the row logic, so no row
        // is added.
        scanned(new HashMap<>());
        // The serial number changes only here. A failed upload that keeps the list therefore
        // reposts the same sn when retried.
        serialNo = LocalSys.createSn();
        updateStats();
    }

    private void showRule(){
        LocalSys.showWaitingDialog(mContext,"请稍候，正在加载客户信息...");
        // Tagged RULE_CUSTOM so onPostSuccess opens the customer popup with the returned list.
        ThreadPool.execute(new ThreadPost(PkbarActivity.this,"ShllPack/custom",new HashMap<String, String>(),RULE_CUSTOM));
    }

    private void scanned(HashMap<String,String> data){
        if(data == null) data = new HashMap<>();
        // Each TextView's tag names the data key it shows, and keys absent from the map show as
        // empty.
        for(int i = 0;i < mTagViews.size();i++){
            View tag = mTagViews.get(i);
            if(tag instanceof TextView){
                String k = tag.getTag().toString();
                ((TextView)tag).setText(data.containsKey(k) ? data.get(k):"");
            }
        }
        if(data.size() == 0) return;
        if(data.containsKey("mdate")){
            Date date = Time.strtotime(data.get("mdate"));
            // reject products whose remaining shelf life is below the limit (default 180 days)
            long limday = data.containsKey("limitday") ? Long.parseLong(data.get("limitday")) : 180;
            // With no limitday the limit is 60*60*24*180*1000 = 15,552,000,000 ms. A date 100 days
            // ahead (8,640,000,000 ms) or any past date is rejected, and nothing is counted.
            if(date != null && date.getTime() - System.currentTimeMillis() < 60*60*24*limday*1000){
                ToolToast.error(mContext,String.format("有效期少于%s天，不能组合成品！",limday),3000).show();
                return;
            }
            // An unparseable date skips the shelf-life check and keeps its raw text in mdate.
            if(date != null){
                data.put("mdate", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date));
            }
        }
        // A code without a quantity counts as one piece.
        if(!data.containsKey("mount")){
            data.put("mount","1");
        }
        // This fixes the column order of every row: upload later sends columns 0 to 3, which are
        // pid, mount, lotno and mdate.
        String [] keys = {"pid","mount","lotno","mdate","name","pdno","spec"};
        // rows with the same product, date and lot are merged
        String key = String.format("%s!%s!#%s",data.get("pid"),data.get("mdate"),data.get("lotno"));
        int mount = Integer.parseInt(data.get("mount"));
        if(pks.containsKey(key)){
            int pos = pks.get(key);
            JSONArray item = mPdAdapter.getItem(pos);
            // Merging adds to column 1. A row holding 2 that is scanned again with mount 3 becomes
            // 5.
            item.set(1,item.getInteger(1)+mount);
        }else{
            if(data.get("pdno").isEmpty()){
                data.put("pdno",data.get("code"));
            }
            JSONArray jbdt = new JSONArray();
            for(String k : keys){
                jbdt.add(data.containsKey(k) ? data.get(k) : "");
            }
            mPdAdapter.setData(new JSONArray(){{ add(jbdt); }});
            // The new row is assumed to sit at the adapter's last position, and that index is what
            // later merges update.
            pks.put(key,mPdAdapter.getCount()-1);
        }
        // scn counts pieces, not rows, so a merged scan still raises it.
        scn += mount;
        updateStats();
    }

    private void scanHandler(String text){
        if(TextUtils.isEmpty(text)) return;
        if(wd.getCuid() == 0){
            ToolToast.error(mContext,"请选择客户",3000).show();
            return;
        }
        // A URL is reduced to its number first, so URL and plain labels are routed alike.
        text = LocalSys.IsUrl(text) ? LocalSys.getUrlNo(text) : text;
        // A code accepted by IsBox ends the assembly and posts the list, with that code as pkbar.
        if(LocalSys.IsBox(text)){
            upload(text);
            return;
        }
        HashMap<String, String> data = wd.ParseCode(text);
        // A null result or a non-empty wd.error both reject the code, and the specific error is
        // shown when there is one.
        if(data == null || !TextUtils.isEmpty(wd.error)){
            ToolToast.error(mContext,TextUtils.isEmpty(wd.error)?"无法识别的条码":wd.error,3000).show();
            return;
        }
        LocalSys.showWaitingDialog(mContext,"正在远程查询产品...");
        threadGetPds(data);
    }

    private void upload(String barText){
        // At least one piece must be scanned before posting.
        if(scn == 0){
            ToolToast.error(mContext,"请先扫描产品",3000).show();
            return;
        }
        final JSONArray jarr = new JSONArray();
        // Rows are sent last to first. Rows A, B, C post d as [C, B, A], each cut to its first
        // four columns.
        for(int i= mPdAdapter.getCount()-1;i>=0;i--){
            JSONArray ja = mPdAdapter.getItem(i);
            jarr.add(new JSONArray(){{
                add(ja.getString(0));
                add(ja.getString(1));
                add(ja.getString(2));
                add(ja.getString(3));
            }});
        }
        // mPkname's text is sent as name. sn ties this post to the batch serial drawn by clear().
        final HashMap<String, String> post = new HashMap<String, String>(){{
            put("cuid",String.valueOf(wd.getCuid()));
            put("name",mPkname.getText().toString());
            put("pkbar",barText);
            put("sn",serialNo);
            put("d",jarr.toString());
        }};
        LocalSys.showWaitingDialog(mContext,"请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(PkbarActivity.this,"ShllPack/pkbar",post,DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String text) {
        scanHandler(text);
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
        // Hidden before the switch, so every reply closes the waiting dialog, including unmatched
        // codes.
        switch (msg.what){
            case DATA_UPLOAD:{
                JSONObject json = (JSONObject)msg.obj;
                // A server message is shown even when the status is 1.
                if(!json.getString("info").isEmpty()){
                    ToolToast.error(mContext,"操作失败："+json.getString("info"),3000).show();
                }
                // Only status 1 clears the list. Any other status keeps the rows and serial for a
                // retry.
                if(json.getInteger("status") == 1){
                    clear();
                    ToolToast.success(mContext,"操作成功",3000).show();
                    ToolBeep.play(mContext,R.raw.success,false);
                }else{
                    ToolToast.error(mContext,"操作失败",3000).show();
                }
                break;
            }
            case RULE_CUSTOM:{
                JSONObject json = (JSONObject)msg.obj;
                if(!TextUtils.isEmpty(json.getString("info"))){
                    ToolToast.info(mContext,"操作失败："+json.getString("info"),3000).show();
                }
                if(json.getInteger("status") == 1){
                    // The popup is shown before its adapter is filled, and the list refreshes once
                    // notifyDataSetChanged runs.
                    showPop(mCuname,viewRule);
                    mCuAdapter.setData(json.getJSONArray("data"));
                    mCuAdapter.notifyDataSetChanged();
                }else{
                    ToolToast.info(mContext,"没有存放在本仓库的客户",3000).show();
                }
                break;
            }
            case CODE_NONEPD: {
                ToolToast.error(mContext,TextUtils.isEmpty(wd.error)?"条码不含产品信息":wd.error,3000).show();
                break;
            }
            case CODE_HANDLE:{
                // Exactly one product must match. Zero or several matches are refused, with the
                // count shown.
                ArrayList<HashMap<String,String>> data = (ArrayList<HashMap<String, String>>) msg.obj;
                if(data == null){
                    ToolToast.error(mContext,TextUtils.isEmpty(wd.error)?"扫描失败":wd.error,3000).show();
                }else if(data.size() != 1){
                    ToolToast.error(mContext,String.format("匹配到%s条产品信息",data.size()),3000).show();
                }else{
                    scanned(data.get(0));
                    mPdAdapter.notifyDataSetChanged();
                    mBarcode.setText("");
                    wd.AddSerial();
                    ToolBeep.play(mContext,R.raw.success,false);
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Routes each button by view id, and the query button feeds the typed text through the same
     * path as a scan.
     */
    private class OnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.Base_Photo){
                scanByCamera();
            }else if(id == R.id.Base_Return){
                onClose();
            }else if(id == R.id.Txt_Cuname){
                showRule();
            }else if(id == R.id.Pop_Rule_Close){
                hidePop();
            }else if(id == R.id.Btn_Query){
                scanHandler(mBarcode.getText().toString());
            }
        }
    }
}
