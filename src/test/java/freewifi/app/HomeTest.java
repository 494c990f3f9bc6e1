/*
 * Robolectric tests of the home activity: what the launcher opens, how the connection status
 * follows the shadowed ConnectivityManager and WifiManager, and that destroying home stops its
 * periodic work. They also check how the user id, the balance and the interstitial-loading order
 * come from the local backend process. Tests that need the server start it through
 * TestSupport.backend into the backend field, and stopBackend ends it after each test. Time passes
 * only when the main looper is advanced with idleFor or idleUntil, so home's timers run in
 * simulated seconds while real HTTP answers arrive between the steps.
 */
package freewifi.app;

import static freewifi.app.TestSupport.backend;
import static freewifi.app.TestSupport.field;
import static freewifi.app.TestSupport.idleFor;
import static freewifi.app.TestSupport.idleUntil;
import static freewifi.app.TestSupport.launch;
import static freewifi.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import freewifi.app.pages.home;
import freewifi.app.support.cache_initializer;
import freewifi.app.support.functions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Under Robolectric this is the manifest's application class, which the first test checks is
     * cache_initializer.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that functions writes user_id into, so tests read what the app
     * stored.
     */
    private final SharedPreferences userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    private Process backend;

    @After
    public void stopBackend() throws Exception {
        // TestSupport.stop ignores null, which covers tests that never start a server.
        TestSupport.stop(backend);
    }

    @Test
    public void launcherOpensHomeWithBoostDisabled() {
        // Volley requests go through cache_initializer.getInstance, so the application must be
        // that class.
        assertTrue(context instanceof cache_initializer);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(home.class.getName(), launch.getComponent().getClassName());

        home activity = Robolectric.buildActivity(home.class, launch).setup().get();

        assertFalse(activity.findViewById(R.id.boost).isEnabled());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.banner_container)).getChildCount());
        assertTrue(activity.findViewById(R.id.balance).isShown());
        assertTrue(activity.findViewById(R.id.connectionStatus).isShown());
    }

    @Test
    public void showsConnectionState() throws Exception {
        home activity = launch();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        String pleaseConnect = context.getString(R.string.pleaseConnect);

        // The status isn't pushed to the screen. Each change needs the looper advanced so that
        // home's periodic check picks it up.
        shadowOf(cm).setActiveNetworkInfo(null);
        idleFor(2);
        assertEquals(context.getString(R.string.notConnected), text(activity, R.id.connectionStatus));
        assertEquals(pleaseConnect, text(activity, R.id.pleaseConnect));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        idleFor(2);
        assertEquals(context.getString(R.string.mobileConnected), text(activity, R.id.connectionStatus));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the network type already Wi-Fi, the SSID decides the text: "Cafe" gives
        // wifiConnected and keeps the hint, while "Free WiFi" gives freeWifiConnected and clears
        // it.
        connectWifi("Cafe");
        idleFor(2);
        assertEquals(context.getString(R.string.wifiConnected), text(activity, R.id.connectionStatus));
        assertEquals(pleaseConnect, text(activity, R.id.pleaseConnect));

        connectWifi("Free WiFi");
        idleFor(2);
        assertEquals(context.getString(R.string.freeWifiConnected), text(activity, R.id.connectionStatus));
        assertEquals("", text(activity, R.id.pleaseConnect));
    }

    private void connectWifi(String ssid) {
        // Sets both the SSID and a COMPLETED supplicant state on the connection info that the
        // shadow WifiManager returns.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void destroyedHomeStopsItsTimers() throws Exception {
        ActivityController<home> screen = Robolectric.buildActivity(home.class).setup();
        idleFor(2);
        // The full teardown through the controller, so onDestroy has run before the clock moves
        // on.
        screen.pause().stop().destroy();
        TextView status = screen.get().findViewById(R.id.connectionStatus);
        // A marker: if any status timer still ran, it would overwrite "left" with a connection
        // string.
        status.setText("left");
        SharedPreferences adInfo = context.getSharedPreferences("ad_info", Context.MODE_PRIVATE);
        // commit writes synchronously, so the pending impression is stored before the clock moves.
        // If it is still "1" three seconds later, nothing consumed it.
        adInfo.edit().putString("ad_log_impression", "1").commit();
        idleFor(3);
        assertEquals("left", status.getText().toString());
        // the own network's poll has stopped too: the impression waits for the next home
        assertEquals("1", adInfo.getString("ad_log_impression", null));
    }

    @Test
    public void keepsTheUserIdTheBackendGives() throws Exception {
        backend = backend();
        launch();
        // The server gives an empty or unknown id the value balances.size() + 1, which is "1" on a
        // fresh server.
        idleUntil(() -> userInfo.getString("user_id", null) != null);
        assertEquals("1", userInfo.getString("user_id", null));
    }

    @Test
    public void showsTheBackendBalanceEveryThirtySecondsAndCreditsRewards() throws Exception {
        backend = backend();
        home activity = launch();
        // Waits for both the id and a first query answer; a new user's balance starts at "0".
        idleUntil(() -> userInfo.getString("user_id", null) != null && "0".equals(text(activity, R.id.balance)));

        // credited by another path: the balance shows at the next 30 s query
        new functions(activity).balance("boost", "", null);
        idleUntil(() -> "10".equals(text(activity, R.id.balance)));

        // an AdMob reward credits the balance and shows the new one at once
        activity.onRewarded(null);
        idleUntil(() -> "20".equals(text(activity, R.id.balance)));
    }

    @Test
    public void firstLoadsRunOwnNetworkThenFacebookThenAdMob() throws Exception {
        home activity = launch();
        // no backend: the own network answers with an error, Facebook's SDK can't load here
        idleUntil(() -> (boolean) field(activity, "AMAdIntersLoading"));
        assertTrue((boolean) field(activity, "FWActiveInterstitial"));
        assertTrue((boolean) field(activity, "FBActiveInterstitial"));
    }

    @Test
    public void facebookCapHoldsAcrossRestartUntilTheWindowEnds() throws Exception {
        // home stamps its Facebook window with the wall clock, in seconds
        long now = System.currentTimeMillis() / 1000;
        // Both values are stored as strings in user_info. A count of 12 inside that window is
        // enough for home to skip Facebook.
        userInfo.edit().putString("FBAdsCounter", "12").putString("FBAdTimeStamp", String.valueOf(now - 60)).commit();
        home first = launch();
        idleFor(3);
        assertTrue((boolean) field(first, "FWActiveInterstitial"));
        // Facebook is neither loading nor active, while the own network was still tried.
        assertFalse((boolean) field(first, "FBAdIntersLoading") || (boolean) field(first, "FBActiveInterstitial"));
        first.finish();

        home restarted = launch();
        // The restarted activity reads the count back from preferences as an int, so the cap holds
        // across the restart.
        assertEquals(12, field(restarted, "FBAdsCounter"));
        idleFor(3);
        assertFalse((boolean) field(restarted, "FBActiveInterstitial"));

        // the 15-minute window ends: the count starts again and Facebook loads
        TestSupport.set(restarted, "FBAdTimeStamp", now - 901);
        idleUntil(() -> (boolean) field(restarted, "FBActiveInterstitial"));
        // Once the window has ended, the counter reads 0 again and Facebook loads.
        assertEquals(0, field(restarted, "FBAdsCounter"));
    }
}
