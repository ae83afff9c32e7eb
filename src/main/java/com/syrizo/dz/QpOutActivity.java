/*
 * Runs a pallet-outbound scanning screen. On start it fetches the scan options (a barcode pattern
 * and cuid) and a list of vehicle schedules, which is shown in a popup. A task is then loaded by
 * picking a schedule, typing a task number, or scanning a pallet code while no task is loaded; the
 * task fills the table, the per-order expected counts in ods, and bescan. Each later pallet scan
 * goes from scanHandler to saveSn, which marks the code pending in pks and posts it. onPostSuccess
 * then marks it confirmed, counts it per order in sos, and highlights or appends its table row.
 */
package com.syrizo.dz;

import android.annotation.SuppressLint;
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

//汽配出库
public class QpOutActivity extends BaseActivity {
    private TextView mTxtCuname;
    private TextView mTxtDriver;
    private TextView mTxtStats;
    private TextView mTxtCarno;
    private TextView mTxtTip;
    private TextView mTxtSns;
    private TextView mTxtOds;
    private EditText mEdtBarcode;
    private View mViewRule;
    private ViewTag mTagInfo;
    private JsonArrayAdapter mRuleAdapter;
    /**
     * Pallet codes seen in the current task: 1 while a save request is pending, 2 once the server
     * confirmed it; its size is the scanned count shown against bescan and checked by endTask.
     */
    private final HashMap<String, Integer> pks = new HashMap<>();
    /**
     * Expected pallet count per order number, built from the task rows and raised when a saved
     * pallet had no row.
     */
    private final HashMap<String, Integer> ods = new HashMap<>();
    /**
     * Confirmed pallets per order number; sos.size() against ods.size() gives orders touched
     * versus orders in the task.
     */
    private final HashMap<String, Integer> sos = new HashMap<>();
    /**
     * Id of the loaded task; empty means no task, which changes how scanHandler reads a code.
     */
    private String strTtid = "";
    private String strCuid = "";
    /**
     * Empty until the first successful save returns one; while empty, saveSn also sends ttid and
     * cuid.
     */
    private String strPcid = "";
    /**
     * Codes matching this are treated as pallet codes; it is replaced by the server pattern from
     * the options reply.
     */
    private Pattern barRegx = Pattern.compile(".+");
    /**
     * Set to the task's row count, and raised by one for each confirmed pallet that had no row.
     */
    private int bescan = 0;//应扫描托数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both loads start at once; their replies may come back in either order and are told apart
        // in onPostSuccess by request code.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dz_qp_activity_out);
        initView();
        setTitle("汽配出库扫描", true, "重新开始");
        loadOpts();
        loadRule();
    }

    /**
     * The schedule popup view is inflated once here and reused each time the popup is shown.
     */
    private void initView() {
        @SuppressLint("InflateParams")
        final View ruleView = View.inflate(mContext, R.layout.dz_qp_pop_out, null);
        this.mViewRule = ruleView;
        this.mTxtStats = this.findViewById(R.id.Txt_Stats);
        this.mTxtCuname = this.findViewById(R.id.Txt_Cuname);
        this.mTxtCarno = this.findViewById(R.id.Txt_Carno);
        this.mTxtDriver = this.findViewById(R.id.Txt_Driver);
        this.mTxtTip = this.findViewById(R.id.Txt_Tip);
        this.mTxtSns = this.findViewById(R.id.Txt_Sns);
        this.mTxtOds = this.findViewById(R.id.Txt_Ods);
        this.mEdtBarcode = this.findViewById(R.id.Edt_Barcode);
        this.mEdtBarcode.setHint("请扫描或输入托码");
        final ListView tbl = ruleView.findViewById(R.id.Pop_Rule_List);
        tbl.setAdapter(this.mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.dz_qp_xview_item_out));
        this.mRuleAdapter.setRefresh(true);
        final OnClickListener onClick = new OnClickListener();
        this.mTxtCuname.setOnClickListener(onClick);
        this.findViewById(R.id.Base_Return).setOnClickListener(onClick);
        this.findViewById(R.id.Base_Action).setOnClickListener(onClick);
        this.findViewById(R.id.Btn_Query).setOnClickListener(onClick);
        this.findViewById(R.id.Base_Photo).setOnClickListener(onClick);
        ruleView.findViewById(R.id.Pop_Rule_Close).setOnClickListener(onClick);
        tbl.setOnItemClickListener((parent, view, position, id) -> selRule(view));
        // Only the search action runs a scan; other actions return true and are consumed.
        this.mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });
        // Each entry gives header text, map key and width; the keys must match those in task rows
        // and in rows added after a save.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {
            {
                this.add(new String[]{"货位", "pos", "90"});
                this.add(new String[]{"托码", "cbno", "180"});
                this.add(new String[]{"订单号", "odno", "120"});
                this.add(new String[]{"供应商", "spname", "90"});
                this.add(new String[]{"扫描时间", "time", "60"});
            }
        }).show();
        mTagInfo = new ViewTag(mContext.findViewById(R.id.Pd_Info));
    }

    /**
     * odno picks the order whose confirmed/expected counts are shown, and an unknown or empty odno
     * shows "-". Example: ods {OD1=3}, sos {OD1=1}, updateStats("OD1") shows "1 / 3". The input
     * box is emptied for the next scan.
     */
    private void updateStats(String odno) {
        mTxtStats.setText(String.format("已扫描:%s/%s托", pks.size(), bescan));
        mTxtOds.setText(String.format("%s / %s", sos.size(), ods.size()));
        mTxtSns.setText(String.format("%s / %s", sos.containsKey(odno) ? sos.get(odno) : "-", ods.containsKey(odno) ? ods.get(odno) : "-"));
        mEdtBarcode.setText("");
    }

    /**
     * Returns its argument so callers can put the same text in a toast in one expression.
     */
    private String setStats(String msg) {
        mTxtTip.setText(msg);
        return msg;
    }

    /**
     * Resets to no task. A new serialNo is drawn for later saves, and strPcid is emptied so the
     * next save sends ttid and cuid again.
     */
    private void clear() {
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        mTagInfo.fill();
        serialNo = LocalSys.createSn();
        pks.clear();
        ods.clear();
        sos.clear();
        strPcid = "";
        strCuid = "";
        strTtid = "";
        mRuleAdapter.clear();
        mTxtCuname.setText("选择排班");
        mTxtCarno.setText("");
        mTxtDriver.setText("");
        mTxtSns.setText("- / -");
        mTxtOds.setText("- / -");
        bescan = 0;
        setStats("");
        updateStats("");
    }

    /**
     * Skipped while any pallet is recorded; the reply is handled under request code 300.
     */
    private void loadOpts() {
        if (pks.size() > 0) return;
        LocalSys.showWaitingDialog(mContext, "正在载入扫码规则...");
        ThreadPool.execute(new ThreadPost(this, "DzQpIn/sopts", new HashMap<String, String>(), 300));
    }

    /**
     * Whatever is in the barcode box is sent as the carno filter.
     */
    private void loadRule() {
        mRuleAdapter.clear();
        LocalSys.showWaitingDialog(mContext, "正在加载车辆排班...");
        ThreadPool.execute(new ThreadPost(this, "DzQpOut/sel", new HashMap<String, String>() {
            {
                this.put("carno", mEdtBarcode.getText().toString());
            }
        }, RULE_OUTBOUND));
    }

    /**
     * Drops the current task first, then loads the picked schedule by the id in its Rule_bid view.
     * An empty id leaves no task loaded.
     */
    private void selRule(View view) {
        clear();
        strTtid = ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString();
        if (!TextUtils.isEmpty(strTtid)) queryNo("ttid", strTtid);
        this.hidePop();
    }

    /**
     * With no task, a code not matching barRegx is looked up as a task number and a matching one
     * as a pallet code, whose reply loads its task. With a task loaded, a non-matching code is
     * rejected, a code already in pks is rejected as a duplicate, and any other is saved.
     */
    private void scanHandler(String cbno) {
        setStats("");
        if (TextUtils.isEmpty(cbno)) {
            return;
        } else {
            setStats(String.format("扫描条码：%s", cbno));
        }
        if (!this.barRegx.matcher(cbno).matches()) {
            if (TextUtils.isEmpty(strTtid)) {
                queryNo("ttno", cbno);
            } else
                ToolToast.error(mContext, setStats("非法的托码"), 2000).show();
        } else if (pks.containsKey(cbno)) {
            ToolToast.error(mContext, setStats("重复扫描"), 2000).show();
        } else if (TextUtils.isEmpty(strTtid))
            queryNo("cbno", cbno);
        else
            saveSn(cbno, false);
    }

    /**
     * Every lookup (ttid, ttno or cbno) uses one endpoint and request code; only the key sent
     * differs.
     */
    private void queryNo(String name, String value) {
        LocalSys.showWaitingDialog(mContext, "正在查询...");
        ThreadPool.execute(new ThreadPost(this, "DzQpOut/ttno", new HashMap<String, String>() {
            {
                this.put(name, value);
            }
        }, RULE_QUERYNO));
    }

    /**
     * canOut skips the order check. A code containing none of the task's order numbers asks for
     * confirmation first, and confirming calls this again with canOut true.
     */
    private void saveSn(String cbno, boolean canOut) {
        if (!canOut && !chkOds(cbno)) {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.cancel();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    saveSn(cbno, true);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示")
                    .setMessage("此订单并不包含在当前出库任务中，\n确定要将当前订单出库？")
                    .setIcon(R.drawable.icon_logo);
            // The positive button is labelled cancel and only closes; the negative button is
            // labelled confirm and proceeds.
            builder.setPositiveButton("取消", listener).setNegativeButton("确定", listener).create().show();
            return;
        }
        // The code is marked pending before the request, so scanning it again while the request
        // runs is caught as a duplicate.
        if (!pks.containsKey(cbno)) pks.put(cbno, 1);
        final HashMap<String, String> maps = new HashMap<String, String>() {
            {
                this.put("sn", serialNo);
                this.put("pcid", strPcid);
                this.put("cbno", cbno);
            }
        };
        // Until the first save succeeds, the server has no pcid to match, so the task id and cuid
        // go along.
        if (TextUtils.isEmpty(strPcid)) {
            maps.put("ttid", strTtid);
            maps.put("cuid", strCuid);
        }
        ThreadPool.execute(new ThreadPost(this, "DzQpOut/save", maps, DATA_UPLOAD));
    }

    /**
     * Drops every pending code (value 1) and keeps confirmed ones (2); the iterator allows removal
     * during the walk.
     */
    private void cleanSn() {
        Iterator<Map.Entry<String, Integer>> iter = pks.entrySet().iterator();
        while (iter.hasNext()) {
            if (iter.next().getValue() == 1) {
                iter.remove();
            }
        }
    }

    /**
     * Substring test: a code belongs to the task when it contains any order number in ods, e.g.
     * order OD17 matches code OD17-003. With ods empty it returns false.
     */
    private boolean chkOds(String cbno) {
        for (String odno : ods.keySet()) {
            if (cbno.contains(odno)) return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        this.endTask(9, false);
    }

    /**
     * Once leaving is allowed, ntype picks the action: 9 finishes, 1 clears the task, 2 reloads
     * schedules. While fewer codes are in pks than bescan expects, a dialog asks first. Example:
     * bescan 5 and pks holding 3 shows it. Confirming repeats the call with isForced true. Pending
     * codes count toward pks.
     */
    public void endTask(int ntype, boolean isForced) {
        if (!isForced && (bescan > 0 && pks.size() < bescan)) {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.cancel();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    endTask(ntype, true);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示")
                    .setMessage("当前任务尚未完成，\n确定要退出？")
                    .setIcon(R.drawable.icon_logo);
            builder.setPositiveButton("取消", listener).setNegativeButton("确定", listener).create().show();
        } else if (ntype == 9) {
            finish();
        } else if (ntype == 1) {
            this.clear();
        } else if (ntype == 2) {
            this.loadRule();
        }
    }

    @Override
    public void onScanSuccess(String cbno) {
        this.scanHandler(cbno);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // Every reply comes through here, so the waiting dialog is hidden first whatever the
        // request code.
        LocalSys.hideWaitingDialog();
        JSONObject json = (JSONObject) msg.obj;
        String info = json.getString("info");
        switch (msg.what) {
            case RULE_OUTBOUND: {//sel
                // The popup is opened only when popup is null; otherwise the list is refreshed in
                // place.
                if (popup == null) this.showPop(this.mTxtCuname, this.mViewRule);
                if (json.getInteger("status") == 1) {
                    mRuleAdapter.setData(json.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, (TextUtils.isEmpty(info) ? "没有符合条件的数据" : info), 2000).show();
                }
            }
            break;
            case 300: {//opts
                if (json.getInteger("status") == 1) {
                    JSONObject dt = json.getJSONObject("data");
                    // This cuid is emptied again by clear, which selRule and a loaded task both
                    // call.
                    strCuid = dt.getString("cuid");
                    try {
                        // If compiling fails, the previous pattern stays in use, which starts as
                        // ".+" and accepts any non-empty code.
                        barRegx = Pattern.compile(dt.getString("regex"));
                    } catch (Exception e) {
                        setStats("扫码规则配置有问题，请联系系统管理员");
                        ToolToast.error(mContext, "扫码规则配置有问题，请联系系统管理员", 3000).show();
                    }
                } else {
                    ToolToast.info(mContext, (TextUtils.isEmpty(info) ? "加载扫描规则失败" : info), 2000).show();
                }
            }
            break;
            case RULE_QUERYNO: {//ttno
                if (json.getInteger("status") == 1) {
                    // Discards the previous task and its recorded pallets before the new task is
                    // filled in.
                    clear();
                    JSONObject dt = json.getJSONObject("data");
                    JSONArray tds = dt.getJSONArray("list");
                    bescan = 0;
                    strTtid = dt.getString("ttid");
                    mTxtCarno.setText(dt.getString("carno"));
                    mTxtDriver.setText(dt.getString("driver"));
                    // Rows are added from last to first. Each row counts one pallet toward bescan
                    // and one toward its order in ods. Example: rows OD1, OD1, OD2 give ods
                    // {OD1=2, OD2=1} and bescan 3.
                    for (int i = tds.size() - 1; i >= 0; i--) {
                        JSONObject jo = tds.getJSONObject(i);
                        String odn = jo.getString("odno");
                        ods.put(odn, ods.containsKey(odn) ? LocalSys.IntVal(ods.get(odn)) + 1 : 1);
                        this.mTableView.add(wd.toMap(jo));
                        bescan++;
                    }
                    mTableView.notifyDataSetChanged();
                    updateStats("");
                    // Present when the task was found through a pallet code. That pallet is saved
                    // at once with canOut true, since the task was looked up from it.
                    if (dt.containsKey("cbno")) {
                        saveSn(dt.getString("cbno"), true);
                    }
                } else {
                    ToolToast.error(mContext, (TextUtils.isEmpty(info) ? "加载扫描任务失败" : info), 3000).show();
                }
            }
            break;
            case DATA_EXSAVE: {
                // A failure shows a toast only when the server sends info.
                if (json.getInteger("status") == 1) {
                    setStats(TextUtils.isEmpty(info) ? "保存成功" : info);
                } else if (!TextUtils.isEmpty(info))
                    ToolToast.error(mContext, setStats(info), 3000).show();
            }
            break;
            case DATA_UPLOAD: {//save
                if (json.getInteger("status") == 1) {
                    final JSONObject savd = json.getJSONObject("data");
                    final String odn = savd.getString("odno");
                    final String cbn = savd.getString("cbno");
                    final String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                    // Later saves send this pcid instead of ttid and cuid.
                    strPcid = savd.getString("pcid");
                    // sos is empty until the first confirmed save of a task, so onScanStart runs
                    // once per task here.
                    if (sos.size() == 0) onScanStart();
                    // Keyed by the code the server returns, which moves it from pending to
                    // confirmed.
                    pks.put(cbn, 2);
                    sos.put(odn, sos.containsKey(odn) ? LocalSys.IntVal(sos.get(odn)) + 1 : 1);
                    boolean newSn = true;
                    // Searches from the bottom for the saved code's row and, when found, colours
                    // it and stamps the time.
                    for (int i = mTableView.getCount() - 1; i >= 0; i--) {
                        if (cbn.equals(mTableView.getValue(i, "cbno"))) {
                            this.mTableView.setColor(i, R.color.blue);
                            this.mTableView.setValue(i, "time", time);
                            newSn = false;
                            break;
                        }
                    }
                    // A pallet outside the task list gets a new row with position "-". It raises
                    // bescan and its order's count in ods so the totals stay in step.
                    if (newSn) {
                        bescan++;
                        ods.put(odn, ods.containsKey(odn) ? LocalSys.IntVal(ods.get(odn)) + 1 : 1);
                        mTableView.add(new HashMap<String, String>() {
                            {
                                this.put("cbno", cbn);
                                this.put("time", time);
                                this.put("pos", "-");
                                this.put("odno", odn);
                                this.put("spname", savd.getString("spname"));
                            }
                        });
                        mTableView.setColor(mTableView.getCount() - 1, R.color.blue);
                    }
                    mTagInfo.fill(savd);
                    mTableView.notifyDataSetChanged();
                    updateStats(odn);
                    setStats(TextUtils.isEmpty(info) ? String.format("成功扫描：%s", cbn) : info);
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    // On failure every pending code is dropped so it can be scanned again;
                    // confirmed codes stay.
                    cleanSn();
                    if (!TextUtils.isEmpty(info)) ToolToast.error(mContext, setStats(info), 3000).show();
                }
            }
            break;
        }
    }

    /**
     * Routes each button to its action: camera scan, close via endTask(9), restart via endTask(1),
     * reopen schedules via endTask(2), close the popup, or run the typed code through scanHandler.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.Base_Photo) {
                QpOutActivity.this.scanByCamera();
            } else if (id == R.id.Base_Return) {
                QpOutActivity.this.onClose();
            } else if (id == R.id.Base_Action) {
                QpOutActivity.this.endTask(1, false);
            } else if (id == R.id.Txt_Cuname) {
                QpOutActivity.this.endTask(2, false);
            } else if (id == R.id.Pop_Rule_Close) {
                QpOutActivity.this.hidePop();
            } else if (id == R.id.Btn_Query) {
                QpOutActivity.this.scanHandler(QpOutActivity.this.mEdtBarcode.getText().toString());
            }
        }
    }
}
