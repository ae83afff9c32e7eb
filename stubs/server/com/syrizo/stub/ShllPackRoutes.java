/*
 * Stand-in ERP server: finished-product assembly and boxing (成品组装, 成品装箱).
 * An assembly is a list of products recorded under a box code (data "assemblies"); a box holds
 * assemblies by their ids (data "pkboxes").
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;

class ShllPackRoutes {
    static void register(ErpStub s) {
        // the depot's customers as rows [cuid, name, scan rule]
        s.on("ShllPack/custom", req -> {
            JSONArray rows = ProductRoutes.customers(s, req);
            return rows.isEmpty() ? fail("没有存放在本仓库的客户") : ok(rows);
        });
        // records an assembly {cuid, name, pkbar, sn, d: [[pid, mount, lotno, mdate], ...]}
        s.on("ShllPack/pkbar", req -> {
            JSONObject cu = customer(s, req);
            if (cu == null) return fail("客户不存在或不在本仓库");
            String pkbar = req.get("pkbar", "");
            if (!pkbar.matches(s.data.getString("boxregex"))) return fail("成品码格式不正确：" + pkbar);
            if (s.find("assemblies", "pkbar", pkbar) != null) return fail("成品码已使用：" + pkbar);
            JSONArray d = parse(req.get("d", ""));
            if (d == null || d.isEmpty()) return fail("没有组装的产品");
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                JSONObject pd = s.find("products", "pid", row.getString(0));
                if (pd == null || pd.getIntValue("cuid") != cu.getIntValue("id")) return fail("产品不属于该客户：" + row.getString(0));
                if (row.getIntValue(1) <= 0) return fail("数量不正确：" + pd.getString("name"));
            }
            JSONObject as = new JSONObject(true);
            as.put("id", nextId(s.data.getJSONArray("assemblies")));
            as.put("cuid", cu.getIntValue("id"));
            as.put("pkbar", pkbar);
            as.put("name", req.get("name", ""));
            as.put("sn", req.get("sn", ""));
            as.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            as.put("box", "");
            as.put("d", d);
            s.data.getJSONArray("assemblies").add(as);
            s.record("ShllPack/pkbar", as);
            return ok(as.getString("id"));
        });
        // a recorded assembly of the customer, not boxed yet, as one row
        // [id, name, pkbar, lines, pieces, time]
        s.on("ShllPack/qpkbar", req -> {
            String pkbar = req.get("pkbar", "");
            JSONObject as = s.find("assemblies", "pkbar", pkbar);
            if (as == null || as.getIntValue("cuid") != req.num("cuid")) return fail("没有找到成品：" + pkbar);
            if (!as.getString("box").isEmpty()) return fail("成品已装箱：" + as.getString("box"));
            int pieces = 0;
            for (Object o : as.getJSONArray("d")) pieces += ((JSONArray) o).getIntValue(1);
            return ok(new JSONArray().fluentAdd(as.getString("id")).fluentAdd(as.getString("name")).fluentAdd(pkbar)
                    .fluentAdd(String.valueOf(as.getJSONArray("d").size())).fluentAdd(String.valueOf(pieces))
                    .fluentAdd(as.getString("time")));
        });
        // records a box {cuid, odno, boxbar, sn, d: [assembly id, ...]} and marks its assemblies
        s.on("ShllPack/pkbox", req -> {
            JSONObject cu = customer(s, req);
            if (cu == null) return fail("客户不存在或不在本仓库");
            String boxbar = req.get("boxbar", "");
            if (boxbar.isEmpty()) return fail("没有箱码");
            if (s.find("pkboxes", "boxbar", boxbar) != null) return fail("箱码已使用：" + boxbar);
            JSONArray d = parse(req.get("d", ""));
            if (d == null || d.isEmpty()) return fail("没有装箱的成品");
            for (Object id : d) {
                JSONObject as = s.find("assemblies", "id", id);
                if (as == null || as.getIntValue("cuid") != cu.getIntValue("id")) return fail("成品不属于该客户：" + id);
                if (!as.getString("box").isEmpty()) return fail("成品已装箱：" + as.getString("pkbar"));
            }
            for (Object id : d) s.find("assemblies", "id", id).put("box", boxbar);
            JSONObject box = new JSONObject(true);
            box.put("boxbar", boxbar);
            box.put("cuid", cu.getIntValue("id"));
            box.put("odno", req.get("odno", ""));
            box.put("sn", req.get("sn", ""));
            box.put("d", d);
            s.data.getJSONArray("pkboxes").add(box);
            s.record("ShllPack/pkbox", box);
            return ok(boxbar);
        });
    }

    /** The request's customer if it is in the user's depot, else null. */
    private static JSONObject customer(ErpStub s, ErpStub.Request req) {
        JSONObject cu = s.find("customers", "id", req.num("cuid"));
        return cu != null && cu.getIntValue("depot") == req.user.getIntValue("depot") ? cu : null;
    }

    private static JSONArray parse(String text) {
        try {
            return JSON.parseArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static int nextId(JSONArray list) {
        int id = 0;
        for (Object o : list) id = Math.max(id, ((JSONObject) o).getIntValue("id"));
        return id + 1;
    }
}
