package com.syrizo.net;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.utils.LocalSys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * ERP服务器接口
 */
public class ErpService {
    private static final int TIMEOUT = 15000;
    private String error = "";

    /**
     * 服务器地址：绝对网址原样使用，否则为 ServerUrl/path
     */
    public static String getUrl(String path) {
        return LocalSys.IsUrl(path) ? path : String.format("%s/%s", LocalSys.ServerUrl, path);
    }

    /**
     * 打开连接(附带令牌及设备号)
     */
    static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(getUrl(path)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("token", LocalSys.UserVerify);
        conn.setRequestProperty("device", LocalSys.DeviceID);
        return conn;
    }

    /**
     * POST提交，总是返回 {status, info, data}，失败时 status=0，info 为错误
     */
    public JSONObject httpPost(String path, HashMap<String, String> params) {
        JSONObject result;
        try {
            StringBuilder body = new StringBuilder();
            HashMap<String, String> all = new HashMap<>(params);
            all.put("token", LocalSys.UserVerify);
            all.put("device", LocalSys.DeviceID);
            for (Map.Entry<String, String> e : all.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = open(path);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                result = JSON.parseObject(buf.toString("UTF-8"));
            }
            if (result == null || !result.containsKey("status")) throw new Exception("服务器返回格式错误");
        } catch (Exception e) {
            result = new JSONObject();
            result.put("status", 0);
            result.put("info", "网络错误：" + e.getMessage());
        }
        if (!result.containsKey("info") || result.get("info") == null) result.put("info", "");
        return result;
    }

    /**
     * 用户登录，成功时保存登录信息
     */
    public boolean userLogin(String user, String pass, boolean remember) {
        JSONObject jo = httpPost("Public/login", new HashMap<String, String>() {{
            put("user", user);
            put("pass", pass);
        }});
        if (jo.getIntValue("status") != 1) {
            error = TextUtils.isEmpty(jo.getString("info")) ? "用户名或密码错误" : jo.getString("info");
            return false;
        }
        JSONObject d = jo.getJSONObject("data");
        LocalSys.UserName = user;
        LocalSys.UserPass = remember ? pass : "";
        LocalSys.UserVerify = d.getString("token");
        LocalSys.RealName = d.getString("name");
        LocalSys.SuperPass = d.getString("super");
        LocalSys.LoginTime = d.getString("ltime");
        LocalSys.Depot = d.getString("depot");
        LocalSys.Company = d.getString("company");
        LocalSys.Modules = d.getString("modules");
        LocalSys.PosRegex = d.getString("posregex");
        LocalSys.BoxRegex = d.getString("boxregex");
        LocalSys.OutCheck = d.getString("outcheck");
        LocalSys.AgvLocs = null;
        LocalSys.saveConfig();
        return true;
    }

    public String getError() {
        return error;
    }
}
