/*
 * Stand-in ERP server: stock-take (WmsInv/sel, WmsInv/wmno, WmsInv/save) and reverse outbound
 * (WmsDeout/sel, WmsDeout/wmno, WmsDeout/save). Stock-take orders are data["stocktakes"], shipped
 * outbound orders data["shipped"] (line quantities in units).
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;
import static com.syrizo.stub.ErpStub.reply;

class InvDeoutRoutes {
    static void register(ErpStub s) {
        // ot 0: the depot's customers; ot 1: its open stock-take orders. Rows [cuid, cuname, opts, wiid, bno].
        s.on("WmsInv/sel", req -> {
            int ot = req.num("ot");
            if (ot == 0) {
                JSONArray rows = ProductRoutes.customers(s, req);
                return rows.isEmpty() ? fail("没有存放在本仓库的客户") : ok(rows);
            }
            if (ot != 1) return fail("未知的类型：" + ot);
            JSONArray rows = new JSONArray();
            for (Object o : s.data.getJSONArray("stocktakes")) {
                JSONObject st = (JSONObject) o;
                if (st.getIntValue("depot") != req.user.getIntValue("depot") || st.getIntValue("done") == 1) continue;
                JSONObject cu = s.find("customers", "id", st.get("cuid"));
                rows.add(new JSONArray().fluentAdd(cu.getString("id")).fluentAdd(cu.getString("name"))
                        .fluentAdd(cu.getString("opts")).fluentAdd(st.getString("wiid"))
                        .fluentAdd(st.getString("bno") + " / " + st.getString("sbno")));
            }
            return rows.isEmpty() ? fail("没有待盘点的盘点单") : ok(rows);
        });
        s.on("WmsInv/wmno", req -> {
            JSONObject st = null;
            String no = req.containsKey("wiid") ? req.get("wiid") : req.containsKey("wmno") ? req.get("wmno")
                    : req.containsKey("sbno") ? req.get("sbno") : req.get("iono", "");
            for (Object o : s.data.getJSONArray("stocktakes")) {
                JSONObject t = (JSONObject) o;
                if (t.getIntValue("depot") != req.user.getIntValue("depot")) continue;
                boolean hit = req.containsKey("wiid") ? no.equals(t.getString("wiid"))
                        : req.containsKey("wmno") ? no.equals(t.getString("bno"))
                        : req.containsKey("sbno") ? no.equals(t.getString("sbno"))
                        : no.equals(t.getString("bno")) || no.equals(t.getString("sbno"));
                if (hit) st = t;
            }
            if (st == null) return fail("没有找到盘点单：" + no);
            if (st.getIntValue("done") == 1) return fail("盘点单已完成：" + st.getString("bno"));
            int cuid = req.num("cuid");
            if (cuid > 0 && cuid != st.getIntValue("cuid")) return fail("盘点单不属于当前客户：" + st.getString("bno"));
            JSONObject cu = s.find("customers", "id", st.get("cuid"));
            JSONObject info = new JSONObject(true);
            info.put("wiid", st.getIntValue("wiid"));
            info.put("cuid", st.getIntValue("cuid"));
            info.put("sopt", cu.getString("opts"));
            info.put("cuname", cu.getString("name"));
            info.put("bno", st.getString("bno"));
            info.put("sbno", st.getString("sbno"));
            JSONObject r = ok(st.getJSONArray("locations"));
            r.put("info", info);
            return r;
        });
        // d rows [location, pid, mount, capacity, lotno, mdate]. A re-upload of the same sn replaces
        // the earlier one. An order is closed (status 2) once all of its locations are counted.
        s.on("WmsInv/save", req -> {
            int cuid = req.num("cuid"), wiid = req.num("wiid");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (cuid <= 0) return fail("请先选择客户");
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            JSONObject st = wiid > 0 ? s.find("stocktakes", "wiid", wiid) : null;
            if (wiid > 0 && (st == null || st.getIntValue("cuid") != cuid)) return fail("盘点单不存在或不属于该客户");
            if (st != null && st.getIntValue("done") == 1) return fail("盘点单已完成：" + st.getString("bno"));
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                JSONObject pd = s.find("products", "pid", row.getString(1));
                if (!row.getString(0).matches(s.data.getString("posregex"))) return fail("货位不正确：" + row.getString(0));
                if (pd == null || pd.getIntValue("cuid") != cuid) return fail("产品不属于该客户：" + row.getString(1));
                if (row.getIntValue(2) <= 0) return fail("盘点数量不正确：" + pd.getString("name"));
            }
            JSONObject count = new JSONObject(true);
            count.put("cuid", cuid);
            count.put("wiid", wiid);
            count.put("stime", req.get("stime"));
            count.put("sn", req.get("sn"));
            count.put("d", d);
            JSONArray list = s.records.getJSONArray("WmsInv/save");
            if (list != null) list.removeIf(c -> req.get("sn", "").equals(((JSONObject) c).getString("sn")));
            list = s.record("WmsInv/save", count);
            if (st == null) return reply(2, "", null);
            Set<String> left = new HashSet<>(st.getJSONArray("locations").toJavaList(String.class));
            for (Object c : list) {
                if (((JSONObject) c).getIntValue("wiid") != wiid) continue;
                for (Object o : ((JSONObject) c).getJSONArray("d")) left.remove(((JSONArray) o).getString(0));
            }
            if (!left.isEmpty()) return reply(1, "盘点数据已保存，还有" + left.size() + "个货位未盘点", null);
            st.put("done", 1);
            return reply(2, "", null);
        });

        // The depot's shipped orders with something left to return. Rows [cuid, wiid, iono, recr, cuname].
        s.on("WmsDeout/sel", req -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.data.getJSONArray("shipped")) {
                JSONObject so = (JSONObject) o;
                if (so.getIntValue("depot") != req.user.getIntValue("depot") || remaining(s, so).values().stream().allMatch(v -> v <= 0)) continue;
                rows.add(new JSONArray().fluentAdd(so.getString("cuid")).fluentAdd(so.getString("wiid"))
                        .fluentAdd(so.getString("iono")).fluentAdd(so.getString("recr"))
                        .fluentAdd(s.find("customers", "id", so.get("cuid")).getString("name")));
            }
            return rows.isEmpty() ? fail("没有可反出库的出库单") : ok(rows);
        });
        // One of wiid, wmno (= iono), sbno (= shno), crno, or iono (the raw scan: any of the numbers).
        s.on("WmsDeout/wmno", req -> {
            JSONObject so = deoutOrder(s, req);
            if (so == null) return fail("没有找到出库单：" + req.getOrDefault("wiid", req.getOrDefault("wmno",
                    req.getOrDefault("sbno", req.getOrDefault("crno", req.get("iono", ""))))));
            Map<String, Integer> left = remaining(s, so);
            if (left.values().stream().allMatch(v -> v <= 0)) return fail("出库单已全部反出库：" + so.getString("iono"));
            JSONArray rows = new JSONArray();
            for (Map.Entry<String, Integer> e : left.entrySet()) {
                JSONObject pd = s.find("products", "pid", e.getKey()).clone();
                pd.put("mount", e.getValue());
                rows.add(pd);
            }
            JSONObject cu = s.find("customers", "id", so.get("cuid"));
            JSONObject info = new JSONObject(true);
            info.put("cuid", so.getIntValue("cuid"));
            info.put("wiid", so.getIntValue("wiid"));
            info.put("sopt", cu.getString("opts"));
            info.put("iono", so.getString("iono"));
            info.put("shno", so.getString("shno"));
            info.put("recr", so.getString("recr"));
            info.put("cunm", cu.getString("name"));
            JSONObject r = ok(rows);
            r.put("info", info);
            return r;
        });
        // d rows [pid, location, mount (pieces), capacity, lotno, mdate, pkbar, pabar, barcode]. All
        // rows on known locations: the stock is taken back (status 2); otherwise the upload is kept
        // but not carried out (status 1). A re-upload of the same sn replaces a kept one.
        s.on("WmsDeout/save", req -> {
            JSONObject so = null;
            for (Object o : s.data.getJSONArray("shipped"))
                if (((JSONObject) o).getString("wiid").equals(req.get("wiid", ""))) so = (JSONObject) o;
            if (so == null || so.getIntValue("depot") != req.user.getIntValue("depot")) return fail("出库单不存在：" + req.get("wiid", ""));
            if (so.getIntValue("cuid") != req.num("cuid")) return fail("客户与出库单不符");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            Map<String, Integer> left = remaining(s, so);
            Set<String> known = new HashSet<>(s.data.getJSONArray("locations").toJavaList(String.class));
            for (Object o : s.data.getJSONArray("stock")) known.add(((JSONObject) o).getString("location"));
            String unknown = "";
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                String pid = row.getString(0);
                if (!left.containsKey(pid)) return fail("产品不在出库单中：" + pid);
                if (row.getString(1).isEmpty()) return fail("有产品没有货位");
                if (!known.contains(row.getString(1))) unknown = row.getString(1);
                left.put(pid, left.get(pid) - row.getIntValue(2) * Math.max(row.getIntValue(3), 1));
                if (left.get(pid) < 0) return fail("反出库数量超过出库数量：" + s.find("products", "pid", pid).getString("name"));
            }
            JSONObject back = new JSONObject(true);
            back.put("cuid", so.getIntValue("cuid"));
            back.put("wiid", so.getIntValue("wiid"));
            back.put("sn", req.get("sn"));
            back.put("stime", req.get("stime"));
            back.put("d", d);
            back.put("done", unknown.isEmpty());
            JSONArray list = s.records.getJSONArray("WmsDeout/save");
            if (list != null) list.removeIf(c -> req.get("sn", "").equals(((JSONObject) c).getString("sn")) && !((JSONObject) c).getBooleanValue("done"));
            s.record("WmsDeout/save", back);
            if (!unknown.isEmpty()) return reply(1, "货位不存在：" + unknown + "\n数据已保存，未执行反出库", null);
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                int units = row.getIntValue(2) * Math.max(row.getIntValue(3), 1);
                JSONObject hit = null;
                for (Object x : s.data.getJSONArray("stock")) {
                    JSONObject st = (JSONObject) x;
                    if (st.getString("location").equals(row.getString(1)) && st.getString("pid").equals(row.getString(0))
                            && st.getIntValue("capacity") == row.getIntValue(3) && st.getString("lotno").equals(row.getString(4))
                            && st.getString("mdate").equals(row.getString(5))) hit = st;
                }
                if (hit == null) {
                    hit = new JSONObject(true);
                    hit.put("location", row.getString(1));
                    hit.put("cuid", so.getIntValue("cuid"));
                    hit.put("pid", row.getIntValue(0));
                    hit.put("mount", 0);
                    hit.put("capacity", row.getIntValue(3));
                    hit.put("lotno", row.getString(4));
                    hit.put("mdate", row.getString(5));
                    s.data.getJSONArray("stock").add(hit);
                }
                hit.put("mount", hit.getIntValue("mount") + units);
            }
            return reply(2, "", null);
        });
    }

    private static JSONObject deoutOrder(ErpStub s, ErpStub.Request req) {
        String iono = req.get("iono", "");
        for (Object o : s.data.getJSONArray("shipped")) {
            JSONObject so = (JSONObject) o;
            if (so.getIntValue("depot") != req.user.getIntValue("depot")) continue;
            if (req.containsKey("wiid") ? req.get("wiid").equals(so.getString("wiid"))
                    : req.containsKey("wmno") ? req.get("wmno").equals(so.getString("iono"))
                    : req.containsKey("sbno") ? req.get("sbno").equals(so.getString("shno"))
                    : req.containsKey("crno") ? req.get("crno").equals(so.getString("crno"))
                    : !iono.isEmpty() && (iono.equals(so.getString("iono")) || iono.equals(so.getString("shno")) || iono.equals(so.getString("crno"))))
                return so;
        }
        return null;
    }

    /** Units still to return per pid: shipped minus what carried-out uploads took back. */
    private static Map<String, Integer> remaining(ErpStub s, JSONObject so) {
        Map<String, Integer> left = new LinkedHashMap<>();
        for (Object o : so.getJSONArray("lines")) {
            JSONObject line = (JSONObject) o;
            left.merge(line.getString("pid"), line.getIntValue("mount"), Integer::sum);
        }
        JSONArray list = s.records.getJSONArray("WmsDeout/save");
        if (list != null) for (Object c : list) {
            JSONObject back = (JSONObject) c;
            if (back.getIntValue("wiid") != so.getIntValue("wiid") || !back.getBooleanValue("done")) continue;
            for (Object o : back.getJSONArray("d")) {
                JSONArray row = (JSONArray) o;
                left.merge(row.getString(0), -row.getIntValue(2) * Math.max(row.getIntValue(3), 1), Integer::sum);
            }
        }
        return left;
    }
}
