package com.syrizo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrizo.stub.ErpStub;
import com.syrizo.wms.LoginActivity;
import com.syrizo.wms.MainActivity;
import com.syrizo.wms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in ERP server on 127.0.0.1:80, then the app in its host here, Robolectric, as a
 * phone would: the phone-state permission is granted and the device has an id. With -Dserver, -Duser and -Dpass it logs in through the login
 * screen's own fields and button. It then saves a PNG of the screen (-Dpng, default
 * target/screen.png) and prints the texts it shows. Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ErpStub.start(80);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity shown = main;
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            shown = login;
            String server = System.getProperty("server", "");
            if (!server.isEmpty()) {
                ((EditText) login.findViewById(R.id.Login_url)).setText(server);
                ((EditText) login.findViewById(R.id.Login_user)).setText(System.getProperty("user", ""));
                ((EditText) login.findViewById(R.id.Login_pass)).setText(System.getProperty("pass", ""));
                if (login.findViewById(R.id.Login_url).getVisibility() != View.VISIBLE)
                    login.findViewById(R.id.Login_Server).performClick();
                login.findViewById(R.id.Login_OK).performClick();
                AppTestBase.waitFor(login::isFinishing);
                shadowOf(main).receiveResult(next, shadowOf(login).getResultCode(), null);
                shown = main;
            }
        }
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) AppTestBase.waitFor(() -> true);
        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + ", saved as " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
