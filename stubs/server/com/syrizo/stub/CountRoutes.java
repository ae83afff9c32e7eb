/*
 * Stand-in ERP server: the count upload (WmsCount/index), used by the count screens.
 */
package com.syrizo.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static com.syrizo.stub.ErpStub.fail;
import static com.syrizo.stub.ErpStub.ok;

class CountRoutes {
    static void register(ErpStub s) {
        s.on("WmsCount/index", req -> {
            int cuid = req.num("cuid");
            JSONArray d = JSON.parseArray(req.get("d", "[]"));
            if (cuid <= 0) return fail("请先选择客户");
            if (d == null || d.isEmpty()) return fail("没有上传的数据");
            // rows [bartext, mount, capacity, pid, _stp, mdate, lotno]
            for (Object o : d) {
                JSONArray row = (JSONArray) o;
                JSONObject pd = s.find("products", "pid", row.getString(3));
                if (pd == null || pd.getIntValue("cuid") != cuid) return fail("产品不属于该客户：" + row.getString(0));
            }
            JSONObject count = new JSONObject(true);
            count.put("cuid", cuid);
            count.put("stime", req.get("stime"));
            count.put("sn", req.get("sn"));
            count.put("d", d);
            count.put("ed", req.containsKey("ed") ? JSON.parseObject(req.get("ed")) : null);
            s.record("WmsCount/index", count);
            return ok(null);
        });
    }
}
