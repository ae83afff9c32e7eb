/*
 * Runs a packing scan screen: an order is loaded from WmsPack/query into a table, and scanned
 * products are credited to the current box code and grouped for upload to WmsPack/save. Input from
 * the keyboard, the query button or onScanSuccess goes through scanHandler, and every server reply
 * comes back through onPostSuccess, switched on message code. Until an order is loaded, scans are
 * read as order numbers. addPd alone moves the counts: table rows, pidBuff, boxBuff and pacData;
 * unscan reuses it with a negated count. A box code must be scanned before any product.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;
import com.syrizo.utils.WmExtras;

import java.util.ArrayList;
import java.util.HashMap;

public class PackageActivity extends BaseActivity {

    private JsonArrayAdapter mRuleAdapter;
    private TextView mTxtCuname,mTxtTip,mTxtLocal,mTxtStats;
    private EditText mEdtBarcode;
    private ViewTag mTagWm;
    private View mViewRule;
    /**
     * Box code that product scans are credited to; it is empty until a box code is scanned, and
     * scanHandler rejects product codes while it is empty.
     */
    private String posCode = "";
    /**
     * Each successfully added product map, in scan order; unscan pops the last one, which still
     * carries the "row" that addPd wrote into it.
     */
    private final ArrayList<HashMap<String, String>> alHis = new ArrayList<>();
    private final HashMap<String, Integer> boxBuff = new HashMap<>();       //装箱记录
    private final HashMap<String, Integer> pidBuff = new HashMap<>();       //产品剩余装箱数量
    private final HashMap<String, String> ndtBuff = new HashMap<>();        //网络暂存数据
    private final HashMap<String, ArrayList<Integer>> bufCode = new HashMap<>();    //同编号加索引
    private final HashMap<String, HashMap<String, String>> pacData = new HashMap<>();// 装箱数据缓存
    /**
     * bescan is the total number of units the loaded order requires, summed in loadData. ocheck is
     * a bit set: 1 asks before uploading an unfinished order, 2 forbids that upload, and 4 skips
     * the order list at start and uploads by itself once the order is complete.
     */
    private int bescan=0, wmtype = 1, ocheck=0;                //wmtype=1:出库 0:装箱
    private WmExtras we;                    //外检
    /**
     * pacData key of the entry touched by the last addPd; extraCheck, extraScan and unscan use it
     * to find that entry's aggregated mount.
     */
    private String wePk="";                   //外检

    /**
     * Table row of the last successful scan, or -1 once extraCheck has passed; a value of 0 or
     * more means the checks for that scan are still pending.
     */
    private int lastIdx = -1;
    private TextView groupTip;
    /**
     * groupIdx is bumped on every groupClear, so each new run of group scans gets a distinct pabar
     * ("pid-idx") and its own pacData entries. groupPid is 0 outside group mode.
     */
    private int groupIdx = 0,groupPid=0;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);
        initView();
        we = new WmExtras(mContext,WmExtras.OPTYPE_PACK);
        setTitle("装箱扫描", true, "上传数据");
        // An empty OutCheck setting falls back to bit 1 (confirm before an unfinished upload).
        ocheck = TextUtils.isEmpty(LocalSys.OutCheck)? 1 : Integer.parseInt(LocalSys.OutCheck);
        // With bit 4 set, no order list is fetched at start, so the first scan has to be an order
        // number (see queryNo).
        if(4!=(ocheck&4)){loadRule();}
    }

    /**
     * 初始化控件
     */
    private void initView(){
        mViewRule = View.inflate(mContext, R.layout.pop_outbound, null);

        mTxtStats=findViewById(R.id.Txt_Stats);
        mTxtCuname=findViewById(R.id.Txt_Cuname);
        mTxtTip=findViewById(R.id.Txt_Tip);
        groupTip=findViewById(R.id.Txt_Group);
        mTxtLocal=findViewById(R.id.Edt_Location);
        mEdtBarcode=findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请输入条码或箱码");

        ListView mLvRuleList=mViewRule.findViewById(R.id.Pop_Rule_List);
        mLvRuleList.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext,R.layout.item_rule_outbound));
        mRuleAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();

        mTxtCuname.setOnClickListener(listener);
        mTxtStats.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);

        // Picking a row in the popup list switches to pack mode and loads that order's details.
        mLvRuleList.setOnItemClickListener((adapterView, view, i, l) -> selRule(view));

        // The search IME action submits the field. It returns false for that action and true,
        // which consumes the event, for any other action.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId==EditorInfo.IME_ACTION_SEARCH){
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });

        findViewById(R.id.Lay_Group).setOnClickListener(v->groupClear());

        //初始化数据展示控件
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {
            {
                // Each entry is a column label, then the map key it shows. bescan and bepall are
                // the per-row remaining units and boxes, which loadData seeds from mount and
                // pallet.
                add(new String[]{"产品编码", "pdno", "150"});
                add(new String[]{"余件数", "bescan", "45"});
                add(new String[]{"余箱数", "bepall", "45"});
                add(new String[]{"品名", "name", "150"});
                add(new String[]{"件数", "mount", "39"});
                add(new String[]{"箱托", "pallet", "35"});
                add(new String[]{"产品代码", "code", "120"});
                add(new String[]{"批号", "lotno", "150"});
                add(new String[]{"生产日期", "mdate", "80"});
                add(new String[]{"规格", "spec", "100"});
                add(new String[]{"产品条码", "barcode", "120"});
            }
        }).show();
        mTagWm = new ViewTag(mContext.findViewById(R.id.Wm_Info));
    }

    /**
     * 更新已扫描数量
     */
    private void updateStats(){
        // Besides refreshing the counter, this empties the barcode field, so every path that
        // reports a scan also readies the field for the next input.
        mTxtStats.setText(String.format("已扫描:%s/%s", scn, bescan));
        mEdtBarcode.setText("");
    }

    private String setTip(String info){
        mTxtTip.setText(info);
        return info;
    }

    /**
     * 清空已扫描数据
     */
    private void clear(){
        LocalSys.hideWaitingDialog();
        alHis.clear();
        boxBuff.clear();
        pidBuff.clear();
        ndtBuff.clear();
        bufCode.clear();
        pacData.clear();
        mTableView.clear();
        mTagWm.fill();
        mTxtLocal.setText("");
        posCode  = "";
        bescan = 0;
        scn = 0;
        // A fresh serial number is made for each new session and is sent as "sn" with the next
        // upload.
        serialNo = LocalSys.createSn();
        updateStats();
        setTip("");
        mRuleAdapter.clear();
        we.clear();
        lastIdx = -1;
        wePk = "";
    }

    /**
     * 重置模块
     */
    private void renew(){
        // renew also calls wd.Init. It reopens the order list only in pack mode (wmtype 0),
        // because outbound orders are entered by scanning their number.
        clear();
        wd.Init();
        if(wmtype==0){
            loadRule();
        }
    }


    /**
     * 加载订单列表
     */
    private void loadRule() {
        // The list is not reloaded once anything has been scanned, so a loaded order cannot be
        // swapped out part-way through.
        if (scn>0) return;
        mRuleAdapter.clear();
        LocalSys.showWaitingDialog(mContext, "加载装箱库单...");
        ThreadPool.execute(new ThreadPost(this, "WmsPack/sel", new HashMap<String, String>(), RULE_CUSTOM));
    }

    /**
     * 订单选择
     * @param view 控件view
     */
    private void selRule(View view) {
        // clear() runs before the request, so nothing from the previous order survives if the new
        // one fails to load.
        wmtype=0;
        clear();
        hidePop();
        LocalSys.showWaitingDialog(mContext, "加载装箱明细...");
        ThreadPool.execute(new ThreadPost(this, "WmsPack/query", new HashMap<String, String>() {{
            put("wiid", ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString());
        }}, RULE_OUTBOUND));
    }

    /**
     * 装箱产品信息
     * @param map 装箱产品map
     */
    private boolean addPd(HashMap<String, String> map){
        // mount is the scanned quantity. If the product has a capacity above 0, mount counts boxes
        // and smount counts units: mount 2 with capacity 12 gives smount 24 units and boxmount 2.
        // Without a capacity, smount equals mount and boxmount is 0. A negative mount (from
        // unscan) gives a negative smount, which passes the remaining-quantity check below.
        if (!map.containsKey("mount")) {
            map.put("mount","1");
        }
        String pid = map.get("pid");
        int mount=LocalSys.IntVal(LocalSys.HtVal(map, "mount","1")),
                capacity=LocalSys.IntVal(LocalSys.HtVal(map,"capacity","0")),
                boxmount=(capacity>0)?mount:0,
                smount=(capacity>0)?mount*capacity:mount;
        if(!pidBuff.containsKey(pid)){
            ToolToast.error(mContext,setTip("扫描产品不是指定的装箱产品"), 3000).show();
        }else if(LocalSys.IntVal(pidBuff.get(pid))<smount){
            ToolToast.error(mContext, setTip("扫描产品超过装箱总数量"), 3000).show();
        }else if(bufCode.containsKey(pid)){
            int indx=-1;
            // Rows of the same product are tried in table order. The first row with enough
            // remaining units whose lot matches (when the scan carries a lot) takes the scan. A
            // negative smount (an undo) goes back to the row its scan took, kept in "row".
            for(int i: bufCode.get(pid)){
                HashMap<String, String> codeMap = mTableView.getItem(i);
                int bescan = LocalSys.IntVal(codeMap.get("bescan"));
                int bepall = LocalSys.IntVal(codeMap.get("bepall"));
                if(bescan>=smount){
                    if(map.containsKey("lotno") && !TextUtils.equals(map.get("lotno"), codeMap.get("lotno"))) continue;
                    if(smount<0 && !String.valueOf(i).equals(map.get("row"))) continue;
                    // onScanStart is called only before the first counted scan, when scn is still
                    // 0.
                    if(0==scn){
                        onScanStart();
                    }
                    scn += smount;
                    indx = i;
                    map.put("row", String.valueOf(i));
                    // Scans with the same product, capacity, lot, production date, box and group
                    // share one pacData entry, so the upload sends one line per combination. Their
                    // mount values are summed, and the entry is dropped once the sum drops to 0 or
                    // below.
                    String pd_key = LocalSys.md5(String.format("%s#%s#%s#%s#%s#%s", pid, capacity, codeMap.get("lotno"),codeMap.get("mdate"), map.get("location"), map.get("pabar")));
                    HashMap<String, String> nmap = new HashMap<>();
                    if(pacData.containsKey(pd_key)){
                        HashMap<String, String> tmpMap = pacData.get(pd_key);
                        int imount = LocalSys.IntVal(LocalSys.HtVal(tmpMap,"mount","1"))+mount;
                        if(imount<=0){
                            pacData.remove(pd_key);
                        }else{
                            tmpMap.put("mount", String.valueOf(imount));
                        }
                    }else{
                        // Only these keys plus the row's own lot and date are copied, so the
                        // stored entry does not depend on later changes to the scan map.
                        String[] kys=new String[]{"pid","capacity","mount","location","pabar","gpid"};
                        for(String k:kys){
                            nmap.put(k, LocalSys.HtVal(map,k));
                        }
                        nmap.put("mdate", codeMap.get("mdate"));
                        nmap.put("lotno", codeMap.get("lotno"));
                        pacData.put(pd_key, nmap);
                    }
                    mTableView.setValue(i, "bescan", String.valueOf(bescan-smount));
                    // A row's remaining boxes never go below 0. With a negative boxmount (an
                    // undo), subtracting it adds the boxes back.
                    mTableView.setValue(i, "bepall", bepall < boxmount ? "0" : String.valueOf(bepall - boxmount));
                    setTip(String.format("合计%s件,最后扫描:%s", scn, wd.getSCB()));
                    // bescan is the value before this scan. If it equals smount, the row has just
                    // reached 0 and turns blue. If it was 0, an undo has reopened a finished row
                    // and its normal colour comes back.
                    if(bescan==smount) {
                        mTableView.setColor(i, R.color.blue);
                    }else if(bescan==0){
                        mTableView.setColor(i, R.color.table_text);
                    }
                    mTableView.notifyDataSetChanged();
                    updateStats();
                    pidBuff.put(pid, LocalSys.IntVal(pidBuff.get(pid))-smount);
                    lastIdx = indx;
                    wePk = pd_key;
                    break;
                }
            }
            if(indx>=0){
                // Units are counted per box code, so setBox can warn when a box that already holds
                // units is scanned again. An undo lowers the count, and a box back at 0 can be
                // reused without a prompt.
                boxBuff.put(map.get("location"), LocalSys.IntVal(boxBuff.get(map.get("location")))+smount);
                ToolBeep.play(mContext, R.raw.success,false);
                return true;
            }else {
                ToolToast.error(mContext, setTip("当前产品的批次号不匹配要求"), 3000).show();
            }
        }else{
            ToolToast.error(mContext, setTip("当前扫描产品不符装箱要求"), 3000).show();
        }
        return false;
    }

    /**
     * 扫描事件基础处理
     * @param code 扫描编号
     */
    private void scanHandler(String code){
        setTip("");
        if (TextUtils.isEmpty(code)) return;
        // A URL is first reduced to its number. With no order loaded (wiid 0), any code is taken
        // as an order number.
        if(LocalSys.IsUrl(code)) code = LocalSys.getUrlNo(code);
        if (0 == wd.getWiid()) {queryNo(code); return;}
        if(LocalSys.IsBox(code)){
            // Scanning a new box code closes the previous scan, so the extra checks on it must
            // pass before the box can change.
            if(!extraCheck()) return;
            setBox(code,false);
            return;
        }
        if(posCode.isEmpty()){
            ToolToast.error(mContext, setTip("请先扫描箱号"), 3000).show();
            return;
        }

        HashMap<String, String> map = wd.ParseCode(code);
        if (map == null) {
            ToolToast.error(mContext, TextUtils.isEmpty(wd.error)?setTip("无法识别的条码"):wd.error, 3000).show();
        } else {
            // The waiting dialog stays up until onPostSuccess hides it.
            LocalSys.showWaitingDialog(mContext, "正在远程查询产品...");
            threadGetPds(map);
        }
    }

    /**
     * 扫描装箱码
     * @param code 编号
     * @param forced 为true时，忽略箱号已使用的提示
     */
    private void setBox(final String code, boolean forced) {
        // A box already holding a nonzero count needs confirmation. The confirm calls back with
        // forced true to skip this test.
        if(!forced && boxBuff.containsKey(code) && boxBuff.get(code)!=0){
            ToolBeep.play(mContext, R.raw.failure,false);
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                // BUTTON_NEGATIVE here carries the 确定 label, so this branch is the confirm.
                if (which == DialogInterface.BUTTON_NEGATIVE) {   //确定
                    setBox(code, true);
                }
            };
            new AlertDialog.Builder(mContext).setTitle("提示")
                    .setNegativeButton("确定", listener)
                    .setPositiveButton("取消", listener)
                    .setMessage("当前箱号已使用，确定再次使用？").create().show();
        }else{
            posCode = code;
            mTxtLocal.setText(code);
            // Changing boxes also ends group mode, so a group never spans two boxes.
            groupClear();
            setTip(String.format("扫描箱号：%s",posCode));
            mEdtBarcode.setText("");
            ToolBeep.play(mContext, R.raw.beep,false);
        }
    }

    /**
     * 外检条件提交检查
     * @return true 检查通过，false 检查未通过
     */
    private boolean extraCheck(){
        // weQty is the aggregated mount of the last scan's pacData entry, or "0" if that entry was
        // removed. It is written straight into the table row map before we.check gets the row.
        HashMap<String, String> mp=null;
        if(lastIdx>=0)  {
            mp = mTableView.getItem(lastIdx);
            mp.put("weQty",pacData.containsKey(wePk) ? pacData.get(wePk).get("mount") : "0");
        }
        if(mp!=null && !we.check(wePk, mp)){
            ToolToast.error(mContext, we.error, 3000).show();
            return false;
        }
        // After a pass, the markers are cleared, so the next call does nothing until another
        // product is added.
        lastIdx = -1;
        wePk = "";
        return true;
    }

    /**
     * 外检提交
     * @param map 外检数据
     */
    private boolean extraScan(HashMap<String, String> map){
        // A pid of 0 means the scanned data is not a product. The last scanned row's fields are
        // merged into a copy, with the row's values winning, so the caller's map stays unchanged.
        int pid = LocalSys.IntVal(LocalSys.HtVal(map, "pid"));
        if(0==pid && lastIdx>=0){
            map = new HashMap<>(map);
            map.putAll(mTableView.getItem(lastIdx));
        }
        boolean r = we.add(wePk, map);
        // true means the scan was used here, either added or rejected with a message. Product
        // scans, and non-product scans that fail without a message, return false so the caller
        // goes on.
        if(0==pid && r){
            ToolToast.success(mContext, setTip(String.format("扫描%s", we.sbTip)), 3000).show();
            return true;
        }else if(0==pid && !r && !TextUtils.isEmpty(we.error)){
            ToolToast.error(mContext, setTip(we.error), 3000).show();
            return true;
        }
        return false;
    }

    private void groupClear(){
        groupIdx++;
        groupPid=0;
        groupTip.setText("");
        setTip("已退出组合产品扫描");
    }

    private boolean groupSet(HashMap<String, String> map){
        // Only a product flagged isgroup starts group mode. Later products get its pid as gpid and
        // a pabar made from it.
        if("1".equals(LocalSys.HtVal(map, "isgroup"))){
            groupClear();
            groupPid = LocalSys.IntVal(LocalSys.HtVal(map, "pid"));
            groupTip.setText(LocalSys.HtVal(map,"name"));
            setTip(String.format("开启组合产品扫描%s %s", map.get("pdno"), map.get("code")));
            mEdtBarcode.setText("");
            ToolBeep.play(mContext, R.raw.beep, true);
            return true;
        }
        return false;
    }

    private void queryNo(String code){
        HashMap<String, String> map = wd.ParseCode(code);
        if(map == null){
            map = new HashMap<>();
        }
        // The raw code is always stored as iono, and a parsed iono is overwritten. Keys are tried
        // in the order wmno, sbno, crno, iono, so a parsed order number wins over the raw code.
        // Because iono is always present, one request is always sent.
        map.put("iono",code);
        for(String k:new String[]{"wmno","sbno","crno","iono"}){
            if(!map.containsKey(k)) continue;
            String val = LocalSys.HtVal(map,k);
            wmtype = 1;
            setTip(String.format("扫描单号%s", val));
            LocalSys.showWaitingDialog(mContext, "查询出库单...");
            ThreadPool.execute(new ThreadPost(this, "WmsPack/query", new HashMap<String, String>() {{
                put(k, val);
            }}, RULE_OUTBOUND));
            break;
        }
    }

    /**
     * 装箱数据加载
     * @param mjr 装箱数据
     * @param mjo 订单数据
     */
    private void loadData(JSONArray mjr, JSONObject mjo){
        // Rows are added from the end of the response backwards, so the table shows them in
        // reverse. Each row's index in bufCode is the table size before it is added.
        for(int i=mjr.size()-1; i>=0; i--){
            JSONObject object = mjr.getJSONObject(i);
            String pid = object.getString("pid");
            Integer mount = object.getInteger("mount");
            bescan += mount;
            // Several rows can share a pid, so pidBuff holds their summed quantity. For example,
            // rows of 10 and 5 for the same pid leave 15 remaining.
            mount = pidBuff.containsKey(pid) ? mount+pidBuff.get(pid) : mount;
            pidBuff.put(pid, mount);
            HashMap<String, String> map=wd.toMap(object);
            wd.AddPd(map);
            map.put("bescan",map.get("mount"));
            map.put("bepall",map.get("pallet"));
            if(bufCode.containsKey(pid)){
                bufCode.get(pid).add(mTableView.getCount());
            }else{
                bufCode.put(pid, new ArrayList<Integer>(){
                    {
                        add(mTableView.getCount());
                    }
                });
            }
            mTableView.add(map);
        }

        // Setting wiid here ends order-number mode in scanHandler, so later scans are read as
        // boxes or products.
        wd.setWiid(LocalSys.IntVal(mjo.getString("wiid")));
        wd.setCuid(LocalSys.IntVal(mjo.getString("cuid")));
        wd.SetScanRule(mjo.getString("sopt"));
        mTxtCuname.setText(mjo.getString("cuname"));
        mTagWm.fill(mjo);

        mTableView.notifyDataSetChanged();
        updateStats();
        ToolBeep.play(mContext, R.raw.success, false);
    }

    /**
     * 撤销最后一次扫描
     * @param forced 为true时直接撤消，否则先弹框确认
     */
    private void unscan(boolean forced){
        // Nothing can be undone before the first counted scan.
        if(scn==0) return;
        int indx = alHis.size()-1;
        if(forced){
            HashMap<String, String> map = alHis.get(indx);
            int mount = LocalSys.IntVal(LocalSys.HtVal(map,"mount","1"));
            // The same history map is replayed with its mount negated. Its stored "row" makes
            // addPd credit the units back to the row the scan took, not to the first matching row.
            // For example, mount 3 becomes -3, which restores 3 units to that row.
            map.put("mount", String.valueOf(mount*-1));
            if(addPd(map)){
                if(map.containsKey("serial")){
                    wd.DelSerial(LocalSys.HtVal(map, "serial"));
                }
                alHis.remove(indx);
                // After the undo, wePk points to the undone entry, and we.sync gets its remaining
                // mount, or 0 if the entry was removed.
                int wemount = pacData.containsKey(wePk) ? LocalSys.IntVal(pacData.get(wePk).get("mount")) : 0;
                we.sync(wePk, wemount);
                ToolToast.success(mContext, setTip("成功撤消最后一次扫描"), 2000).show();
            }else{
                // On failure the history entry gets its original count back, so a later undo tries
                // again with the right sign.
                map.put("mount", String.valueOf(mount));
                ToolToast.error(mContext, setTip("撤消扫描失败"), 2000).show();
            }
        }else if(indx<0){
            ToolToast.warning(mContext, setTip("无法撤消"), 2000).show();
        }else{
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {   //确定
                    unscan(true);
                }
            };
            new AlertDialog.Builder(mContext).setTitle("提示")
                    .setNegativeButton("确定", listener)
                    .setPositiveButton("取消", listener)
                    .setMessage("确定要撤消最后一次扫描？").create().show();
        }
    }

    /**
     * 上传数据到服务器
     * @param type 上传类型
     */
    private void upload(int type){
        if(scn==0){
            ToolToast.error(mContext, "请先扫描产品", 3000).show();
            return;
        }
        if(!extraCheck()) {
            return;
        }
        // type 1 skips the completeness rules; it is used by the confirm dialog and the automatic
        // upload. Bit 2 blocks an unfinished upload, while bit 1 asks first.
        if(scn<bescan && type!=1){
            if(2==(this.ocheck&2)){
                ToolToast.error(mContext, "装箱未完成，禁止上传！", 3000).show();
                return;
            }else if(1==(this.ocheck&1)){
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {   //确定
                        upload(1);
                    }
                };
                new AlertDialog.Builder(this).setTitle("提示")
                        .setNegativeButton("确定", listener)
                        .setPositiveButton("取消", listener)
                        .setMessage("装箱尚未完成，\n确定上传数据？").create().show();
                return;
            }
        }
        JSONArray jarr = new JSONArray();
        JSONObject wes = we.toJSON(),jed = new JSONObject();
        // Each pacData entry becomes one 8-field array in "d". Extra data stored for that entry's
        // key goes into "ed" under the entry's index in "d" as a string. For example, extras on
        // the second entry land under "1".
        for(String k : pacData.keySet()){
            HashMap<String, String> pd = pacData.get(k);
            if(wes.containsKey(k)){
                jed.put(Integer.toString(jarr.size()),wes.getJSONArray(k));
            }
            jarr.add(new JSONArray(){
                {
                    add(LocalSys.HtVal(pd,"location"));
                    add(LocalSys.HtVal(pd,"pid"));
                    add(LocalSys.HtVal(pd,"lotno"));
                    add(LocalSys.HtVal(pd,"mount"));
                    add(LocalSys.HtVal(pd,"capacity"));
                    add(LocalSys.HtVal(pd,"mdate"));
                    add(LocalSys.HtVal(pd,"pabar"));
                    add(LocalSys.HtVal(pd,"gpid"));
                }
            });
        }
        HashMap<String, String> map = new HashMap<String, String>(){
            {
                put("cuid", String.valueOf(wd.getCuid()));
                put("wiid", String.valueOf(wd.getWiid()));
                put("stime", String.valueOf(startTime));
                put("sn", serialNo);
                put("d", jarr.toString());
                put("pk", wd.getEncodeBox());
                put("pa", wd.getEncodePallet());
                put("ed", jed.toString());
                put("mk",((TextView)PackageActivity.this.findViewById(R.id.Edt_Mk)).getText().toString());
            }
        };
        LocalSys.showWaitingDialog(mContext, "请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(this, "WmsPack/save", map, DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String code){
        scanHandler(code);
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
        JSONObject json;
        boolean b;
        switch (msg.what){
            case RULE_CUSTOM:          //请求装箱单
                // The popup is opened only if it is not showing already, so reloading the list
                // refreshes it in place.
                if (popup == null) {showPop(mTxtCuname, mViewRule);}
                json = (JSONObject) msg.obj;
                if (json.getInteger("status")==1) {
                    mRuleAdapter.setData(json.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                }else{
                    ToolToast.info(mContext, TextUtils.isEmpty(json.getString("info"))?"没有符合条件的装箱库单":json.getString("info"), 2000).show();
                }
                break;
            case RULE_OUTBOUND:          //加载装箱订单
                json = (JSONObject) msg.obj;
                if (json.getInteger("status")==1) {
                    JSONArray mjr = json.getJSONArray("data");
                    JSONObject mjo = json.getJSONObject("info");
                    // An order status below 2 asks for confirmation before loading, since the
                    // message says picking has not been done.
                    if (mjo.getInteger("status") < 2) {
                        DialogInterface.OnClickListener listener = (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {   //确定
                                loadData(mjr, mjo);
                            }
                        };
                        new AlertDialog.Builder(PackageActivity.this).setTitle("提示")
                                .setMessage("库单尚未拣货，确定要装箱？")
                                .setNegativeButton("确定", listener)
                                .setPositiveButton("取消", listener).create().show();
                    } else {
                        loadData(mjr, mjo);
                    }
                } else {
                    ToolToast.error(mContext, setTip(TextUtils.isEmpty(json.getString("info"))?"加载装箱信息失败":json.getString("info")), 3000).show();
                }
                break;
            case CODE_HANDLE:          //货号查询
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, String>> arrPd = (ArrayList<HashMap<String, String>>) msg.obj;
                if(null==arrPd){
                    ToolToast.error(mContext, setTip(TextUtils.isEmpty(wd.error)?"扫描失败":wd.error), 3000).show();
                    return;
                }
                // A reply that parses but fails the pending extra checks on the previous scan is
                // dropped before any of its products are added.
                if(!extraCheck()){return;}
                for(int i=0;i<arrPd.size();i++) {
                    // Fields held from an earlier CODE_NONEPD reply are merged under each product, and the
                    // product's own values win. They are cleared after the batch.
                    HashMap<String, String> mmp = new HashMap<>(ndtBuff);
                    mmp.putAll(arrPd.get(i));
                    // A group header starts group mode and ends handling of this reply, so the
                    // rest of the batch is not processed.
                    if(groupSet(mmp)){return;}
                    mmp.put("gpid", String.valueOf(groupPid));
                    mmp.put("pabar", groupPid>0 ? String.format("%s-%s",groupPid, groupIdx) : "");
                    mmp.put("location", posCode);
                    if (!mmp.containsKey("mount")) {
                        mmp.put("mount","1");
                    }
                    if (addPd(mmp)) {
                        wd.AddSerial();
                        alHis.add(mmp);
                        extraScan(mmp);
                        // With bit 4 set, reaching the required total uploads at once with type 1.
                        if(scn>0 && bescan==scn && 4 == (ocheck&4)){upload(1);}
                    }
                }
                ndtBuff.clear();

                break;
            case DATA_UPLOAD:          //提交数据
                json = (JSONObject) msg.obj;
                // Status 2 always resets the screen. Status 1 resets it in outbound mode, but in
                // pack mode it asks first, so more boxes can be scanned against the same order.
                if (json.getInteger("status")==2) { //重置
                    renew();
                    ToolToast.success(mContext, setTip("成功执行装箱出库操作"), 3000).show();
                }else if (json.getInteger("status")==1) {
                    if(wmtype==1){
                        renew();
                        ToolToast.success(mContext, setTip("上传数据成功"), 3000).show();
                    }else{
                        DialogInterface.OnClickListener listener = (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {   //确定
                                renew();
                            }
                        };
                        String info = String.format("%s\n需要清空已上传的数据吗？", json.getString("info").isEmpty()?"上传数据成功":json.getString("info"));
                        new AlertDialog.Builder(this)
                                .setTitle("提示").setMessage(info)
                                .setNegativeButton("确定", listener)
                                .setPositiveButton("取消", listener).create().show();
                    }
                }else if(!json.getString("info").isEmpty()){
                    ToolToast.error(mContext, "操作失败："+json.getString("info"), 3000).show();
                }
                break;
            case CODE_NONEPD:          //提交外检
                @SuppressWarnings("unchecked")
                HashMap<String, String> soq = (HashMap<String, String>) msg.obj;
                // The last history entry is the scan this reply may apply to.
                int tid=alHis.size()-1;
                HashMap<String, String> lpd = tid>=0 ? alHis.get(tid) : null;
                if(extraScan(soq)){ndtBuff.clear();return;}
                // The reply's mount is read as a new total for the last scan. For example, scanned
                // 1 and entered 5: addPd receives 4 more, and the entry's mount becomes 5, or goes
                // back to 1 if addPd fails. A total at or below the current count is rejected.
                if(null!=lpd && soq.containsKey("mount")){
                    int pcn = LocalSys.IntVal(LocalSys.HtVal(lpd,"mount","1")),
                        mount = LocalSys.IntVal(soq.get("mount"))-pcn;
                    if(mount>0){
                        lpd.put("mount",String.valueOf(mount));
                        b = addPd(lpd);
                        lpd.put("mount",String.valueOf(pcn+(b?mount:0)));
                        if(b && bescan==scn && 4 == (ocheck&4)){upload(1);}
                    }else{
                        ToolToast.error(mContext,setTip("件数不能少于之前扫描件数"), 3000).show();
                    }
                }else{
                    // With no earlier scan to amend, the fields wait in ndtBuff and are merged
                    // under the next batch of products.
                    ndtBuff.putAll(soq);
                }
                break;
        }
    }

    private class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.Base_Photo:   //拍照扫描
                    scanByCamera();
                    break;
                case R.id.Base_Return:  //退出装箱扫描
                    onClose();
                    break;
                case R.id.Base_Action:  //上传数据
                    upload(0);
                    break;
                case R.id.Txt_Cuname:   //加载库单列表
                    loadRule();
                    break;
                // Tapping the counter starts an undo of the last scan, behind a confirmation.
                case R.id.Txt_Stats:    //撤消扫描
                    unscan(false);
                    break;
                case R.id.Btn_Query:    //提交编码
                    scanHandler(mEdtBarcode.getText().toString());
                    break;
                case R.id.Pop_Rule_Close:
                    hidePop();
                    break;
            }
        }
    }


}
