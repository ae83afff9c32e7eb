/*
 * Stand-in ERP server: the product look-up every scanning screen shares (WmsLocal/qpd), and the
 * customer list of the current depot (WmsCount/custom).
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;

class ProductRoutes {
    static final String[] FIELDS = {"name", "spno", "code", "barcode", "pdno"};

    static void register(ErpStub s) {
        s.on("WmsLocal/qpd", req -> {
            int cuid = req.num("cuid");
            JSONArray list = new JSONArray();
            String box = req.containsKey("pkbar") ? req.get("pkbar") : req.get("pabar");
            if (req.containsKey("location") && req.num("stp") == 3) {
                // what the location holds
                for (Object o : s.data.getJSONArray("stock")) {
                    JSONObject st = (JSONObject) o;
                    if (st.getString("location").equals(req.get("location")) && (cuid == 0 || st.getIntValue("cuid") == cuid))
                        list.add(withProduct(s, st));
                }
                return list.isEmpty() ? fail("货位上没有产品：" + req.get("location")) : ok(list);
            }
            if (box != null) {
                // a box or pallet label of the customer's products: its contents, the product's own fields kept
                for (Object o : s.data.getJSONArray("boxes")) {
                    JSONObject bx = (JSONObject) o, pd = s.find("products", "pid", bx.get("pid"));
                    if (bx.getString("code").equals(box) && (cuid <= 0 || pd.getIntValue("cuid") == cuid))
                        list.add(bx.clone().fluentPutAll(pd));
                }
                return list.isEmpty() ? fail("没有找到箱码/托码：" + box) : ok(list);
            }
            String bar = "";
            for (Object o : s.data.getJSONArray("products")) {
                JSONObject pd = (JSONObject) o;
                if (cuid > 0 && pd.getIntValue("cuid") != cuid) continue;
                boolean match = false, all = true;
                for (String f : FIELDS) {
                    if (!req.containsKey(f)) continue;
                    bar = req.get(f);
                    match = true;
                    all &= req.get(f).equalsIgnoreCase(pd.getString(f));
                }
                if (match && all) list.add(pd.clone());
            }
            return list.isEmpty() ? fail("没有找到相应的产品：" + bar) : ok(list);
        });
        s.on("WmsCount/custom", req -> {
            JSONArray rows = customers(s, req);
            return rows.isEmpty() ? fail("没有存放在本仓库的客户") : ok(rows);
        });
    }

    /** The current depot's customers as rows [cuid, name, scan rule]. */
    static JSONArray customers(ErpStub s, ErpStub.Request req) {
        JSONArray rows = new JSONArray();
        for (Object o : s.data.getJSONArray("customers")) {
            JSONObject cu = (JSONObject) o;
            if (cu.getIntValue("depot") == req.user.getIntValue("depot"))
                rows.add(new JSONArray().fluentAdd(cu.getString("id")).fluentAdd(cu.getString("name")).fluentAdd(cu.getString("opts")));
        }
        return rows;
    }

    /** A stock or box row joined with its product's fields (the row's own values win). */
    static JSONObject withProduct(ErpStub s, JSONObject row) {
        JSONObject pd = s.find("products", "pid", row.get("pid")).clone();
        pd.putAll(row);
        return pd;
    }
}
