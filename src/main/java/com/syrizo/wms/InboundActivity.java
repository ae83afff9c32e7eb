/*
 * Runs a warehouse inbound scanning screen: the user picks an inbound document, order or customer
 * from a popup, scans product barcodes into a table, then scans a location (or an AGV point) to
 * place the unplaced rows, and finally uploads the table. Scans flow through scanHandler, which
 * dispatches to document lookup, AGV, location or product parsing, and server replies all return
 * through onPostSuccess keyed by request code. The table, the per-scan history alHis, the scan
 * count scn and the extras tracker wmExtras are kept in step by addPd, popHis, setLocal and clear.
 * A customer must be selected (wd cuid non-zero) before product scans are accepted, and every
 * scanned row must be placed before upload.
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
import com.google.android.material.tabs.TabLayout;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.Time;
import com.syrizo.utils.WmData;
import com.syrizo.utils.WmExtras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class InboundActivity extends BaseActivity {
    private WmExtras wmExtras;
    private TextView mTxtSbno;
    private TextView mTxtBno;
    private TextView mTxtCuname;
    private TextView mTxtLocal;
    private TextView mTxtStats;
    private TabLayout mTabRule;
    private JsonArrayAdapter mRuleAdapter;
    private View mViewRule;
    private EditText mEdtBarcode;
    /**
     * Quantity fields whose empty text is ignored in updScan, so clearing them does not overwrite
     * the stored mount or capacity with an empty value.
     */
    private final List<String> mtags = Arrays.asList("mount", "capacity");
    /**
     * Keys that must all match between the last table row and a new scan for the two to be merged
     * into one row, and for popHis to accept undoing a scan.
     */
    private final String[] uniks = new String[]{
            "pid",
            "mdate",
            "lotno",
            "capacity"
    };
    /**
     * Each scan added since the last location assignment, newest last; setLocal empties it, so it
     * only ever describes rows that have no location yet.
     */
    private final ArrayList<HashMap<String, String>> alHis = new ArrayList<>();
    /**
     * Holds the ids and labels of the chosen rule until the RULE_INBOUND reply copies them into wd
     * and the header views.
     */
    private HashMap<String, String> ruleCache = new HashMap<>();
    /**
     * 1, 2 or 3 according to the selected popup tab, 0 for an unknown title; selRule and queryNo
     * decide from it which ids are sent.
     */
    private int ruleType=0;
    /**
     * True while code fills the product fields, so the text watchers do not mistake programmatic
     * setText for a user edit.
     */
    private boolean sysup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound);

        initView();
        wmExtras = new WmExtras(mContext, WmExtras.OPTYPE_IN);

        wd.setOp(WmData.OPTYPE_IN);
        setTitle("入库扫描", true, "上传数据");

        // Each EditText under Pd_Info gets a watcher that re-applies the last scan with only that
        // field changed, letting the user correct a value after scanning.
        mTagViews = getTagViews(findViewById(R.id.Pd_Info));
        for (int i = 0; i < mTagViews.size(); i++) {
            View tv = mTagViews.get(i);
            if (tv instanceof EditText) {
                ((EditText) tv).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updScan(new ArrayList<View>() {{
                            add(tv);
                        }});
                    }
                });
            }
        }

        // Without a selected customer no product can be scanned, so the rule popup is loaded right
        // away.
        if (wd.getCuid() == 0) {
            loadRule();
        }
    }

    private void initView() {
        // The popup view is inflated once and reused for every rule list shown by showPop.
        mViewRule = View.inflate(mContext, R.layout.pop_inbound, null);

        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtBno = findViewById(R.id.Txt_Bno);
        mTxtSbno = findViewById(R.id.Txt_Sbno);
        mTxtLocal = findViewById(R.id.Edt_Location);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请输入条码或库位");
        mTabRule = mViewRule.findViewById(R.id.Tab_Rule);
        ListView mLsvRule = mViewRule.findViewById(R.id.Pop_Rule_List);
        mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_inbound);
        mLsvRule.setAdapter(mRuleAdapter);
        mRuleAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();

        mTxtCuname.setOnClickListener(listener);
        mTxtStats.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Btn_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);

        mLsvRule.setOnItemClickListener((parent, view, position, id) -> selRule(view));
        // Only the search action on the keyboard submits the typed text as a scan.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });
        // Switching tabs reloads the list for the new rule type; loadRule reads the selected tab
        // to decide which.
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

        // Each entry is header text, row map key and column width; the keys are the ones addPd,
        // setLocal and upload read back from the table.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            add(new String[]{"货位", "location", "90"});
            add(new String[]{"件数", "mount", "39"});
            add(new String[]{"容数", "capacity", "35"});
            add(new String[]{"品名", "name", "150"});
            add(new String[]{"编码", "pdno", "150"});
            add(new String[]{"代码", "code", "120"});
            add(new String[]{"批号", "lotno", "150"});
            add(new String[]{"生产日期", "mdate", "80"});
            add(new String[]{"规格", "spec", "100"});
            add(new String[]{"箱码", "pkbar", "120"});
            add(new String[]{"托码", "pabar", "100"});
            add(new String[]{"产品条码", "barcode", "120"});
        }}).show();
    }

    /**
     * Also empties the barcode field, so every path that changes the counts leaves it ready for
     * the next entry.
     */
    private void updateStats() {
        mTxtStats.setText(String.format("已扫描%s件,%s项", scn, mTableView.getCount()));
        mEdtBarcode.setText("");
    }

    /**
     * Resets all scan state to an empty document and draws a fresh serial number, so a later
     * upload is sent under a new sn.
     */
    private void clear() {
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        alHis.clear();
        mTxtLocal.setText("");
        mTxtBno.setText("");
        mTxtSbno.setText("");
        scn = 0;
        fillPd(null);
        serialNo = LocalSys.createSn();
        updateStats();
        mRuleAdapter.clear();
        wmExtras.clear();
    }

    /**
     * The selected tab title is mapped to a rule type, e.g. the second title gives 2; a title not
     * in the map gives 0. The reply arrives under RULE_CUSTOM.
     */
    private void loadRule() {
        mRuleAdapter.clear();
        final HashMap<String, Integer> hmtp = new HashMap<String, Integer>() {{
            put("入库单", 1);
            put("入库订单", 2);
            put("客户", 3);
        }};
        int idx = mTabRule.getSelectedTabPosition();
        TabLayout.Tab tab = mTabRule.getTabAt(idx);
        final String title = String.valueOf(tab == null ? "" : tab.getText());
        ruleType = hmtp.containsKey(title) ? hmtp.get(title) : 0;

        LocalSys.showWaitingDialog(mContext, String.format("正在加载%s...", title));
        ThreadPool.execute(new ThreadPost(this, "WmsIn/sel", new HashMap<String, String>() {{
            put("ot", String.valueOf(ruleType));
        }}, RULE_CUSTOM));
    }

    /**
     * For type 1 the row's bid is stored as wiid and oid is 0; for type 2 it is stored as oid and
     * wiid is 0; for type 3 both are 0 and bno and sbno are empty.
     */
    private void selRule(final View view) {
        ruleCache.put("cuid", ((TextView) view.findViewById(R.id.Rule_cuid)).getText().toString());
        ruleCache.put("wiid", ruleType == 1 ? ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString() : "0");
        ruleCache.put("oid", ruleType == 2 ? ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString() : "0");
        ruleCache.put("bno", ruleType < 3 ? ((TextView) view.findViewById(R.id.Rule_bno)).getText().toString() : "");
        ruleCache.put("sbno", ruleType < 3 ? ((TextView) view.findViewById(R.id.Rule_sbno)).getText().toString() : "");
        ruleCache.put("cuname", ((TextView) view.findViewById(R.id.Rule_cuname)).getText().toString());
        LocalSys.showWaitingDialog(mContext, "正在加载扫描信息...");
        ThreadPool.execute(new ThreadPost(this, "WmsIn/scan", new HashMap<String, String>() {{
            put("cuid", ((TextView) view.findViewById(R.id.Rule_cuid)).getText().toString());
            put("bid", ((TextView) view.findViewById(R.id.Rule_bid)).getText().toString());
            put("ot", String.valueOf(ruleType));
        }}, RULE_INBOUND));
    }

    /**
     * A null map blanks every tagged view; sysup stays set during the loop so the watchers added
     * in onCreate do not call updScan.
     */
    private void fillPd(HashMap<String, String> ht) {
        if (ht == null) ht = new HashMap<>();
        sysup = true;
        for (int i = 0; i < mTagViews.size(); i++) {
            View tv = mTagViews.get(i);
            String tag = tv.getTag().toString();
            if (tv instanceof TextView) {
                ((TextView) tv).setText(LocalSys.HtVal(ht, tag));
            }
        }
        sysup = false;
    }

    /**
     * Rejects a product whose dates fail the shelf-life rule, then either adds its mount to the
     * last row or appends a new unplaced row, recording the scan in alHis.
     */
    private void addPd(HashMap<String, String> ht) {
        if (ht == null || ht.size() == 0) return;

        boolean canMerge = true;
        // Rejected when mdate minus now is less than limitdin minus validday days. Example:
        // limitdin 30 and validday 365 give -335 days, so a product made more than 335 days ago is
        // refused; limitdin 0 disables the check.
        if (ht.containsKey("mdate") && ht.containsKey("limitdin") && ht.containsKey("validday")) {
            Date data = Time.strtotime(ht.get("mdate"));
            long horizon = LocalSys.IntVal(ht.get("validday"));
            long limitdin = LocalSys.IntVal(ht.get("limitdin"));

            if (limitdin > 0 && data != null && (data.getTime() - System.currentTimeMillis()) < (limitdin - horizon) * 86400L * 1000L) {
                ToolToast.error(mContext, String.format("有效期少于%s天，禁止入库", limitdin), 3000).show();

                fillPd(null);
                return;
            }
        }

        int idx = mTableView.getCount() - 1;
        // With no pending history the last row has already been placed, so a new scan always
        // starts a new row instead of adding to a placed one.
        if (idx < 0 || alHis.size() == 0) {
            canMerge = false;
        }
        if (canMerge) {
            HashMap<String, String> ht_old = mTableView.getItem(idx);
            for (String fld : uniks) {
                String val1 = LocalSys.HtVal(ht_old, fld);
                String val2 = LocalSys.HtVal(ht, fld);
                if (!canMerge || !TextUtils.equals(val1, val2)) {
                    canMerge = false;
                }
            }
        }
        // A missing mount counts as one piece.
        int mount = LocalSys.IntVal(LocalSys.HtVal(ht, "mount", "1"));
        ht.put("mount", String.valueOf(mount));

        // Merge example: last row mount 3, new scan mount 2, all uniks equal, so the row shows 5
        // while alHis keeps the scan of 2 for undo.
        if (canMerge) {
            int smount = LocalSys.IntVal(mTableView.getValue(idx, "mount"));
            mTableView.setValue(idx, "mount", String.valueOf(smount + mount));
        } else {
            // hasset 0 marks the row as not yet placed; setLocal looks for it.
            ht.put("hasset", "0");
            mTableView.add(ht);
        }

        alHis.add(ht);
        mTableView.notifyDataSetChanged();
        // The first piece of a document triggers onScanStart before scn rises above zero.
        if (scn == 0) onScanStart();
        scn += mount;

        updateStats();
    }

    /**
     * Undoes the newest scan in alHis against the last table row and returns that scan, or null
     * when there is no history or the last row does not match it on every uniks field.
     */
    private HashMap<String, String> popHis() {
        final int idx = alHis.size() - 1;
        if (idx < 0) {
            return null;
        }
        final HashMap<String, String> ht = alHis.get(idx);

        final int last = mTableView.getCount() - 1;
        HashMap<String, String> ht_old = mTableView.getItem(last);
        for (String fld : uniks) {
            String val1 = LocalSys.HtVal(ht_old, fld);
            String val2 = LocalSys.HtVal(ht, fld);
            if (!TextUtils.equals(val1, val2)) {
                return null;
            }
        }
        int mount = LocalSys.IntVal(LocalSys.HtVal(ht, "mount", "1"));
        int smount = LocalSys.IntVal(mTableView.getValue(last, "mount"));
        // Example: row mount 5 and history entry 2 leave 3; an entry of 5 or more removes the row.
        if (mount >= smount) {
            mTableView.removeItem(last);
        } else {
            mTableView.setValue(last, "mount", String.valueOf(smount - mount));
        }
        alHis.remove(idx);
        mTableView.notifyDataSetChanged();
        scn -= mount;

        updateStats();

        return ht;
    }

    /**
     * Scanned or typed text is handled in this order: document lookup when no customer is selected
     * or the popup is open, then AGV points, then locations, then product codes.
     */
    private void scanHandler(String barText) {
        if (TextUtils.isEmpty(barText)) return;

        if (wd.getCuid() == 0 || popup != null) {
            queryNo(barText);
            return;
        }

        if (checkAgv(barText)) return;

        // Before placing rows, the last row must pass the extras check.
        if (LocalSys.IsPos(barText)) {
            if (!extraCheck()) return;

            mTxtLocal.setText(barText);
            setLocal();
        } else {
            // A failed parse shows wd.error when it holds text, otherwise a generic message.
            HashMap<String, String> ht = wd.ParseCode(barText);
            if (ht == null) {
                ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "无法识别的条码" : wd.error, 3000).show();
                return;
            }
            LocalSys.showWaitingDialog(mContext, "正在远程查询产品...");
            threadGetPds(ht);
        }
    }

    /**
     * Returns true whenever the text is an AGV point, even when nothing is sent, so scanHandler
     * stops there; a request is only sent when there are scans since the last placement.
     */
    private boolean checkAgv(final String barText) {
        if (LocalSys.AgvLocs.contains(barText)) {
            if (!extraCheck()) return true;

            if (alHis.size() == 0) {
                ToolToast.error(mContext, "请先扫描产品", 3000).show();
            } else {
                LocalSys.showWaitingDialog(mContext, "正在发送AGV指令...");
                ThreadPool.execute(new ThreadPost(this, "WmsAgv/locin", new HashMap<String, String>() {{
                    put("bar", barText);
                    put("sn", serialNo);
                }}, AGV_LOCAL));
            }

            return true;
        }

        return false;
    }

    /**
     * Validates the last table row with wmExtras, keyed by its index as text; an empty table
     * passes.
     */
    private boolean extraCheck() {
        int last = mTableView.getCount() - 1;
        if (last >= 0 && !wmExtras.check(String.valueOf(last), mTableView.getItem(last))) {
            ToolToast.error(mContext, wmExtras.error, 3000).show();
            return false;
        }
        return true;
    }

    /**
     * A parsed code with no pid inherits all fields of the last row, so wmExtras files it under
     * that row; messages are shown only in that case.
     */
    private void extraScan(HashMap<String, String> ht) {
        int idx = mTableView.getCount() - 1;
        int pid = LocalSys.IntVal(LocalSys.HtVal(ht, "pid"));
        if (pid == 0 && idx >= 0) {
            ht.putAll(mTableView.getItem(idx));
        }
        boolean isAdd = wmExtras.add(String.valueOf(idx), ht);
        if (pid == 0 && isAdd) {
            ToolToast.success(mContext, String.format("扫描%s", wmExtras.sbTip), 3000).show();
        } else if (pid == 0 && !isAdd && !TextUtils.isEmpty(wmExtras.error)) {
            ToolToast.error(mContext, wmExtras.error, 3000).show();
        }
    }

    /**
     * The raw text is always stored as iono, so the loop finds at least that key; keys are tried
     * in the listed order and the first present one is sent.
     */
    private void queryNo(String barText) {
        HashMap<String, String> ht = wd.ParseCode(barText);
        if (ht == null) ht = new HashMap<>();
        ht.put("iono", barText);

        final String[] keys = {"wono", "wmno", "sbno", "crno", "iono"};
        for (final String key : keys) {
            if (ht.containsKey(key)) {
                final String val = LocalSys.HtVal(ht, key);
                // wmno gives 2 and wono gives 1; other keys keep 2 if the current type is 2,
                // otherwise 1. Example: type 3 and only iono present gives 1.
                ruleType = key.equals("wmno") || (ruleType == 2 && !key.equals("wono")) ? 2 : 1;
                LocalSys.showWaitingDialog(mContext, "查询单据...");
                ThreadPool.execute(new ThreadPost(this, "WmsIn/wmno", new HashMap<String, String>() {{
                    put(key, val);
                    put("ot", String.valueOf(ruleType));
                }}, RULE_INBOUND));
                break;
            }
        }
    }

    /**
     * Walks back from the last row and gives the location to each row until one already has hasset
     * 1. Example: rows 0 and 1 placed, rows 2 and 3 not: rows 3 and 2 get the location and the
     * walk stops at row 1.
     */
    private void setLocal() {
        final String local = mTxtLocal.getText().toString();
        boolean sux = false;

        for (int i = mTableView.getCount() - 1; i >= 0; i--) {
            String hasset = mTableView.getValue(i, "hasset");
            if (hasset.equals("1")) break;
            sux = true;

            mTableView.setValue(i, "hasset", "1");
            mTableView.setValue(i, "location", local);
            mTableView.setColor(i, R.color.tab_text_active);
        }

        if (sux) {
            fillPd(null);
            mEdtBarcode.setText("");
            mTableView.notifyDataSetChanged();
            // Placed rows can no longer be undone or merged, so the history is dropped.
            alHis.clear();
            ToolBeep.play(mContext, R.raw.beep, false);
        } else {
            ToolToast.error(mContext, "请先扫描产品", 3000).show();
        }
    }

    /**
     * Replaces the newest scan with one carrying the edited field values; a resulting mount of 0
     * or less just removes it.
     */
    private void updScan(ArrayList<View> views) {
        // Ignores programmatic fills and edits made when no scan is pending.
        if (sysup || alHis.size() == 0) return;

        HashMap<String, String> ht = new HashMap<>();
        for (int i = 0; i < views.size(); i++) {
            final View tv = views.get(i);
            if (tv instanceof EditText) {
                final String tag = tv.getTag().toString();
                final String val = ((TextView) tv).getText().toString();
                // An empty mount or capacity is skipped, while other tags are copied even when
                // empty.
                if (val.length() > 0 || !mtags.contains(tag)) {
                    ht.put(tag, val);
                }
            }
        }

        if (ht.size() > 0) {
            HashMap<String, String> ht_val = popHis();
            if (ht_val == null) {
                ToolToast.error(mContext, "调整扫描信息失败", 3000).show();
                return;
            }
            // popHis has already taken the old scan out of the table and scn, so addPd re-adds it
            // with the new values as if freshly scanned.
            ht_val.putAll(ht);
            boolean isUpd = LocalSys.IntVal(LocalSys.HtVal(ht_val, "mount")) > 0;
            if (isUpd) {
                addPd(ht_val);
            } else {
                fillPd(null);
            }
        }
    }

    /**
     * force performs the undo at once; otherwise the user is asked first and, after confirming,
     * this runs again with force set.
     */
    private void unscan(boolean force) {
        if (scn == 0) return;

        if (force) {
            // The row index is captured before popHis; if the row is still there afterwards its
            // remaining mount is passed to wmExtras.sync, otherwise 0.
            final int idx = mTableView.getCount() - 1;
            HashMap<String, String> ht = popHis();

            if (ht == null) {
                ToolToast.error(mContext, "撤消扫描失败", 2000).show();
            } else {
                fillPd(null);
                // A scan that carried a serial has it released in wd, so the same serial can be
                // scanned again.
                if (ht.containsKey("serial")) {
                    wd.DelSerial(LocalSys.HtVal(ht, "serial"));
                }
                final int exist = mTableView.getCount() > idx ? LocalSys.IntVal(LocalSys.HtVal(mTableView.getItem(idx), "mount")) : 0;
                wmExtras.sync(String.valueOf(idx), exist);
                ToolToast.success(mContext, "成功撤消最后一次扫描").show();
            }
            return;
        }

        if (alHis.size() == 0) {
            ToolToast.warning(mContext, "无法撤消", 2000).show();
        } else {
            // The button labelled as confirmation is the negative one, and only it performs the
            // undo.
            final DialogInterface.OnClickListener ch = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        unscan(true);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    default:
                        break;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示")
                    .setNegativeButton("确定", ch)
                    .setPositiveButton("取消", ch);
            builder.setMessage("确定要撤消最后一次扫描？").create().show();
        }
    }

    /**
     * Upload needs at least one piece, a valid last row for the extras, and every row placed
     * (empty alHis).
     */
    private void upload() {
        if (scn == 0) {
            ToolToast.error(mContext, "请先扫描产品", 3000).show();
            return;
        }

        if (!extraCheck()) return;

        if (alHis.size() > 0) {
            ToolToast.error(mContext, "当前有货物尚未上架，禁止上传！", 3000).show();
            return;
        }

        final JSONArray jarr = new JSONArray();
        for (int i = 0; i < mTableView.getCount(); i++) {
            final HashMap<String, String> ht = mTableView.getItem(i);
            // Each row is sent as a positional array: pid, location, mount, capacity, lotno,
            // mdate, barcode, pkbar, pabar; the order must stay as is.
            jarr.add(new JSONArray() {{
                add(LocalSys.HtVal(ht, "pid"));
                add(LocalSys.HtVal(ht, "location"));
                add(LocalSys.HtVal(ht, "mount"));
                add(LocalSys.HtVal(ht, "capacity"));
                add(LocalSys.HtVal(ht, "lotno"));
                add(LocalSys.HtVal(ht, "mdate"));
                add(LocalSys.HtVal(ht, "barcode"));
                add(LocalSys.HtVal(ht, "pkbar"));
                add(LocalSys.HtVal(ht, "pabar"));
            }});
        }

        HashMap<String, String> params = new HashMap<String, String>() {{
            put("cuid", String.valueOf(wd.getCuid()));
            put("wiid", String.valueOf(wd.getWiid()));
            put("oid", String.valueOf(wd.getOid()));
            put("stime", String.valueOf(startTime));
            put("sn", serialNo);
            put("d", jarr.toString());
            put("ed", wmExtras.toJSON().toString());
            put("mk", "");
        }};

        LocalSys.showWaitingDialog(mContext, "请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(this, "WmsIn/save", params, DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String barText) {
        scanHandler(barText);
    }

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();

        // Every branch starts with the waiting dialog hidden, because each request shows one
        // before it starts.
        switch (msg.what) {
            case DATA_UPLOAD:
                final JSONObject jret = (JSONObject) msg.obj;
                // Status 2 is a completed inbound that clears everything and reloads rules; status
                // 1 asks the user whether to clear; any other value shows info or a generic error.
                if (jret.getInteger("status") == 2) {
                    ToolToast.success(mContext, "成功执行入库操作！\n扫描数据已清空！", 3000).show();
                    clear();
                    loadRule();
                } else if (jret.getInteger("status") == 1) {
                    final DialogInterface.OnClickListener oc = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                clear();
                                loadRule();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                            default:
                                break;
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示")
                            .setNegativeButton("确定", oc)
                            .setPositiveButton("取消", oc);

                    builder.setMessage(String.format("%s\n需要清空已上传的数据吗？", TextUtils.isEmpty(jret.getString("info")) ? "上传数据成功" : jret.getString("info"))).create().show();
                } else {
                    ToolToast.error(mContext, TextUtils.isEmpty(jret.getString("info")) ? "上传数据失败" : jret.getString("info"), 3000).show();
                }
                break;
            // Fills only the fields present in the reply under the sysup guard, then calls updScan
            // once with all tagged fields to re-apply the newest scan, and passes the reply to
            // extraScan.
            case CODE_NONEPD:
                final HashMap<String, String> ht = (HashMap<String, String>) msg.obj;
                sysup = true;
                for (int i = 0; i < mTagViews.size(); i++) {
                    View tv = mTagViews.get(i);
                    String tag = tv.getTag().toString();
                    if (ht.containsKey(tag)) {
                        ((TextView) tv).setText(ht.get(tag));
                    }
                }
                sysup = false;
                updScan(mTagViews);
                extraScan(ht);
                break;
            // Exactly one matching product is required; zero or several matches show the count and
            // nothing is added.
            case CODE_HANDLE:
                ArrayList<HashMap<String, String>> pds = (ArrayList<HashMap<String, String>>) msg.obj;
                if (pds == null) {
                    ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "扫描失败" : wd.error, 3000).show();
                } else if (pds.size() != 1) {
                    ToolToast.error(mContext, String.format("匹配到%s条产品信息", pds.size()), 3000).show();
                } else if (extraCheck()) {
                    // The fields are filled before addPd adds the row, and sysup keeps that fill
                    // from triggering updScan.
                    fillPd(pds.get(0));
                    addPd(pds.get(0));
                    wd.AddSerial();

                    extraScan(pds.get(0));
                    ToolBeep.play(mContext, R.raw.success, false);
                }
                break;
            // The popup is shown beside the customer name whatever the status, so an empty list
            // can still be closed or the tab switched.
            case RULE_CUSTOM: {
                showPop(mTxtCuname, mViewRule);
                final JSONObject jo = (JSONObject) msg.obj;
                final String info = jo.getString("info");

                if (jo.getInteger("status") == 1) {
                    mRuleAdapter.setData(jo.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(info) ? "没有相应数据" : info, 2000).show();
                }
            }
            break;
            case RULE_INBOUND: {
                final JSONObject jo = (JSONObject) msg.obj;

                // Status 2 carries the rule details and product list nested under data; ruleCache
                // is replaced from info and data is overwritten with the list, so the code below
                // reads both reply shapes the same way.
                if (jo.getInteger("status") == 2) {
                    final JSONObject jobj = jo.getJSONObject("data");

                    ruleCache = wd.toMap(jobj.getJSONObject("info"), new HashMap<>());
                    jo.put("data", jobj.getJSONArray("list"));

                    hidePop();
                    ToolBeep.play(mContext, R.raw.success, false);
                }

                // Status 1 or 2 both load the products and switch the screen to the chosen rule;
                // anything below 1 shows an error and leaves the current state.
                if (jo.getInteger("status") < 1) {
                    ToolToast.error(mContext, TextUtils.isEmpty(jo.getString("info")) ? "加载扫描数据失败" : jo.getString("info"), 3000).show();
                } else {
                    final JSONArray list = jo.getJSONArray("data");
                    for (int i = 0; i < list.size(); i++) {
                        wd.AddPd(list.getJSONObject(i));
                    }

                    // clear runs before the ids are copied into wd, so the table and history of
                    // the previous document are discarded.
                    clear();
                    wd.Init();
                    wd.setCuid(LocalSys.IntVal(ruleCache.get("cuid")));
                    wd.setWiid(LocalSys.IntVal(ruleCache.get("wiid")));
                    wd.setOid(LocalSys.IntVal(ruleCache.get("oid")));
                    mTxtBno.setText(ruleCache.get("bno"));
                    mTxtSbno.setText(ruleCache.get("sbno"));
                    mTxtCuname.setText(ruleCache.get("cuname"));
                    wd.SetScanRule(jo.getString("info"));
                    hidePop();
                }
            }
            break;
            case AGV_LOCAL: {
                final JSONObject jo = (JSONObject) msg.obj;
                // On success the server's location is treated as if it had been scanned, placing
                // all unplaced rows.
                if (jo.getInteger("status") == 1) {
                    String loc = jo.getJSONObject("data").getString("loc");
                    mTxtLocal.setText(loc);
                    setLocal();
                } else {
                    ToolToast.error(mContext, TextUtils.isEmpty(jo.getString("info")) ? "AGV指令失败" : jo.getString("info"), 3000).show();
                }
            }
        }
    }

    /**
     * Routes taps on the header buttons, the stats text, the customer name and the popup close
     * button.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Base_Action) {
                upload();
            } else if (id == R.id.Base_Photo) {
                scanByCamera();
            } else if (id == R.id.Txt_Stats) {
                unscan(false);
            } else if (id == R.id.Txt_Cuname) {
                // The customer can only be changed while nothing is scanned, so a choice
                // mid-document cannot drop the scans.
                if (scn == 0) {
                    loadRule();
                }
            } else if (id == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            }
        }
    }
}
