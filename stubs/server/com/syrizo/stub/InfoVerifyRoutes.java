/*
 * Stand-in ERP server: the stock query and location relabel of the info
 * screen (WmsLocal/local, WmsLocal/save), the outbound serial numbers (WmsSerialNo/*) and the
 * label verification (WmsVer/*).
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;
import static com.syrizo.stub.ErpStub.reply;

class InfoVerifyRoutes {
    static final String[] STOCK = {"mount", "locked", "pallet", "scrap", "name", "pdno", "code", "spec", "lotno",
            "mdate", "color", "size", "punit", "indate", "refno"};

    static void register(ErpStub s) {
        s.on("WmsLocal/local", req -> {
            JSONArray rows = new JSONArray();
            boolean byLocation = req.containsKey("local");
            for (Object o : s.data.getJSONArray("stock")) {
                JSONObject st = ProductRoutes.withProduct(s, (JSONObject) o);
                if (!inDepot(s, req, st.getIntValue("cuid"))) continue;
                if (byLocation ? !st.getString("location").equals(req.get("local")) : !sameProduct(req, st)) continue;
                JSONObject row = new JSONObject(true);
                // column 0: the product code for a location, the location for a product
                row.put("loca", byLocation ? st.getString("pdno") : st.getString("location"));
                for (String k : STOCK) row.put(k, st.getOrDefault(k, k.equals("locked") || k.equals("pallet") || k.equals("scrap") ? 0 : ""));
                rows.add(row);
            }
            return rows.isEmpty() ? fail(byLocation ? "货位上没有库存：" + req.get("local") : "没有查询到该产品的库存") : ok(rows);
        });
        s.on("WmsLocal/save", req -> {
            JSONArray locs = s.data.getJSONArray("locations");
            String olabel = req.get("olabel", ""), nlabel = req.get("nlabel", "");
            if (!locs.contains(olabel)) return fail("旧标签不是已有的库位：" + olabel);
            if (locs.contains(nlabel)) return fail("新标签已在使用：" + nlabel);
            locs.set(locs.indexOf(olabel), nlabel);
            for (Object o : s.data.getJSONArray("stock")) {
                JSONObject st = (JSONObject) o;
                if (st.getString("location").equals(olabel)) st.put("location", nlabel);
            }
            s.record("WmsLocal/save", new JSONObject(true).fluentPut("olabel", olabel).fluentPut("nlabel", nlabel));
            return ok(null);
        });

        // serial numbers of outbound orders: ot 1 customers, 2 orders; customer rows have an empty bid
        s.on("WmsSerialNo/sel", req -> rules(s, req, req.num("ot") - 1, "", "serialorders", "wmno"));
        s.on("WmsSerialNo/wmno", req -> {
            JSONObject od = order(s, req, "serialorders", "wmno", "sbno", "crno");
            return od == null ? fail("没有找到出库单") : ok(header(s, od));
        });
        s.on("WmsSerialNo/save", req -> {
            JSONObject od = s.find("serialorders", "wiid", req.num("wiid"));
            String pdsn = req.get("pdsn", "");
            if (od == null || !inDepot(s, req, od.getIntValue("cuid"))) return fail("出库单不存在");
            if (pdsn.isEmpty()) return fail("序号为空");
            JSONObject data = new JSONObject(true).fluentPut("wiid", od.getIntValue("wiid")).fluentPut("pdsn", pdsn);
            if (req.num("force") != 1)
                for (Object o : seen(s)) {
                    JSONObject sn = (JSONObject) o;
                    if (sn.getString("pdsn").equals(pdsn))
                        return reply(3, String.format("序号%s已在出库单%s扫描过，确定要再次保存吗？", pdsn,
                                s.find("serialorders", "wiid", sn.get("wiid")).getString("wmno")), data);
                }
            s.record("WmsSerialNo/save", new JSONObject(true).fluentPutAll(data).fluentPut("force", req.num("force")));
            return ok(data);
        });

        // label verification: qt 0 customers, 1 orders; customer rows have the bid "0"
        s.on("WmsVer/sel", req -> rules(s, req, req.num("qt"), "0", "verifyorders", "iono"));
        s.on("WmsVer/wmno", req -> {
            JSONObject od = order(s, req, "verifyorders", "iono", "wmno");
            return od == null ? fail("没有找到出库单：" + req.get("iono", req.get("wiid", ""))) : ok(header(s, od));
        });
        s.on("WmsVer/index", req -> {
            int cuid = req.num("cuid"), wiid = req.num("wiid");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (cuid <= 0) return fail("请先选择客户");
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            JSONObject od = s.find("verifyorders", "wiid", wiid);
            if (wiid > 0 && (od == null || od.getIntValue("cuid") != cuid)) return fail("出库单不属于该客户");
            // rows [pid, qty, serial, spbar, pkbar, spcode]
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                JSONObject pd = s.find("products", "pid", row.getString(0));
                if (pd == null || pd.getIntValue("cuid") != cuid) return fail("产品不属于该客户：" + row.getString(0));
            }
            JSONObject ver = new JSONObject(true);
            for (String k : new String[]{"cuid", "wiid", "stime", "sn", "mk"}) ver.put(k, req.get(k));
            ver.put("d", d);
            s.record("WmsVer/index", ver);
            return ok(null);
        });
    }

    private static boolean inDepot(ErpStub s, ErpStub.Request req, int cuid) {
        JSONObject cu = s.find("customers", "id", cuid);
        return cu != null && cu.getIntValue("depot") == req.user.getIntValue("depot");
    }

    /** The scanned product fields all match the stock row's product. */
    private static boolean sameProduct(ErpStub.Request req, JSONObject st) {
        boolean match = false;
        for (String f : ProductRoutes.FIELDS) {
            if (!req.containsKey(f)) continue;
            if (!req.get(f).equalsIgnoreCase(st.getString(f))) return false;
            match = true;
        }
        return match;
    }

    /** tab 0: the depot's customers [bid, cuid, name, opts]; tab 1: its orders [wiid, cuid, name, "", number]. */
    private static JSONObject rules(ErpStub s, ErpStub.Request req, int tab, String bid, String orders, String no) {
        JSONArray rows = new JSONArray();
        if (tab == 0)
            for (Object r : ProductRoutes.customers(s, req)) rows.add(((JSONArray) r).fluentAdd(0, bid));
        else if (tab == 1)
            for (Object o : s.data.getJSONArray(orders)) {
                JSONObject od = (JSONObject) o;
                if (inDepot(s, req, od.getIntValue("cuid")))
                    rows.add(new JSONArray().fluentAdd(od.getString("wiid")).fluentAdd(od.getString("cuid"))
                            .fluentAdd(s.find("customers", "id", od.get("cuid")).getString("name")).fluentAdd("").fluentAdd(od.getString(no)));
            }
        return rows.isEmpty() ? fail("没有符合条件的数据") : ok(rows);
    }

    /** The order by wiid, or by the first number key sent (of the customer, when one is given). */
    private static JSONObject order(ErpStub s, ErpStub.Request req, String orders, String... keys) {
        int cuid = req.num("cuid");
        for (Object o : s.data.getJSONArray(orders)) {
            JSONObject od = (JSONObject) o;
            if (!inDepot(s, req, od.getIntValue("cuid"))) continue;
            if (req.containsKey("wiid")) {
                if (od.getIntValue("wiid") == req.num("wiid")) return od;
                continue;
            }
            if (cuid > 0 && od.getIntValue("cuid") != cuid) continue;
            for (String k : keys)
                if (req.containsKey(k)) {
                    // a raw scan (iono) may be any of the order's numbers
                    String v = req.get(k);
                    if (v.equals(od.getString(k)) || k.equals("iono") && v.equals(od.getString("wmno"))) return od;
                    break;
                }
        }
        return null;
    }

    /** The order with its customer's name and scan rule. */
    private static JSONObject header(ErpStub s, JSONObject od) {
        JSONObject cu = s.find("customers", "id", od.get("cuid"));
        JSONObject h = new JSONObject(true);
        h.putAll(od);
        h.put("cuname", cu.getString("name"));
        h.put("opts", cu.getString("opts"));
        return h;
    }

    /** The serials saved before (data file) and since (records). */
    private static JSONArray seen(ErpStub s) {
        JSONArray all = new JSONArray();
        all.addAll(s.data.getJSONArray("serialnos"));
        JSONArray saved = s.records.getJSONArray("WmsSerialNo/save");
        if (saved != null) all.addAll(saved);
        return all;
    }
}
