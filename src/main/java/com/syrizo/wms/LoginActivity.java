/*
 * Collects user name, password and server host, checks them, and logs in through ErpService on a
 * background thread. Results come back as Messages to a Handler on the UI thread: what 1 closes
 * the screen with RESULT_OK, 0 shows the error, and 9 fills in a server host fetched by getCode.
 * Fields are prefilled from LocalSys, and the host is saved to LocalSys only when the server
 * checkbox is ticked. Back moves the task to the background instead of closing the login.
 */
package com.syrizo.wms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ErpService;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;

import java.util.HashMap;

public class LoginActivity extends Activity {
    private Activity mContext;
    private EditText mLogin_user;
    private EditText mLogin_pass;
    private EditText mLogin_url;
    private CheckBox mLogin_Remeber;
    private CheckBox mLogin_Server;
    private TextView mLogin_DeviceId;
    private TextView mLogin_Title;
    private String strUser;
    private String strPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        //设置主题没有标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        initView();
        /*获取网址*/
        getCode();
    }

    /**
     * @Description 初始化控件
     */
    private void initView() {
        mLogin_user = findViewById(R.id.Login_user);
        mLogin_pass = findViewById(R.id.Login_pass);
        mLogin_url = findViewById(R.id.Login_url);
        mLogin_Remeber = findViewById(R.id.Login_Remeber);
        mLogin_Server = findViewById(R.id.Login_Server);
        mLogin_Title = findViewById(R.id.Login_Title);
        mLogin_DeviceId = findViewById(R.id.Login_DeviceId);
        // 设置按钮事件
        OnClickLietener OnClick = new OnClickLietener();
        mLogin_url.setOnClickListener(OnClick);
        mLogin_Server.setOnClickListener(OnClick);
        findViewById(R.id.Login_OK).setOnClickListener(OnClick);
        findViewById(R.id.Login_Exit).setOnClickListener(OnClick);
        /*设置标题*/
        setLoginTitle();
        /*预设资料*/
        mLogin_user.setText(LocalSys.UserName);
        mLogin_pass.setText(LocalSys.UserPass);
        setUrl(LocalSys.ServerUrl);
        ((TextView) findViewById(R.id.Login_DeviceId)).setText(String.format("设备号为%s", LocalSys.DeviceID));
        // Remember is pre-ticked only when a stored password exists.
        mLogin_Remeber.setChecked(!LocalSys.UserPass.isEmpty());
        /*显示或隐藏*/
        showUrl(!LocalSys.IsUrl(LocalSys.ServerUrl));
        /*光标*/
        if (LocalSys.UserName.isEmpty())
            mLogin_user.requestFocus();
        else
            mLogin_pass.requestFocus();
    }

    /*设置登录标题*/
    private void setLoginTitle() {
        mLogin_Title.setText(String.format("登陆%s", LocalSys.Company));
    }

    /*刷新网址*/
    private void setUrl(String url) {
        mLogin_url.setText(url.replaceAll("(?i)^http.*//", ""));
    }

    /**
     * @Description 取网址
     * @Return void
     */
    private void getCode() {
        // Skips the lookup once the field has any text, so tapping the field after entering a host
        // does nothing.
        if (!TextUtils.isEmpty(mLogin_url.getText())) return;
        // Asks the "my." host of LocalSys.HoDomain for a code; the reply is sent to the handler as
        // what 9.
        final String sUrl = String.format("http://my.%s/app/code", LocalSys.HoDomain);
        new Thread() {
            public void run() {
                Message message = handler.obtainMessage();
                message.what = 9;
                message.obj = new ErpService().httpPost(sUrl, new HashMap<>());
                /*发送消息*/
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * @Description 显示和隐藏URL
     */
    private void showUrl(boolean status) {
        // True shows both the server field and the device id; false hides both.
        mLogin_Server.setChecked(status);
        mLogin_url.setVisibility(status ? View.VISIBLE : View.GONE);
        mLogin_DeviceId.setVisibility(!status ? View.GONE : View.VISIBLE);
    }

    /**
     * @return boolean
     * @Description 验证服务器地址是否可用
     */
    private boolean saveUrl() {
        String url = mLogin_url.getText().toString();
        if (TextUtils.isEmpty(url)) {
            ToolToast.warning(mContext, "请输入服务器地址", 3000).show();
            return false;
        }
        // 验证URL
        String regex = "(?i)^[a-z0-9][-a-zA-Z0-9]{0,62}(\\.[a-z0-9][-a-z0-9]{0,62})+$";
        if (!url.matches(regex)) {
            ToolToast.warning(mContext, "服务器地址不合法", 3000).show();
            return false;
        }
        // With the server box unticked the entered host is checked but not saved, and ServerUrl
        // keeps its current value.
        if (mLogin_Server.isChecked()) {
            LocalSys.ServerUrl = String.format("http://%s", url);
            LocalSys.saveConfig();
        }
        return true;
    }

    /**
     * @Description 用户登陆状态
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            /*隐藏进度*/
            LocalSys.hideWaitingDialog();
            switch (msg.what) {
                case 0:
                    /*弹出提示框*/
                    ToolToast.warning(mContext, "登录失败，" + msg.obj.toString(), 3000).show();
                    break;
                case 1:
                    /*结束当前Activity*/
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case 9:
                    /*获取网址*/
                    JSONObject url = (JSONObject) msg.obj;
                    // The fetched code fills the field only while it is still empty, so text the
                    // user typed during the request is kept; a code "abc" becomes "abc." plus
                    // HoDomain after setUrl strips the scheme.
                    if (!TextUtils.isEmpty(url.getString("data")) && TextUtils.isEmpty(mLogin_url.getText())) {
                        setUrl(String.format("http://%s.%s", url.getString("data"), LocalSys.HoDomain));
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * @Description 统一处理点击事件
     */
    private class OnClickLietener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.Login_OK) {
                /*验证输入*/
                strUser = mLogin_user.getText().toString();
                strPass = mLogin_pass.getText().toString();
                // The checks run in order (user name, password, then host), and the first failure
                // stops the login before any network call.
                if (strUser.isEmpty()) {
                    mLogin_user.setError(Html.fromHtml("<font color=#FFFFFF>用户名必须</font>"));
                    ToolToast.warning(mContext, "请输入用户名", 3000).show();
                    return;
                }
                if (strPass.isEmpty()) {
                    mLogin_pass.setError(Html.fromHtml("<font color=#FFFFFF>密码必须</font>"));
                    ToolToast.warning(mContext, "请输入密码", 3000).show();
                    return;
                }
                /*保存URL*/
                if (!saveUrl()) return;
                /*显示进度*/
                LocalSys.showWaitingDialog(mContext, "请稍候，登录中");
                /*验证用户名*/
                new Thread() {
                    public void run() {
                        Message message = handler.obtainMessage();
                        /*登录验证*/
                        ErpService server = new ErpService();
                        // A true login result becomes what 1 and false becomes what 0; the
                        // service's error text goes in obj, and case 0 shows it in the failure
                        // toast.
                        message.what = server.userLogin(strUser, strPass, mLogin_Remeber.isChecked()) ? 1 : 0;
                        message.obj = server.getError();
                        /*发送消息*/
                        handler.sendMessage(message);
                    }
                }.start();
            } else if (v.getId() == R.id.Login_url) {
                getCode();
            } else if (v.getId() == R.id.Login_Server) {
                showUrl(mLogin_Server.isChecked());
            } else if (v.getId() == R.id.Login_Exit) {
                // Sends the user to the home screen and then ends this app's process.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and the task goes to the background, so the login screen cannot be
            // closed without signing in or using Exit.
            this.moveTaskToBack(true);//将所在任务移到后台
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
