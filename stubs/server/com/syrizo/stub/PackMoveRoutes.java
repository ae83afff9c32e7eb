/*
 * Stand-in ERP server: packing (WmsPack/sel, WmsPack/query, WmsPack/save) and moving stock between
 * locations (WmsMove/custom, WmsMove).
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;
import static com.syrizo.stub.ErpStub.reply;

class PackMoveRoutes {
    static void register(ErpStub s) {
        // open pack orders of the depot's customers: rows [cuid, wiid, bno, rec, cuname]
        s.on("WmsPack/sel", req -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.data.getJSONArray("packs")) {
                JSONObject pk = (JSONObject) o;
                JSONObject cu = s.find("customers", "id", pk.get("cuid"));
                if (pk.getIntValue("status") >= 3 || cu.getIntValue("depot") != req.user.getIntValue("depot")) continue;
                rows.add(new JSONArray().fluentAdd(cu.getString("id")).fluentAdd(pk.getString("wiid"))
                        .fluentAdd(pk.getString("bno")).fluentAdd(pk.getString("rec")).fluentAdd(cu.getString("name")));
            }
            return rows.isEmpty() ? fail("没有符合条件的装箱库单") : ok(rows);
        });
        s.on("WmsPack/query", req -> {
            JSONObject pk = findPack(s, req);
            if (pk == null) return fail("没有找到装箱库单");
            JSONObject cu = s.find("customers", "id", pk.get("cuid"));
            if (cu.getIntValue("depot") != req.user.getIntValue("depot")) return fail("库单不属于当前仓库");
            if (pk.getIntValue("status") >= 3) return fail("库单已装箱完成：" + pk.getString("bno"));
            JSONArray items = new JSONArray();
            // what is still to be packed of each item
            for (Object o : pk.getJSONArray("items")) {
                JSONObject it = ProductRoutes.withProduct(s, (JSONObject) o);
                it.put("mount", it.getIntValue("mount") - it.getIntValue("packed"));
                if (it.getIntValue("mount") > 0) items.add(it);
            }
            JSONObject info = new JSONObject(true);
            for (String k : new String[]{"status", "wiid", "cuid", "bno", "sbno", "rec"}) info.put(k, pk.get(k));
            info.put("sopt", cu.getString("opts"));
            info.put("cuname", cu.getString("name"));
            JSONObject r = ok(items);
            r.put("info", info);
            return r;
        });
        // d rows [box code, pid, lotno, mount, capacity, mdate, group bar, gpid]; ed {"<row>": [[pkbar, pdsn, pdpin], ..]}
        s.on("WmsPack/save", req -> {
            JSONObject pk = s.find("packs", "wiid", req.get("wiid", ""));
            if (pk == null || pk.getIntValue("cuid") != req.num("cuid")) return fail("装箱库单不存在");
            if (pk.getIntValue("status") >= 3) return fail("库单已装箱完成");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            Map<String, Integer> left = new HashMap<>();
            for (Object o : pk.getJSONArray("items")) {
                JSONObject it = (JSONObject) o;
                left.merge(it.getString("pid"), it.getIntValue("mount") - it.getIntValue("packed"), Integer::sum);
            }
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                if (!row.getString(0).matches(s.data.getString("boxregex"))) return fail("箱号不正确：" + row.getString(0));
                if (!left.containsKey(row.getString(1))) return fail("产品不在库单中：" + row.getString(1));
                int units = units(row.getIntValue(3), row.getIntValue(4));
                if (units <= 0 || left.merge(row.getString(1), -units, Integer::sum) < 0) return fail("装箱数量超过库单数量：" + row.getString(1));
            }
            // the units are booked on the order's items, first item of a product first
            Map<String, Integer> packed = new HashMap<>();
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                packed.merge(row.getString(1), units(row.getIntValue(3), row.getIntValue(4)), Integer::sum);
            }
            boolean done = true;
            for (Object o : pk.getJSONArray("items")) {
                JSONObject it = (JSONObject) o;
                int add = Math.min(packed.getOrDefault(it.getString("pid"), 0), it.getIntValue("mount") - it.getIntValue("packed"));
                packed.merge(it.getString("pid"), -add, Integer::sum);
                it.put("packed", it.getIntValue("packed") + add);
                done &= it.getIntValue("packed") >= it.getIntValue("mount");
            }
            JSONObject rec = new JSONObject(true);
            rec.put("wiid", pk.get("wiid"));
            rec.put("cuid", pk.get("cuid"));
            rec.put("sn", req.get("sn"));
            rec.put("stime", req.get("stime"));
            rec.put("mk", req.get("mk", ""));
            rec.put("boxes", d);
            rec.put("ed", JSON.parseObject(req.get("ed", "{}")));
            s.record("WmsPack/save", rec);
            if (done) {
                pk.put("status", 3);
                return reply(2, "", null);
            }
            return reply(1, "已装箱，库单尚未装完", null);
        });

        s.on("WmsMove/custom", req -> {
            JSONArray rows = ProductRoutes.customers(s, req);
            return rows.isEmpty() ? fail("没有存放在本仓库的客户") : ok(rows);
        });
        // d rows [location, pid, mount, capacity, lotno, mdate]: negative mounts leave their location,
        // positive ones arrive; units = mount × capacity (capacity 0 counts 1)
        s.on("WmsMove", req -> {
            int cuid = req.num("cuid");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (cuid <= 0) return fail("请先选择客户");
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            Map<String, Integer> balance = new HashMap<>();
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                JSONObject pd = s.find("products", "pid", row.getString(1));
                if (pd == null || pd.getIntValue("cuid") != cuid) return fail("产品不属于该客户：" + row.getString(1));
                int units = units(row.getIntValue(2), row.getIntValue(3));
                if (units > 0 && !row.getString(0).matches(s.data.getString("posregex"))) return fail("上架货位不正确：" + row.getString(0));
                balance.merge(row.getString(1) + "!" + row.getString(4) + "!" + row.getString(5), units, Integer::sum);
            }
            for (int v : balance.values()) if (v != 0) return fail("下架与上架数量不符");
            JSONObject rec = new JSONObject(true);
            rec.put("cuid", cuid);
            rec.put("sn", req.get("sn"));
            rec.put("stime", req.get("stime"));
            rec.put("d", d);
            // each source must hold what leaves it
            Map<JSONObject, Integer> take = new IdentityHashMap<>();
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                int units = units(row.getIntValue(2), row.getIntValue(3));
                if (units >= 0) continue;
                JSONObject st = stock(s, row.getString(0), cuid, row);
                if (st == null || st.getIntValue("mount") < take.merge(st, -units, Integer::sum)) {
                    rec.put("moved", false);
                    s.record("WmsMove", rec);
                    return reply(1, "库存不足：" + row.getString(0) + " " + row.getString(1), null);
                }
            }
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                int units = units(row.getIntValue(2), row.getIntValue(3));
                JSONObject st = stock(s, row.getString(0), cuid, row);
                if (st == null) {
                    st = new JSONObject(true);
                    st.put("location", row.getString(0));
                    st.put("cuid", cuid);
                    st.put("pid", row.getIntValue(1));
                    st.put("mount", 0);
                    st.put("capacity", s.find("products", "pid", row.getString(1)).getIntValue("capacity"));
                    st.put("lotno", row.getString(4));
                    st.put("mdate", row.getString(5));
                    s.data.getJSONArray("stock").add(st);
                }
                st.put("mount", st.getIntValue("mount") + units);
                if (st.getIntValue("mount") == 0) s.data.getJSONArray("stock").remove(st);
            }
            rec.put("moved", true);
            s.record("WmsMove", rec);
            return reply(2, "", null);
        });
    }

    private static int units(int mount, int capacity) {
        return capacity > 0 ? mount * capacity : mount;
    }

    private static JSONObject findPack(ErpStub s, ErpStub.Request req) {
        if (req.containsKey("wiid")) return s.find("packs", "wiid", req.get("wiid"));
        String[][] keys = {{"wmno", "bno"}, {"sbno", "sbno"}, {"crno", "crno"}, {"iono", "bno"}, {"iono", "sbno"}, {"iono", "crno"}};
        for (String[] k : keys) {
            if (!req.containsKey(k[0])) continue;
            JSONObject pk = s.find("packs", k[1], req.get(k[0]));
            if (pk != null) return pk;
        }
        return null;
    }

    /** The stock row of a location holding the row's pid, lotno and mdate for cuid, or null. */
    private static JSONObject stock(ErpStub s, String location, int cuid, JSONArray row) {
        for (Object o : s.data.getJSONArray("stock")) {
            JSONObject st = (JSONObject) o;
            if (st.getString("location").equals(location) && st.getIntValue("cuid") == cuid && st.getString("pid").equals(row.getString(1))
                    && st.getString("lotno").equals(row.getString(4)) && st.getString("mdate").equals(row.getString(5))) return st;
        }
        return null;
    }
}
