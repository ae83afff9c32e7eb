/*
 * Stand-in ERP server: login, token check, depots, AGV stations, sub-domain code and app version.
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;

class IndexRoutes {
    static void register(ErpStub s) {
        s.on("Public/login", req -> {
            JSONObject user = s.find("users", "user", req.get("user", ""));
            if (user == null || !user.getString("pass").equals(req.get("pass"))) return fail("用户名或密码错误");
            JSONObject session = user.clone();
            session.put("ltime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            JSONObject d = profile(s, session);
            d.put("token", s.newSession(session));
            d.put("company", s.data.getString("company"));
            d.put("modules", session.getString("modules"));
            d.put("posregex", s.data.getString("posregex"));
            d.put("boxregex", s.data.getString("boxregex"));
            d.put("outcheck", session.getString("outcheck"));
            return ok(d);
        });
        s.on("Index", req -> ok(profile(s, req.user)));
        s.on("Index/wdlist", req -> {
            JSONArray rows = new JSONArray();
            for (Object id : req.user.getJSONArray("depots")) {
                JSONObject depot = s.find("depots", "id", id);
                rows.add(new JSONArray().fluentAdd(depot.getString("id")).fluentAdd(depot.getString("name")));
            }
            return rows.isEmpty() ? fail("没有可切换的仓库") : ok(rows);
        });
        s.on("Index/wdset", req -> {
            String wdid = req.get("wdid", "");
            if (!req.user.getJSONArray("depots").toJavaList(String.class).contains(wdid)) return fail("无权切换到该仓库");
            req.user.put("depot", Integer.parseInt(wdid));
            return ok(s.find("depots", "id", wdid).getString("name"));
        });
        s.on("Index/wdagv", req -> {
            JSONObject depot = s.find("depots", "id", req.user.get("depot"));
            JSONArray agv = depot.getJSONArray("agv");
            return agv == null || agv.isEmpty() ? fail("当前仓库没有AGV库位") : ok(agv);
        });
        s.on("app/code", req -> ok(s.data.getString("code")));
        s.on("Public/version", req -> ok(s.data.getJSONObject("version")));
    }

    /** The logged-in user's name, super password, login time and depot name. */
    private static JSONObject profile(ErpStub s, JSONObject user) {
        JSONObject d = new JSONObject(true);
        d.put("name", user.getString("name"));
        d.put("super", user.getString("super"));
        d.put("ltime", user.getString("ltime"));
        d.put("depot", s.find("depots", "id", user.get("depot")).getString("name"));
        return d;
    }
}
