/*
 * Main screen that shows the network state, the user's balance and a boost button that is enabled
 * whenever any of three interstitial sources has an ad loaded. Four repeating CountDownTimers
 * drive it: a 2 s connection check, a 30 s balance refresh, a 1 s ad scheduler and a 20 s banner
 * reload, all cancelled in onDestroy. Each source (the app's own interstitial class, Audience
 * Network and the Mobile Ads rewarded video) has a loading flag, an active flag and a ready state.
 * Their listeners change these, and the scheduler reads them to start loads. Audience Network
 * loads are capped per time window, and the count and window start persist in "user_info".
 */
package freewifi.app.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import freewifi.app.R;
import freewifi.app.support.functions;
import freewifi.app.support.interstitial;

public class home extends AppCompatActivity implements RewardedVideoAdListener {

    private ConnectivityManager cm;
    private NetworkInfo activeNetwork;
    private interstitial FWInterstitialAd;
    private InterstitialAd FBInterstitialAd;
    private AdView FBBannerAd;
    private RewardedVideoAd AMInterstitialAd;
    private Button boost;
    private functions function;
    private TextView balance;
    private TextView connectionStatus;
    private TextView pleaseConnect;
    /**
     * True from the start of a load until its success or error callback, so the scheduler never
     * starts a second load of the same source meanwhile.
     */
    private boolean FWAdIntersLoading = false;
    private boolean FBAdIntersLoading = false;
    private boolean AMAdIntersLoading = false;
    /**
     * False until a source's first load has finished, with success or error. The scheduler's
     * second chain uses these flags to bring the sources up one at a time, and its first chain to
     * reload them.
     */
    private boolean FWActiveInterstitial = false;
    private boolean FBActiveInterstitial = false;
    private boolean AMActiveInterstitial = false;
    /**
     * Ready state per source: 0 nothing loaded, 1 loaded and showable, 2 being shown. boost sets
     * 2, and the dismiss or close callback returns it to 0.
     */
    private int FWAdIntersReady = 0;
    private int FBAdIntersReady = 0;
    private int AMAdIntersReady = 0;
    private int networkType;
    /**
     * Timer periods in milliseconds.
     */
    private int networkCheckPeriod = 2000;
    private int balanceCheckPeriod = 30000;
    private int readyInterstitialPeriod = 1000;
    private int readyBannerPeriod = 20000;
    /**
     * Seconds that must pass after an own-interstitial load before the first chain loads another.
     */
    private int FWAdsMinTime = 60;
    private int FBAdsCounter = 0;
    /**
     * At most 12 Audience Network loads in a 900 s window measured from FBAdTimeStamp.
     */
    private int FBAdsMaxCount = 12;
    private int FBAdsMaxTime = 60*15;
    /**
     * Unix times in seconds. FBAdTimeStamp 0 means no window is open.
     */
    private Long FBAdTimeStamp = 0L;
    private Long FWAdTimeStamp = 0L;
    private CountDownTimer networkCheck, balanceCheck, readyInterstitial, readyBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        final SharedPreferences.Editor userInfoEd = userInfo.edit();

        //get FBAdsCounter & FBAdTimeStamp if not null
        if (userInfo.getString("FBAdTimeStamp", null) != null
                && userInfo.getString("FBAdsCounter", null) != null) {
            FBAdTimeStamp = Long.valueOf(userInfo.getString("FBAdTimeStamp", null));
            FBAdsCounter = Integer.valueOf(userInfo.getString("FBAdsCounter", null));
        }
        //get FBAdsCounter & FBAdTimeStamp if not null

        // initialization
        function = new functions(home.this);
        FWInterstitialAd = new interstitial(home.this);

        AudienceNetworkAds.initialize(this);
        FBInterstitialAd = new InterstitialAd(this, "FB_INTERSTITIAL_PLACEMENT_ID");

