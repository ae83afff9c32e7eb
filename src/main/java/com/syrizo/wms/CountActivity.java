/*
 * Runs a count-scanning screen in which the operator picks a customer, scans barcodes and uploads
 * the tallied quantities. A scanned code is parsed by wd, then looked up remotely. Each single
 * match is shown in the product panel and merged into the table. Rows are merged by a key of pid,
 * capacity, lot number and production date, with pks mapping each key to its table row and alHis
 * keeping every scan in order, so that undo and field edits can pop the newest scan. Server
 * replies all come back through onPostSuccess, which switches on the request code.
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
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CountActivity extends BaseActivity  {

    /**
     * Merge key for one table row; for example pid 12, capacity 6, lot L7 and no mdate gives
     * "12!6!L7!null", because a missing map value formats as null.
     */
    private final String pkFmt = "%s!%s!%s!%s";//pid,capacity,lotno,mdate

    private EditText mEdtBarcode;               //条码扫描执行框
    private View viewRule;
    private JsonArrayAdapter mRuleAdapter;      //规则列表适配器
    private TextView mTxtStats;                 //统计数据
    private TextView mTxtCuname;                //客户名称
    /**
     * While true, the product-field watchers ignore text changes, so filling the panel from code
     * is not taken as a user edit of the last scan.
     */
    private boolean sysup = false;              //后台填充信息禁止扫描
    /**
     * Every accepted scan, oldest first; popHis only ever takes the last one, which makes this a
     * stack.
     */
    private final ArrayList<HashMap<String,String>> alHis=new ArrayList<>();
    /**
     * Tags whose empty value must not overwrite a scan record in updScan, so clearing the quantity
     * or capacity field does not wipe those values.
     */
    private final List<String> mtags = Arrays.asList("mount","capacity");
    /**
     * Merge key to table row index; popHis keeps these indexes in step whenever it removes a row.
     */
    private final HashMap<String,Integer> pks = new HashMap<>();
    private ViewTag mTagInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count);

        initView();
        setTitle("点数扫描", true, "上传数据");

        //获取标签绑定的View对象
        mTagViews = getTagViews(findViewById(R.id.Pd_Info));
        //设置产品信息监听
        for (int i = 0; i < mTagViews.size(); i++) {
            final View tv = mTagViews.get(i);
            if (tv instanceof EditText){
                ((EditText)tv).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        updScan(new ArrayList<View>(){{add(tv);}});
                    }
                });
            }
        }
        showRule();
    }

    private void initView(){
        viewRule = View.inflate(mContext, R.layout.pop_custom, null);
        mTxtStats = (TextView) findViewById(R.id.Txt_Stats);
        mTxtCuname = (TextView) findViewById(R.id.Txt_Cuname);
        mEdtBarcode = (EditText) findViewById(R.id.Edt_Barcode);
        ListView lvRule = (ListView) viewRule.findViewById(R.id.Pop_Rule_List);
        lvRule.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_custom));
        mRuleAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();
        mTxtCuname.setOnClickListener(listener);
        mTxtStats.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener( listener );
        findViewById(R.id.Base_Action).setOnClickListener( listener );
        findViewById(R.id.Btn_Query).setOnClickListener( listener );
        findViewById(R.id.Base_Photo).setOnClickListener( listener );
        viewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener( listener );

        // The search action starts a lookup and returns false; every other action returns true and
        // is consumed here.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });

        lvRule.setOnItemClickListener((parent, view, position, id)-> {
            String cuid=((TextView)view.findViewById(R.id.Rule_cuid)).getText().toString();
            // A row with no customer id cannot start a session.
            if (cuid.isEmpty()){
                ToolToast.warning(mContext,"请选择客户",3000).show();
                return;
            }
            // Picking a customer discards all scans and restarts wd with that customer's scan
            // rule, so the table never mixes customers.
            clear();
            wd.Init();
            wd.setCuid( LocalSys.IntVal(cuid));
            wd.SetScanRule( ((TextView)view.findViewById(R.id.Rule_opts)).getText().toString() );
            mTxtCuname.setText( ((TextView)view.findViewById(R.id.Rule_cuname)).getText().toString() );
            hidePop();
        });

        //本地显示项目
        createTableView( R.id.Scan_List, new ArrayList<String[]>(){{
            add(new String[]{"条码","bartext","150"});
            add(new String[]{"件数","mount","50"});
            add(new String[]{"容数","capacity","50"});
            add(new String[]{"品名","name","150"});
            add(new String[]{"编码","pdno","150"});
            add(new String[]{"代码","code","150"});
            add(new String[]{"批号","lotno","150"});
            add(new String[]{"生产日期","mdate","80"});
            add(new String[]{"规格","spec","100" });
        }}).show();
        mTagInfo = new ViewTag( findViewById(R.id.Pd_Info) );
    }

    /** 更新状态 */
    private void updateStats(){
        // Shows total pieces (scn) and distinct merged rows (pks size), and empties the barcode
        // box ready for the next scan.
        mTxtStats.setText( String.format("已扫描:%s件,%s项", scn, pks.size() ));
        mEdtBarcode.setText("");
    }

    /** 清空残留数据 */
    private void clear(){
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        alHis.clear();
        pks.clear();
        scn = 0;
        fillPd( null );
        // Each cleared session gets a new serial number, which upload sends as "sn".
        serialNo = LocalSys.createSn();
        updateStats();
    }

    /** 显示客户列表 */
    private void showRule(){
        // The customer cannot be changed once anything has been scanned; the list is only fetched
        // while scn is zero.
        if (scn > 0) return;
        LocalSys.showWaitingDialog(mContext,"请稍候，正在加载客户信息...");
        ThreadPool.execute( new ThreadPost( this, "WmsCount/custom" ,new HashMap<>(), RULE_CUSTOM) );
    }

    /** 填充产品信息  */
    private void fillPd( HashMap<String, String> hmap ){
        // fillPd sets sysup around the fill so that the watchers added in onCreate do not feed
        // this text back into updScan.
        sysup = true;
        mTagInfo.fill( null==hmap?new HashMap<>():hmap );
        sysup = false;
    }

    /** 添加扫描采集记录 */
    private void addPd(HashMap<String,String> ht){
        if (ht.size() == 0) return;
        String key = String.format(pkFmt,ht.get("pid"),ht.get("capacity"),ht.get("lotno"),ht.get("mdate"));
        // A record without "mount" counts as one piece, and the normalised count is written back
        // so popHis later subtracts the same number.
        int smount =  LocalSys.IntVal( LocalSys.HtVal( ht,"mount","1"));
        ht.put("mount", String.valueOf(smount));

        // Same key means the same row: for example a row at 3 pieces plus a scan of 2 becomes 5
        // and no new row is added.
        if( pks.containsKey( key )){
            int seq = LocalSys.IntVal( pks.get( key ));
            String sa = mTableView.getValue(seq, "mount");
            int samount = sa != null ? LocalSys.IntVal(sa) : 0;
            mTableView.setValue(seq,"mount",String.valueOf(samount + smount));
        }else{
            mTableView.add( ht );
            // A new row is appended, so its index is the new count minus one.
            pks.put( key, mTableView.getCount() - 1 );
        }
        alHis.add( ht );
        mTableView.notifyDataSetChanged();
        // onScanStart runs only on the first piece of a session, before scn is increased.
        if ( scn==0 ) onScanStart();
        scn += smount;
        updateStats();
    }

    /** 统一扫描处理事件
     * @param src 扫描数据*/
    private void scanHandler(String src){
        // Scans are ignored while a popup is open, for instance the customer list.
        if ( TextUtils.isEmpty( src ) || popup != null) return;
        if (wd.getCuid() == 0){
            ToolToast.error( mContext, "请先选择客户" ,3000).show();
            return;
        }
        HashMap<String,String> code = wd.ParseCode( src );
        // A parse is rejected if it returns null or leaves wd.error set; the error text is shown
        // when there is one.
        if (code==null || !TextUtils.isEmpty( wd.error )){
            ToolToast.error( mContext, TextUtils.isEmpty( wd.error )?"无法识别的条码":wd.error ,3000).show();
        }else{
            LocalSys.showWaitingDialog( mContext,"正在远程查询产品...");
            threadGetPds( code );
        }
    }

    /** 更新扫描信息 */
    private void updScan(ArrayList<View> tgs){
        // Nothing is adjusted while the panel is filled from code, or when there is no scan to
        // adjust.
        if ( sysup || alHis.size()==0 ) return;
        HashMap<String,String> pds = new HashMap<>();
        for (int i = 0; i < tgs.size(); i++) {
            View tgvs=tgs.get(i);
            if (tgvs instanceof EditText){
                String stag = tgvs.getTag().toString();
                String sval = ((TextView)tgvs).getText().toString();
                // Other fields are copied even when empty, which lets the user clear them; mount
                // and capacity are copied only when filled.
                if (sval.length() > 0 || !mtags.contains(stag)){
                    pds.put(stag,sval);
                }
            }
        }
        // An edit replaces the last scan: it is popped, the new values are laid over it, and it is
        // added again with the edited count. A count of zero or less drops it and only clears the
        // panel.
        if (pds.size() > 0){
            HashMap<String,String> pd=popHis();
            if ( pd==null ){
                ToolToast.error(mContext,"调整扫描信息失败",3000).show();
            }else{
                pd.putAll( pds );
                if ( LocalSys.IntVal( LocalSys.HtVal( pd,"mount")) > 0 ) addPd( pd );
                else fillPd( null );
            }
        }
    }

    /** 撤消扫描
     * @param last=true,最后一次扫描 */
    private void unscan(boolean last){
        if (scn==0) return;

        // Undoing the last scan removes it from the table and totals, clears the panel, and asks
        // wd to drop the serial recorded for it.
        if (last) {
            HashMap<String,String> pds=popHis();
            if ( pds == null ){
                ToolToast.error(mContext,"撤消扫描失败",2000).show();
            }else{
                fillPd( null );
                //清除最后一次,由服务器始记录的序列信息
                if (pds.containsKey("serial")) wd.DelSerial( LocalSys.HtVal( pds,"serial"));
                ToolToast.success(mContext,"成功撤消最后一次扫描").show();
            }
        }else {
            if (alHis.size() == 0) {
                ToolToast.warning(mContext, "无法撤消", 2000).show();
            } else {
                // The undo runs from the negative button; any other button just closes the dialog.
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        unscan(true);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示").setNegativeButton("确定", listener).setPositiveButton("取消", listener);
                builder.setMessage("确定要撤消最后一次扫描？").create().show();
            }
        }
    }

    /**
     * Takes back the newest scan and returns its record, or null if there is no history or its key
     * has no row.
     */
    private HashMap<String,String> popHis(){
        //最后采集记录
        int seq = alHis.size() - 1;
        if (seq < 0) return null;
        HashMap<String,String> ht = alHis.get(seq);       //采集记录
        String key = String.format(pkFmt,ht.get("pid"),ht.get("capacity"),ht.get("lotno"),ht.get("mdate"));
        if( ! pks.containsKey( key ) ) return null;
        int an=pks.get( key );//合并后序列
        int amount =  LocalSys.IntVal( LocalSys.HtVal( ht,"mount","1"));//采集件数
        //合并后的件数
        int samount =  LocalSys.IntVal( mTableView.getValue(an, "mount"));
        // If the scan holds all of the row's pieces the row goes. Rows after it move up, so each
        // stored index above the removed one drops by one; for rows 0, 1 and 2, removing 1 turns 2
        // into 1. Otherwise only the scan's pieces are subtracted, for example 5 minus 2 leaves 3.
        if (amount >= samount ) {
            mTableView.removeItem( an );
            pks.remove(key);
            //修正序列号
            for ( String ask : pks.keySet() ) {
                int seqa=pks.get(ask);
                if ( seqa > an ) pks.put(ask,seqa-1);
            }
        }else{
            mTableView.setValue(an,"mount", String.valueOf( samount - amount ));
        }
        alHis.remove(seq);
        mTableView.notifyDataSetChanged();
        scn -= amount;
        updateStats();
        return ht;
    }

    /**
     * 上传点数扫描数据
     * */
    private void upload(){
        if (scn==0){
            ToolToast.error(mContext,"请先扫描产品",3000).show();
            return;
        }
        final JSONArray jarr=new JSONArray();
        //此处需要倒顺序
        for( int i=mTableView.getCount()-1;i>=0;i-- ) {
            HashMap<String,String> item = mTableView.getItem(i);
            jarr.add( new JSONArray(){{
                add( LocalSys.HtVal( item,"bartext"));
                add( LocalSys.HtVal( item,"mount"));
                add( LocalSys.HtVal( item,"capacity"));
                add( LocalSys.HtVal( item,"pid"));
                add( LocalSys.HtVal( item,"_stp"));
                add( LocalSys.HtVal( item,"mdate"));
                add( LocalSys.HtVal( item,"lotno"));
            }});
        }
        // The header carries the customer id, the session start time, the session serial, and the
        // rows as a JSON string under "d".
        HashMap<String,String> hd=new HashMap<String,String>(){{
            put("cuid",String.valueOf(wd.getCuid()));
            put("stime",String.valueOf(startTime));
            put("sn",serialNo);
            put("d", jarr.toString());
        }};
        LocalSys.showWaitingDialog(mContext,"请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(this,"WmsCount/index",hd,DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(final String val) {
        scanHandler( val );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPostSuccess( final Message msg){
        // The waiting dialog is closed first, whatever kind of reply arrives.
        LocalSys.hideWaitingDialog();
        switch ( msg.what ){
            case DATA_UPLOAD://上传数据
                JSONObject ret = (JSONObject) msg.obj;
                String uploadInfo = ret.getString("info");
                if (ret.getInteger("status") == 1){
                    // Only a status of 1 clears the session; after a failure the scans stay so the
                    // upload can be retried.
                    clear();
                    ToolToast.success(mContext, TextUtils.isEmpty( uploadInfo ) ? "成功上传数据":uploadInfo,3000).show();
                }else{
                    ToolToast.error(mContext,TextUtils.isEmpty( uploadInfo ) ? "上传数据失败":uploadInfo,3000).show();
                }
                break;
            case RULE_CUSTOM://显示客户列表
                JSONObject res = (JSONObject) msg.obj;
                if (res.getInteger("status") == 1) {
                    showPop(mTxtCuname,viewRule);
                    mRuleAdapter.setData( res.getJSONArray("data") );
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    String customInfo = res.getString("info");
                    ToolToast.info( mContext, TextUtils.isEmpty( customInfo ) ? "没有存放在本仓库的客户":customInfo,2000).show();
                }
                break;
            case CODE_HANDLE://产品查询结果
                ArrayList<HashMap<String,String>> psd = (ArrayList<HashMap<String,String>>) msg.obj;
                if (psd == null){
                    ToolToast.error(mContext,TextUtils.isEmpty( wd.error )?"扫描失败":wd.error,3000).show();
                }else if (psd.size() != 1){
                    ToolToast.error(mContext,String.format("匹配到%s条产品信息",psd.size()),3000).show();
                }else{
                    // The panel is filled before the row is added, and the fill is guarded by
                    // sysup, so the previous scan is not edited by mistake.
                    fillPd( psd.get(0) );
                    addPd( psd.get(0) );
                    wd.AddSerial();
                    ToolBeep.play(mContext, R.raw.success,false );
                }
                break;
            case CODE_NONEPD://修改产品信息
                HashMap<String,String> pd = (HashMap<String, String>) msg.obj;
                // All matching fields are set under the guard, then updScan runs once over every
                // field, so the whole change becomes a single edit of the last scan.
                this.sysup = true;
                for(int i=0;i<mTagViews.size();i++) {
                    View tg = mTagViews.get(i);
                    String tag = tg.getTag().toString();
                    if (pd.containsKey(tag)) ((TextView) tg).setText(pd.get(tag));
                }
                this.sysup = false;
                updScan(mTagViews);
                break;
            default:break;
        }
    }

    private class OnClickListener implements  View.OnClickListener{
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // One listener serves every button, and each view id leads to one action.
            if (id == R.id.Base_Photo) scanByCamera();
            else if (id == R.id.Base_Return) onClose();
            else if (id == R.id.Base_Action) upload();
            else if (id == R.id.Txt_Cuname) showRule();
            else if (id == R.id.Txt_Stats) unscan(false);
            else if (id == R.id.Pop_Rule_Close) hidePop();
            else if (id == R.id.Btn_Query) scanHandler( mEdtBarcode.getText().toString() );
        }
    }

}
