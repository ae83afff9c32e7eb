/*
 * Stand-in ERP server: turnover-box in/out (WmsCbIn/*, WmsCbOut/*) and the
 * dual-prevention inspection (DpCruise/*).
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;

class CbDpRoutes {
    static void register(ErpStub s) {
        // ---- turnover boxes ----
        // order rows [oid, bno, sbno, boxes still to scan, customer]
        s.on("WmsCbIn/sel", req -> orders(s, req, "in", req.num("ot")));
        s.on("WmsCbOut/sel", req -> orders(s, req, "out", 0));
        s.on("WmsCbOut/wmno", req -> {
            JSONObject od = s.find("cborders", "oid", req.get("oid"));
            if (od == null || !"out".equals(od.getString("type"))) return fail("没有找到出库订单：" + req.get("oid"));
            JSONArray rows = new JSONArray();
            for (Object o : od.getJSONArray("items")) {
                JSONObject it = (JSONObject) o;
                JSONObject row = new JSONObject(true);
                row.put("model", it.getString("model"));
                row.put("qty", String.valueOf(done(od).getIntValue(it.getString("model"))));
                row.put("bescan", it.getString("qty"));
                row.put("pd", it.getString("pd"));
                row.put("cbno", "");
                row.put("time", "");
                rows.add(row);
            }
            return ok(rows);
        });
        s.on("WmsCbIn/save", req -> saveBox(s, req, "in"));
        s.on("WmsCbOut/save", req -> saveBox(s, req, "out"));
        s.on("WmsCbIn/exsave", req -> remark(s, req, "WmsCbIn/exsave"));
        s.on("WmsCbOut/exsave", req -> remark(s, req, "WmsCbOut/exsave"));

        // ---- inspection ----
        // task rows [tsid, name, area, cycle, checks done]
        s.on("DpCruise/task", req -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.data.getJSONArray("dptasks")) {
                JSONObject ts = (JSONObject) o;
                if (ts.getIntValue("depot") != req.user.getIntValue("depot")) continue;
                boolean match = true;
                for (String k : req.keySet()) {
                    String v = req.get(k);
                    // the typed key, or any task field a scanned URL names; utid 0 = any unit
                    if (v.isEmpty() || (k.equals("utid") && v.equals("0"))) continue;
                    if (k.equals("key")) match &= (ts.getString("name") + ts.getString("area") + ts.getString("tsid")).contains(v);
                    else if (ts.containsKey(k)) match &= v.equalsIgnoreCase(ts.getString(k));
                }
                if (match) rows.add(new JSONArray().fluentAdd(ts.getString("tsid")).fluentAdd(ts.getString("name"))
                        .fluentAdd(ts.getString("area")).fluentAdd(ts.getString("cycle")).fluentAdd(checks(s, ts.getIntValue("tsid")).size()));
            }
            return rows.isEmpty() ? fail("没有符合条件的巡检任务") : ok(new JSONObject().fluentPut("list", rows));
        });
        // history rows [csid, task name, time, result, user], newest first
        s.on("DpCruise/his", req -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.data.getJSONArray("dpchecks")) {
                JSONObject ck = (JSONObject) o;
                JSONObject ts = s.find("dptasks", "tsid", ck.get("tsid"));
                if (ts.getIntValue("depot") != req.user.getIntValue("depot")) continue;
                if (req.num("tsid") > 0 && req.num("tsid") != ts.getIntValue("tsid")) continue;
                if (req.num("utid") > 0 && req.num("utid") != ts.getIntValue("utid")) continue;
                rows.add(0, new JSONArray().fluentAdd(ck.getString("csid")).fluentAdd(ts.getString("name"))
                        .fluentAdd(ck.getString("time")).fluentAdd(ck.getIntValue("chksta") == 1 ? "隐患" : "正常").fluentAdd(ck.getString("user")));
            }
            return rows.isEmpty() ? fail("没有巡检记录") : ok(new JSONObject().fluentPut("list", rows));
        });
        s.on("DpCruise/info", req -> {
            JSONObject ck = req.containsKey("csid") ? s.find("dpchecks", "csid", req.get("csid")) : null;
            JSONObject ts = ck != null ? s.find("dptasks", "tsid", ck.get("tsid"))
                    : req.containsKey("dgid") ? s.find("dptasks", "dgid", req.get("dgid")) : s.find("dptasks", "tsid", req.get("tsid", ""));
            if (ts == null || ts.getIntValue("depot") != req.user.getIntValue("depot")) return fail("没有找到巡检任务");
            JSONObject info = ts.clone();
            info.put("csid", 0);
            int auto = 0;
            if (ck != null) info.putAll(ck);
            else if ("1".equals(req.get("auto"))) {
                // a scan with auto on records a normal check at once
                JSONObject nck = check(s, req, ts.getIntValue("tsid"));
                nck.put("chksta", 0);
                s.record("DpCruise/info", nck);
                info.put("time", nck.getString("time"));
                auto = 1;
            }
            return ok(new JSONObject(true).fluentPut("auto", auto).fluentPut("info", info));
        });
        s.on("DpCruise/save", req -> {
            if (req.num("chksta") == 1 && req.get("desc", "").trim().isEmpty()) return fail("请填写隐患描述");
            JSONObject ck;
            if (req.num("csid") > 0) {
                ck = s.find("dpchecks", "csid", req.get("csid"));
                if (ck == null) return fail("没有找到巡检记录：" + req.get("csid"));
            } else {
                if (s.find("dptasks", "tsid", req.get("tsid", "")) == null) return fail("没有找到巡检任务");
                ck = check(s, req, req.num("tsid"));
            }
            ck.put("chksta", req.num("chksta"));
            for (String k : new String[]{"level", "desc", "measure"}) {
                // the detail fields as sent (the app sends them with chksta 1 only)
                if (req.containsKey(k)) ck.put(k, k.equals("level") ? req.num(k) : req.get(k));
                else ck.remove(k);
            }
            s.record("DpCruise/save", ck.clone());
            return ok(null);
        });
    }

    static JSONObject orders(ErpStub s, ErpStub.Request req, String type, int ot) {
        JSONArray rows = new JSONArray();
        for (Object o : s.data.getJSONArray("cborders")) {
            JSONObject od = (JSONObject) o;
            if (!od.getString("type").equals(type) || od.getIntValue("depot") != req.user.getIntValue("depot")) continue;
            if (ot > 0 && od.getIntValue("ot") != ot) continue;
            int left = 0;
            for (Object i : od.getJSONArray("items")) {
                JSONObject it = (JSONObject) i;
                left += it.getIntValue("qty") - done(od).getIntValue(it.getString("model"));
            }
            if (left > 0) rows.add(new JSONArray().fluentAdd(od.getString("oid")).fluentAdd(od.getString("bno"))
                    .fluentAdd(od.getString("sbno")).fluentAdd(left).fluentAdd(od.getString("cuname")));
        }
        return rows.isEmpty() ? fail("") : ok(rows);
    }

    /** Boxes scanned so far per model of an order. */
    static JSONObject done(JSONObject od) {
        if (!od.containsKey("done")) od.put("done", new JSONObject());
        return od.getJSONObject("done");
    }

    /** One box in or out: the batch (pcid) is opened by the first save of a serial number. */
    static JSONObject saveBox(ErpStub s, ErpStub.Request req, String type) {
        String path = "in".equals(type) ? "WmsCbIn/save" : "WmsCbOut/save";
        if (!s.data.containsKey("cbbatches")) s.data.put("cbbatches", new JSONArray());
        JSONArray batches = s.data.getJSONArray("cbbatches");
        JSONObject batch = req.get("pcid", "").isEmpty() ? null : s.find("cbbatches", "pcid", req.get("pcid"));
        if (batch == null && !req.get("pcid", "").isEmpty()) return fail("批次不存在：" + req.get("pcid"));
        JSONObject box = s.find("cbboxes", "cbno", req.get("cbno", ""));
        if (box == null) return fail("周转箱不存在：" + req.get("cbno", ""));
        if ("in".equals(type) == (box.getIntValue("instock") == 1))
            return fail(("in".equals(type) ? "周转箱已在库：" : "周转箱不在库：") + box.getString("cbno"));
        String oid = batch == null ? req.get("oid", "") : batch.getString("oid");
        JSONObject od = oid.isEmpty() ? null : s.find("cborders", "oid", oid);
        if (od != null) {
            JSONObject item = null;
            for (Object o : od.getJSONArray("items"))
                if (((JSONObject) o).getString("model").equals(box.getString("model"))) item = (JSONObject) o;
            if (item == null) return fail("订单中没有该箱型：" + box.getString("model"));
            if (done(od).getIntValue(item.getString("model")) >= item.getIntValue("qty"))
                return fail("超出订单数量：" + item.getString("model"));
            done(od).put(item.getString("model"), done(od).getIntValue(item.getString("model")) + 1);
        }
        if (batch == null) {
            batch = new JSONObject(true);
            batch.put("pcid", String.valueOf(9000 + batches.size() + 1));
            batch.put("type", type);
            batch.put("sn", req.get("sn", ""));
            batch.put("oid", oid);
            batch.put("mark", req.get("mark", ""));
            batch.put("user", req.user.getString("user"));
            batches.add(batch);
        }
        box.put("instock", "in".equals(type) ? 1 : 0);
        box.put("pos", "in".equals(type) ? req.get("pos", "") : "");
        JSONObject entry = new JSONObject(true);
        entry.put("pcid", batch.getString("pcid"));
        entry.put("oid", oid);
        entry.put("cbno", box.getString("cbno"));
        entry.put("pos", box.getString("pos"));
        s.record(path, entry);
        JSONObject d = new JSONObject(true);
        d.put("model", box.getString("model"));
        d.put("cbno", box.getString("cbno"));
        d.put("pcid", batch.getString("pcid"));
        d.put("pd", box.getString("pd"));
        d.put("pos", box.getString("pos"));
        return ok(d);
    }

    static JSONObject remark(ErpStub s, ErpStub.Request req, String path) {
        JSONObject batch = s.data.containsKey("cbbatches") ? s.find("cbbatches", "pcid", req.get("pcid", "")) : null;
        if (batch == null) return fail("批次不存在：" + req.get("pcid", ""));
        batch.put("mark", req.get("mark", ""));
        s.record(path, new JSONObject(true).fluentPut("pcid", batch.getString("pcid")).fluentPut("mark", batch.getString("mark")));
        return ok(null);
    }

    static JSONArray checks(ErpStub s, int tsid) {
        JSONArray list = new JSONArray();
        for (Object o : s.data.getJSONArray("dpchecks"))
            if (((JSONObject) o).getIntValue("tsid") == tsid) list.add(o);
        return list;
    }

    /** A new check of task tsid by the current user. */
    static JSONObject check(ErpStub s, ErpStub.Request req, int tsid) {
        JSONArray all = s.data.getJSONArray("dpchecks");
        JSONObject ck = new JSONObject(true);
        ck.put("csid", 9001 + all.size());
        ck.put("tsid", tsid);
        ck.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        ck.put("user", req.user.getString("name"));
        all.add(ck);
        return ck;
    }
}