        FBBannerAd = new AdView(this, "FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout FBContainer = findViewById(R.id.banner_container);
        // Add the banner ad to the ad container.
        FBContainer.addView(FBBannerAd);

        MobileAds.initialize(this, "ADMOB_APP_ID");
        AMInterstitialAd = MobileAds.getRewardedVideoAdInstance(this);
        // The activity is the rewarded-video listener. Loads only start from the scheduler timer,
        // after this line has run.
        AMInterstitialAd.setRewardedVideoAdListener(this);

        boost = findViewById(R.id.boost);

        // Boost stays disabled until the scheduler sees a ready ad.
        function.boostEnable(boost, false);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        balance = findViewById(R.id.balance);
        connectionStatus = findViewById(R.id.connectionStatus);
        pleaseConnect = findViewById(R.id.pleaseConnect);
        // initialization

        // initial balance by query
        function.balance("query","", balance);

        // check connection
        networkCheck = new CountDownTimer(Long.MAX_VALUE, networkCheckPeriod) {

            @Override
            public void onTick(long l) {
                try {
                    // A null active network means no connection. A network that is neither Wi-Fi
                    // nor mobile leaves the labels as they were.
                    activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        networkType = activeNetwork.getType();
                        if (networkType == ConnectivityManager.TYPE_WIFI) {
                            connectionStatus.setText(R.string.wifiConnected);
                            pleaseConnect.setText(R.string.pleaseConnect);
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                final WifiInfo connection = wifiManager.getConnectionInfo();
                                if (connection != null) {
                                    final NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(connection.getSupplicantState());
                                    // the SSID is reported in quotes on newer Android versions
                                    final String ssid = connection.getSSID();
                                    // Wi-Fi first shows the generic connected text, which is
                                    // replaced only when the supplicant state maps to CONNECTED or
                                    // OBTAINING_IPADDR and the SSID is "Free WiFi".
                                    if ((detailedState == NetworkInfo.DetailedState.CONNECTED || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                                            && ("Free WiFi".equals(ssid) || "\"Free WiFi\"".equals(ssid))) {
                                        connectionStatus.setText(R.string.freeWifiConnected);
                                        pleaseConnect.setText("");
                                    }
                                }
                            }
                        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                            connectionStatus.setText(R.string.mobileConnected);
                            pleaseConnect.setText(R.string.pleaseConnect);
                        }
                    } else {
                        connectionStatus.setText(R.string.notConnected);
                        pleaseConnect.setText(R.string.pleaseConnect);
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onFinish() {
                start();
            }

        }.start();

        // update balance
        balanceCheck = new CountDownTimer(Long.MAX_VALUE, balanceCheckPeriod) {

            @Override
            public void onTick(long l) {
                try {
                    function.balance("query","", balance);
                } catch (Exception e) { }
            }

            @Override
            public void onFinish() {
                start();
            }

        }.start();

        // check if ads ready for boost button enabling
        readyInterstitial = new CountDownTimer(Long.MAX_VALUE, readyInterstitialPeriod) {

            @Override
            public void onTick(long l) {

                // Window check each second. While no window is open the stamp is 0, so now - 0
                // exceeds 900 and the counter is kept at 0. If the first load lands at t = 1000,
                // the pair is saved every tick until t = 1901, when 901 > 900 clears them.
                Long now = System.currentTimeMillis() / 1000;
                if ((now - FBAdTimeStamp) > FBAdsMaxTime) {
                    FBAdsCounter = 0;
                    FBAdTimeStamp = 0L;
                } else {
                    // Reuses the editor made in onCreate, so the window survives a restart of the
                    // screen.
                    userInfoEd.putString("FBAdsCounter", String.valueOf(FBAdsCounter));
                    userInfoEd.putString("FBAdTimeStamp", String.valueOf(FBAdTimeStamp));
                    userInfoEd.apply();
                }

                try {

                    // Boost is enabled whenever any source is at state 1, and disabled when all
                    // are at 0 or 2.
                    if (FWAdIntersReady == 1
                            || AMAdIntersReady == 1
                            || FBAdIntersReady == 1
                            )
                        function.boostEnable(boost, true);
                    else
                        function.boostEnable(boost, false);

                } catch (Exception e) {}

                // First chain, reload: it starts at most one load, trying sources in the order
                // own, Audience Network, Mobile Ads. A source qualifies only when it is active,
                // idle and at state 0. The own source also needs more than 60 s since its last
                // load, and Audience Network needs fewer than 12 loads in the window.
                if (FWActiveInterstitial
                        && !FWAdIntersLoading
                        && FWAdIntersReady == 0
                        && (now - FWAdTimeStamp) > FWAdsMinTime
                        ) {
                    FWAdInterstitial();
                } else if (FBActiveInterstitial
                        && !FBAdIntersLoading
                        && FBAdIntersReady == 0
                        && FBAdsCounter < FBAdsMaxCount
                        ) {
                    FBAdInterstitial();
                } else if (AMActiveInterstitial
                        && !AMAdIntersLoading
                        && AMAdIntersReady == 0
                        ) {
                    AMAdInterstitial();
                }

                // Second chain, bring-up: while a source is still inactive, it loads the own
                // source first, then Audience Network once the own source is active, then Mobile
                // Ads once both are. Each branch requires a clear active flag, while the first
                // chain requires a set one, so no source is started twice in one tick.
                if (!FWActiveInterstitial && !FWAdIntersLoading) {
                    FWAdInterstitial();
                } else if (FWActiveInterstitial
                        && !FBActiveInterstitial
                        && !FBAdIntersLoading
                        && ((now - FBAdTimeStamp) > FBAdsMaxTime
                         || FBAdsCounter < FBAdsMaxCount)
                        ) {
                    FBAdInterstitial();
                } else if (FWActiveInterstitial
                        && FBActiveInterstitial
                        && !AMActiveInterstitial
                        && !AMAdIntersLoading
                        ) {
                    AMAdInterstitial();
                }

            }

            @Override
            public void onFinish() {
                start();
            }

        }.start();

        // update banner
        readyBanner = new CountDownTimer(Long.MAX_VALUE, readyBannerPeriod) {

            @Override
            public void onTick(long l) {
                // Sets a fresh empty listener and requests a new banner every 20 s, with any
                // failure ignored.
                try {
                    FBAdBanner();
                } catch (Exception e) {}
            }

            @Override
            public void onFinish() {
                start();
            }

        }.start();

        // load app info
        function.getAppInfo();

    }

    /**
     * Sets the listener before loading so this load's callbacks update the flags. Success and
     * error both mark the source active, handing it to the scheduler's first chain, which reloads
     * it only when the state is 0.
     */
    private void FWAdInterstitial () {

        FWInterstitialAd.setAdListener(new interstitial.adListener() {
            @Override
            public void onAdLoaded() {
                FWAdIntersLoading = false;
                FWAdIntersReady = 1;
                FWActiveInterstitial = true;
                // The 60 s minimum gap is measured from this successful load, not from when the ad
                // was shown.
                FWAdTimeStamp = System.currentTimeMillis() / 1000;
            }

            @Override
            public void onError() {
                FWAdIntersLoading = false;
                FWActiveInterstitial = true;
                FWAdIntersReady = 0;
            }

            @Override
            public void onDisplayed() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onImpressionLogged() {
                // An impression of the own interstitial only re-queries the balance.
                function.balance("query","", balance);

            }

            @Override
            public void onDismissed() {
                // Returning to 0 lets the first chain load the next own ad once the 60 s gap has
                // passed.
                FWAdIntersReady = 0;
            }
        });

        FWAdIntersLoading = true;
        FWInterstitialAd.loadInterstitial();
    }

    /**
     * Same flag protocol as the own source. Each successful load counts toward the 12-per-window
     * cap.
     */
    private void FBAdInterstitial () {

        FBInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                FBAdIntersReady = 0;
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                FBAdIntersLoading = false;
                FBActiveInterstitial = true;
                FBAdIntersReady = 0;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                FBAdIntersLoading = false;
                FBAdIntersReady = 1;
                // Only the first load in a window sets the stamp, so the 900 s runs from that
                // load; later loads just add to the counter.
                if (FBAdTimeStamp == 0)
                    FBAdTimeStamp = System.currentTimeMillis() / 1000;
                FBAdsCounter++;
                FBActiveInterstitial = true;
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // An Audience Network impression calls the balance with "boost", unlike the own
                // source, which only queries.
                function.balance("boost","", balance);
            }
        });

