/*
 * Stand-in ERP server: inbound (WmsIn/*), outbound picking (WmsOut/*) and the AGV stations
 * (WmsAgv/*). Orders are data.inorders / data.outorders, the stations' shelves data.agvshelves;
 * saves change data.stock, mark inbound orders received and count picked pieces on outbound lines.
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;
import static com.syrizo.stub.ErpStub.reply;

class InOutRoutes {
    static void register(ErpStub s) {
        // ---- inbound ----
        s.on("WmsIn/sel", req -> {
            int ot = req.num("ot"), depot = req.user.getIntValue("depot");
            JSONArray rows = new JSONArray();
            if (ot == 3) {
                // customers: [bid "0", bno, sbno, cuid, name]
                for (Object o : ProductRoutes.customers(s, req)) {
                    JSONArray cu = (JSONArray) o;
                    rows.add(new JSONArray().fluentAdd("0").fluentAdd("").fluentAdd("").fluentAdd(cu.get(0)).fluentAdd(cu.get(1)));
                }
            } else if (ot == 1 || ot == 2) {
                // open notes (1) or orders (2): [id, bno, sbno, cuid, customer name]
                for (Object o : s.data.getJSONArray("inorders")) {
                    JSONObject in = (JSONObject) o;
                    if (in.getIntValue("ot") != ot || in.getIntValue("depot") != depot || in.getBooleanValue("done")) continue;
                    rows.add(new JSONArray().fluentAdd(in.getString("id")).fluentAdd(in.getString("bno")).fluentAdd(in.getString("sbno"))
                            .fluentAdd(in.getString("cuid")).fluentAdd(s.find("customers", "id", in.get("cuid")).getString("name")));
                }
            } else return fail("未知的单据类型");
            return rows.isEmpty() ? fail("没有待入库的单据") : ok(rows);
        });
        s.on("WmsIn/scan", req -> {
            if (req.num("ot") == 3) {
                JSONObject cu = s.find("customers", "id", req.get("cuid", ""));
                if (cu == null || cu.getIntValue("depot") != req.user.getIntValue("depot")) return fail("客户不在本仓库");
                return reply(1, cu.getString("opts"), products(s, cu.getIntValue("id"), null));
            }
            JSONObject in = s.find("inorders", "id", req.get("bid", ""));
            if (in == null || in.getIntValue("ot") != req.num("ot") || in.getIntValue("cuid") != req.num("cuid")) return fail("入库单据不存在");
            return inOrder(s, in);
        });
        s.on("WmsIn/wmno", req -> {
            // wono: a note number, wmno: an order number; sbno/crno/iono: any number of either
            String key = null;
            for (String k : new String[]{"wono", "wmno", "sbno", "crno", "iono"}) if (req.containsKey(k)) key = k;
            if (key == null) return fail("请扫描单号");
            JSONObject found = null;
            for (Object o : s.data.getJSONArray("inorders")) {
                JSONObject in = (JSONObject) o;
                String no = req.get(key);
                boolean hit = key.equals("sbno") ? no.equals(in.getString("sbno"))
                        : key.equals("wono") || key.equals("wmno") ? no.equals(in.getString("bno")) && in.getIntValue("ot") == (key.equals("wono") ? 1 : 2)
                        : no.equals(in.getString("bno")) || no.equals(in.getString("sbno"));
                if (hit && in.getIntValue("depot") == req.user.getIntValue("depot") && (found == null || in.getIntValue("ot") == req.num("ot"))) found = in;
            }
            if (found == null) return fail("没有找到入库单：" + req.get(key));
            if (found.getBooleanValue("done")) return fail("入库单已完成：" + req.get(key));
            return inOrder(s, found);
        });
        s.on("WmsIn/save", req -> {
            int cuid = req.num("cuid");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (cuid <= 0) return fail("请先选择客户");
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            // rows [pid, location, mount, capacity, lotno, mdate, barcode, pkbar, pabar]
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                JSONObject pd = s.find("products", "pid", row.getString(0));
                if (pd == null || pd.getIntValue("cuid") != cuid) return fail("产品不属于该客户：" + row.getString(0));
                if (!s.data.getJSONArray("locations").contains(row.getString(1))) return fail("货位不存在：" + row.getString(1));
                if (row.getIntValue(2) <= 0) return fail("件数错误：" + row.getString(0));
            }
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                JSONObject st = null;
                for (Object so : s.data.getJSONArray("stock")) {
                    JSONObject x = (JSONObject) so;
                    if (x.getString("location").equals(row.getString(1)) && x.getString("pid").equals(row.getString(0))
                            && x.getIntValue("capacity") == row.getIntValue(3) && x.getString("lotno").equals(row.getString(4))
                            && x.getString("mdate").equals(row.getString(5))) st = x;
                }
                if (st == null) {
                    st = new JSONObject(true);
                    st.put("location", row.getString(1));
                    st.put("cuid", cuid);
                    st.put("pid", row.getIntValue(0));
                    st.put("mount", 0);
                    st.put("capacity", row.getIntValue(3));
                    st.put("lotno", row.getString(4));
                    st.put("mdate", row.getString(5));
                    s.data.getJSONArray("stock").add(st);
                }
                st.put("mount", st.getIntValue("mount") + row.getIntValue(2));
            }
            JSONObject rec = new JSONObject(true);
            for (String k : new String[]{"cuid", "wiid", "oid", "stime", "sn", "mk"}) rec.put(k, req.get(k));
            rec.put("d", d);
            rec.put("ed", JSON.parseObject(req.get("ed", "{}")));
            s.record("WmsIn/save", rec);
            // a note or order is received by the upload; a customer's free inbound leaves it open
            JSONObject in = s.find("inorders", "id", req.num("wiid") > 0 ? req.get("wiid") : req.get("oid", ""));
            if (in == null) return reply(1, "已按客户入库（无入库单）", null);
            in.put("done", true);
            return reply(2, "", null);
        });

        // ---- AGV stations ----
        s.on("WmsAgv/locin", req -> {
            String bar = req.get("bar", "");
            if (!station(s, req)) return fail("不是本仓库的AGV站点：" + bar);
            // the station's empty shelf comes to the station: its location takes the goods
            String loc = s.find("agvshelves", "bar", bar).getString("loc");
            s.record("WmsAgv/locin", new JSONObject(true).fluentPut("bar", bar).fluentPut("sn", req.get("sn")).fluentPut("loc", loc));
            return ok(new JSONObject(true).fluentPut("loc", loc));
        });
        s.on("WmsAgv/locout", req -> {
            String bar = req.get("bar", ""), loc = req.get("loc", "");
            if (!station(s, req)) return fail("不是本仓库的AGV站点：" + bar);
            JSONObject held = s.data.getJSONObject("agvheld");
            if (held == null) s.data.put("agvheld", held = new JSONObject());
            JSONObject rec = new JSONObject(true);
            for (String k : new String[]{"bar", "loc", "qty", "wiid", "back"}) if (req.containsKey(k)) rec.put(k, req.get(k));
            int back;
            if ("1".equals(req.get("back"))) {
                // put back: the shelf the station holds goes home
                if (!loc.equals(held.getString(bar))) return fail("AGV站点没有货架：" + loc);
                held.remove(bar);
                back = 2;
            } else {
                if (!s.data.getJSONArray("locations").contains(loc)) return fail("货位不存在：" + loc);
                if (req.num("qty") <= 0) return fail("取货数量错误");
                held.put(bar, loc);
                back = 1;
            }
            s.record("WmsAgv/locout", rec);
            return ok(new JSONObject(true).fluentPut("bar", bar).fluentPut("loc", loc).fluentPut("back", back));
        });

        // ---- outbound ----
        s.on("WmsOut/sel", req -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.data.getJSONArray("outorders")) {
                JSONObject out = (JSONObject) o;
                // open orders of this depot: [cuid, wiid, bno, receiver, customer name]
                if (out.getIntValue("depot") == req.user.getIntValue("depot") && left(out) > 0)
                    rows.add(new JSONArray().fluentAdd(out.getString("cuid")).fluentAdd(out.getString("wiid")).fluentAdd(out.getString("bno"))
                            .fluentAdd(out.getString("rec")).fluentAdd(s.find("customers", "id", out.get("cuid")).getString("name")));
            }
            return rows.isEmpty() ? fail("没有符合条件的出库单") : ok(rows);
        });
        s.on("WmsOut/wmno", req -> {
            for (String k : new String[]{"wmno", "sbno", "crno", "iono"}) {
                if (!req.containsKey(k)) continue;
                for (Object o : s.data.getJSONArray("outorders")) {
                    JSONObject out = (JSONObject) o;
                    if (out.getIntValue("depot") != req.user.getIntValue("depot")) continue;
                    if (!req.get(k).equals(out.getString("bno")) && !req.get(k).equals(out.getString("sbno"))) continue;
                    if (left(out) == 0) return fail("出库单已拣货完成：" + req.get(k));
                    // [wiid, cuid, customer name, receiver, source no, lines, bill no]
                    return ok(new JSONArray().fluentAdd(out.getIntValue("wiid")).fluentAdd(out.getIntValue("cuid"))
                            .fluentAdd(s.find("customers", "id", out.get("cuid")).getString("name")).fluentAdd(out.getString("rec"))
                            .fluentAdd(out.getString("sbno")).fluentAdd(out.getJSONArray("lines").size()).fluentAdd(out.getString("bno")));
                }
                return fail("没有找到出库单：" + req.get(k));
            }
            return fail("请扫描单号");
        });
        s.on("WmsOut/scan", req -> {
            JSONObject out = s.find("outorders", "wiid", req.get("id", ""));
            if (out == null || out.getIntValue("depot") != req.user.getIntValue("depot")) return fail("出库单不存在");
            JSONArray list = new JSONArray();
            for (Object o : out.getJSONArray("lines")) {
                JSONObject line = (JSONObject) o;
                int mount = line.getIntValue("mount") - line.getIntValue("picked");
                if (mount <= 0) continue;
                JSONObject item = ProductRoutes.withProduct(s, line);
                item.remove("picked");
                item.remove("pickedpa");
                item.put("mount", mount);
                item.put("pallet", Math.max(0, line.getIntValue("pallet") - line.getIntValue("pickedpa")));
                list.add(item);
            }
            if (list.isEmpty()) return fail("出库单已拣货完成");
            return reply(1, s.find("customers", "id", out.get("cuid")).getString("opts"), list);
        });
        s.on("WmsOut/save", req -> {
            JSONObject out = s.find("outorders", "wiid", req.get("wiid", ""));
            if (out == null || out.getIntValue("cuid") != req.num("cuid")) return fail("出库单不存在");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            // rows [pid, location, pieces, boxes]: each within what its lines still ask and the stock holds
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                int need = 0, have = 0;
                for (Object lo : out.getJSONArray("lines")) {
                    JSONObject line = (JSONObject) lo;
                    if (same(line, row)) need += line.getIntValue("mount") - line.getIntValue("picked");
                }
                for (Object so : s.data.getJSONArray("stock")) {
                    JSONObject st = (JSONObject) so;
                    if (same(st, row)) have += st.getIntValue("mount");
                }
                if (row.getIntValue(2) > need) return fail("超过出库单数量：" + row.getString(0) + "@" + row.getString(1));
                if (row.getIntValue(2) > have) return fail("库存不足：" + row.getString(0) + "@" + row.getString(1));
            }
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                int pcs = row.getIntValue(2), boxes = row.getIntValue(3);
                for (Object lo : out.getJSONArray("lines")) {
                    JSONObject line = (JSONObject) lo;
                    if (!same(line, row)) continue;
                    int take = Math.min(pcs, line.getIntValue("mount") - line.getIntValue("picked"));
                    line.put("picked", line.getIntValue("picked") + take);
                    line.put("pickedpa", line.getIntValue("pickedpa") + boxes);
                    pcs -= take;
                    boxes = 0;
                }
                pcs = row.getIntValue(2);
                for (Object so : s.data.getJSONArray("stock")) {
                    JSONObject st = (JSONObject) so;
                    if (!same(st, row) || pcs <= 0) continue;
                    // stock counts pieces
                    int units = Math.min(st.getIntValue("mount"), pcs);
                    st.put("mount", st.getIntValue("mount") - units);
                    pcs -= units;
                }
            }
            JSONObject rec = new JSONObject(true);
            for (String k : new String[]{"cuid", "wiid", "stime", "sn", "mk"}) rec.put(k, req.get(k));
            rec.put("d", d);
            for (String k : new String[]{"pk", "pa"}) rec.put(k, JSON.parse(req.get(k, "[]")));
            rec.put("ed", JSON.parseObject(req.get("ed", "{}")));
            s.record("WmsOut/save", rec);
            int left = left(out);
            return left == 0 ? reply(2, "", null) : reply(1, "出库单尚有" + left + "件未拣货", null);
        });
    }

    /** The inbound header and product list for a note or order (status 2 shape), its customer's scan rule as info. */
    private static JSONObject inOrder(ErpStub s, JSONObject in) {
        JSONObject cu = s.find("customers", "id", in.get("cuid"));
        JSONObject info = new JSONObject(true);
        info.put("cuid", in.getIntValue("cuid"));
        info.put("wiid", in.getIntValue("ot") == 1 ? in.getIntValue("id") : 0);
        info.put("oid", in.getIntValue("ot") == 2 ? in.getIntValue("id") : 0);
        info.put("bno", in.getString("bno"));
        info.put("sbno", in.getString("sbno"));
        info.put("cuname", cu.getString("name"));
        JSONObject data = new JSONObject(true).fluentPut("info", info).fluentPut("list", products(s, in.getIntValue("cuid"), in.getJSONArray("pids")));
        return reply(2, cu.getString("opts"), data);
    }

    /** The customer's products, or only those of pids when given. */
    private static JSONArray products(ErpStub s, int cuid, JSONArray pids) {
        JSONArray list = new JSONArray();
        for (Object o : s.data.getJSONArray("products")) {
            JSONObject pd = (JSONObject) o;
            if (pd.getIntValue("cuid") == cuid && (pids == null || pids.contains(pd.getIntValue("pid")))) list.add(pd.clone());
        }
        return list;
    }

    /** Whether the code is an AGV station of the user's depot. */
    private static boolean station(ErpStub s, ErpStub.Request req) {
        JSONArray agv = s.find("depots", "id", req.user.get("depot")).getJSONArray("agv");
        return agv != null && agv.contains(req.get("bar", ""));
    }

    /** Pieces still to pick on an outbound order. */
    private static int left(JSONObject out) {
        int left = 0;
        for (Object o : out.getJSONArray("lines")) {
            JSONObject line = (JSONObject) o;
            left += line.getIntValue("mount") - line.getIntValue("picked");
        }
        return left;
    }

    /** Whether a line or stock row is for the d row's pid and location. */
    private static boolean same(JSONObject x, JSONArray row) {
        return x.getString("pid").equals(row.getString(0)) && x.getString("location").equals(row.getString(1));
    }
}
