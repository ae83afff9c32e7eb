/*
 * Packs finished products into a box for a chosen customer. Each scanned product label is looked
 * up on the server, shown in the info fields and added as a row. Scanning any other label posts
 * the collected rows with that label as the box code. Both kinds of label must be URLs, and the
 * number taken from the URL is routed by LocalSys.IsBox. Customer choice, input handling and
 * onPostSuccess replies work as in the assembly screen, with request code 500 for the product
 * lookup. pks is used only to refuse a product label already listed.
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
import com.syrizo.wms.BaseActivity;
import com.syrizo.wms.R;

import java.util.HashMap;
import java.util.Hashtable;

public class PkboxActivity extends BaseActivity {
    private EditText mBarcode,mPkname;
    private View viewRule;
    private TextView mStats,mCuname;
    private JsonArrayAdapter mPdAdapter,mCuAdapter;
    private TableLayout mPdInfo;
    /**
     * Keys are element 2 of each looked-up product's data. Values are always 1 and only presence
     * matters.
     */
    private final Hashtable<String,Integer> pks = new Hashtable<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pkbox);
        initView();
        setTitle("成品装箱",true,"");
        // Filled after initView. scanned() runs only from later callbacks, so the list exists by
        // then.
        mTagViews = getTagViews(mPdInfo);
    }

    private void initView(){
        viewRule = View.inflate(mContext, R.layout.pop_pk,null);
        mStats = findViewById(R.id.Txt_Stats);
        mCuname = findViewById(R.id.Txt_Cuname);
        mBarcode = findViewById(R.id.Edt_Barcode);
        mPkname = findViewById(R.id.Pkbox_Pkname);
        mPdInfo = findViewById(R.id.Pkbox_Pd_Info);
        ListView rule_list = viewRule.findViewById(R.id.Pop_Rule_List);
        ListView scn_list = findViewById(R.id.Pkbox_Scan_List);
        mCuAdapter = new JsonArrayAdapter(mContext,R.layout.item_pk_custom);
        mPdAdapter = new JsonArrayAdapter(mContext,R.layout.item_pkbox_list);
        rule_list.setAdapter(mCuAdapter);
        scn_list.setAdapter(mPdAdapter);
        mCuAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();
        findViewById(R.id.Txt_Cuname).setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        viewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);

        // Choosing a customer resets the list and counter before the new customer id and scan rule
        // are applied.
        rule_list.setOnItemClickListener((parent,view,pos,id)->{
            String cuid = ((TextView)view.findViewById(R.id.Rule_Custom_cuid)).getText().toString();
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

        if(wd.getCuid() == 0){
            showRule();
        }
    }

    private void updateStats(){
        // Unlike assembly, only rows are counted, and each product adds exactly one.
        mStats.setText(String.format("已扫描:%s件",scn));
    }

    private void clear(){
        mPdAdapter.clear();
        pks.clear();
        scn = 0;
        mPdAdapter.notifyDataSetChanged();
        mBarcode.setText("");
        mPkname.setText("");
        // With null, every tagged field is blanked, and pks gains nothing because the empty array
        // has no element 2.
        scanned(null);
        // A new serial number is drawn only here, so a failed upload keeps the old one for a
        // retry.
        serialNo = LocalSys.createSn();
        updateStats();
    }

    private void showRule(){
        LocalSys.showWaitingDialog(mContext,"请稍候，正在加载客户信息...");
        ThreadPool.execute(new ThreadPost(PkboxActivity.this,"ShllPack/custom",new HashMap<String, String>(),RULE_CUSTOM));
    }

    private void scanned(JSONArray data){
        if(data == null) data = new JSONArray();
        int dlen = data.size();
        // each tagged view's tag is the index of its value in the array
        for(int i = 0;i < mTagViews.size();i++){
            View tag = mTagViews.get(i);
            if(tag instanceof TextView){
                // Tags here must be numeric strings, because parseInt throws otherwise. Indices
                // past the array's end show empty text.
                int pos = Integer.parseInt(tag.getTag().toString());
                ((TextView)tag).setText(pos < dlen ? data.getString(pos) : "");
            }
        }
        // The entry in pks lets scanHandler refuse a rescan, which works only when element 2
        // equals the number taken from the label.
        if(dlen > 2){
            pks.put(data.getString(2),1);
        }
    }

    private void scanHandler(String text){
        if(TextUtils.isEmpty(text)) return;
        if(wd.getCuid() == 0){
            ToolToast.error(mContext,"请选择客户",3000).show();
            return;
        }
        // Plain codes are refused. Only URL labels are accepted on this screen.
        if(!LocalSys.IsUrl(text)){
            ToolToast.error(mContext,"无法识别的标签",3000).show();
            return;
        }
        text = LocalSys.getUrlNo(text);
        if(LocalSys.IsBox(text)){
            // A product already in pks is refused before any network call.
            if(pks.containsKey(text)){
                ToolToast.error(mContext,"当前成品重复扫描",3000).show();
                return;
            }
            LocalSys.showWaitingDialog(mContext,"请稍候，正在查询");
            HashMap<String, String> post = new HashMap<>();
            post.put("cuid",String.valueOf(wd.getCuid()));
            post.put("pkbar",text);
            // Request code 500 marks the product lookup reply in onPostSuccess.
            ThreadPool.execute(new ThreadPost(PkboxActivity.this,"ShllPack/qpkbar",post,500));
            return;
        }
        // Any URL label that IsBox rejects is taken as the box code and triggers the upload.
        upload(text);
    }

    private void upload(String boxText){
        if(scn == 0){
            ToolToast.error(mContext,"请先扫描成品",3000).show();
            return;
        }
        final JSONArray jarr = new JSONArray();
        // Only element 0 of each row is sent, from last row to first. Rows A, B, C give [A0, C0
        // order reversed: C0, B0, A0].
        for(int i= mPdAdapter.getCount()-1;i>=0;i--){
            jarr.add(mPdAdapter.getItem(i).getString(0));
        }
        final HashMap<String, String> post = new HashMap<String, String>(){{
            put("cuid",String.valueOf(wd.getCuid()));
            // The name field's text is posted as odno here, not as name.
            put("odno",mPkname.getText().toString());
            put("boxbar",boxText);
            put("sn",serialNo);
            put("d",jarr.toString());
        }};
        LocalSys.showWaitingDialog(mContext,"请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(PkboxActivity.this,"ShllPack/pkbox",post,DATA_UPLOAD));
    }


    @Override
    public void onScanSuccess(String text) {
        scanHandler(text);
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
        switch (msg.what){
            case DATA_UPLOAD:{
                JSONObject json = (JSONObject)msg.obj;
                if(!json.getString("info").isEmpty()){
                    ToolToast.error(mContext,"操作失败："+json.getString("info"),3000).show();
                }
                // Only status 1 clears the list and serial. Any other status keeps the rows so the
                // post can be repeated.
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
                    showPop(mCuname,viewRule);
                    mCuAdapter.setData(json.getJSONArray("data"));
                    mCuAdapter.notifyDataSetChanged();
                }else{
                    ToolToast.info(mContext,"没有存放在本仓库的客户",3000).show();
                }
                break;
            }
            case 500:{
                JSONObject json = (JSONObject)msg.obj;
                // On status 1 the returned array is shown in the fields, recorded in pks and
                // appended as one row.
                if(json.getInteger("status") == 1){
                    JSONArray jbdt = json.getJSONArray("data");
                    scanned(jbdt);
                    mPdAdapter.setData(new JSONArray(){{ add(jbdt); }});
                    mPdAdapter.notifyDataSetChanged();
                    mBarcode.setText("");
                    scn++;
                    updateStats();
                    ToolBeep.play(mContext,R.raw.success,false);
                }
                // The server message is shown after either outcome, so a refused lookup still
                // reports its reason.
                if(!json.getString("info").isEmpty()){
                    ToolToast.error(mContext,json.getString("info"),3000).show();
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Dispatches the buttons by view id. The query button sends typed text through scanHandler
     * like a scan.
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