        FBAdIntersLoading = true;
        FBInterstitialAd.loadAd();
    }


    /**
     * The result arrives through this activity's rewarded-video callbacks below.
     */
    private void AMAdInterstitial () {

        AMAdIntersLoading = true;
        AMInterstitialAd.loadAd("ADMOB_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }

    /**
     * Loaded: clears loading, marks ready and active, so boost is enabled on the next tick.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        AMAdIntersLoading = false;
        AMAdIntersReady = 1;
        AMActiveInterstitial = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AMAdIntersReady = 0;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        function.balance("boost","", balance);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * A failed load still marks the source active, so the first chain retries it on a later tick,
     * because it is idle at state 0.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        AMAdIntersLoading = false;
        AMAdIntersReady = 0;
        AMActiveInterstitial = true;
    }

    @Override
    public void onRewardedVideoCompleted() {
    }


    /**
     * Shows only the first ready source in the order own, Audience Network, Mobile Ads. Setting
     * state 2 stops the scheduler from reloading it or counting it as ready until its dismissal
     * callback returns it to 0.
     */
    public void boost (View view) {

        if (FWAdIntersReady == 1) {
            FWAdIntersReady = 2;
            FWInterstitialAd.show();
        } else if (FBAdIntersReady == 1) {
            FBAdIntersReady = 2;
            // An expired ad isn't shown and gets no dismissal, so it goes back to be reloaded.
            if (!FBInterstitialAd.show())
                FBAdIntersReady = 0;
        } else if (AMAdIntersReady == 1) {
            AMAdIntersReady = 2;
            AMInterstitialAd.show();
        }

        // Boost is turned off after each tap; the next scheduler tick enables it again if another
        // source is still at state 1.
        function.boostEnable(boost, false);
    }

    /**
     * The listener callbacks are empty, so banner load results change no state here.
     */
    private void FBAdBanner () {

        FBBannerAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        FBBannerAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        // The banner, the timers and the interstitials are created in onCreate and released here.
        if (FBBannerAd != null) {
            FBBannerAd.destroy();
        }
        networkCheck.cancel();
        balanceCheck.cancel();
        readyInterstitial.cancel();
        readyBanner.cancel();
        FWInterstitialAd.destroy();
        FBInterstitialAd.destroy();
        AMInterstitialAd.destroy(this);
        super.onDestroy();
    }

}
