/*
 * Runs a two-step warehouse move: on tab 0 goods are taken down from a scanned source location, on
 * tab 1 they are put onto a scanned target location, and the move is uploaded once both sides
 * total the same piece count. A customer picked from a server list (loadRule, then selRule) must
 * be set before scanning. Scanning a source location fetches its products into ulPks, and each
 * product scan goes through wd.ParseCode and a remote query before addPd records it. addPd keeps
 * take-down rows in mTableView and put-away lines in upData, linked by a batch key of pid,
 * capacity, lot and date, while pkBuff holds what is still to be put away. Edits to the product
 * fields run updScan, which takes the last add back out and adds it again with the new values.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MoveActivity extends BaseActivity {

    private TextView mTxtStats;
    private TextView mTxtCuname;
    private TabLayout mTabType;
    private TextView  mTxtTip;
    private TextView  mTxtUplocal;
    private TextView  mTxtUnlocal;
    private EditText  mEdtBarcode;

    private View mViewRule;
    private View mViewPdls;
    private JsonArrayAdapter mRuleAdapter;
    private JsonArrayAdapter mPdlsAdapter;

    /**
     * Scanned location codes, index 0 the source and index 1 the target; an empty string means
     * none yet, and addPd refuses that tab until one is scanned.
     */
    private final String[]               posCode  = {"", ""};
    private final String                 sChar    = "·";
    private final String                 pkFmt    = "%s!%s!%s!%s";
    private final String[]               strTips  = {"下架", "上架"};
    /**
     * Totals per tab in pieces: a line with capacity 24 and mount 2 adds 48, and a line with no
     * capacity adds just its mount; upload needs both totals non-zero and equal.
     */
    private final int[]                  scnCount = {0, 0};
    /**
     * Box counts per tab; only lines with a capacity add to them.
     */
    private final int[]                  scnBoxes = {0, 0};
    /**
     * One serial map per tab, handed to wd by scanHandler before each parse so the two tabs keep
     * their serials apart.
     */
    private final List<HashMap<String, String>> snBuff = Arrays.asList(new HashMap<>(), new HashMap<>());
    /**
     * Put-away lines in scan order, indexed through upPks; each entry is the scanned record
     * itself.
     */
    private final ArrayList<HashMap<String, String>> upData = new ArrayList<>();
    /**
     * Per batch key, the mount taken down minus the mount put away; tab 1 may not take a batch
     * below zero.
     */
    private final HashMap<String , Integer>          pkBuff = new HashMap<>();
    /**
     * Batches found on the current source location, keyed like addPd's pkey; filled from
     * CODE_LOCAL and listed by loadPdls.
     */
    private final HashMap<String , HashMap<String, String>> ulPks = new HashMap<>();
    /**
     * Batch key plus "·" plus source location, mapped to its row in mTableView so repeat scans add
     * to one row.
     */
    private final HashMap<String , Integer>  unPks = new HashMap<>();
    /**
     * Batch key plus "·" plus target location, mapped to an index in upData.
     */
    private final HashMap<String , Integer>  upPks = new HashMap<>();
    /**
     * Batch key to every table row holding that batch, over all source locations; the put-away
     * step walks these rows in order.
     */
    private final HashMap<String , ArrayList<Integer>> pks   = new HashMap<>();
    /**
     * Tags whose empty field updScan leaves out, so clearing mount or capacity keeps the record's
     * last value.
     */
    private final List<String> mtags = Arrays.asList("mount", "capacity");

    /**
     * Holds wd's scan mode while it is switched to 3 for a location query. It is restored in the
     * CODE_LOCAL/CODE_LOCALN replies.
     */
    private int _stp = 0;              // 转换扫码模式
    /**
     * Set by fillPd; updScan takes this record back out before adding the edited one, and a mount
     * of 0 marks it as no longer counted.
     */
    private HashMap<String, String> lastSpd;  // 最后一个扫描成功的产品
    /**
     * Needed because every setText fires the text watchers, which would otherwise call updScan
     * once per field.
     */
    private boolean sysup = false;     // 是否系统填充产品名称

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_move);
        initView();
        setTitle("移库作业", true, "上传数据");
        // Every tagged view under Pd_Info; each tag names the record key the view shows.
        this.mTagViews = getTagViews(findViewById(R.id.Pd_Info));

        for (int i = 0; i < mTagViews.size(); i++) {

            View v = mTagViews.get(i);

            // Only editable fields react, so any change the user types is replayed through
            // updScan.
            if (v instanceof EditText) {
                ((EditText) v).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    @Override
                    public void afterTextChanged(Editable s) { updScan(); }
                });
            }
        }

        // Opens the customer list at once, since no scan is accepted before a customer is chosen.
        loadRule();
    }

    private void initView() {
        mViewRule = View.inflate(mContext, R.layout.pop_custom, null);
        mViewPdls = View.inflate(mContext, R.layout.pop_product, null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTabType = findViewById(R.id.Tab_Type);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtUplocal = findViewById(R.id.Edt_Uplocal);
        mTxtUnlocal = findViewById(R.id.Edt_Unlocal);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        // Both popups use the same list and close ids inside their own layouts, so one listener
        // closes either.
        ListView ruleList = mViewRule.findViewById(R.id.Pop_Rule_List);
        ListView pdlsList = mViewPdls.findViewById(R.id.Pop_Rule_List);

        this.mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_custom);
        this.mPdlsAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_product);
        ruleList.setAdapter(this.mRuleAdapter);
        pdlsList.setAdapter(this.mPdlsAdapter);
        mRuleAdapter.setRefresh(true);
        mPdlsAdapter.setRefresh(true);

        final OnClickListener mClick = new OnClickListener();
        mTxtCuname.setOnClickListener(mClick);
        findViewById(R.id.Base_Return).setOnClickListener(mClick);
        findViewById(R.id.Base_Action).setOnClickListener(mClick);
        findViewById(R.id.Btn_Query).setOnClickListener(mClick);
        findViewById(R.id.Base_Photo).setOnClickListener(mClick);
        findViewById(R.id.Sel_Name).setOnClickListener(mClick);
        findViewById(R.id.Sel_Lotno).setOnClickListener(mClick);
        findViewById(R.id.Sel_Mdate).setOnClickListener(mClick);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(mClick);
        mViewPdls.findViewById(R.id.Pop_Rule_Close).setOnClickListener(mClick);

        ruleList.setOnItemClickListener((p, v, i, s) -> selRule(v));
        pdlsList.setOnItemClickListener((p, v, i, s) -> selPdls(v));
        // Only the search key starts a scan; other editor actions are consumed and do nothing.
        mEdtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return true;
            scanHandler(v.getText().toString());
            return false;
        });

        // Switching tabs blanks the fields and drops lastSpd, so an edit cannot reach a record
        // from the other tab.
        mTabType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) { fillPd(null); }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Each column gives a header and the record key it reads; beupm is the part of that row
        // still waiting to be put away.
        this.createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            add(new String[] { "下架货位", "location", "90" });
            add(new String[] { "下架数", "mount", "45" });
            add(new String[] { "待上架", "beupm", "45" });
            add(new String[] { "容数", "capacity", "30" });
            add(new String[] { "品名", "name", "150" });
            add(new String[] { "编码", "pdno", "150" });
            add(new String[] { "代码", "code", "120" });
            add(new String[] { "批号", "lotno", "150" });
            add(new String[] { "生产日期", "mdate", "80" });
            add(new String[] { "规格", "spec", "100" });
            add(new String[] { "产品条码", "barcode", "120" });
        }}).show();
    }

    /**
     * 设置扫描状态
     */
    private void updateStats() {
        mTxtStats.setText(String.format("上架/下架:%s/%s", scnCount[1], scnCount[0]));
        // Clearing the input readies it for the next scan; addPd calls this after every change.
        mEdtBarcode.setText("");
    }

    /**
     * 设置扫描信息
     */
    private String setStats(String msg) {
        mTxtTip.setText(msg);
        return msg;
    }

    /**
     * 清空数据
     */
    private void clear() {
        LocalSys.hideWaitingDialog();
        fillPd(null);
        mTxtUplocal.setText("");
        mTxtUnlocal.setText("");
        posCode[0] = "";
        posCode[1] = "";
        // Only the scan state is reset here; ulPks keeps the batches of the last source location.
        pks.clear();
        unPks.clear();
        upPks.clear();
        upData.clear();
        snBuff.get(0).clear();
        snBuff.get(1).clear();
        mTableView.clear();
        scnBoxes[0] = 0;
        scnBoxes[1] = 0;
        scnCount[0] = 0;
        scnCount[1] = 0;
        scn = 0;
        // A fresh serial for the next upload.
        serialNo = LocalSys.createSn();
        mRuleAdapter.clear();
        setStats("");
        // Back to the take-down tab; if this changes the tab, its listener blanks the fields
        // again.
        mTabType.getTabAt(0).select();
        updateStats();
    }

    ///< -------------------------- 品    名 ----------------------------------------------->
    /**
     * 加载可选择的产品信息
     * @param type 选择维度[0.名称|1.批号或日期]
     */
    private void loadPdls(final int type) {

        // Without a customer there is nothing to list.
        if (wd.getCuid() == 0) return;
        JSONArray fvs = new JSONArray();
        boolean bypid = type == 1;
        String  atpid = "0";   // 当前选中的产品编码

        // 如果是查询批号或日期,则只列出当前产品
        if (bypid && lastSpd != null)
            atpid = LocalSys.HtVal(lastSpd, "pid", "0");

        // Each row carries pk so selPdls can find the batch, and pid, which is "0" for a name pick
        // and the current product's pid for a lot or date pick; the fifth column shows
        // capacity×pallet, e.g. "24×3".
        for (String pk : ulPks.keySet()) {
            final String pid = atpid;
            final HashMap<String, String> pd = ulPks.get(pk);
            if (bypid && !pid.equals(pd.get("pid"))) continue;
            fvs.add(new JSONArray() {{
                add(pk);
                add(pid);
                add(pd.get("name"));
                add(pd.get("mdate"));
                add(String.format("%s×%s", LocalSys.HtVal(pd, "capacity", "1"), pd.get("pallet")));
                add(pd.get("pdno"));
                add(pd.get("lotno"));
                add(pd.get("spec"));
            }});
        }

        showPop(mTxtCuname, mViewPdls);
        mPdlsAdapter.setData(fvs);
        mPdlsAdapter.notifyDataSetChanged();
    }

    /**
     * 选择产品
     * @param v 点击的View
     */
    private void selPdls(View v) {
        String pk  = ((TextView)v.findViewById(R.id.Rule_pk)).getText().toString();
        String pid = ((TextView)v.findViewById(R.id.Rule_pid)).getText().toString();
        hidePop();

        if (!ulPks.containsKey(pk)) return;
        HashMap<String, String> pd = new HashMap<>(ulPks.get(pk));
        // A name pick adds one unit of the chosen batch on the current tab, from a copy so ulPks
        // keeps its own mount.
        if (TextUtils.equals(pid, "0")) {
            pd.put("mount", "1");
            addPd(mTabType.getSelectedTabPosition(), pd, false);

        } else { // 只填充除件数外的产品信息
            // A lot or date pick rewrites every field but mount, then one updScan takes the last
            // add back out and adds it again with these values.
            sysup = true;
            for (int i = 0; i < mTagViews.size(); i++) {
                View tv = mTagViews.get(i);
                String key = tv.getTag().toString();
                if (!TextUtils.equals("mount", key) && tv instanceof TextView && pd.containsKey(key))
                    ((TextView)tv).setText(LocalSys.HtVal(pd, key));
            }
            sysup = false;
            updScan();
        }
    }

    ///< -------------------------- 移 库 模 式 ----------------------------------------------->
    /**
     * 加载可选择的扫描单规则
     * 如果扫描未完成,则禁止切换规则
     */
    private void loadRule() {
        // Once anything is taken down the customer stays fixed until clear resets scn.
        if (scn > 0) return;
        this.mRuleAdapter.clear();
        LocalSys.showWaitingDialog(mContext, "正在加载客户信息，请稍候...");
        // Tagged RULE_CUSTOM, the case in onPostSuccess that fills the customer list.
        ThreadPool.execute(new ThreadPost(this, "WmsMove/custom", new HashMap<String, String>(), RULE_CUSTOM));
    }

    /**
     * 跟着规则写入客户数据
     * @param v 点击View
     */
    private void selRule(View v) {
        // All scan data is cleared first, so a new customer starts an empty move.
        clear();
        wd.Init();
        // Rule_cuid must hold a number, or parseInt throws.
        wd.setCuid(Integer.parseInt(((TextView)v.findViewById(R.id.Rule_cuid)).getText().toString()));
        wd.SetScanRule(((TextView)v.findViewById(R.id.Rule_opts)).getText().toString());
        mTxtCuname.setText(((TextView)v.findViewById(R.id.Rule_cuname)).getText().toString());
        hidePop();
    }

    ///< -------------------------- 填    充 -------------------------------------->
    /**
     * 填充产品信息
     * @param hs 产品数据
     */
    private void fillPd(HashMap<String, String> hs) {
        // lastSpd is set before the checks, so a null input forgets the last product, and an _upd
        // record replaces it without touching the fields.
        lastSpd = hs;
        if (hs == null) hs = new HashMap<>();
        // Records from updScan carry _upd; their values are already in the fields the user is
        // editing.
        if (hs.containsKey("_upd")) return;
        // cdno shows pdno, with code passed as the fallback.
        hs.put("cdno", LocalSys.HtVal(hs, "pdno", LocalSys.HtVal(hs, "code")));
        sysup = true;

        for (int i = 0; i < mTagViews.size(); i++) {
            View v = mTagViews.get(i);
            String key = v.getTag().toString();
            if (v instanceof TextView)
                ((TextView)v).setText(LocalSys.HtVal(hs, key));
        }

        sysup = false;
    }

    ///< -------------------------- 扫    描 -------------------------------------->
    /**
     * 添加产品到相应的列表
     * @param tabp 当前激活的Tab项  0下架  1上架
     * @param hs   要添加的产品信息
     * @param undo 是否撤销操作
     * @return 返回当前操作状态 true成功  false失败
     */
    private boolean addPd(int tabp, HashMap<String, String> hs, boolean undo) {

        if (posCode[tabp].equals("")) {
            ToolToast.error(mContext, setStats("请先扫描货位！"), 3000).show();
            return false;
        }
        if (!hs.containsKey("mount")) hs.put("mount", "1");
        int stp = LocalSys.IntVal(hs.get("_stp"));
        int cap = LocalSys.IntVal(LocalSys.HtVal(hs, "capacity", "0"));
        // Undo negates the amount, so the same steps below take the quantity back out.
        int amt = LocalSys.IntVal(LocalSys.HtVal(hs, "mount", "1")) * (undo ? -1 : 1);
        String lot = LocalSys.HtVal(hs, "lotno", "");
        String msd = LocalSys.HtVal(hs, "mdate", "");
        // The batch key is pid!capacity!lotno!mdate, e.g. "12!24!A1!" with no date. It reads mdate
        // as yyyy-MM-dd where it can, as addLocaPd does, so the reformatted record finds it again.
        String pkey = String.format(pkFmt, hs.get("pid"), cap, lot, ymd(msd));

        // 格式化日期
        if (hs.containsKey("mdate")) {
            // The stored date is rewritten as yyyy-MM-dd when it can be read, matching the date in
            // pkey.
            Date md = Time.strtotime(hs.get("mdate"));
            if (md != null)
                hs.put("mdate", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(md));
        }

        // 开始处理下架数据
        if (tabp == 0 || stp > 0) {

            // On tab 1 this block runs only when stp > 0, which scanHandler refuses on tab 0 as
            // box or pallet codes; such scans are taken down and put away at once and skip the
            // check against the source location's batches.
            if (stp == 0 && !ulPks.containsKey(pkey)) {
                ToolToast.error(mContext, setStats("当前产品批次不在下架库位上！"), 3000).show();
                return false;
            }

            // 如果货位和批次都相同，则积累数量
            String ukey = String.format("%s%s%s", pkey, sChar, posCode[0]);
            if (unPks.containsKey(ukey)) {
                int id = LocalSys.IntVal(unPks.get(ukey));
                // beupm grows with mount, since the added units are not yet put away.
                mTableView.setValue(id, "mount",  String.valueOf(LocalSys.IntVal(mTableView.getValue(id, "mount")) + amt));
                mTableView.setValue(id, "beupm",  String.valueOf(LocalSys.IntVal(mTableView.getValue(id, "beupm")) + amt));
                mTableView.setColor(id, R.color.tab_text_normal);

            } else {
                // A new row: its index goes into pks for the put-away walk and into unPks for
                // later repeats.
                int id = mTableView.getCount();
                if (pks.containsKey(pkey)) {
                    pks.get(pkey).add(id);
                } else {
                    pks.put(pkey, new ArrayList<Integer>(){{ add(id); }});
                }
                unPks.put(ukey, mTableView.getCount());
                hs.put("mount",String.valueOf(amt));
                hs.put("beupm", String.valueOf(amt));
                hs.put("location", posCode[0]);
                mTableView.add(new HashMap<>(hs));
            }

            // pkBuff counts in mount units, not pieces.
            pkBuff.put(pkey,
                    pkBuff.containsKey(pkey) ? pkBuff.get(pkey) + amt : amt
            ); // 下架货品库存

            // E.g. capacity 24 and amt 2 add 48 pieces and 2 boxes; with no capacity, amt 2 adds 2
            // pieces and no boxes.
            scnCount[0] += cap > 0 ? cap * amt : amt;
            scnBoxes[0] += cap > 0 ? amt : 0;
            // The first take-down starts the scan session; scn then follows the take-down total,
            // which also locks the customer in loadRule.
            if (scn == 0) onScanStart();
            scn = scnCount[0];
        }

        // 开始处理上架数据
        if (tabp == 1) {

            // The batch must have been taken down in this session, and no more than what is
            // pending may go up: 5 taken down and 3 put away leave 2, so a scan of 3 is refused.
            if (!pkBuff.containsKey(pkey)) {
                ToolToast.error(mContext, setStats("上架货物尚未下架！"), 3000).show();
                return false;
            }
            int remain = pkBuff.get(pkey) - amt;
            if (remain < 0) {
                ToolToast.error(mContext, setStats("上架货物件数超过下架数！"), 3000).show();
                return false;
            }
            // Repeats at the same target location add to one upData line; a new line stores the
            // record itself, not a copy.
            String ukey = String.format("%s%s%s", pkey, sChar, posCode[1]);
            if (upPks.containsKey(ukey)) {
                int id = upPks.get(ukey);
                int yq = LocalSys.IntVal(upData.get(id).get("mount"));
                upData.get(id).put("mount", String.valueOf(yq + amt));
            } else {
                upPks.put(ukey, upData.size());
                hs.put("location", posCode[1]);
                upData.add(hs);
            }

            pkBuff.put(pkey, remain);
            scnCount[1] += cap > 0 ? cap * amt : amt;
            scnBoxes[1] += cap > 0 ? amt : 0;

            // Spreads the amount over this batch's take-down rows in order: with beupm 3 and 5 and
            // amt 4, the first row gives 3 and turns active at 0, the second gives 1 and keeps 4.
            for (int i : pks.get(pkey)) {
                HashMap<String, String> mPd = mTableView.getItem(i);
                int pmount =   LocalSys.IntVal(mPd.get("beupm"));
                int umount =   LocalSys.IntVal(mPd.get("mount"));
                if ((undo && pmount >= umount) || (!undo && pmount <= 0)) continue;
                // On undo amt is negative and rows that gave nothing are skipped; max takes the
                // smaller give-back, e.g. mount 5, beupm 2, amt -4: max(-3, -4) = -3, beupm
                // returns to 5 and -1 moves to the next row.
                int mupmount = undo ? Math.max(pmount - umount, amt) : Math.min(pmount, amt);
                mTableView.setValue(i, "beupm", String.valueOf(pmount - mupmount));
                mTableView.setColor(i, LocalSys.IntVal(mTableView.getValue(i, "beupm")) == 0 ?
                        R.color.tab_text_active : R.color.tab_text_normal);
                amt -= mupmount;
            }
        }

        // 刷新表格及扫描状态
        mTableView.notifyDataSetChanged();
        updateStats();
        setStats(String.format("%s%s件,最后扫描:%s", strTips[tabp], scnCount[tabp], wd.getBAR()));
        // Only a real add becomes the shown product; _x records its tab so updScan and CODE_NONEPD
        // can check it.
        if (!undo) { hs.put("_x", String.valueOf(tabp)); fillPd(hs); wd.AddSerial(); }
        ToolBeep.play(mContext, R.raw.success, false);
        return true;
    }

    /**
     * 扫描逻辑处理
     * @param mCode 扫描到的字符串
     */
    private void scanHandler(String mCode) {
        if (TextUtils.isEmpty(mCode)) return;
        if (wd.getCuid() == 0) {
            ToolToast.error(mContext, "请先选择客户", 3000).show(); return;
        }

        final int tabp = mTabType.getSelectedTabPosition();
        // A location barcode only sets that tab's location.
        if (LocalSys.IsPos(mCode)) { setLocal(tabp, mCode); return; }
        // The tab's serial map is handed over only when wd holds a different map object.
        if (snBuff.get(tabp) != wd.getSN()) wd.setSN(snBuff.get(tabp));
        HashMap<String, String> hs = wd.ParseCode(mCode);

        if (hs == null) {
            ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "无法识别的条码" : wd.error, 3000).show(); return;

        } else if (tabp == 0 && wd.getSTP() > 0) {
            // A scan mode above zero is refused here; such codes are scanned on tab 1, where addPd
            // takes them down and puts them away in one step.
            ToolToast.error(mContext, "箱码或托码无需下架，\n请直接进行上架扫描即可", 3000).show(); return;
        }
        // _x and _stp go with the record so the reply handlers and addPd know its tab and mode.
        hs.put("_x", String.valueOf(tabp));
        hs.put("_stp", String.valueOf(wd.getSTP()));
        LocalSys.showWaitingDialog(mContext, "正在远程查询产品...");
        threadGetPds(hs);
    }

    /**
     * 设置扫描货位
     * @param tabp 当前激活的Tab项  0下架  1上架
     * @param bcd  扫描到的货位条码
     */
    private void setLocal(int tabp, String bcd) {

        // Rescanning the current source location changes nothing, so its batches and query stay; a
        // target location is always reset, even when rescanned.
        if ((tabp > 1) || (tabp == 0 && bcd.equals(posCode[tabp])))
            { setStats(""); return; }
        posCode[tabp] = bcd;

        // 如果是下架, 并且没有扫描模式,则查询货位上产品
        if (wd.getSTP() == 0 && tabp == 0) {
            // The old location's batches are dropped and the new ones fetched with the mode held
            // at 3; CODE_LOCAL or CODE_LOCALN puts _stp back.
            ulPks.clear();
            HashMap<String, String> lc = new HashMap<String, String>(){{
                put("location", bcd);
            }};
            _stp = wd.getSTP(); wd.setSTP(3);  // 查询下架库位上的产品
            threadGetPds(lc, CODE_LOCAL, CODE_LOCALN);
        }

        if (tabp == 0) mTxtUnlocal.setText(bcd);
        // Clearing upPks makes later scans start new upData lines, even at a location scanned
        // before, since its keys carry the location.
        if (tabp == 1) { mTxtUplocal.setText(bcd); upPks.clear(); }
        mEdtBarcode.setText("");
        // The form is blanked and lastSpd dropped, so an edit cannot change a line from the
        // previous location.
        fillPd(null);
        setStats(String.format("扫描%s货位：%s", strTips[tabp], bcd));
        ToolBeep.play(mContext, R.raw.beep, false);
    }

    /**
     * 扫描数量或其他编辑值框的数据更改时调用
     * 需要验证是否当前扫描模式，如果不是则需要先手动更改
     * 切换到当前模式下处理操作
     */
    private void updScan() {
        // Skips the code's own fills and the case with no product shown.
        if (this.sysup || this.lastSpd == null) return;
        final int tabp = mTabType.getSelectedTabPosition();

        // 先验证是否当前扫描模式
        if (tabp != LocalSys.IntVal(this.lastSpd.get("_x"))) {
            // The shown product must belong to the current tab, since the undo and the new add
            // both go to that tab.
            ToolToast.error(mContext, String.format("请切换到%s再进行操作", tabp == 0 ? "上架" : "下架"), 3000).show(); return;
        }

        HashMap<String, String> owd = new HashMap<>();
        for (int i = 0; i < mTagViews.size(); i++) {
            View v = mTagViews.get(i);
            if (v instanceof EditText) {
                String tag = v.getTag().toString(),
                      val = ((TextView)v).getText().toString();
                // An empty mount or capacity field is left out, so the record keeps its value; any
                // other field, even empty, overrides.
                if (val.length() > 0 || !mtags.contains(tag)) owd.put(tag, val);
            }
        }

        if (owd.size() > 0) {
            HashMap<String, String> hs = new HashMap<>(this.lastSpd);
            hs.putAll(owd);

            // 先验证是否符合数量判断
            if (LocalSys.IntVal(LocalSys.HtVal(hs, "mount", "0")) <= 0) {
                ToolToast.warning(mContext, setStats("件数必须大于零"), 2000).show(); return;
            }

            // When the last record still counts (mount above zero) it is first taken back out,
            // e.g. mount 2 edited to 3 removes 2 then adds 3; if that undo fails nothing changes.
            if (LocalSys.IntVal(this.lastSpd.get("mount")) <= 0 || addPd(tabp, this.lastSpd, true)) {
                // _upd keeps fillPd from rewriting the fields being edited; a failed add sets the
                // old mount to 0, so the next edit adds without another undo.
                hs.put("_upd", "1"); // 更新数据标识
                if (!addPd(tabp, hs, false)) {
                    this.lastSpd.put("mount", "0");
                }
            }
        }
    }

    /**
     * 汇总下架货位上的产品
     * @param mp 货位上的产品
     */
    private void addLocaPd(HashMap<String, String> mp) {
        // Same key layout as addPd's pkey, date normalised, so scans find these batches; a repeat
        // sums its mount into the first map kept, which is the server record itself.
        String okey = String.format(pkFmt, mp.get("pid"), mp.get("capacity"), mp.get("lotno"), ymd(mp.get("mdate")));
        if (!ulPks.containsKey(okey)) {
            ulPks.put(okey, mp);
        } else {
            int pmt = LocalSys.IntVal(ulPks.get(okey).get("mount"));
            int nmt = LocalSys.IntVal(mp.get("mount"));
            ulPks.get(okey).put("mount", String.valueOf(pmt + nmt));
        }
    }

    /** A date text as yyyy-MM-dd, or as it is when it can't be read. */
    private String ymd(String text) {
        Date md = Time.strtotime(text);
        return md == null ? text : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(md);
    }

    ///< ---------------------------上传数据-------------------------------->
    private void upload(int tabp) {
        // Nothing taken down, or take-down and put-away piece totals that differ, blocks the
        // upload.
        if (scnCount[0] == 0)
            { ToolToast.error(mContext, setStats("请先扫描产品"), 3000).show(); return; }
        if (scnCount[0] != scnCount[1])
            { ToolToast.error(mContext, setStats("货物还没有全部上架完，无法上传"), 3000).show(); return; }

        final JSONArray jarr = new JSONArray();
        // Take-down rows go first as negative mounts, e.g. mount 3 is sent as "-3", then put-away
        // lines as positive ones; each entry is location, pid, mount, capacity, lot, date, and
        // both lists are read last to first.
        for (int i = mTableView.getCount() - 1; i >= 0; i--) {
            HashMap<String, String> ht = mTableView.getItem(i);
            jarr.add(new JSONArray() {{
                add(LocalSys.HtVal(ht, "location"));
                add(LocalSys.HtVal(ht, "pid"));
                add(String.format("-%s", ht.get("mount")));
                add(LocalSys.HtVal(ht, "capacity"));
                add(LocalSys.HtVal(ht, "lotno"));
                add(LocalSys.HtVal(ht, "mdate"));
            }});
        }
        for (int i = upData.size() - 1; i >= 0; i--) {
            HashMap<String, String> ht = upData.get(i);
            jarr.add(new JSONArray() {{
                add(LocalSys.HtVal(ht, "location"));
                add(LocalSys.HtVal(ht, "pid"));
                add(LocalSys.HtVal(ht, "mount"));
                add(LocalSys.HtVal(ht, "capacity"));
                add(LocalSys.HtVal(ht, "lotno"));
                add(LocalSys.HtVal(ht, "mdate"));
            }});
        }

        // Posted to WmsMove and answered as DATA_UPLOAD; sn is the serial made by clear.
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("cuid", String.valueOf(wd.getCuid()));
            put("stime", String.valueOf(startTime));
            put("sn", serialNo);
            put("d", jarr.toString());
            put("pk", wd.getEncodeBox());
            put("pa", wd.getEncodePallet());
        }};

        LocalSys.showWaitingDialog(mContext, "请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(this, "WmsMove", params, DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String result) {
        scanHandler(result);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // Every reply first closes the waiting dialog.
        LocalSys.hideWaitingDialog();
        JSONObject fjo;
        switch (msg.what) {
            case DATA_UPLOAD: fjo = (JSONObject)msg.obj;
                // Status 2 means the move is done: the data is cleared and the customer list
                // reopened for the next move.
                if (fjo.getInteger("status") == 2) {
                    ToolToast.success(mContext, "成功执行移库作业！\n扫描数据已清空！", 3000).show();
                    clear();
                    loadRule();
                } else if (fjo.getInteger("status") == 1) {
                    // Status 1 offers to clear; the button labelled confirm is set as the negative
                    // button, so BUTTON_NEGATIVE clears and the other only closes the dialog.
                    DialogInterface.OnClickListener dialogOnclicListener = (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_NEGATIVE) { clear(); loadRule(); }
                    };
                    AlertDialog.Builder alerDialog = new AlertDialog.Builder(this);
                    alerDialog.setTitle("提示")
                            .setNegativeButton("确定", dialogOnclicListener)
                            .setPositiveButton("取消", dialogOnclicListener);
                    alerDialog.setMessage(String.format("%s\n需要清空已上传的数据吗？",
                                    fjo.getString("info").isEmpty() ? "数据上传成功，但移库失败" : fjo.getString("info")))
                            .create().show();

                    ToolBeep.play(mContext, R.raw.failure, false);

                } else if (!fjo.getString("info").isEmpty()) {
                    // Any other status only shows its info text, if there is one.
                    ToolToast.error(mContext, "操作失败："+fjo.getString("info"), 3000).show();
                }
                break;

            case RULE_CUSTOM: // 客户加载
                // The list popup opens only when no popup is showing.
                if (popup == null) showPop(mTxtCuname, mViewRule);
                fjo = (JSONObject)msg.obj;
                if (fjo.getInteger("status") == 1) {
                    mRuleAdapter.setData(fjo.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else ToolToast.info(mContext, fjo.getString("info").isEmpty() ? "没有数据" : fjo.getString("info"), 2000).show();
                break;

            case CODE_NONEPD: // 添加产品
                final HashMap<String, String> ohs = (HashMap<String, String>)msg.obj;
                int tabp = LocalSys.IntVal(ohs.get("_x"));
                // The reply must belong to the product now shown on the same tab; otherwise it
                // shows wd.error and stops.
                if (lastSpd == null || tabp != LocalSys.IntVal(lastSpd.get("_x"))) {
                    ToolToast.error(mContext, wd.error, 3000).show(); return;
                }
                // Fills the fields the reply carries without firing updScan per field, then one
                // updScan replays the product with them.
                sysup = true;
                for (int i = 0; i < mTagViews.size(); i++) {
                    View v = mTagViews.get(i);
                    String tag = v.getTag().toString();
                    if (ohs.containsKey(tag)) {
                        ((TextView)v).setText(ohs.get(tag));
                    }
                }
                sysup = false;
                updScan();
                break;

            case CODE_HANDLE: ArrayList<HashMap<String, String>> pds = (ArrayList<HashMap<String, String>>)msg.obj;
                      // Records may carry different tabs; a missing location stops the rest,
                      // silently on tab 1 when IsUsePosTip is "1".
                      if (pds == null)
                          { ToolToast.error(mContext, TextUtils.isEmpty(wd.error) ? "扫描失败" : wd.error, 3000).show(); return; }
                      for (int i = 0; i < pds.size(); i++) {
                          HashMap<String, String> pd = pds.get(i);
                          int tab = LocalSys.IntVal(pd.get("_x"));
                          if (posCode[tab].equals("")) {
                              if (tab == 1 && LocalSys.IsUsePosTip.equals("1")) return;
                              ToolToast.error(mContext, setStats("请先扫描货位！"), 3000).show(); return;
                          }
                          addPd(tab, pd, false);
                      }
                      break;

            case CODE_LOCAL: // 查询成功
                // The scan mode is restored before anything else, here and in CODE_LOCALN.
                wd.setSTP(_stp);
                if (msg.obj == null) { ToolToast.error(mContext, setStats("货位上没有产品"), 3000).show(); return; }
                ArrayList<HashMap<String, String>> pas = (ArrayList<HashMap<String, String>>)msg.obj;
                for (int i = 0; i < pas.size(); i++) {
                    HashMap<String, String> pd = pas.get(i);
                    // Each record splits into full boxes and a rest: mount 50 at capacity 24 keeps
                    // capacity 24 with pallet 2, plus a copy with capacity 2 and pallet 1;
                    // capacity 0 counts as 1, so every unit is full.
                    int amt = LocalSys.IntVal(pd.get("mount"));
                    int box = Math.max(LocalSys.IntVal(pd.get("capacity")), 1);
                    int pal = amt / box;
                    if (pal > 0) { pd.put("pallet", String.valueOf(pal)); addLocaPd(pd); }
                    int pnm = amt % box;
                    if (pnm > 0) { addLocaPd(new HashMap<String, String>(pd) {{ put("capacity", String.valueOf(pnm)); put("pallet", "1"); }}); }
                }
                break;

            case CODE_LOCALN: wd.setSTP(_stp);
                      ToolToast.error(mContext, setStats("货位上没有产品"), 3000).show();
                      break;
        }
    }

    /**
     * Routes every button of the screen and both popups; Sel_Lotno and Sel_Mdate both list only
     * the current product's batches.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.Base_Photo) {
                scanByCamera();
            } else if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Base_Action) {
                upload(0);
            } else if (id == R.id.Txt_Cuname) {
                loadRule();
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (id == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            } else if (id == R.id.Sel_Name) {
                loadPdls(0);
            } else if (id == R.id.Sel_Lotno || id == R.id.Sel_Mdate) {
                loadPdls(1);
            }
        }
    }
}
