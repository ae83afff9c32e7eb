/*
 * Runs the outbound picking screen for one order at a time. An order comes from a pop-up list or
 * from a scanned order number, and its lines fill the table with remaining units and boxes.
 * Location scans limit which rows later product scans can use. addPd moves quantities from the
 * remaining counts into scn, and upload posts the picked amounts. Every server call goes through
 * ThreadPool with a request code, and its reply comes back in onPostSuccess, which acts on that
 * code. AGV barcodes send fetch or return commands, and the result then sets the current location.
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
import com.syrizo.tools.ToolVibrate;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.WmExtras;

import java.util.ArrayList;
import java.util.HashMap;

public class OutboundActivity extends BaseActivity {

    private TextView mTxtStats;
    private TextView mTxtCuname;
    private EditText mEdtBarcode;
    private TextView mTxtBno;
    private TextView mTxtRec;
    private TextView mTxtTip;
    private EditText mEdtMk;
    private TextView mTxtLocal;

    private View mViewRule;
    private JsonArrayAdapter mRuleAdapter;

    /**
     * Location set by the last setLocal call. Empty means every table row is open to product
     * scans.
     */
    private String posCode = "";
    /**
     * Remaining units per pid, summed over all order lines with that pid. RULE_OUTBOUND fills it
     * and addPd subtracts each accepted scan, so a pid split over several locations has one shared
     * limit.
     */
    private final HashMap<String, Integer> pidBuff = new HashMap<>();
    /**
     * Fields from CODE_NONEPD replies waiting for a product. CODE_HANDLE copies them under each
     * product of its batch and then empties the map.
     */
    private final HashMap<String, String> ndtBuff = new HashMap<>();
    /**
     * pid to table row indexes at the current location, rebuilt by setLocal. Rows are added from
     * the last index down, so addPd tries higher rows first.
     */
    private final HashMap<String, ArrayList<Integer>> bufCode = new HashMap<>();
    /**
     * AGV barcode to location, kept while the server reports goods taken out (back 1). A second
     * scan of that barcode then asks whether to return them.
     */
    final HashMap<String, String> agvLocs = new HashMap<>();
    /**
     * The last product scan as given to addPd, including the "row" it took. Undo and count
     * corrections use it. clear, setLocal and a successful undo set it to null.
     */
    private HashMap<String, String> lastSpd;
    /**
     * Total units expected for the loaded order, the sum of every line's mount. scn is compared
     * against it for completion.
     */
    private int bescan = 0;
    /**
     * 0 when the order was picked from the list, 1 when it was found by number. renew reloads the
     * list only for 0.
     */
    private int wmtype = 1;
    /**
     * Bit flags. Bit 1 asks before a partial upload, bit 2 forbids a partial upload, and bit 4
     * uploads as soon as every unit is scanned and also skips the list on start.
     */
    private int ocheck = 0;

    private WmExtras we;
    /**
     * Row taken by the last accepted scan, checked by extraCheck before the next location, product
     * or upload. -1 means nothing is pending.
     */
    private int weIdx = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound);
        initView();
        we = new WmExtras(mContext, WmExtras.OPTYPE_OUT);
        setTitle("出库扫描", true, "上传数据");
        // An empty setting counts as 1. For example, "5" sets bits 1 and 4: confirm partial
        // uploads, auto-upload on completion, and no list at start.
        ocheck = TextUtils.isEmpty(LocalSys.OutCheck) ? 1 : Integer.parseInt(LocalSys.OutCheck);
        if (4 != (ocheck & 4)) loadRule();
    }

    private void initView() {
        mViewRule = View.inflate(mContext, R.layout.pop_outbound, null);
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtCuname = findViewById(R.id.Txt_Cuname);
        mTxtBno = findViewById(R.id.Txt_Bno);
        mTxtRec = findViewById(R.id.Txt_Rec);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mTxtLocal = findViewById(R.id.Edt_Location);
        mEdtMk = findViewById(R.id.Edt_Mk);
        mEdtBarcode = findViewById(R.id.Edt_Barcode);
        mEdtBarcode.setHint("请输入条码或库位");

        ListView listView = mViewRule.findViewById(R.id.Pop_Rule_List);
        // The adapter fills the pop-up list of orders, and a tap on an entry calls selRule with
        // the tapped item view.
        listView.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_outbound));
        mRuleAdapter.setRefresh(true);

        OnClickListener onClick = new OnClickListener();
        mTxtCuname.setOnClickListener(onClick);
        mTxtStats.setOnClickListener(onClick);
        findViewById(R.id.Base_Return).setOnClickListener(onClick);
        findViewById(R.id.Base_Action).setOnClickListener(onClick);
        findViewById(R.id.Btn_Query).setOnClickListener(onClick);
        findViewById(R.id.Base_Photo).setOnClickListener(onClick);
        mViewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(onClick);

        listView.setOnItemClickListener((parent, clicked, position, id) -> selRule(clicked));
        // Only the search action runs the scan and returns false. Every other editor action
        // returns true, which consumes it.
        mEdtBarcode.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(textView.getText().toString());
                return false;
            }

            return true;
        });

        // Each entry is a column label, the key read from the row map, and a width. "bescan" and
        // "bepall" show the units and boxes still to pick for that row.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            add(new String[]{"货位", "location", "90"});
            add(new String[]{"余件数", "bescan", "45"});
            add(new String[]{"余箱数", "bepall", "45"});
            add(new String[]{"品名", "name", "150"});
            add(new String[]{"产品编码", "pdno", "150"});
            add(new String[]{"件数", "mount", "39"});
            add(new String[]{"箱托", "pallet", "35"});
            add(new String[]{"产品代码", "code", "120"});
            add(new String[]{"批号", "lotno", "150"});
            add(new String[]{"生产日期", "mdate", "80"});
            add(new String[]{"规格", "spec", "100"});
            add(new String[]{"产品条码", "barcode", "120"});
        }}).show();

    }

    private void updateStats() {
        // scn is the picked unit count and bescan the expected total. Clearing the input here
        // readies it for the next scan after each change.
        mTxtStats.setText(String.format("已扫描:%s/%s", scn, bescan));
        mEdtBarcode.setText("");
    }

    /**
     * Returns its argument so a call can sit inside a toast call and show the same text in two
     * places.
     */
    private String setTip(String msg) {
        mTxtTip.setText(msg);
        return msg;
    }

    /**
     * Resets every per-order buffer and counter and starts a new serialNo. It does not reset wd,
     * wmtype or weIdx, so callers that switch orders also call wd.Init.
     */
    private void clear() {
        LocalSys.hideWaitingDialog();
        lastSpd = null;
        pidBuff.clear();
        ndtBuff.clear();
        bufCode.clear();
        agvLocs.clear();
        mTableView.clear();
        mTxtLocal.setText("");
        mEdtMk.setText("");
        posCode = "";
        scn = bescan = 0;
        serialNo = LocalSys.createSn();
        updateStats();
        mRuleAdapter.clear();
        we.clear();
    }

    /**
     * Runs after a finished upload. Only an order that was chosen from the list brings the list
     * back.
     */
    private void renew() {
        clear();
        wd.Init();
        if (wmtype == 0) loadRule();
    }

    private void loadRule() {
        // Once anything is scanned, a tap on the customer name no longer replaces the order. The
        // reply arrives as RULE_CUSTOM.
        if (scn > 0) return;
        mRuleAdapter.clear();
        LocalSys.showWaitingDialog(mContext, "正在加载出库单，请稍候...");
        ThreadPool.execute(new ThreadPost(this, "WmsOut/sel", new HashMap<String, String>(), RULE_CUSTOM));
    }

    /**
     * The customer id, order id, number, receiver and name are read from text views inside the
     * tapped list item, so the item layout must contain those ids.
     */
    private void selRule(View view) {
        clear();
        wd.Init();
        wd.setCuid(LocalSys.IntVal(((TextView) view.findViewById(R.id.Rule_cuid)).getText().toString()));
        wd.setWiid(LocalSys.IntVal(((TextView) view.findViewById(R.id.Rule_bid)).getText().toString()));
        mTxtBno.setText(((TextView) view.findViewById(R.id.Rule_bno)).getText().toString());
        mTxtRec.setText(((TextView) view.findViewById(R.id.Rule_rec)).getText().toString());
        mTxtCuname.setText(((TextView) view.findViewById(R.id.Rule_cuname)).getText().toString());
        hidePop();
        loadList(0);
    }

    private void loadList(int isSearch) {
        // The flag is kept in wmtype, and the order lines arrive as RULE_OUTBOUND for the order id
        // held in wd.
        wmtype = isSearch;
        LocalSys.showWaitingDialog(mContext, "正在加载出库明细...");
        ThreadPool.execute(new ThreadPost(this, "WmsOut/scan",
                new HashMap<String, String>() {{
                    put("id", String.format("%s", wd.getWiid()));
                }}, RULE_OUTBOUND));
    }

    /**
     * Returns true only when the scan was applied to one row. A negative mount applies an undo and
     * restores what a scan took.
     */
    private boolean addPd(HashMap<String, String> ht) {
        String pid = ht.get("pid");
        // capacity>0 则mount视为箱数
        int mount = LocalSys.IntVal(LocalSys.HtVal(ht, "mount", "1"));
        int capacity = LocalSys.IntVal(LocalSys.HtVal(ht, "capacity", "0"));
        // bepall keeps the box count before mount becomes units. For example, mount 2 with
        // capacity 12 gives bepall 2 and mount 24.
        int bepall = capacity > 0 ? mount : 0;
        // The map keeps the parsed count in boxes, not units, so an undo or correction that runs
        // addPd again multiplies by capacity again.
        ht.put("mount", String.valueOf(mount));
        if (capacity > 0) mount *= capacity;
        if (!pidBuff.containsKey(pid)) {
            ToolToast.error(mContext, setTip("扫描产品不是指定的出库产品"), 3000).show();
        } else if (LocalSys.IntVal(pidBuff.get(pid)) < mount) {
            ToolToast.error(mContext, setTip("扫描产品超过出库总数量"), 3000).show();
        } else if (bufCode.containsKey(pid)) {
            for (int i : bufCode.get(pid)) {
                HashMap<String, String> pd = mTableView.getItem(i);
                int besc = LocalSys.IntVal(pd.get("bescan"));
                int bepal = LocalSys.IntVal(pd.get("bepall"));
                // A scan goes whole into the first row at this location that still has enough left
                // and the same lot, if the scan carries a lot. It is never split across rows. An undo
                // (negative mount) goes back to the row its scan took, kept in "row".
                if (besc < mount || ht.containsKey("lotno") && !TextUtils.equals(ht.get("lotno"), pd.get("lotno"))) continue;
                if (mount < 0 && !String.valueOf(i).equals(ht.get("row"))) continue;
                if (scn == 0) onScanStart();
                scn += mount;
                mTableView.setValue(i, "bescan", String.valueOf(besc - mount));
                // Remaining boxes never go below 0. On undo a negative bepall adds boxes back, so
                // 3 - (-2) gives 5.
                mTableView.setValue(i, "bepall", String.valueOf(bepal < bepall ? 0 : bepal - bepall));
                setTip(String.format("合计%s件,最后扫描:%s", scn, wd.getSCB()));
                // besc equal to mount means this scan finished the row, which turns blue. besc 0
                // can only be reached by an undo reopening a finished row, so the normal color
                // comes back.
                if (besc == mount) {
                    mTableView.setColor(i, R.color.blue);
                } else if (besc == 0) {
                    mTableView.setColor(i, R.color.table_text);
                }

                mTableView.notifyDataSetChanged();
                updateStats();
                // For example, a row with bescan 10 and a scan of 4 leaves bescan 6, scn up by 4,
                // and pidBuff for that pid down by 4.
                pidBuff.put(pid, LocalSys.IntVal(pidBuff.get(pid)) - mount);
                weIdx = i;
                ht.put("row", String.valueOf(i));
                // mount 0 marks success for the check after the loop.
                mount = 0;
                break;
            }

            if (mount == 0) {
                ToolBeep.play(mContext, R.raw.success, false);
                return true;
            }

            // Reached when no row at this location fit, whether the cause was the lot or too few
            // remaining units there.
            ToolToast.error(mContext, setTip("当前产品的批次号不符要求"), 3000).show();
        } else {
            // The pid belongs to the order but has no row at the current location.
            ToolToast.error(mContext, setTip("当前扫描产品不符出库要求"), 3000).show();

        }

        return false;
    }

    private void scanHandler(String sCode) {
        mTxtTip.setText("");
        if (TextUtils.isEmpty(sCode)) return;
        // With no order loaded, or with the order list open, any code is treated as an order
        // number.
        if (wd.getWiid() == 0 || popup != null) {
            queryNo(sCode);
        } else if (!checkAgv(sCode)) {
            if (LocalSys.IsPos(sCode)) {
                // The last scanned row must pass its extra-data check before the location can
                // change.
                if (extraCheck())
                    setLocal(sCode);
            } else {
                HashMap<String, String> ht = wd.ParseCode(sCode);
                if (ht == null) {
                    ToolToast.error(mContext, setTip(TextUtils.isEmpty(wd.error) ? "无法识别的条码" : wd.error), 3000).show();
                } else {
                    LocalSys.showWaitingDialog(mContext, "查询产品...");
                    threadGetPds(ht);
                }
            }
        }
    }

    private boolean checkAgv(String bar) {
        // Codes outside LocalSys.AgvLocs return false so scanHandler goes on to treat them as a
        // location or product.
        if (!LocalSys.AgvLocs.contains(bar)) return false;
        if (agvLocs.containsKey(bar)) {
            ToolBeep.play(mContext, R.raw.beep, true);
            DialogInterface.OnClickListener onClick = (dialogInterface, which) -> {
                // The negative button is labelled yes. It sends a return command for the recorded
                // location with back set to 1.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    LocalSys.showWaitingDialog(mContext, "正在发送AGV回货指令...");
                    ThreadPool.execute(new ThreadPost(this, "WmsAgv/locout",
                            new HashMap<String, String>() {{
                                put("bar", bar);
                                put("loc", agvLocs.get(bar));
                                put("wiid", String.valueOf(wd.getWiid()));
                                put("back", "1");
                            }}, AGV_LOCAL));
                } else {
                    // Choosing no forgets the recorded location and calls this method again, which
                    // then takes the fetch path below.
                    agvLocs.remove(bar);
                    checkAgv(bar);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示").setNegativeButton("是", onClick).setPositiveButton("否", onClick);
            builder.setMessage("需要将剩余货物放回原处吗?\n是-放回，否-取新货").create().show();

            return true;
        }
        int qty = 0;
        String loc = "";
        // Walks rows from the last up. The first row not yet marked "agv" picks the location, and
        // then every later-visited row at that location adds its ordered mount to qty and is
        // marked, so each location is fetched once.
        for (int i = mTableView.getCount() - 1; i >= 0; i--) {
            HashMap<String, String> ht = mTableView.getItem(i);
            if (TextUtils.isEmpty(loc)) {
                if (!TextUtils.isEmpty(ht.get("agv"))) continue;
                loc = ht.get("location");
            }
            if (loc.equals(ht.get("location"))) {
                qty += LocalSys.IntVal(ht.get("mount"));
                mTableView.setValue(i, "agv", "1");
                mTableView.setColor(i, R.color.tab_text_marked);
            }
        }

        // Every row is already marked, so no command is sent. The method still returns true, so
        // the code is not handled as a location.
        if (TextUtils.isEmpty(loc)) {
            ToolToast.error(mContext, setTip("已经没有待取的货物了"), 3000).show();
        } else {
            mTableView.notifyDataSetChanged();
            LocalSys.showWaitingDialog(mContext, "正在发送AGV取货指令...");
            HashMap<String, String> args = new HashMap<>();
            args.put("bar", bar);
            args.put("loc", loc);
            args.put("qty", String.valueOf(qty));
            args.put("wiid", String.valueOf(wd.getWiid()));
            ThreadPool.execute(new ThreadPost(this, "WmsAgv/locout", args, AGV_LOCAL));
        }

        return true;
    }

    private boolean extraCheck() {
        // A failed check keeps weIdx, so the same row is checked again on the next attempt.
        if (weIdx >= 0) {
            if (!we.check(String.valueOf(weIdx), mTableView.getItem(weIdx))) {
                ToolToast.error(mContext, setTip(we.error), 3000).show();
                return false;
            }
        }
        weIdx = -1;

        return true;
    }

    private boolean extraScan(HashMap<String, String> params) {
        // pid 0 means the scan carries extra data rather than a product. It is merged with the
        // last scanned row's fields on a copy, so the caller's map is unchanged.
        int pid = LocalSys.IntVal(LocalSys.HtVal(params, "pid"));
        if (pid == 0 && weIdx >= 0) {
            params = new HashMap<>(params);
            params.putAll(mTableView.getItem(weIdx));
        }
        boolean res = we.add(String.valueOf(weIdx), params);
        // Returns true when the scan was extra data and was either stored or reported as an error.
        // Product scans still reach we.add, but this method returns false for them.
        if (pid == 0 && res) {
            ToolToast.success(mContext, setTip(String.format("扫描%s", we.sbTip)), 3000).show();
            return true;
        } else if (pid == 0 && !res && !TextUtils.isEmpty(we.error)) {
            ToolToast.error(mContext, setTip(we.error), 3000).show();
            return true;
        }

        return false;
    }

    private void queryNo(String sCode) {
        HashMap<String, String> params = wd.ParseCode(sCode);
        if (params == null) params = new HashMap<>();
        // The raw code is always stored as iono, so one request is always sent. A parsed wmno,
        // sbno or crno is tried first. For example, a parsed sbno is sent instead of the raw code.
        params.put("iono", sCode);
        for (String key : new String[]{"wmno", "sbno", "crno", "iono"}) {
            if (!params.containsKey(key)) continue;
            String val = LocalSys.HtVal(params, key);
            setTip(String.format("扫描单号%s", val));
            LocalSys.showWaitingDialog(mContext, "查询出库单...");
            ThreadPool.execute(new ThreadPost(this, "WmsOut/wmno",
                    new HashMap<String, String>() {{put(key, val);}}, RULE_QUERYNO));
            break;
        }
    }

    private void setLocal(String sCode) {
        bufCode.clear();
        posCode = sCode;
        // An empty code opens every row, as done right after the order lines load.
        boolean isAll = sCode.isEmpty();
        for (int i = mTableView.getCount() - 1; i >= 0; i--) {
            HashMap<String, String> pd = mTableView.getItem(i);
            if (isAll || posCode.equals(pd.get("location"))) {
                String pid = pd.get("pid");
                ArrayList<Integer> idx = bufCode.containsKey(pid) ? bufCode.get(pid) : new ArrayList<>();
                idx.add(i);
                bufCode.put(pid, idx);
            }
        }

        mTxtLocal.setText(posCode);
        // Forgetting the last scan stops an undo from reaching across a location change.
        lastSpd = null;
        if (!isAll) {
            mTxtTip.setText(String.format("扫描货位：%s", posCode));
            mEdtBarcode.setText("");
            ToolBeep.play(mContext, R.raw.beep, false);
        }
    }

    private void unscan(boolean revert) {
        // Nothing scanned means nothing to undo, so no dialog appears.
        if (scn == 0) return;
        if (revert) {
            // The undo replays addPd with a negated mount on the row the scan took. A negative mount
            // always passes the remaining-quantity checks, and it restores bescan, bepall, pidBuff
            // and scn. If the replay fails, the original mount is put back.
            int mount = LocalSys.IntVal(LocalSys.HtVal(lastSpd, "mount", "1"));
            lastSpd.put("mount", String.valueOf(mount * -1));
            if (addPd(lastSpd)) {
                if (lastSpd.containsKey("serial")) wd.DelSerial(LocalSys.HtVal(lastSpd, "serial"));
                lastSpd = null;
                // addPd set weIdx to the undone row. Its units still taken, mount minus bescan,
                // are synced to the extra data for that row.
                int val = LocalSys.IntVal(mTableView.getItem(weIdx).get("mount"));
                val -= LocalSys.IntVal(mTableView.getItem(weIdx).get("bescan"));
                we.sync(String.valueOf(weIdx), val);
                ToolToast.success(mContext, setTip("成功撤消最后一次扫描"), 2000).show();
            } else {
                lastSpd.put("mount", String.valueOf(mount));
                ToolToast.error(mContext, setTip("撤消扫描失败"), 2000).show();
            }

            return;
        }
        // The negative button is labelled to confirm and runs the undo. The other button does
        // nothing.
        DialogInterface.OnClickListener onClick = (dialogInterface, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE) unscan(true);
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示").setNegativeButton("确定", onClick).setPositiveButton("取消", onClick);
        // lastSpd is null right after a location change or an earlier undo, so only a warning
        // shows.
        if (lastSpd == null) ToolToast.warning(mContext, setTip("无法撤消"), 2000).show();
        else builder.setMessage("确定要撤消最后一次扫描？").create().show();
    }

    private void upload(int gen) {
        // gen 1 skips the partial-pick checks. It is used after the confirm dialog and for
        // automatic uploads.
        if (scn == 0) {
            ToolToast.error(mContext, setTip("请先扫描产品"), 3000).show();
            return;
        } else if (!extraCheck()) {
            return;
        } else if (scn < bescan && gen != 1) {
            if (2 == (ocheck & 2)) {
                ToolToast.error(mContext, setTip("拣货未完成，禁止上传"), 3000).show();
                return;
            } else if (1 == (ocheck & 1)) {
                DialogInterface.OnClickListener onClick = (dialogInterface, which) -> {
                    if (which == DialogInterface.BUTTON_NEGATIVE) upload(1);
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示").setNegativeButton("确定", onClick).setPositiveButton("取消", onClick);
                builder.setMessage("拣货尚未完成，\n确定上传数据？").create().show();
                return;
            }
        }

        JSONArray arr = new JSONArray();
        for (int i = 0; i < mTableView.getCount(); i++) {
            final HashMap<String, String> ht = mTableView.getItem(i);
            // Picked units per row are ordered minus remaining. For example, mount 10 with bescan
            // 4 sends 6, and rows with nothing picked are left out.
            int mount = LocalSys.IntVal(ht.get("mount")) - LocalSys.IntVal(ht.get("bescan"));
            if (mount <= 0) continue;
            // Each entry is pid, location, picked units and picked boxes, in that order.
            arr.add(new JSONArray() {{
                add(LocalSys.HtVal(ht, "pid"));
                add(LocalSys.HtVal(ht, "location"));
                add(mount);
                add(LocalSys.IntVal(ht.get("pallet")) - LocalSys.IntVal(ht.get("bepall")));
            }});
        }
        LocalSys.showWaitingDialog(mContext, "请稍候，正在上传数据");
        ThreadPool.execute(new ThreadPost(this, "WmsOut/save", new HashMap<String, String>() {{
            put("cuid", String.valueOf(wd.getCuid()));
            put("wiid", String.valueOf(wd.getWiid()));
            put("stime", String.valueOf(startTime));
            put("sn", serialNo);
            put("d", arr.toString());
            put("pk", wd.getEncodeBox());
            put("pa", wd.getEncodePallet());
            put("ed", we.toJSON().toString());
            put("mk", mEdtMk.getText().toString());
        }}, DATA_UPLOAD));
    }

    @Override
    public void onScanSuccess(String code) {
        scanHandler(code);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // Every reply code first hides the waiting dialog shown when its request was sent.
        LocalSys.hideWaitingDialog();
        switch (msg.what) {
            case DATA_UPLOAD: {
                JSONObject json = (JSONObject) msg.obj;
                // Status 2 means the order was completed and the screen resets. Status 1 means
                // upload succeeded, and the operator decides whether to clear. Any other status
                // only shows the error.
                if (json.getInteger("status") == 2) {
                    ToolToast.success(mContext, "成功执行出库操作！\n扫描数据已清空！", 3000).show();
                    renew();
                } else if (json.getInteger("status") == 1) {
                    ToolVibrate.vibrateOnce(mContext, 500);
                    DialogInterface.OnClickListener onClick = (dialogInterface, which) -> {
                        if (which == DialogInterface.BUTTON_NEGATIVE) renew();
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示").setNegativeButton("确定", onClick).setPositiveButton("取消", onClick);
                    builder.setMessage(String.format("%s\n需要清空已上传的数据吗？", TextUtils.isEmpty(json.getString("info")) ? "上传数据成功" : json.getString("info"))).create().show();
                } else
                    ToolToast.error(mContext, TextUtils.isEmpty(json.getString("info")) ? "上传数据失败" : json.getString("info"), 3000).show();
                break;
            }
            case RULE_CUSTOM: {
                // The list pop-up opens on the first reply even when the list comes back empty.
                if (popup == null) showPop(mTxtCuname, mViewRule);
                JSONObject json = (JSONObject) msg.obj;
                if (json.getInteger("status") == 1) {
                    mRuleAdapter.setData(json.getJSONArray("data"));
                    mRuleAdapter.notifyDataSetChanged();
                } else {
                    ToolToast.info(mContext, TextUtils.isEmpty(json.getString("info")) ? "没有符合条件的出库单" : json.getString("info"), 3000).show();
                }
                break;
            }
            case RULE_OUTBOUND: {
                JSONObject json = (JSONObject) msg.obj;
                if (json.getInteger("status") != 1) {
                    ToolToast.error(mContext, TextUtils.isEmpty(json.getString("info")) ? "加载明细失败" : json.getString("info"), 3000).show();

                } else {
                    JSONArray details = json.getJSONArray("data");
                    // Lines are read from last to first into the table. bescan grows by each line,
                    // and pidBuff adds up lines sharing a pid. For example, lines of 5 and 3 for
                    // one pid give 8.
                    for (int i = details.size() - 1; i >= 0; i--) {
                        JSONObject item = details.getJSONObject(i);
                        String pid = item.getString("pid");
                        Integer mount = item.getInteger("mount");
                        bescan += mount;
                        mount = pidBuff.containsKey(pid) ? mount + pidBuff.get(pid) : mount;
                        pidBuff.put(pid, mount);
                        HashMap<String, String> ht = wd.toMap(item);
                        wd.AddPd(ht);
                        // Remaining units and boxes start at the ordered values, and addPd counts
                        // them down.
                        ht.put("bescan", ht.get("mount"));
                        ht.put("bepall", ht.get("pallet"));
                        mTableView.add(ht);
                    }
                    wd.SetScanRule(json.getString("info"));
                    mTableView.notifyDataSetChanged();
                    // No location is scanned yet, so every row is opened to product scans.
                    setLocal("");
                    updateStats();
                    hidePop();
                }
                break;
            }
            case RULE_QUERYNO: {
                JSONObject json = (JSONObject) msg.obj;
                if (json.getInteger("status") == 1) {
                    // The order found replaces any order already loaded, as a pick from the list does.
                    clear();
                    wd.Init();
                    JSONArray details = json.getJSONArray("data");
                    // The reply array is read by position: order id, customer id, customer name,
                    // receiver, and the order number at index 6.
                    wd.setWiid(details.getInteger(0));
                    wd.setCuid(details.getInteger(1));
                    mTxtCuname.setText(details.getString(2));
                    mTxtRec.setText(details.getString(3));
                    mTxtBno.setText(details.getString(6));
                    loadList(1);
                    mEdtBarcode.setText("");
                    ToolBeep.play(mContext, R.raw.success, false);
                } else
                    ToolToast.error(mContext, TextUtils.isEmpty(json.getString("info")) ? "查询出库单失败" : json.getString("info"), 3000).show();
                break;
            }
            case CODE_HANDLE: {
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, String>> spds = (ArrayList<HashMap<String, String>>) msg.obj;
                // A null list means the product lookup failed, and wd.error carries any reason.
                if (spds == null) {
                    ToolToast.error(mContext, setTip(TextUtils.isEmpty(wd.error) ? "扫描失败" : wd.error), 3000).show();
                } else if (extraCheck()) {
                    for (int i = 0; i < spds.size(); i++) {
                        // Each product gets a fresh copy of the waiting extra fields, and lastSpd
                        // ends as the last product of the batch.
                        lastSpd = new HashMap<>(ndtBuff);
                        lastSpd.putAll(spds.get(i));
                        if (addPd(lastSpd)) {
                            wd.AddSerial();
                            extraScan(lastSpd);
                            // With bit 4 set, the scan that makes scn equal bescan uploads at once
                            // without the partial check.
                            if (scn > 0 && bescan == scn && 4 == (ocheck & 4)) upload(1);
                        }
                    }
                    ndtBuff.clear();
                }
                break;
            }
            case CODE_NONEPD: {
                @SuppressWarnings("unchecked")
                HashMap<String, String> params = (HashMap<String, String>) msg.obj;
                if (extraScan(params)) {
                    ndtBuff.clear();
                } else if (lastSpd != null && params.containsKey("mount")) {
                    int prev = lastSpd.containsKey("mount") ? LocalSys.IntVal(lastSpd.get("mount")) : 1;
                    int val = LocalSys.IntVal(params.get("mount")) - prev;
                    if (val > 0) {
                        lastSpd.put("mount", String.valueOf(val));
                        val = addPd(lastSpd) ? val : 0;
                        lastSpd.put("mount", String.valueOf(val + prev));
                        if (val > 0 && bescan == scn && 4 == (ocheck & 4)) upload(1);
                    } else
                        ToolToast.error(mContext, setTip("件数不能少于之前扫描件数"), 3000).show();
                } else {
                    // Extra fields that arrive before their product are kept here. CODE_HANDLE merges
                    // them under the next scanned product.
                    ndtBuff.putAll(params);
                }
                break;
            }
            case AGV_LOCAL: {
                JSONObject json = (JSONObject) msg.obj;
                if (json.getInteger("status") == 1) {
                    json = json.getJSONObject("data");
                    String bar = json.getString("bar");
                    String loc = json.getString("loc");
                    // back 2 means the goods went back, so the record is dropped. back 1 records
                    // where the goods came from. Either way, the returned location becomes the
                    // current one.
                    int back = json.getInteger("back");
                    if (back == 2) agvLocs.remove(bar);
                    else if (back == 1) agvLocs.put(bar, loc);
                    setLocal(loc);
                } else {
                    ToolToast.error(mContext, TextUtils.isEmpty(json.getString("info")) ? "AGV指令失败" : json.getString("info"), 3000).show();
                }
                break;
            }
        }
    }

    /**
     * Tapping the stats text starts an undo, tapping the customer name reloads the order list, and
     * the action button uploads with the partial-pick checks.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.Base_Photo) {
                scanByCamera();
            } else if (id == R.id.Base_Return) {
                onClose();
            } else if (id == R.id.Base_Action) {
                upload(0);
            } else if (id == R.id.Txt_Cuname) {
                loadRule();
            } else if (id == R.id.Txt_Stats) {
                unscan(false);
            } else if (id == R.id.Pop_Rule_Close) {
                hidePop();
            } else if (id == R.id.Btn_Query) {
                scanHandler(mEdtBarcode.getText().toString());
            }
        }
    }
}
