/*
 * Stand-in ERP server: the sample screens (DzBsIn/*, BsInOut/*) and the auto-parts pallet screens
 * (DzQpIn/*, DzQpOut/*). Data: bstypes, bsorders (ot 1 inbound with sample lines, ot 3
 * outbound with lines of type, location and count), samples (each with its box bxno and location
 * pos; out = the outbound order that took it), qppallets (cbno, odno, pos; out = the task), qptasks
 * (a car's schedule with its order numbers). Batches are kept under data.dzbatches.
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;
import static com.syrizo.stub.ErpStub.reply;

class DzRoutes {
    static void register(ErpStub s) {
        // ---- samples, inbound screen
        s.on("DzBsIn/sel", req -> req.num("qtype") == 3 ? fail("样本入库不处理出库订单") : ok(ruleRows(s, req, req.num("qtype"))));
        s.on("DzBsIn/order", req -> {
            JSONObject od = order(s, req, req.get("oid", ""));
            if (od == null || od.getIntValue("ot") != 1) return fail("没有找到入库订单：" + req.get("oid", ""));
            JSONArray list = new JSONArray();
            for (Object o : od.getJSONArray("lines")) {
                JSONObject ln = (JSONObject) o, row = withType(s, ln.getString("bcid"));
                int all = 0, stored = 0;
                JSONArray boxes = new JSONArray();
                for (JSONObject sp : samples(s, "olid", ln.getString("olid"))) {
                    all++;
                    if (!sp.getString("pos").isEmpty()) stored++;
                    if (!sp.getString("bxno").isEmpty() && !boxes.contains(sp.getString("bxno"))) boxes.add(sp.getString("bxno"));
                }
                row.putAll(ln);
                row.put("qty", all);
                row.put("beqty", all - stored);
                row.put("bebox", boxes.size());
                list.add(row);
            }
            JSONObject data = new JSONObject(true);
            data.put("list", list);
            data.put("opts", customer(s, od.getString("cuid")).getString("opts"));
            return ok(data);
        });
        s.on("DzBsIn/save", req -> {
            JSONObject batch = batch(s, req, "bsin");
            if (batch == null) return fail("批次不存在：" + req.get("pcid"));
            String pos = req.get("pos", ""), cuid = batch.getString("cuid"), oid = batch.getString("oid");
            if (!pos.matches(s.data.getString("posregex"))) return fail("货位不正确：" + pos);
            boolean box = req.containsKey("bxno");
            String code = box ? req.get("bxno") : req.get("bsno", "");
            JSONArray found = new JSONArray();
            found.addAll(java.util.Arrays.asList(samples(s, box ? "bxno" : "bsno", code)));
            if (found.isEmpty()) return fail((box ? "没有找到盒号：" : "没有找到样本：") + code);
            int status = 1;
            for (Object o : found) {
                JSONObject sp = (JSONObject) o;
                if (!cuid.isEmpty() && !cuid.equals(sp.getString("cuid"))) return fail("样本不属于该客户：" + sp.getString("bsno"));
                if (!oid.isEmpty() && !oid.equals(sp.getString("oid"))) return fail("样本不在当前订单中：" + sp.getString("bsno"));
                if (sp.containsKey("out")) return fail("样本已出库：" + sp.getString("bsno"));
                if (pos.equals(sp.getString("pos"))) return fail(String.format("%s已在货位%s", code, pos));
                if (!sp.getString("pos").isEmpty()) status = 2;
            }
            for (Object o : found) ((JSONObject) o).put("pos", pos);
            JSONObject first = (JSONObject) found.get(0);
            JSONObject data = withType(s, first.getString("bcid"));
            data.put("bsno", box ? "" : code);
            data.put("bxno", box ? code : "");
            String olid = first.getString("olid");
            data.put("olid", olid.isEmpty() ? "T" + first.getString("bcid") : olid);
            data.put("pcid", batch.getString("pcid"));
            data.put("spname", first.getString("spname"));
            data.put("pos", pos);
            data.put("count", found.size());
            s.record("DzBsIn/save", entry(req, batch, status));
            return reply(status, "", data);
        });

        // ---- samples, inbound and outbound screen
        s.on("BsInOut/sel", req -> ok(ruleRows(s, req, req.num("qtype"))));
        s.on("BsInOut/order", req -> {
            JSONObject od = order(s, req, req.get("oid", ""));
            if (od == null || od.getIntValue("ot") != req.num("ot")) return fail("没有找到订单：" + req.get("oid", ""));
            boolean out = od.getIntValue("ot") == 3;
            JSONArray list = new JSONArray(), slst = new JSONArray();
            for (Object o : od.getJSONArray("lines")) {
                JSONObject ln = (JSONObject) o, row = withType(s, ln.getString("bcid"));
                int all = 0, done = 0;
                JSONArray boxes = new JSONArray();
                for (JSONObject sp : samples(s, out ? "out" : "olid", out ? od.getString("oid") : ln.getString("olid"))) {
                    if (out && !(sp.getString("bcid").equals(ln.getString("bcid")) && ln.getString("pos").equals(sp.getString("opos")))) continue;
                    all++;
                    if (out || !sp.getString("pos").isEmpty()) {
                        done++;
                        slst.add(sp.getString("bsno"));
                    }
                    if (!sp.getString("bxno").isEmpty() && !boxes.contains(sp.getString("bxno"))) boxes.add(sp.getString("bxno"));
                }
                if (out) all = ln.getIntValue("qty");
                row.put("pos", out ? ln.getString("pos") : "");
                row.put("qty", all);
                row.put("bescan", all - done);
                row.put("pal", boxes.size());
                row.put("isscan", "0");
                list.add(row);
            }
            JSONObject data = new JSONObject(true);
            data.put("opts", customer(s, od.getString("cuid")).getString("opts"));
            data.put("list", list);
            data.put("slst", slst);
            return ok(data);
        });
        s.on("BsInOut/query", req -> {
            boolean box = !req.get("bxno", "").isEmpty();
            String code = box ? req.get("bxno") : req.get("bsno", "");
            Map<String, JSONObject> groups = new LinkedHashMap<>();
            for (JSONObject sp : samples(s, box ? "bxno" : "bsno", code)) {
                if (!sp.getString("cuid").equals(req.get("cuid"))) return fail("样本不属于该客户：" + sp.getString("bsno"));
                if (sp.containsKey("out")) return fail("样本已出库：" + sp.getString("bsno"));
                if (req.num("otype") == 3 && sp.getString("pos").isEmpty()) return fail("样本未入库：" + sp.getString("bsno"));
                JSONObject g = groups.computeIfAbsent(sp.getString("bcid") + "@" + sp.getString("pos"), k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("bcid", sp.getString("bcid"));
                    n.put("pos", sp.getString("pos"));
                    n.put("ids", "");
                    return n;
                });
                g.put("ids", (g.getString("ids").isEmpty() ? "" : g.getString("ids") + ",") + sp.getString("bsno"));
            }
            if (groups.isEmpty()) return fail((box ? "没有找到盒号：" : "没有找到样本：") + code);
            JSONObject data = new JSONObject(true);
            data.put("bar", code);
            data.put("bcs", new JSONArray(new java.util.ArrayList<>(groups.values())));
            return ok(data);
        });
        s.on("BsInOut/save", req -> {
            int otype = req.num("otype");
            JSONObject batch = batch(s, req, "bsio" + otype);
            if (batch == null) return fail("批次不存在：" + req.get("pcid"));
            String pos = req.get("pos", ""), oid = batch.getString("oid");
            JSONObject od = oid.isEmpty() ? null : s.find("bsorders", "oid", oid);
            if (otype != 3 && !pos.matches(s.data.getString("posregex"))) return fail("请先扫描货位");
            if (otype == 3 && od == null) return fail("请选择出库订单");
            JSONArray bbls = JSON.parseArray(req.get("bbls", "[]"));
            JSONArray scanned = new JSONArray();
            for (Object o : bbls)
                for (String id : ((JSONObject) o).getString("ids").split(",")) {
                    JSONObject sp = s.find("samples", "bsno", id);
                    if (sp == null || !sp.getString("cuid").equals(batch.getString("cuid"))) return fail("样本不属于该客户：" + id);
                    if (sp.containsKey("out")) return fail("样本已出库：" + id);
                    if (otype == 1 && !oid.equals(sp.getString("oid"))) return fail("样本不在当前订单中：" + id);
                    if (otype != 3 && pos.equals(sp.getString("pos"))) return fail(String.format("%s已在货位%s", id, pos));
                    int taken = 0;
                    for (Object t : scanned)
                        if (sp.getString("bcid").equals(((JSONObject) t).getString("bcid")) && sp.getString("pos").equals(((JSONObject) t).getString("pos"))) taken++;
                    if (otype == 3 && outLeft(s, od, sp) - taken <= 0) return fail("超出订单数量：" + id);
                    scanned.add(sp);
                }
            for (Object o : scanned) {
                JSONObject sp = (JSONObject) o;
                if (otype == 3) {
                    sp.put("out", oid);
                    sp.put("opos", sp.getString("pos"));
                    sp.put("pos", "");
                } else sp.put("pos", pos);
            }
            JSONObject data = new JSONObject(true);
            // outbound answers with the location the samples were taken from
            data.put("pos", otype == 3 && !scanned.isEmpty() ? ((JSONObject) scanned.get(0)).getString("opos") : pos);
            data.put("bar", req.get("bar", ""));
            data.put("pcid", batch.getString("pcid"));
            if (!req.get("bcs", "").isEmpty()) {
                JSONArray list = new JSONArray();
                for (String bcid : req.get("bcs").split(",")) {
                    JSONObject row = withType(s, bcid);
                    row.put("pos", pos);
                    row.put("qty", 0);
                    row.put("bescan", 0);
                    row.put("pal", 0);
                    row.put("isscan", "1");
                    list.add(row);
                }
                data.put("list", list);
            }
            JSONArray out = new JSONArray();
            for (Object o : bbls) {
                JSONObject b = new JSONObject(true);
                b.put("bcid", ((JSONObject) o).getString("bcid"));
                b.put("ids", ((JSONObject) o).getString("ids"));
                out.add(b);
            }
            data.put("bbls", out);
            s.record("BsInOut/save", entry(req, batch, 1));
            return ok(data);
        });

        // ---- auto-parts pallets
        s.on("DzQpIn/sopts", req -> {
            JSONObject cu = qpCustomer(s, req);
            if (cu == null) return fail("本仓库没有配置托码规则");
            JSONObject data = new JSONObject(true);
            data.put("cuid", cu.getString("id"));
            data.put("cuname", cu.getString("name"));
            data.put("regex", cu.getString("qpregex"));
            return ok(data);
        });
        s.on("DzQpIn/save", req -> {
            JSONObject batch = batch(s, req, "qpin");
            if (batch == null) return fail("批次不存在：" + req.get("pcid"));
            String pos = req.get("pos", ""), cbno = req.get("cbno", "");
            if (!pos.matches(s.data.getString("posregex"))) return fail("货位不正确：" + pos);
            JSONObject pl = s.find("qppallets", "cbno", cbno);
            if (pl == null || !batch.getString("cuid").isEmpty() && !pl.getString("cuid").equals(batch.getString("cuid"))) return fail("托码不存在：" + cbno);
            if (pl.containsKey("out")) return fail("托码已出库：" + cbno);
            if (pos.equals(pl.getString("pos"))) return fail(String.format("%s已在货位%s", cbno, pos));
            int status = pl.getString("pos").isEmpty() ? 1 : 2;
            pl.put("pos", pos);
            s.record("DzQpIn/save", entry(req, batch, status));
            return reply(status, "", pallet(pl, batch));
        });
        s.on("DzQpIn/exsave", req -> {
            JSONObject batch = req.get("pcid", "").isEmpty() ? null : batch(s, req, "qpin");
            if (batch == null) return fail("批次不存在：" + req.get("pcid", ""));
            batch.put("mark", req.get("mark", ""));
            s.record("DzQpIn/exsave", entry(req, batch, 1));
            return ok(null);
        });
        s.on("DzQpOut/sel", req -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.data.getJSONArray("qptasks")) {
                JSONObject t = (JSONObject) o;
                if (t.getIntValue("depot") != req.user.getIntValue("depot") || !t.getString("carno").contains(req.get("carno", ""))) continue;
                rows.add(new JSONArray().fluentAdd(t.getString("ttid")).fluentAdd(t.getString("ttno")).fluentAdd(t.getString("carno"))
                        .fluentAdd(t.getString("driver")).fluentAdd(t.getString("ptime")).fluentAdd(taskPallets(s, t).size() + "托"));
            }
            return rows.isEmpty() ? fail("没有符合条件的排班") : ok(rows);
        });
        s.on("DzQpOut/ttno", req -> {
            JSONObject task = null;
            String cbno = req.get("cbno", "");
            for (Object o : s.data.getJSONArray("qptasks")) {
                JSONObject t = (JSONObject) o;
                if (t.getIntValue("depot") != req.user.getIntValue("depot")) continue;
                if (t.getString("ttid").equals(req.get("ttid")) || t.getString("ttno").equalsIgnoreCase(req.get("ttno", "-"))) task = t;
                JSONObject pl = cbno.isEmpty() ? null : s.find("qppallets", "cbno", cbno);
                if (pl != null && t.getJSONArray("odnos").contains(pl.getString("odno"))) task = t;
                if (task != null) break;
            }
            if (task == null) return fail(cbno.isEmpty() ? "没有找到出库任务：" + req.get("ttno", req.get("ttid", "")) : "托码不在出库任务中：" + cbno);
            JSONObject data = new JSONObject(true);
            data.put("ttid", task.getString("ttid"));
            data.put("carno", task.getString("carno"));
            data.put("driver", task.getString("driver"));
            JSONArray list = new JSONArray();
            for (JSONObject pl : taskPallets(s, task)) {
                JSONObject row = new JSONObject(true);
                row.put("odno", pl.getString("odno"));
                row.put("pos", pl.containsKey("out") ? pl.getString("opos") : pl.getString("pos"));
                row.put("cbno", pl.getString("cbno"));
                row.put("spname", pl.getString("spname"));
                row.put("time", pl.getString("otime") == null ? "" : pl.getString("otime"));
                list.add(row);
            }
            data.put("list", list);
            if (!cbno.isEmpty()) data.put("cbno", cbno);
            return ok(data);
        });
        s.on("DzQpOut/save", req -> {
            JSONObject batch = batch(s, req, "qpout");
            if (batch == null) return fail("批次不存在：" + req.get("pcid"));
            if (s.find("qptasks", "ttid", batch.getString("ttid")) == null) return fail("请先选择出库任务");
            String cbno = req.get("cbno", "");
            JSONObject pl = s.find("qppallets", "cbno", cbno);
            if (pl == null || !batch.getString("cuid").isEmpty() && !pl.getString("cuid").equals(batch.getString("cuid"))) return fail("托码不存在：" + cbno);
            if (pl.containsKey("out")) return fail("托码已出库：" + cbno);
            if (pl.getString("pos").isEmpty()) return fail("托码未入库：" + cbno);
            pl.put("out", batch.getString("ttid"));
            pl.put("opos", pl.getString("pos"));
            pl.put("otime", new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()));
            pl.put("pos", "");
            s.record("DzQpOut/save", entry(req, batch, 1));
            return ok(pallet(pl, batch));
        });
    }

    /** The batch a save belongs to: by pcid, else the one of this sn, else a new one (null for an unknown pcid). */
    static JSONObject batch(ErpStub s, ErpStub.Request req, String kind) {
        JSONArray all = s.data.getJSONArray("dzbatches");
        if (all == null) s.data.put("dzbatches", all = new JSONArray());
        for (Object o : all) {
            JSONObject b = (JSONObject) o;
            if (!b.getString("kind").equals(kind)) continue;
            if (!req.get("pcid", "").isEmpty() ? b.getString("pcid").equals(req.get("pcid")) : b.getString("sn").equals(req.get("sn", "-"))) return b;
        }
        if (!req.get("pcid", "").isEmpty()) return null;
        JSONObject b = new JSONObject(true);
        b.put("pcid", "PC" + (10001 + all.size()));
        b.put("kind", kind);
        b.put("sn", req.get("sn", ""));
        b.put("cuid", req.get("cuid", ""));
        b.put("oid", req.get("oid", ""));
        b.put("ttid", req.get("ttid", ""));
        b.put("mark", req.get("mark", ""));
        b.put("user", req.user.getString("user"));
        all.add(b);
        return b;
    }

    static JSONObject entry(ErpStub.Request req, JSONObject batch, int status) {
        JSONObject e = new JSONObject(true);
        e.putAll(req);
        e.remove("token");
        e.put("pcid", batch.getString("pcid"));
        e.put("status", status);
        return e;
    }

    /** Picker rows [oid, cuid, cuname, rec, bno, sbno, opts, mount]: orders of kind qtype (1, 3), or customers (2). */
    static JSONArray ruleRows(ErpStub s, ErpStub.Request req, int qtype) {
        JSONArray rows = new JSONArray();
        if (qtype == 1 || qtype == 3) {
            for (Object o : s.data.getJSONArray("bsorders")) {
                JSONObject od = (JSONObject) o;
                if (od.getIntValue("ot") != qtype || od.getIntValue("depot") != req.user.getIntValue("depot")) continue;
                int mount = 0;
                for (Object l : od.getJSONArray("lines"))
                    mount += qtype == 3 ? ((JSONObject) l).getIntValue("qty") : samples(s, "olid", ((JSONObject) l).getString("olid")).length;
                JSONObject cu = customer(s, od.getString("cuid"));
                rows.add(new JSONArray().fluentAdd(od.getString("oid")).fluentAdd(cu.getString("id")).fluentAdd(cu.getString("name"))
                        .fluentAdd(od.getString("rec")).fluentAdd(od.getString("bno")).fluentAdd(od.getString("sbno"))
                        .fluentAdd(cu.getString("opts")).fluentAdd(String.valueOf(mount)));
            }
        } else {
            for (Object o : s.data.getJSONArray("customers")) {
                JSONObject cu = (JSONObject) o;
                if (cu.getIntValue("depot") != req.user.getIntValue("depot") || hasNoSamples(s, cu)) continue;
                rows.add(new JSONArray().fluentAdd("").fluentAdd(cu.getString("id")).fluentAdd(cu.getString("name"))
                        .fluentAdd("").fluentAdd("").fluentAdd("").fluentAdd(cu.getString("opts")).fluentAdd("0"));
            }
        }
        return rows;
    }

    static boolean hasNoSamples(ErpStub s, JSONObject cu) {
        return samples(s, "cuid", cu.getString("id")).length == 0;
    }

    static JSONObject order(ErpStub s, ErpStub.Request req, String oid) {
        JSONObject od = s.find("bsorders", "oid", oid);
        return od != null && od.getIntValue("depot") == req.user.getIntValue("depot") ? od : null;
    }

    static JSONObject customer(ErpStub s, String cuid) {
        return s.find("customers", "id", cuid);
    }

    static JSONObject qpCustomer(ErpStub s, ErpStub.Request req) {
        for (Object o : s.data.getJSONArray("customers")) {
            JSONObject cu = (JSONObject) o;
            if (cu.containsKey("qpregex") && cu.getIntValue("depot") == req.user.getIntValue("depot")) return cu;
        }
        return null;
    }

    /** The sample type's fields (bcid, bcname, bpname, bccode, stype, disease, pm) as a new object. */
    static JSONObject withType(ErpStub s, String bcid) {
        JSONObject t = s.find("bstypes", "bcid", bcid);
        JSONObject row = new JSONObject(true);
        if (t != null) row.putAll(t);
        row.put("bcid", bcid);
        return row;
    }

    static JSONObject[] samples(ErpStub s, String key, String value) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (Object o : s.data.getJSONArray("samples")) {
            JSONObject sp = (JSONObject) o;
            if (value != null && !value.isEmpty() && value.equals(sp.getString(key))) list.add(sp);
        }
        return list.toArray(new JSONObject[0]);
    }

    /** How many more samples of sp's type at sp's location the outbound order still takes. */
    static int outLeft(ErpStub s, JSONObject od, JSONObject sp) {
        for (Object l : od.getJSONArray("lines")) {
            JSONObject ln = (JSONObject) l;
            if (!ln.getString("bcid").equals(sp.getString("bcid")) || !ln.getString("pos").equals(sp.getString("pos"))) continue;
            int left = ln.getIntValue("qty");
            for (JSONObject o : samples(s, "out", od.getString("oid")))
                if (o.getString("bcid").equals(ln.getString("bcid")) && ln.getString("pos").equals(o.getString("opos"))) left--;
            return left;
        }
        return 0;
    }

    static java.util.List<JSONObject> taskPallets(ErpStub s, JSONObject task) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (Object o : s.data.getJSONArray("qppallets")) {
            JSONObject pl = (JSONObject) o;
            if (task.getJSONArray("odnos").contains(pl.getString("odno")) && (!pl.getString("pos").isEmpty() || task.getString("ttid").equals(pl.getString("out"))))
                list.add(pl);
        }
        return list;
    }

    static JSONObject pallet(JSONObject pl, JSONObject batch) {
        JSONObject data = new JSONObject(true);
        data.put("odno", pl.getString("odno"));
        data.put("cbno", pl.getString("cbno"));
        data.put("pcid", batch.getString("pcid"));
        data.put("spname", pl.getString("spname"));
        data.put("pos", pl.containsKey("out") ? pl.getString("opos") : pl.getString("pos"));
        return data;
    }
}
