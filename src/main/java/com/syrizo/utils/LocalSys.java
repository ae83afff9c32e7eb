/*
 * Holds app-wide state in static fields: the persisted settings, the current scan flag, the shared
 * waiting dialog and the application Context. readConfig and saveConfig move the settings between
 * these fields and the DbUtils config store, so context must be set before either is called. The
 * other helpers sort scanned text into codes (ParseNo, IsPos, IsBox, getUrlNo), convert values,
 * hash strings and show or hide the one waiting dialog kept in waitingDialog.
 */
package com.syrizo.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrizo.wms.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * APP系统信息参数类
 *
 */
public class LocalSys {
    public static String HoDomain = "cloud.example";// 云网域名
    // WaitingDialog
    public static Dialog waitingDialog;
    // 当前扫描标识
    public static int Flag = -1;
    // 系统配置
    public static String AppName = "";
    /**
     * Each initial value below is what readConfig passes to getCf as the default, so it is the
     * value a setting keeps when the store has no entry for it.
     */
    public static String DeviceID = "";
    public static String Company = "";
    public static String ServerUrl = "";
    public static String UserName = "";
    public static String UserPass = "";
    public static String UserVerify = "";
    public static String SuperPass = "";
    public static String Depot = "";
    public static String RealName = "";
    public static String LoginTime = "";
    public static String PosRegex = "";
    public static String BoxRegex = "";
    public static String OutCheck = "1";
    public static String Modules = "";
    /**
     * Version, IsUsePosTip and AgvLocs are not among the keys readConfig and saveConfig handle;
     * AgvLocs starts as null.
     */
    public static String Version = "2.1";

    public static String IsUsePosTip = "0";
    public static ArrayList<String> AgvLocs;

    /**
     * Fallback broadcast action and extra key, returned by getScanSvr and getScanCode whenever the
     * configured ScanSvr or ScanCode is empty.
     */
    public static String SCN_CUST_ACTION_SCODE = "com.scanner.broadcast";//扫描动作
    public static String SCN_CUST_EX_SCODE = "scannerdata";//扫描参数

    public static String ScanSvr = "";
    public static String ScanCode = "";

    /**
     * The only Context readConfig and saveConfig use to open DbUtils, so it must be assigned
     * first.
     */
    static public Context context;// APP全局

    // 读取系统配置
    public static void readConfig() {
        // Passing each field's current value as the default leaves that field unchanged when its
        // key is missing; saveConfig writes the same 17 keys.
        DbUtils db = new DbUtils(context);
        ServerUrl = db.getCf("ServerUrl", ServerUrl);
        DeviceID = db.getCf("DeviceID", DeviceID);
        Company = db.getCf("Company", Company);
        UserName = db.getCf("UserName", UserName);
        UserPass = db.getCf("UserPass", UserPass);
        UserVerify = db.getCf("UserVerify", UserVerify);
        SuperPass = db.getCf("SuperPass", SuperPass);
        Depot = db.getCf("Depot", Depot);
        RealName = db.getCf("RealName", RealName);
        LoginTime = db.getCf("LoginTime", LoginTime);
        PosRegex = db.getCf("PosRegex", PosRegex);
        BoxRegex = db.getCf("BoxRegex", BoxRegex);
        OutCheck = db.getCf("OutCheck", OutCheck);
        ScanSvr = db.getCf("ScanSvr",ScanSvr);
        ScanCode = db.getCf("ScanCode",ScanCode);
        AppName = db.getCf("AppName", AppName);
        Modules = db.getCf("Modules", Modules);
        db.closeDb();
    }

    // 保存系统配置
    public static void saveConfig() {
        // Uses the same key names readConfig reads, and closes the store at the end of each call.
        DbUtils db = new DbUtils(context);
        db.setCf("DeviceID", DeviceID);
        db.setCf("Company", Company);
        db.setCf("ServerUrl", ServerUrl);
        db.setCf("UserName", UserName);
        db.setCf("UserPass", UserPass);
        db.setCf("UserVerify", UserVerify);
        db.setCf("SuperPass", SuperPass);
        db.setCf("Depot", Depot);
        db.setCf("RealName", RealName);
        db.setCf("LoginTime", LoginTime);
        db.setCf("PosRegex", PosRegex);
        db.setCf("BoxRegex", BoxRegex);
        db.setCf("OutCheck", OutCheck);
        db.setCf("ScanSvr",ScanSvr);
        db.setCf("ScanCode",ScanCode);
        db.setCf("AppName",AppName);
        db.setCf("Modules",Modules);
        db.closeDb();
    }

    /**
     * 获取扫描动作
     */
    public static String getScanSvr(){
        // TextUtils.isEmpty also covers null, so an unset ScanSvr falls back to the non-empty
        // built-in action.
        return TextUtils.isEmpty(ScanSvr) ? SCN_CUST_ACTION_SCODE : ScanSvr;
    }

