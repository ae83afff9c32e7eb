/*
 * Runs the turnover-box inbound scan screen: each box barcode is sent to the server, and confirmed
 * boxes are tallied by box model in a locked table. A user may first pick an order from a popup
 * list: loadRule requests it, the RULE_CUSTOM reply fills it, and selRule keeps the chosen order
 * id. Scanner and typed input both reach scanHandler, which takes location codes as the current
 * position and hands other codes to saveSn; the DATA_UPLOAD reply then updates pks, mds, the table
 * and strPcid. strPcid ties later saves and the remark submission to one server batch, and clear()
 * starts a new batch by resetting all of this state.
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

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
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
import java.util.Map;

/**
 * 周转箱入库
 */
public class CbInActivity extends BaseActivity {
    private TextView mTxtStats;
    private TextView mTxtLocal;
    private TextView mTxtCuname;
    private TextView mTxtTip;
    private TextView mTxtSns;
    private EditText mEdtRemark;
    /**
     * Box code to state: 1 while its save is awaiting a reply, 2 once the server confirmed it. Its
     * size is shown as the box count.
     */
    private final HashMap<String, Integer> pks = new HashMap<>();
    /**
     * Box model to its row index in the table. Its size is shown as the model count.
     */
    private final HashMap<String, Integer> mds = new HashMap<>();
    private TabLayout mTabRule;
    private JsonArrayAdapter mRuleAdapter;
    private View mViewRule;
    /**
     * Selected tab position plus one, sent to the server as ot.
     */
    private int ruleType = 0;
    private EditText mEdtBarcode;
    /**
     * Order id chosen from the rule list; it is sent with saves only until strPcid is set.
     */
    private String strOid = "";
    /**
     * Counts restarts, so a save reply can tell whether it belongs to the current session.
     */
    private int session = 0;
    private ViewTag mTagInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView and setTitle look up its views.
        setContentView(R.layout.activity_cb_in);
        //绑定组件事件
        initView();
        setTitle("周转箱入库扫描", true, "重新开始");
    }

    private void initView() {
        // Inflated once and reused each time the rule popup is shown.
        mViewRule = View.inflate(mContext, R.layout.pop_cb_in, null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtLocal = findViewById(R.id.Edt_Location);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtSns = findViewById(R.id.Txt_Sns);
        mEdtRemark = findViewById(R.id.Edt_remark);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请扫描或输入箱码");
        mTabRule = mViewRule.findViewById(R.id.Tab_Rule);
        ListView pList = mViewRule.findViewById(R.id.Pop_Rule_List);
        pList.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_cb));
        mRuleAdapter.setRefresh(true);
        OnClickListener listener = new OnClickListener();
        mTxtCuname.setOnClickListener(listener);
        mTxtLocal.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);
        pList.setOnItemClickListener((parent, view, position, id) -> selRule(view));
        // The search action passes the text to scanHandler and returns false; other actions are
        // consumed without scanning.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
            } else {
                return true;
            }
            return false;
        });
        mEdtRemark.setOnEditorActionListener((v, actionId, event) -> {
            // Submitting the remark needs a pcid from an earlier successful save. The reply comes
            // back to this activity as DATA_EXSAVE without the session check that saveSn applies.
            if (actionId == EditorInfo.IME_ACTION_SEND && !TextUtils.isEmpty(strPcid)) {
                ThreadPool.execute(new ThreadPost(CbInActivity.this, "WmsCbIn/exsave", new HashMap<String, String>() {
                    {
                        put("pcid", strPcid);
                        put("mark", v.getText().toString());
                    }
                }, DATA_EXSAVE));
            } else {
                return true;
            }
            return false;
        });
        // Changing tab reloads the list for the new order type.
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
        //create table
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            // Each column gives header text, the row key that add, getValue and setValue use, and
            // a third value; the keys match the maps built in onPostSuccess.
            add(new String[]{"数量", "qty", "60"});
            add(new String[]{"异常", "uns", "60"});
            add(new String[]{"箱型", "model", "120"});
            add(new String[]{"适用产品", "pd", "260"});
            add(new String[]{"最后扫描", "cbno", "80"});
            add(new String[]{"扫描时间", "time", "80"});
        }}).show();
        mTagInfo = new ViewTag(mContext.findViewById(R.id.Pd_Info));
    }

    private void updateStats() {
        // Counts pending and confirmed boxes alike, e.g. three boxes of two models show 3 boxes /
        // 2 models. The barcode field is emptied for the next entry.
        mTxtStats.setText(String.format("已扫描:%s箱/%s箱型", pks.size(), mds.size()));
        mEdtBarcode.setText("");
    }

    /**
     * Returns the tip so a caller can show the same text in a toast in one expression.
     */
    private String setStats(String tip) {
        mTxtTip.setText(tip);
        return tip;
    }

    private void clear() {
        // Also drops the rule list and chosen order and makes a new serialNo, so the next scan
        // starts a fresh batch. Incrementing session makes replies to saves sent before this point
        // be ignored.
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        mTagInfo.fill();
        mTxtLocal.setText("");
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

    private void loadRule() {
        // Once any box is pending or confirmed the order list does not open, so the order cannot
        // change within a batch; clear() lifts this.
        if (pks.size() > 0) return;
        mRuleAdapter.clear();
        // ot is the tab position plus one, e.g. the second tab, at position 1, sends 2.
        ruleType = mTabRule.getSelectedTabPosition() + 1;
        TabLayout.Tab tab = mTabRule.getTabAt(ruleType - 1);
        LocalSys.showWaitingDialog(mContext, String.format("正在加载%s信息...", tab.getText()));
        ThreadPool.execute(new ThreadPost(this, "WmsCbIn/sel", new HashMap<String, String>() {
            {
                put("ot", String.valueOf(ruleType));
            }
        }, RULE_CUSTOM));
    }

    private void selRule(View view) {
        // Starts a new batch before taking the chosen order. A row with an empty order id leaves
        // the screen cleared with no order.
        clear();
        strOid = ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString();
        if (!TextUtils.isEmpty(strOid)) {
            ((TextView) findViewById(R.id.Txt_Bno)).setText(((TextView) view.findViewById(R.id.Rule_bno)).getText());
            ((TextView) findViewById(R.id.Txt_Src)).setText(((TextView) view.findViewById(R.id.Rule_sbno)).getText());
            mTxtCuname.setText(String.format("应扫%s", ((TextView) view.findViewById(R.id.Rule_mount)).getText()));
        }
        hidePop();
    }

    private void scanHandler(String code) {
        setStats("");
        if (TextUtils.isEmpty(code)) return;
        // Checks run in order. Location codes set the position and are never saved. Next, any code
        // already in pks, pending or confirmed, is rejected. Only the remaining codes are saved.
        if (LocalSys.IsPos(code)) {
            mTxtLocal.setText(code);
            setStats(String.format("货位：%s", code));
        } else if (pks.containsKey(code)) {
            ToolToast.error(mContext, setStats("重复扫描"), 2000).show();
        } else {
            saveSn(code);
            setStats(String.format("扫描条码：%s", code));
        }
    }

    /**
     * 扫描保存服务器
     */
    private void saveSn(String cbno) {
        // Marking the box as pending before the request means a repeat scan while it is in flight
        // is rejected as a duplicate.
        if (!pks.containsKey(cbno)) pks.put(cbno, 1);
        HashMap<String, String> map = new HashMap<String, String>() {
            {
                put("sn", serialNo);
                put("pcid", strPcid);
                put("cbno", cbno);
                put("pos", mTxtLocal.getText().toString());
            }
        };
        // Order id and remark go only with saves made before any save has succeeded; after that
        // the batch is identified by pcid.
        if (TextUtils.isEmpty(strPcid)) {
            map.put("oid", strOid);
            map.put("mark", mEdtRemark.getText().toString());
        }
        // A reply that comes after the session was restarted belongs to the earlier batch and is
        // dropped.
        int sent = session;
        ThreadPool.execute(new ThreadPost(msg -> { if (sent == session) onPostSuccess(msg); }, "WmsCbIn/save", map, DATA_UPLOAD));
    }

    /**
     * Batch id from the latest successful save reply; clear() empties it.
     */
    String strPcid = "";

    @Override
    public void onScanSuccess(String barcode) {
        scanHandler(barcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
        // Every reply handled here is read as a JSON object carrying info and, where checked,
        // status.
        JSONObject result = (JSONObject) msg.obj;
        String info = result.getString("info");
        switch (msg.what) {
            case DATA_UPLOAD:
                if (result.getInteger("status") == 1) {
                    JSONObject dt = result.getJSONObject("data");
                    String model = dt.getString("model");
                    String cbno = dt.getString("cbno");
                    //当前时间
                    String taketime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                    strPcid = dt.getString("pcid");
                    // The first confirmed box of a batch starts the timer and blanks the order
                    // label unless an order was chosen.
                    if (mds.size() == 0) {
                        onScanStart();
                        mTxtCuname.setText(TextUtils.isEmpty(strOid) ? "" : mTxtCuname.getText());
                    }
                    // Promotes the box from pending to confirmed.
                    pks.put(cbno, 2);
                    if (mds.containsKey(model)) {
                        // For a known model the row is bumped, e.g. qty 3 becomes 4, with this box
                        // and time as the latest. The count label shows that row's quantity, not
                        // the batch total.
                        int row = mds.get(model);
                        int qty = Integer.parseInt(mTableView.getValue(row, "qty"));
                        mTableView.setValue(row, "qty", String.valueOf(++qty));
                        mTableView.setValue(row, "cbno", cbno);
                        mTableView.setValue(row, "time", taketime);
                        mTxtSns.setText(String.valueOf(qty));
                    } else {
                        // A new model's row index is the row count before adding, e.g. with two
                        // rows the new one gets index 2.
                        mds.put(model, mTableView.getCount());
                        mTableView.add(new HashMap<String, String>() {
                            {
                                put("qty", "1");
                                put("cbno", cbno);
                                put("time", taketime);
                                put("uns", "0");
                                put("model", model);
                                put("pd", dt.getString("pd"));
                            }
                        });
                        mTxtSns.setText(String.valueOf(1));
                        mTableView.notifyDataSetChanged();
                    }
                    mTagInfo.fill(dt);
                    mTableView.notifyDataSetChanged();
                    updateStats();
                    setStats(TextUtils.isEmpty(info) ? String.format("成功扫描：%s", cbno) : info);
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    // On a failure, every pending entry is dropped so those boxes can be scanned
                    // again. Confirmed entries stay.
                    Iterator<Map.Entry<String, Integer>> it = pks.entrySet().iterator();
                    while (it.hasNext()) {
                        if (it.next().getValue() == 1) it.remove();
                    }
                    if (!TextUtils.isEmpty(info)) ToolToast.error(mContext, setStats(info), 3000).show();
                }
                break;
            case DATA_EXSAVE:
                if (result.getInteger("status") == 1) {
                    setStats(TextUtils.isEmpty(info) ? "保存成功" : info);
                } else if (!TextUtils.isEmpty(info)) {
                    ToolToast.error(mContext, setStats(info), 3000).show();
                }
                break;
            case RULE_CUSTOM:
                // The popup opens on the first reply; after a tab change it is already shown, so
                // only the list is refreshed.
                if (popup == null) showPop(mTxtCuname, mViewRule);
                if (result.getInteger("status") == 1) {
                    mRuleAdapter.setData(result.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(info) ? "没有符合条件的数据" : info, 2000).show();
                }
                break;
            case RULE_QUERYNO:
                if (result.getInteger("status") == 1) {
                    JSONObject dt = result.getJSONObject("data");
                    // A looked-up order replaces the current batch, then its wiid, cuid and any
                    // scan options are stored in wd.
                    clear();
                    wd.setWiid(dt.getInteger("wiid"));
                    wd.setCuid(dt.getInteger("cuid"));
                    if (dt.containsKey("opts")) wd.SetScanRule(dt.getString("opts"));
                    mTxtCuname.setText(dt.getString("cuname"));
                } else {
                    ToolToast.error(mContext, TextUtils.isEmpty(info) ? "查询订单失败" : info, 3000).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes taps. The location label clears the position, the order label opens the order list,
     * the query button submits the typed text as the keyboard search action does, and the action
     * button restarts the batch.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Base_Photo:
                    scanByCamera();
                    break;
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Base_Action:
                    clear();
                    break;
                case R.id.Edt_Location:
                    mTxtLocal.setText("");
                    break;
                case R.id.Txt_Cuname:
                    loadRule();
                    break;
                case R.id.Pop_Rule_Close:
                    hidePop();
                    break;
                case R.id.Btn_Query:
                    scanHandler(mEdtBarcode.getText().toString());
                    break;
                default:
                    break;
            }
        }
    }
}
