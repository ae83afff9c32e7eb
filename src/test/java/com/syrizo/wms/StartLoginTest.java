/*
 * Tests the start and login flow: MainActivity asking for the phone state permission and taking
 * the device id, LoginActivity refusing bad input and storing what it should, and MainActivity
 * checking a saved token on start. State passes between activities through the static LocalSys
 * fields, with saveConfig and readConfig writing and reloading them so that a newly built activity
 * sees the values a test set.
 */
package com.syrizo.wms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.syrizo.AppTestBase;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartLoginTest extends AppTestBase {

    private LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> true);
        return login;
    }

    /**
     * Each call sets all three fields and ticks Login_Server, so every attempt starts from the
     * same form apart from the values given.
     */
    private void type(Activity a, String user, String pass, String url) {
        ((EditText) a.findViewById(R.id.Login_user)).setText(user);
        ((EditText) a.findViewById(R.id.Login_pass)).setText(pass);
        ((EditText) a.findViewById(R.id.Login_url)).setText(url);
        ((CheckBox) a.findViewById(R.id.Login_Server)).setChecked(true);
    }

    @Test
    public void firstStartAsksForPhoneStateTakesDeviceIdAndOpensLogin() {
        // An empty saved device id makes MainActivity treat the start as the first one and request
        // the permission.
        LocalSys.DeviceID = "";
        LocalSys.saveConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadow.getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        // The permission result is passed by calling the callback directly with request code 100
        // and a granted result, after the grant and the device id have been set on the shadows.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("860000000000001", LocalSys.DeviceID);
        Intent next = shadow.getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginShowsProfileAndModuleGrid() {
        LocalSys.ServerUrl = "";
        LoginActivity login = openLogin();
        // the sub-domain code from app/code fills the empty address field
        waitFor(() -> text(login, R.id.Login_url).equals("wms.cloud.example"));
        // The typed address replaces the one filled in from app/code.
        type(login, "admin", "123456", "127.0.0.1");
        ((CheckBox) login.findViewById(R.id.Login_Remeber)).setChecked(true);
        login.findViewById(R.id.Login_OK).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("http://127.0.0.1", LocalSys.ServerUrl);
        assertEquals("123456", LocalSys.UserPass);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "管理员".equals(text(main, R.id.Profile_name)));
        assertEquals("一号仓", text(main, R.id.Profile_depot));
        assertFalse(text(main, R.id.Profile_LoginTime).isEmpty());
        assertEquals(20, ((GridView) main.findViewById(R.id.Main_GridView)).getAdapter().getCount());
    }

    @Test
    public void loginRefusalsAndRememberedPassword() {
        LocalSys.ServerUrl = "";
        LoginActivity login = openLogin();
        type(login, "", "x", "127.0.0.1");
        login.findViewById(R.id.Login_OK).performClick();
        assertEquals("请输入用户名", toast());
        type(login, "admin", "", "127.0.0.1");
        login.findViewById(R.id.Login_OK).performClick();
        assertEquals("请输入密码", toast());
        type(login, "admin", "x", "127.0.0.1:8080");
        login.findViewById(R.id.Login_OK).performClick();
        // An address with a port is refused as invalid before anything is sent.
        assertEquals("服务器地址不合法", toast());
        // nothing was sent: no address was saved and no token came back
        assertEquals("", LocalSys.ServerUrl);
        assertEquals("", LocalSys.UserVerify);

        type(login, "clerk", "wrong", "127.0.0.1");
        login.findViewById(R.id.Login_OK).performClick();
        waitToast("用户名或密码错误");
        // A refusal from the server keeps the login screen open for another try.
        assertFalse(login.isFinishing());

        type(login, "clerk", "111111", "127.0.0.1");
        login.findViewById(R.id.Login_OK).performClick();
        waitFor(login::isFinishing);
        assertEquals("", LocalSys.UserPass);
        // Reloading the saved config lets the new login screen show what was stored: the user name
        // but no password.
        LocalSys.readConfig();
        LoginActivity again = openLogin();
        assertEquals("clerk", text(again, R.id.Login_user));
        assertEquals("", text(again, R.id.Login_pass));
    }

    @Test
    public void storedTokenIsVerifiedAndARefusedOneGoesBackToLogin() {
        login("clerk", "111111");
        LocalSys.RealName = "";
        LocalSys.saveConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "仓管员".equals(text(main, R.id.Profile_name)));
        assertEquals(9, ((GridView) main.findViewById(R.id.Main_GridView)).getAdapter().getCount());
        // A valid token starts no login screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // A refused token is cleared and the login screen is started with an expiry toast.
        LocalSys.UserVerify = "stale";
        LocalSys.saveConfig();
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(refused).peekNextStartedActivityForResult() != null);
        assertEquals("", LocalSys.UserVerify);
        assertEquals("登录已失效，请重新登录", toast());
    }
}
