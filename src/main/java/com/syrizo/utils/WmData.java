/*
 * Holds the state of one warehouse document scan session. SetScanRule loads regex rules that
 * ParseCode applies to each scanned code. FetchPd looks the product up in a local DbUtils table,
 * or on the server, and caches what the server returns. The serial, box and pallet codes already
 * accepted are kept in maps so that repeats are rejected. ParseCode sets the per-scan fields
 * (`_stp`, `_pkb`, `snTemp`, `_bar`) that FetchPd, AddSerial and getSCB read afterwards, so it has
 * to run first for each scan. Failures come back as null or an empty list, with the reason in
 * `error`.
 */
package com.syrizo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ErpService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 单据缓存
 */
public class WmData {
    public static final int OPTYPE_IN = 1;
    public static final int OPTYPE_OUT = 2;
    /// 产品缓存表名
    private final String tbwp = "wm_product";
    /// 产品缓存DB
    private final DbUtils du;
    /// 箱码列表
    private final HashMap<String, String> htBox = new HashMap<>();
    /// 托码列表
    private final HashMap<String, String> htPallet = new HashMap<>();
    /// 序列码列表
    private HashMap<String, String> htSerial = new HashMap<>();
    /// 当前序列码
    private String snTemp = "";
    /// 出库计划ID
    private int cuid = 0;
    /// 入库/移库任务ID
    private int wiid = 0;
    /// 单据主ID
    private int oid = 0;
    /// 扫描规则优先级
    private final List<String> uniFields = Arrays.asList("barcode", "pdno", "code", "name", "serial");
    /// 扫描规则
    private final HashMap<String, String> dcRg = new HashMap<>();
    /// 总数量
    private int mount = 0;
    /// 捡货方式（0=散货/1=整箱/2=整托）
    private int _stp = 0;
    /// 作业动作
    private int _isi = 0;
    /// 编码方式（0=数组/1=JSONObject）
    private int _etp = 1;
    /// 当前扫码
    private String _bar = "";
    /// 当前扫描ID（箱码ID/托码ID）
    private String _pkb = "";
    /// 是否正在处理数据
    private boolean locked = false;
    /// 返回错误信息
    public String error = "";

    public WmData(Context _context) {
        du = new DbUtils(_context);
        // Column name mapped to the size string handed to DbUtils.create; pid is the column AddPd
        // matches on to avoid caching a product twice.
        du.create(tbwp, new HashMap<String, String>() {{
            put("pid", "19");
            put("capacity", "10");
            put("barcode", "100");
            put("pdno", "100");
            put("name", "100");
            put("code", "100");
            put("spno", "100");
            put("punit", "10");
            put("spec", "100");
            put("color", "20");
            put("size", "20");
            put("supplier", "50");
            put("place", "50");
            put("pack", "50");
            put("validday", "10");
            put("limitdin", "10");
            put("limitday", "10");
            put("limitsn", "10");
            put("limitpin", "10");
            put("isgroup", "10");
        }});
        // Init clears the product table right after creating it, so cached products never carry
        // over into a new instance.
        Init();
    }

    /// 初始化单据数据
    public final void Init() {
        du.clear();
        htBox.clear();
        htPallet.clear();
        htSerial.clear();
        // `_stp`, `_etp`, `_isi` and `locked` are not reset here. If setSN was used, the clear
        // above also empties the caller's map, because that map is held by reference.
        oid = cuid = wiid = mount = 0;
        error = "";
    }

