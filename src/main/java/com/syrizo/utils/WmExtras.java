/*
 * Records the extra codes scanned per unit of a product (box code, serial, verification code) in a
 * local table, grouped by an idx key. add fills the latest row until one of its incoming fields is
 * already set or idx changes, then starts a new row. Each new row stores flags for which fields
 * the product's limit settings require under this instance's operation type. check compares the
 * filled counts with the expected quantity, sync trims surplus rows, and toJSON groups rows by
 * idx.
 */
package com.syrizo.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class WmExtras {
    public static final int OPTYPE_IN = 1;
    public static final int OPTYPE_OUT = 2;
    /**
     * Bit flags, tested with & against the product's limit values in isRequire.
     */
    public static final int OPTYPE_PACK = 4;
    private final DbUtils du;
    private final String etab = "wm_extras";
    /**
     * Insertion order fixes the column order in toJSON arrays and the order of messages from check
     * and add.
     */
    private final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>() {{
        put("pkbar", "箱码");
        put("pdsn", "序列号");
        put("pdpin", "验证码");
    }};
    private final int optype;
    public String error = "";
    public StringBuilder sbTip = new StringBuilder();

    public WmExtras(Context context, int op) {
        optype = op;
        HashMap<String, String> fs = new HashMap<String, String>() {{
            put("idx", "32");
        }};
        // Each field gets a text column plus a flag column with an r prefix, for example pkbar and
        // rpkbar.
        for (String field : fields.keySet()) {
            fs.put(field, "100");
            fs.put(String.format("r%s", field), "TINYINT");
        }
        du = new DbUtils(context);
        du.create(etab, fs);
    }

    public void clear() {
        du.clear();
    }

    public boolean check(String idx, final HashMap<String, String> data) {
        error = "";
        StringBuilder sbField = new StringBuilder();
        for (String field : fields.keySet()) {
            if (!isRequire(data, field)) continue;
            // Counts the non-empty values of each required field in one query. Field names come
            // only from the fixed map above.
            sbField.append(String.format("%s sum(case when length(%s)>0 then 1 else 0 end) as %s", sbField.length() > 0 ? "," : "", field, field));
        }
        if (sbField.length() == 0) return true;
        int qty = getQty(data);
        HashMap<String, String> ht = du.field(sbField.toString()).where(new HashMap<String, String>() {{
            put("idx", idx);
        }}).find();
        for (String field : ht.keySet()) {
            int val = LocalSys.IntVal(LocalSys.HtVal(ht, field));
            // For example, with serials required, a quantity of 5 and 3 rows holding a serial, the
            // message reports 2 serials still missing.
            if (val >= qty) continue;
            error = String.format("%s%s上次扫描尚缺%s个%s", error, error.length() > 0 ? "\n" : "", qty - val, fields.get(field));
        }
        return TextUtils.isEmpty(error);
    }

    public boolean add(String idx, final HashMap<String, String> data) {
        error = "";
        sbTip.setLength(0);
        if (TextUtils.isEmpty(data.get("pid"))) {
            error = "请先扫描产品";
            return false;
        }
        HashMap<String, String> ht = new HashMap<>();
        // Duplicates are checked across the whole table, not just within this idx.
        for (final String key : fields.keySet()) {
            if (!data.containsKey(key)) continue;
            ht.put(key, data.get(key));
            sbTip.append(String.format("%s%s:%s", sbTip.length() > 0 ? "," : "", fields.get(key), data.get(key)));
            Integer qty = du.where(new HashMap<String, String>() {{
                put(key, data.get(key));
            }}).count();
            if (qty > 0) {
                error = String.format("%s重复扫描:%s", fields.get(key), data.get(key));
                return false;
            }
        }
        // Returns false with an empty `error` when the scan carries none of the tracked fields.
        if (ht.size() == 0) return false;
        HashMap<String, String> lastItem = du.order("rowid desc").find();
        // 新增一行：与上条记录的idx不同，或上条记录中对应字段已有值
        boolean add = lastItem.isEmpty() || !lastItem.get("idx").equals(idx);
        if (!add) {
            // Ends true if any incoming field is already filled in the last row. For example, a
            // last row holding only pkbar receives an incoming pdsn into that same row.
            for (String key : ht.keySet()) {
                if (add || !TextUtils.isEmpty(lastItem.get(key))) {
                    add = true;
                    continue;
                }
                add = false;
            }
        }
        if (add && !lastItem.isEmpty()) {
            for (String key : fields.keySet()) {
                // A new row may only start once the previous row holds every field it was flagged
                // as requiring.
                if (!lastItem.get(String.format("r%s", key)).equals("1") || !TextUtils.isEmpty(lastItem.get(key))) continue;
                error = String.format("上个产品的【%s】必须", fields.get(key));
                return false;
            }
        }
        if (add) {
            // The requirement flags are fixed when a row is created, from this scan's limit
            // values.
            for (String key : fields.keySet()) ht.put(String.format("r%s", key), isRequire(data, key) ? "1" : "0");
            ht.put("idx", idx);
            du.add(ht);
        } else {
            HashMap<String, String> wh = new HashMap<>();
            wh.put("rowid", lastItem.get("rowid"));
            du.where(wh).save(ht);
        }
        return true;
    }

    public Integer count(String idx) {
        // Single quotes are doubled so the idx fits inside the SQL string literal.
        String where = String.format("idx='%s'", String.valueOf(idx).replace("'", "''"));
        return du.where(where).count();
    }

    public void sync(String idx, Integer qty) {
        String where = String.format("idx='%s'", String.valueOf(idx).replace("'", "''"));
        String rowid = "0";
        if (qty > 0) {
            // Finds the row at offset qty−1 among this idx's rows and deletes those with a larger
            // rowid. For example, qty 3 keeps the first three. If fewer than qty rows exist,
            // nothing is deleted; qty 0 removes all of this idx.
            HashMap<String, String> ht = du.where(where).limit(String.format("1 OFFSET %s", qty - 1)).find();
            if (ht.isEmpty()) return;
            rowid = ht.get("rowid");
        }
        String rw = String.format("%s and rowid>%s", where, rowid);
        du.where(rw).delete();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        ArrayList<HashMap<String, String>> array = du.select();
        Set<String> fds = fields.keySet();
        // Builds {idx: [[pkbar, pdsn, pdpin], …]}, one inner array per row.
        for (int i = 0; i < array.size(); i++) {
            HashMap<String, String> ht = array.get(i);
            JSONArray ja = new JSONArray();
            final String idx = ht.get("idx");
            for (String field : fds) ja.add(LocalSys.HtVal(ht, field));
            if (result.containsKey(idx)) {
                result.getJSONArray(idx).add(ja);
            } else {
                result.put(idx, new JSONArray() {{
                    add(ja);
                }});
            }
        }
        return result;
    }

    @SuppressWarnings({"unused"})
    private void debug(String title) {
        String ret = TextUtils.isEmpty(title) ? "JSON" : title.toUpperCase();
        Log.e(String.format("@@@@@@%s@@@@@@", ret), toJSON().toString());
    }

    private boolean isRequire(final HashMap<String, String> data, String key) {
        // The pd prefix is dropped, so pdsn reads limitsn and pkbar reads limitpkbar. For example,
        // limitsn 3 makes serials required for OPTYPE_OUT (3 & 2 = 2) but not for OPTYPE_PACK (3 &
        // 4 = 0).
        return (LocalSys.IntVal(data.get(String.format("limit%s", key.startsWith("pd") ? key.substring(2) : key))) & optype) > 0;
    }

    private Integer getQty(HashMap<String, String> data) {
        // weQty takes precedence. With bepall present and pallet 10, bepall 4, the result is 6; if
        // pallet is 0 it is mount − bescan. Otherwise the result is plain mount.
        if (data.containsKey("weQty")) return LocalSys.IntVal(LocalSys.HtVal(data, "weQty"));
        if (data.containsKey("bepall")) {
            int plt = LocalSys.IntVal(LocalSys.HtVal(data, "pallet"));
            return plt > 0 ? plt - LocalSys.IntVal(LocalSys.HtVal(data, "bepall")) : LocalSys.IntVal(LocalSys.HtVal(data, "mount")) - LocalSys.IntVal(LocalSys.HtVal(data, "bescan"));
        }
        return LocalSys.IntVal(LocalSys.HtVal(data, "mount"));
    }

    public void onDestroy() {
        if (du != null) du.closeDb();
    }

}
