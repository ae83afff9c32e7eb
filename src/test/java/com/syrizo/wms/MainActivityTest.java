/*
 * Robolectric tests for MainActivity, the home screen. Each test logs in through AppTestBase,
 * builds the activity and drives it with clicks, key events and dialog buttons. It then checks the
 * static state in LocalSys, the intents Robolectric's shadows recorded, and what stub received or
 * returned. start() is the usual entry point and waits for the profile to finish loading. The
 * private popup and viewRule fields are read by reflection through field().
 */
package com.syrizo.wms;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.syrizo.AppTestBase;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.Modules;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Builds MainActivity through setup() (create, start, resume), then blocks until
     * LocalSys.RealName and the depot label are both non-empty, so later assertions see a loaded
     * profile rather than racing it.
     */
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !LocalSys.RealName.isEmpty() && !text(main, R.id.Profile_depot).isEmpty());
        return main;
    }

    /**
     * getDeclaredField searches only MainActivity itself, not its superclasses. Any reflection
     * failure becomes an AssertionError, so a renamed field fails the test instead of forcing
     * callers to handle a checked exception.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The depot list sits inside the view held by viewRule and only gets rows after Profile_depot
     * has been clicked, so callers click first and then wait on the adapter count.
     */
    private ListView depotList(MainActivity main) throws Exception {
        return ((View) field(main, "viewRule")).findViewById(R.id.Pop_Rule_List);
    }

    @Test
    public void switchDepotFromThePopupLoadsItsAgvStations() throws Exception {
        login("admin", "123456");
        MainActivity main = start();
        main.findViewById(R.id.Profile_depot).performClick();
        ListView list = depotList(main);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(((PopupWindow) field(main, "popup")).isShowing());
        // Row 1 is the depot whose name starts with "*"; choosing it must update both the label
        // and LocalSys.Depot.
        clickRow(list, 1);
        waitFor(() -> "*自动仓".equals(text(main, R.id.Profile_depot)));
        assertEquals("*自动仓", LocalSys.Depot);
        // Blanking the in-memory depot and then calling readConfig proves the choice was written
        // to the saved config, not just kept in the static field.
        LocalSys.Depot = "";
        LocalSys.readConfig();
        assertEquals("*自动仓", LocalSys.Depot);
        // A "*" depot triggers the AGV station lookup, which here yields two stations with AGV01
        // first.
        waitFor(() -> LocalSys.AgvLocs.size() == 2);
        assertEquals("AGV01", LocalSys.AgvLocs.get(0));
    }

    @Test
    public void depotPopupRefusalsAndClose() throws Exception {
        login("clerk", "111111");
        MainActivity main = start();
        // a depot without "*" asks for no AGV stations
        assertTrue(LocalSys.AgvLocs.isEmpty());
        assertEquals("", toast());
        main.findViewById(R.id.Profile_depot).performClick();
        ListView list = depotList(main);
        waitFor(() -> list.getAdapter().getCount() == 1);
        com.alibaba.fastjson.JSONArray row = (com.alibaba.fastjson.JSONArray) list.getAdapter().getItem(0);
        // Column 0 of the adapter's row is edited in place. Emptying it makes the click fail the
        // empty-depot check at once. Setting it to "2" gets past that check and reaches the
        // asynchronous refusal, after which LocalSys.Depot is still the clerk's depot.
        row.set(0, "");
        clickRow(list, 0);
        assertEquals("请选择仓库", toast());
        row.set(0, "2");
        clickRow(list, 0);
        waitToast("无权切换到该仓库");
        assertEquals("一号仓", LocalSys.Depot);
        main.findViewById(R.id.Profile_depot).performClick();
        // The popup field is set again only after the list reloads, so it is awaited. The close
        // button must null the field, not merely dismiss the window.
        waitFor(() -> field(main, "popup") != null);
        ((View) field(main, "viewRule")).findViewById(R.id.Pop_Rule_Close).performClick();
        assertNull(field(main, "popup"));
    }

    @Test
    public void logoIsDownloadedAfterLoginAndTakenFromTheCacheLater() {
        // With no token the screen starts the login activity on creation. The test then logs in
        // and hands RESULT_OK back to MainActivity as if that screen had returned.
        LocalSys.UserVerify = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File cached = new File(main.getCacheDir(), "logo.png");
        login("admin", "123456");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        // Waiting for cache/logo.png shows the download finished before the logo view is checked.
        waitFor(cached::exists);
        assertNotNull(((ImageView) main.findViewById(R.id.Main_Logo)).getDrawable());

        // Marking the file's modification time as 1000 ms lets the second screen prove it reused
        // the cached logo: a fresh download would have changed the time.
        cached.setLastModified(1000);
        MainActivity later = start();
        assertEquals(1000, cached.lastModified());
        assertNotNull(((ImageView) later.findViewById(R.id.Main_Logo)).getDrawable());
    }

    @Test
    public void logoutClearsTheTokenAndOpensLogin() {
        login("admin", "123456");
        MainActivity main = start();
        main.findViewById(R.id.Profile_Logout).performClick();
        // On this dialog the positive button cancels, since the token survives it, while the
        // negative button confirms the logout.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(LocalSys.UserVerify.isEmpty());
        main.findViewById(R.id.Profile_Logout).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", LocalSys.UserVerify);
        // Reading the config back checks that the empty token was also saved, and the login screen
        // is then started for a result.
        LocalSys.readConfig();
        assertEquals("", LocalSys.UserVerify);
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updateCheckDownloadsANewerPackageAndStartsItsInstall() {
        login("admin", "123456");
        MainActivity main = start();
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.Profile_update).performClick();
        // The first click asks for storage permission and also starts an activity. That activity
        // is drained here so that the install intent is the next one found.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadow.getNextStartedActivity();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // Permissions and install rights are granted on the shadows before the callback is invoked
        // with empty arrays. The download therefore goes on according to what the shadow
        // application now grants, not according to the arrays passed.
        main.onRequestPermissionsResult(9999, new String[0], new int[0]);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Making the server's reported version equal LocalSys.Version turns the next check into an
        // up-to-date toast that starts nothing.
        stub.data.getJSONObject("version").put("version", LocalSys.Version);
        main.findViewById(R.id.Profile_update).performClick();
        waitToast("当前已是最新版本");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void backKeyAsksAndConfirmFinishes() {
        login("admin", "123456");
        MainActivity main = start();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // As with logout, the positive button keeps the screen, and only the negative button
        // finishes it.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void moduleTilesOpenTheirScreensOnceAgvStationsAreLoaded() {
        login("admin", "123456");
        MainActivity main = start();
        GridView grid = main.findViewById(R.id.Main_GridView);
        // Lays the grid out so that its adapter views can be clicked as on a shown screen.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 2000);
        // With AgvLocs null, tapping tile 0 starts nothing. An empty list is enough for the tap to
        // open CountActivity, so the guard is on null, not on emptiness.
        LocalSys.AgvLocs = null;
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        LocalSys.AgvLocs = new java.util.ArrayList<>();
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(CountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // every tile opens its screen without error
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            grid.performItemClick(tile, i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            String title = ((android.widget.TextView) tile.findViewById(R.id.ItemGridText)).getText().toString();
            // Each tile's label, passed through Modules.getClassByName, must match the class its
            // intent targets. The label is the assertion message, so a failure names the tile;
            // each target screen is then built and must not finish at once.
            assertEquals(title, Modules.getClassByName(title), shadowOf(intent).getIntentClass());
            android.app.Activity screen = Robolectric.buildActivity(shadowOf(intent).getIntentClass().asSubclass(android.app.Activity.class), intent).setup().get();
            assertFalse(title, screen.isFinishing());
        }
        // Keeps the test running for 1.5 s of wall-clock time after the last screen is built, so
        // pending work has time to run before the test ends.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