    /// 扫码条码分析
    public final HashMap<String, String> ParseCode(String code) {
        // Clears all per-scan state first, so a scan that fails leaves nothing from the previous
        // scan for AddSerial or getSCB to commit.
        _stp = 0;
        _bar = _pkb = snTemp = error = "";
        HashMap<String, String> _ret = new HashMap<>();
        HashMap<String, String> _rpt = new HashMap<>();
        if (LocalSys.IsUrl(code)) code = LocalSys.getUrlNo(code);
        try {
            // Each rule key is a regex and its value is a field name. HashMap iteration order is
            // unspecified, so when two rules target the same field, whichever is met first and
            // matches wins.
            for (String rg : dcRg.keySet()) {
                String key = dcRg.get(rg);
                // Compiled on every scan. An invalid pattern throws here and is reported through
                // the catch below as a rule error.
                Matcher m = Pattern.compile(rg, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(code);
                if (m.find() && !_ret.containsKey(key)) {
                    // Walks the groups from the highest number down and keeps the first that took
                    // part in the match. For rule SN(\d+) and code SN123 the field gets 123; a
                    // rule without groups yields the whole match.
                    for (int i = m.groupCount(); i >= 0; i--) {
                        String val = m.group(i);
                        if (val == null) continue;
                        // A non-unique field whose value is the entire code is set aside in
                        // `_rpt`.
                        if (code.equals(val) && !uniFields.contains(key)) _rpt.put(key, val);
                        _ret.put(key, val);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            error = String.format("扫码规则错误：\n%s", e.toString());
            return null;
        }
        if (_ret.isEmpty()) {
            error = String.format("条码无法识别：\n%s", code);
            return null;
        }
        // Whole-code matches on non-unique fields replace all other results. With rules .*→pkbar
        // and \d+→barcode, code 123 returns only pkbar=123: barcode also equals the code, but it
        // is listed in uniFields.
        if (_rpt.size() > 0) _ret = _rpt;
        if (_ret.containsKey("serial")) {
            String SN = _ret.get("serial");
            if (HasSerial(SN)) {
                error = "重复扫描，当前条码已扫描";
                return null;
            }
            // The serial is only held in `snTemp`; it is not marked as scanned until AddSerial
            // commits it.
            snTemp = SN;
        }
        // pkbar is tested before pabar, so a code matching both is treated as a box (`_stp` 1),
        // never as a pallet.
        if (_ret.containsKey("pkbar")) {
            String PB = _ret.get("pkbar");
            if (HasBox(PB)) {
                error = String.format("当前箱号已扫描：%s", PB);
                return null;
            }
            _stp = 1;
            _pkb = PB;
        } else if (_ret.containsKey("pabar")) {
            String PA = _ret.get("pabar");
            if (HasPallet(PA)) {
                error = String.format("当前托码已扫描：%s", PA);
                return null;
            }
            _stp = 2;
            _pkb = PA;
        }
        if (_ret.containsKey("capacity")) {
            int cap = LocalSys.IntVal(_ret.get("capacity"));
            if (cap < 0 || cap > 99999) {
                error = "收容数应在0~99999之间";
                return null;
            }
        }
        if (_ret.containsKey("mount")) {
            int cnt = LocalSys.IntVal(_ret.get("mount"));
            if (cnt <= 0 || cnt > 99999) {
                error = "件数应在1~99999之间";
                return null;
            }
        }
        // `bartext` is the code after any URL reduction, not the raw scan.
        _ret.put("_stp", String.valueOf(_stp));
        _ret.put("bartext", code);
        return _ret;
    }

    /// 产品数据查找
    public final ArrayList<HashMap<String, String>> FetchPd(HashMap<String, String> ht) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        HashMap<String, String> _wh = new HashMap<>();
        error = "";
        // Order matters. Entries from index 3 (name onward) each overwrite `_bar`, so pdno beats
        // barcode, which beats code, and so on.
        String[] flds = new String[]{"location", "pabar", "pkbar", "name", "spno", "code", "barcode", "pdno"};
        for (int i = 0; i < flds.length; i++) {
            String field = flds[i];
            if (ht.containsKey(field)) {
                String value = ht.get(field);
                _wh.put(field, value);
                if (i > 2) _bar = value;
            }
        }
        if (_wh.isEmpty()) {
            error = "当前条码不包含产品信息";
            return null;
        }
        ArrayList<HashMap<String, String>> data;
        // Only loose goods (`_stp` 0) try the local cache. Box and pallet scans always go to the
        // server. On a cache hit the first row is merged with the scanned fields, which overwrite
        // the cached ones.
        if (_stp == 0) {
            data = du.where(_wh).select();
            if (data.size() > 0) {
                HashMap<String, String> pi = data.get(0);
                pi.putAll(ht);
                list.add(pi);
                return list;
            }
        }
        // The picking mode, operation and task IDs are sent only to the server, never used in the
        // local query.
        _wh.put("stp", String.valueOf(_stp));
        _wh.put("isi", String.valueOf(_isi));
        _wh.put("cuid", String.valueOf(cuid));
        _wh.put("wiid", String.valueOf(wiid));
        // A second lookup during a pending request returns an empty list, not null. Callers tell
        // it apart only by `error`.
        if (locked) {
            error = "网络较慢，正在查询产品，请等待...";
            return list;
        }
        locked = true;
        try {
            JSONObject jo = new ErpService().httpPost("WmsLocal/qpd", _wh);
            if (jo.getInteger("status") == 1) {
                JSONArray ja = jo.getJSONArray("data");
                for (int i = 0; i < ja.size(); i++) {
                    // toMap starts from a copy of the scanned fields and adds only the server keys
                    // they lack, so scanned values win. Each row is also cached through AddPd.
                    HashMap<String, String> pi = toMap(ja.getJSONObject(i), ht);
                    AddPd(pi);
                    list.add(pi);
                }
                // On success, a non-empty server `info` is still placed in `error`, alongside the
                // returned rows.
                error = !TextUtils.isEmpty(jo.getString("info")) ? jo.getString("info") : "";
            } else {
                error = TextUtils.isEmpty(jo.getString("info")) ? String.format("没有找到相应的产品：%s", _bar) : jo.getString("info");
            }
        } catch (RuntimeException e) {
            error = String.format("查找产品失败：\n%s", e.getMessage());
        }
        // Reached after the request completes, or after a RuntimeException is caught, so a failed
        // request does not block later lookups.
        locked = false;
        return list;
    }

    /// 添加数据
    public final void AddPd(JSONObject ht) {
        AddPd(toMap(ht));
    }

    /// 添加数据
    public final void AddPd(HashMap<String, String> ht) {
        String pid = LocalSys.HtVal(ht, "pid");
        ArrayList<HashMap<String, String>> exist = du.where(new HashMap<String, String>() {{
            put("pid", pid);
        }}).select();
        // Insert-only: a row already cached under the same pid is left as it is, not updated.
        if (exist.size() == 0) du.add(ht);
    }

    /// 设置扫描规则（包括序列号等独立识别规则）
    public final void SetScanRule(String txt) {
        // Empty text falls back to one rule that takes any code as a barcode.
        if (txt.isEmpty()) txt = "{\".*\":\"barcode\"}";
        JSONObject jo;
        try {
            // Backslashes are doubled so regex escapes survive JSON parsing. For example,
            // {"SN(\d+)":"serial"} becomes valid JSON whose key is SN(\d+). Unparseable text
            // leaves no rules at all, and then every ParseCode reports the code as unrecognised.
            jo = JSON.parseObject(txt.replace("\\", "\\\\"));
        } catch (JSONException e) {
            jo = new JSONObject();
        }
        dcRg.clear();
        for (String field : jo.keySet()) {
            if (field.isEmpty() || dcRg.containsKey(field)) continue;
            dcRg.put(field, jo.getString(field));
        }
    }

    /// 根据扫码规则取数据
    public final String GetScanVal(String field, String bar) {
        // Unlike ParseCode, this returns the whole match (group 0). It stops at the first rule
        // targeting `field`, even if that rule does not match, and returns an empty string when no
        // rule targets the field.
        if (field.isEmpty()) return "";
        String _rs = "";
        for (String key : dcRg.keySet()) {
            if (!field.equals(dcRg.get(key))) continue;
            Matcher m = Pattern.compile(key, Pattern.CASE_INSENSITIVE).matcher(bar);
            if (m.find()) _rs = m.group(0);
            break;
        }
        return _rs;
    }

    /// 已扫描序列码
    public final boolean HasSerial(String sn) {
        return htSerial.containsKey(sn);
    }

    public final void AddSerial() {
        AddSerial("");
        // Commits with empty values and switches the box and pallet encoders to array form. Init
        // does not switch them back.
        if (_etp == 1) _etp = 0;
    }

    /// 添加扫描序列
    public final void AddSerial(String value) {
        // Commits the candidates left by the last ParseCode: the serial always, and `_pkb` into
        // the box or pallet map according to `_stp`. An existing entry keeps its first value.
        // `snTemp` is not cleared, so a repeated call adds nothing.
        if (!TextUtils.isEmpty(snTemp) && !htSerial.containsKey(snTemp)) htSerial.put(snTemp, value);
        if (_stp == 1 && !TextUtils.isEmpty(_pkb) && !htBox.containsKey(_pkb)) htBox.put(_pkb, value);
        if (_stp == 2 && !TextUtils.isEmpty(_pkb) && !htPallet.containsKey(_pkb)) htPallet.put(_pkb, value);
    }

    /// 移除扫描序列
    @SuppressWarnings("unused")
    public final void DelSerial(String sn) {
        if (!sn.isEmpty()) htSerial.remove(sn);
    }

    /// 已扫描含箱规
    public final boolean HasBox(String box) {
        return htBox.containsKey(box);
    }

    /// 已扫描含托码
    public final boolean HasPallet(String plt) {
        return htPallet.containsKey(plt);
    }

    /// JSON转HashMap
    public final HashMap<String, String> toMap(JSONObject jo) {
        return toMap(jo, new HashMap<String, String>());
    }

    /// JSON转HashMap
    @SuppressWarnings("unchecked")
    public HashMap<String, String> toMap(JSONObject jo, HashMap<String, String> def) {
        // A shallow copy, so `def` itself is left unchanged; only keys `def` lacks are taken from
        // the JSON.
        HashMap<String, String> _result = (HashMap<String, String>) def.clone();
        for (String key : jo.keySet()) {
            if (_result.containsKey(key)) continue;
            _result.put(key, jo.getString(key));
        }
        return _result;
    }

    /// 捡货方式
    public int getSTP() {
        return _stp;
    }

    public void setSTP(int val) {
        _stp = val;
    }

    /// 单据操作方式
    @SuppressWarnings("unused")
    public void setOp(int op) {
        _isi = op;
    }

    /// 当前条码
    public final String getBAR() {
        return _bar;
    }

    /// 获取箱/托码
    public final String getSCB() {
        // Loose goods report the product code from FetchPd; box and pallet picks report the
        // package code from ParseCode.
        return _stp == 0 ? _bar : _pkb;
    }

    /// 单据主ID
    public final int getOid() {
        return oid;
    }

    /// 设置单据主ID
    public final void setOid(int oid) {
        this.oid = oid;
    }

    /// 出库计划ID
    public final int getCuid() {
        return cuid;
    }

    /// 设置出库计划ID
    public final void setCuid(int cuid) {
        this.cuid = cuid;
    }

    /// 入库/移库任务ID
    public final int getWiid() {
        return wiid;
    }

    /// 设置入库/移库任务ID
    public final void setWiid(int wiid) {
        this.wiid = wiid;
    }

    /// 序列码集合
    public final HashMap<String, String> getSN() {
        // Returns the live map, so caller changes affect duplicate checks.
        return htSerial;
    }

    /// 设置序列码
    @SuppressWarnings("unused")
    public final void setSN(HashMap<String, String> ht) {
        htSerial = ht;
    }

    /// 获取总数量
    public final int getMount() {
        return mount;
    }

    /// 获取错误信息
    public final String getError() {
        return error;
    }

    /// 设置错误信息
    @SuppressWarnings("unused")
    public final void setError(String val) {
        error = val;
    }

    /// 编码箱码
    public final String getEncodeBox() {
        // When `_etp` is 0 the output is a JSON array of box codes only; otherwise it is an object
        // mapping each code to the value stored by AddSerial.
        if (_etp == 0) {
            JSONArray ja = new JSONArray();
            ja.addAll(htBox.keySet());
            return ja.toString();
        }
        try {
            JSONObject jo = new JSONObject();
            for (String bar : htBox.keySet()) jo.put(bar, htBox.get(bar));
            return jo.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /// 编码托码
    public final String getEncodePallet() {
        // Same two forms as getEncodeBox, but a failure here yields an empty string rather than
        // "{}".
        if (_etp == 0) {
            JSONArray ja = new JSONArray();
            ja.addAll(htPallet.keySet());
            return ja.toString();
        }
        try {
            JSONObject jo = new JSONObject();
            for (String bar : htPallet.keySet()) jo.put(bar, htPallet.get(bar));
            return jo.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void onDestroy() {
        if (du != null) du.closeDb();
    }

}
