/*
 * Looks up warehouse stock by location label or product barcode and, on its second tab, swaps an
 * old location label for a new one. Codes arrive from the edit box's search action, the query
 * button or onScanSuccess, and each goes through scanHandler. scanHandler picks a server call from
 * the selected tab, whether the code is a location label (LocalSys.IsPos) and any pending
 * oldLabel. Requests run on ThreadPool, and replies return to onPostSuccess keyed by request code,
 * which fills the table, sets the status line and beeps. Product barcodes need a customer picked
 * first from a popup list loaded from the server, since that pick sets the scan rules used to
 * parse them.
 */
package com.syrizo.wms;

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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description 库位信息查询
 **/
public class InfoActivity extends BaseActivity {
    /*标签信息*/
    private String oldLabel = "";
    /*弹出窗体*/
    private View viewRule;
    /*查询类型*/
    private TabLayout mTabType;
    /*标签输入*/
    private EditText mEdtBarcode;
    /*客户规则名称*/
    private TextView mTxtCuname;
    /*状态提示*/
    private TextView mTxtStats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        initView();
        setTitle("库位信息查询", true, "选择客户");
        mTxtCuname.setText("选择客户");
    }

    /**
     * @Description 初始化页面
     * @Return void
     */
    private void initView() {
        // Base_Action doubles as the customer-name label, so tapping it opens the customer picker
        // through the click listener.
        mTxtCuname = findViewById(R.id.Base_Action);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mTabType = findViewById(R.id.Tab_Type);
        // 客户选择
        viewRule = View.inflate(this.mContext, R.layout.pop_custom, null);
        ListView mRuleList =  viewRule.findViewById(R.id.Pop_Rule_List);
        // The adapter is kept in mRuleAdapter so onPostSuccess can bind the customer list to it
        // once the server replies.
        mRuleList.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext,R.layout.item_rule_custom));
        mRuleAdapter.setRefresh(true);
        /*按钮事件*/
        OnClickListener clk = new OnClickListener();
        findViewById(R.id.Base_Return).setOnClickListener(clk);
        findViewById(R.id.Btn_Query).setOnClickListener(clk);
        findViewById(R.id.Base_Photo).setOnClickListener(clk);
        viewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(clk);
        mTxtCuname.setOnClickListener(clk);
        /*输入事件*/
        mEdtBarcode.setOnEditorActionListener((view, actionId, event) -> {
            // A search action runs the query and returns false, leaving the default handling in
            // place; every other editor action returns true and is consumed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(view.getText().toString());
                return false;
            }
            return true;
        });
        /*标签切换*/
        mTabType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mEdtBarcode.setHint(mTabType.getSelectedTabPosition() == 0 ? "请扫描货位/条码" : "请扫描旧标签");
                // Switching tabs drops any pending old label, so a half-finished relabel never
                // carries into the other mode.
                oldLabel = "";
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // 客戶選擇
        mRuleList.setOnItemClickListener((adapter, view, idx, id) -> {
            // An empty customer id is rejected with a warning and leaves the popup open and the
            // current rules unchanged.
            String cuid = ((TextView) view.findViewById(R.id.Rule_cuid)).getText().toString();
            if(cuid.isEmpty()) {
                ToolToast.warning(mContext,"请选择客户",3000).show();
                return;
            }
            /*设置扫描规则*/
            wd.Init();
            // Resets the scan state, then stores the chosen customer id and that row's rule
            // options, which ParseCode later uses to read product barcodes.
            wd.setCuid(LocalSys.IntVal(cuid));
            wd.SetScanRule(((TextView) view.findViewById(R.id.Rule_opts)).getText().toString());
            mTxtCuname.setText(((TextView) view.findViewById(R.id.Rule_cuname)).getText().toString());
            /*关闭窗口*/
            hidePop();
        });
        /*创建表格*/
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            // Each entry is column title, JSON key and width; the first column's title is replaced
            // per query in scanHandler because it shows product code for a location query and
            // location for a product query.
            add(new String[]{"编码/库位", "loca", "120"});
            add(new String[]{"件数", "mount", "42"});
            add(new String[]{"锁定", "locked", "39"});
            add(new String[]{"箱托", "pallet", "39"});
            add(new String[]{"零头", "scrap", "39"});
            add(new String[]{"产品名称", "name", "150"});
            add(new String[]{"产品编码", "pdno", "150"});
            add(new String[]{"产品代码", "code", "120"});
            add(new String[]{"规格", "spec", "100"});
            add(new String[]{"批号", "lotno", "150"});
            add(new String[]{"生产日期", "mdate", "80"});
            add(new String[]{"颜色", "color", "50"});
            add(new String[]{"尺寸", "size", "50"});
            add(new String[]{"单位", "punit", "40"});
            add(new String[]{"入库日期", "indate", "80"});
            add(new String[]{"参考号", "refno", "120"});
        }}).show();
    }

    /*设置提示*/
    private String setStats(String info) {
        mTxtStats.setText(info);
        return info;
    }

    /**
     * @Description 清空所有信息
     * @Return void
     */
    private void clear() {
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        mEdtBarcode.setText("");
        // Resets the screen and starts a fresh serial number from LocalSys.createSn().
        serialNo = LocalSys.createSn();
        setStats("");
        oldLabel = "";
    }

    /**
     * @Description 打开客戶規則
    */
    private void showRule(){
        LocalSys.showWaitingDialog(mContext,"请稍候，正在加载客户信息...");
        // Loads the customer list with no parameters; the reply arrives in onPostSuccess as
        // RULE_CUSTOM, which opens the popup only on status 1.
        ThreadPool.execute(new ThreadPost(this, "WmsCount/custom",new HashMap<String, String>(),RULE_CUSTOM));
    }

    /**
     * @Description 根據編碼向服務器要求
     * @param code 掃描條碼
     * @Return void
     */
    private void scanHandler(String code) {
        setStats("");
        // 检查编码
        if (TextUtils.isEmpty(code)) return;
        // Location labels take this branch on either tab; anything else is treated as a product
        // barcode.
        if (LocalSys.IsPos(code)) {
            /*设置表头*/
            mTableView.setTitle(0,"产品编码");
            /*取货位库存信息*/
            if (mTabType.getSelectedTabPosition() == 0 || TextUtils.isEmpty(oldLabel)) {
                /*记录旧标签*/
                if (mTabType.getSelectedTabPosition() == 1) {
                    oldLabel = code;
                    setStats(String.format("已扫描旧标签%s", code));
                    mEdtBarcode.setText("");
                    mEdtBarcode.setHint("请扫描新标签");
                }
                mTableView.clear();
                LocalSys.showWaitingDialog(mContext, "正在加载货位库存信息...");
                ThreadPool.execute(new ThreadPost(this, "WmsLocal/local", new HashMap<String, String>() {{
                    put("local", code);
                }}, CODE_LOCAL));
            } else {
                /*碎标更新*/
                if(oldLabel.equals(code)){
                    ToolToast.error(mContext,"旧货位不能与新货位相同！",3000).show();
                } else{
                    LocalSys.showWaitingDialog(mContext, "正在更新货位，请稍候...");
                    ThreadPool.execute(new ThreadPost(this, "WmsLocal/save", new HashMap<String, String>() {{
                        put("olabel", oldLabel);
                        put("nlabel", code);
                    }}, 500));
                }
            }
        } else {
            /*如果碎标*/
            if(mTabType.getSelectedTabPosition() == 1){
                ToolToast.error(mContext, setStats("扫描的不是库位标签"), 3000).show();
                return;
            }
            // 必须先选择客戶,因为每个客户的条码规则是不同的
            if (wd.getCuid() == 0) {
                ToolToast.error(mContext, setStats("扫描产品时，请先选择客户"), 3000).show();
                return;
            }
            // 识别条码
            HashMap<String, String> boxcode = wd.ParseCode(code);
            // A null parse result or a non-empty wd.error both stop the query; when wd.error is
            // set it is shown in the toast but not written to the status line.
            if (boxcode == null || !TextUtils.isEmpty(wd.error)) {
                ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? setStats("无法识别的条码") : wd.error, 3000).show();
                return;
            }
            /*清空输入*/
            mEdtBarcode.setText("");
            /*设置表头*/
            mTableView.setTitle(0,"库位");
            mTableView.clear();
            LocalSys.showWaitingDialog(mContext, "正在加载产品库存信息...");
            // The parsed fields are sent as the request parameters to the same endpoint used for
            // locations, with CODE_PRODUCT so the reply plays the success sound.
            ThreadPool.execute(new ThreadPost(this, "WmsLocal/local", boxcode, CODE_PRODUCT));
        }
    }

    /*扫描识别*/
    @Override
    public void onScanSuccess(String barcode) {
        scanHandler(barcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // The waiting dialog opened before each request is closed first, whatever the reply.
        LocalSys.hideWaitingDialog();
        switch (msg.what) {
            case RULE_CUSTOM:
                JSONObject jsonObject = (JSONObject) msg.obj;
                String error = jsonObject.getString("info");
                if (jsonObject.getInteger("status") == 1){
                    showPop(mTxtCuname,viewRule);
                    /*绑定数据*/
                    mRuleAdapter.setData(jsonObject.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(error) ? "没有存放在本仓库的客户" : error, 2000).show();
                }
                break;
            case 500:
                JSONObject updates = (JSONObject) msg.obj;
                if (updates.getInteger("status") == 1) {
                    setStats("成功更换货位标签");
                    oldLabel = "";
                    mEdtBarcode.setText("");
                    mEdtBarcode.setHint("请扫描旧标签");
                    ToolBeep.play(mContext, R.raw.success, false);

                } else {
                    String info = updates.getString("info").isEmpty() ? "操作失败" : updates.getString("info");
                    ToolToast.error(mContext, info, 3000).show();
                    setStats(info);
                }
                break;
            case CODE_PRODUCT:
            case CODE_LOCAL:
                /*响应成功，重新组合*/
                JSONObject stocks = (JSONObject) msg.obj;
                if (stocks.getInteger("status") == 1) {
                    /*绑定资料*/
                    JSONArray groups = stocks.getJSONArray("data");
                    // Rows are appended one by one; the table was cleared when the request was
                    // sent, so results from an earlier query do not remain.
                    for (int idx = 0; idx < groups.size(); idx++) {
                        mTableView.add(wd.toMap(groups.getJSONObject(idx)));
                    }
                    mTableView.notifyDataSetChanged();
                    setStats("成功加载库存信息");
                    // A location query plays the beep sound and a product query plays the success
                    // sound.
                    ToolBeep.play(mContext, msg.what == CODE_LOCAL ? R.raw.beep : R.raw.success, false);
                } else {
                    // An empty info text from the server falls back to a fixed no-stock message.
                    String info = stocks.getString("info").isEmpty() ? "没有查询到库存信息" : stocks.getString("info");
                    ToolToast.info(mContext, info, 3000).show();
                    setStats(info);
                }
                break;
        }
    }

    private JsonArrayAdapter mRuleAdapter;

    private class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.Base_Photo) {
                scanByCamera();
            } else if (view.getId() == R.id.Base_Return) {
                onClose();
            } else if (view.getId() == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            } else if (view.getId() == R.id.Base_Action) {
                showRule();
            } else if (view.getId() == R.id.Pop_Rule_Close) {
                hidePop();
            }
        }
    }
}