    /**
     * 获取扫描参数
     */
    public static String getScanCode(){
        return TextUtils.isEmpty(ScanCode) ? SCN_CUST_EX_SCODE : ScanCode;
    }

    /**
     * 当前时间序列号
     */
    public static String createSn() {
        // Twelve digits: two-digit year, month, day, hour, minute, second; two calls within the
        // same second return equal values.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    /**
     * 将值转为Int
     */
    public static Integer IntVal(Object objVal) {
        if (objVal == null) return 0;
        String val = String.valueOf(objVal);
        // Parses through Double and truncates toward zero, so "3.9" gives 3 and "-2.5" gives -2;
        // text Double.valueOf cannot parse throws NumberFormatException.
        return TextUtils.isEmpty(val) ? 0 : (int) Double.valueOf(val).doubleValue();
    }

    /**
     * 取hashmap对应key的值(空值替换)
     */
    public static String HtVal(HashMap<String, String> map, String key) {
        return HtVal(map, key, "");
    }

    /**
     * 取hashmap对应key的值(非法值替换)
     */
    public static String HtVal(HashMap<String, String> map, String key, String defVal) {
        // The default is used only when the key is absent; a key that is present with a null value
        // returns null.
        return map.containsKey(key) ? map.get(key) : defVal;
    }

    /**
     * 是否为库位
     */
    public static boolean IsPos(String no) {
        // matches() needs the whole code to fit PosRegex, and an empty regex makes every code fail
        // the check.
        return !PosRegex.isEmpty() && no.matches(PosRegex);
    }

    /**
     * 是否为箱号
     */
    public static boolean IsBox(String no) {
        return !BoxRegex.isEmpty() && no.matches(BoxRegex);
    }

    /**
     * 判断是否为URL
     */
    public static boolean IsUrl(String url) {
        // The prefix test ignores case, so text starting with "HTTPS" counts as well; anything
        // else is treated as a plain code.
        return url != null && url.toLowerCase().startsWith("http");
    }

    /**
     * 取URL路径中的编码
     */
    public static String getUrlNo(String url) {
        // The greedy .* drops everything through the last '/', so text ending in '/A1' returns
        // 'A1'; text not starting with http comes back unchanged.
        return url != null ? url.replaceAll("(?i)^http.*/", "") : "";
    }

    /**
     * 解码单号,多种格式
     */
    public static HashMap<String, String> ParseNo(String data) {
        HashMap<String, String> uri = new HashMap<>();
        // Empty or null input yields null, not an empty map.
        if (TextUtils.isEmpty(data)) return null;
        data = data.trim();// 防止尾部回车
        if (IsUrl(data)) {// URL格式
            // Only the final key/value pair at the end of the text is taken, split by '/' or '=':
            // '...?no=A1' gives {no=A1} and '.../box/B7/' gives {box=B7}.
            String regexStr = "[/?&]([a-z0-9]+)[/=]([^/=]+)[/]?$";
            Pattern pattern = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                uri.put(matcher.group(1), matcher.group(2));
            }
        } else uri.put("no", data);
        // Both branches add '_bar' holding the trimmed input; a URL whose tail does not fit the
        // pattern returns null.
        if (!uri.isEmpty()) {
            uri.put("_bar", data);
        } else return null;// 格式错误
        return uri;
    }

    /**
     * MD5加密(32位小写)，失败时返回原字符串
     */
    public static String md5(String string) {
        String result = string;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Signum 1 makes the digest a positive number, and %032x left-pads with zeros, so the
            // result is always 32 lowercase hex characters; getBytes uses the platform default
            // charset.
            BigInteger num = new BigInteger(1, md.digest(string.getBytes()));
            result = String.format("%032x", num);
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    //=====================扫描标志====================
    public static int getFlag() {
        return Flag;
    }

    public static void setFlag(int flag) {
        Flag = flag;
    }

    /**
     * 显示等待对话框
     */
    public static Dialog showWaitingDialog(Context context, String text) {
        // Dismisses any dialog still showing first, because only one is tracked in waitingDialog
        // and an older one would otherwise stay on screen with no reference to close it.
        hideWaitingDialog();
        View view = View.inflate(context, R.layout.dialog_waiting, null);
        LinearLayout layout = view.findViewById(R.id.dialog_waiting_view);
        TextView tipTextView = view.findViewById(R.id.tipTextView);
        tipTextView.setText(text);
        waitingDialog = new Dialog(context, R.style.DialogWaitingStyle);
        // Neither back nor outside touches close it, so the caller must call hideWaitingDialog
        // when the work ends.
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Window dialogWindow = waitingDialog.getWindow();
        // Full width, height sized to the content, centred on screen.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.PopWindowAnimStyle);
        waitingDialog.show();
        return waitingDialog;
    }

    /**
     * 隐藏等待对话框
     */
    public static void hideWaitingDialog() {
        // Does nothing when no dialog exists or it is already closed; the reference is kept after
        // dismissing.
        if (waitingDialog != null && waitingDialog.isShowing()) waitingDialog.dismiss();
    }
}
