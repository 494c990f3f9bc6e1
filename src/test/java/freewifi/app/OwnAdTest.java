/*
 * End-to-end Robolectric tests of the app's own ad network. Home loads an interstitial from
 * load_interstitial.php on the local backend, the Boost button opens the adv activity, and the
 * watched ad credits the balance through balance.php. Each test starts its own server process,
 * optionally on port 8765 with a filtered or empty ads file, and stopBackend ends it afterwards.
 * The helpers chain the common steps: loadedHome waits until Boost is enabled, boost clicks it and
 * builds adv from the Intent home started, and adsOfType writes a data file holding one ad type.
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
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import freewifi.app.pages.adv;
import freewifi.app.pages.home;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's own ad network, from home's first load to the credit, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OwnAdTest {

    /**
     * The temporary ads files are created here and removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Home stores the loaded ad here, including ad_type, adv_media and ad_id, which the tests
     * read.
     */
    private final SharedPreferences adInfo = context.getSharedPreferences("ad_info", Context.MODE_PRIVATE);
    private Process backend;

    @After
    public void stopBackend() throws Exception {
        TestSupport.stop(backend);
    }

    private home loadedHome() throws Exception {
        backend = backend();
        home activity = launch();
        // Boost being enabled marks the end of the first successful own-network load.
        idleUntil(() -> activity.findViewById(R.id.boost).isEnabled());
        return activity;
    }

    private static ActivityController<adv> boost(home activity) {
        activity.findViewById(R.id.boost).performClick();
        // Robolectric only records the started Intent. The test takes it from the shadow and
        // builds the activity itself; setup runs create, start and resume.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(adv.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(adv.class, shown).setup();
    }

    /** The ads of stubs/server/ads.tsv of one type, in a data file of their own. */
    private String adsOfType(String type) throws Exception {
        List<String> lines = Files.readAllLines(Path.of("stubs/server/ads.tsv"));
        File ads = folder.newFile();
        Files.write(ads.toPath(), lines.stream()
                .filter(line -> line == lines.get(0) || line.contains("\t" + type + "\t")).collect(Collectors.toList()));
        return ads.getPath();
    }

    @Test
    public void imageAdIsFetchedThenEnablesBoost() throws Exception {
        loadedHome();
        // The first ad served is of type image. Its media URL is the request's Host header plus
        // the ad's relative path.
        assertEquals("image", adInfo.getString("ad_type", null));
        assertEquals("http://localhost:8765/media/ad.png", adInfo.getString("adv_media", null));
    }

    @Test
    public void videoAdIsPreparedThroughTheCachingProxy() throws Exception {
        // The port is given explicitly because the ads file is the second argument and needs a
        // first.
        backend = backend("8765", adsOfType("video"));
        home activity = launch();
        LinearLayout prepare = activity.findViewById(R.id.video_prepare_layout);
        idleUntil(() -> prepare.getChildCount() > 0);

        String media = adInfo.getString("adv_media", null);
        assertTrue(media, media.startsWith("http://127.0.0.1:"));
        VideoView video = (VideoView) prepare.getChildAt(0);
        assertEquals(media, shadowOf(video).getVideoPath());
        idleFor(2);
        // Two seconds on, Boost is still off: the video ad doesn't count as ready before it is
        // prepared.
        assertFalse(activity.findViewById(R.id.boost).isEnabled());

        // the media player's part: the video is prepared
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        idleFor(2);
        assertTrue(activity.findViewById(R.id.boost).isEnabled());
    }

    @Test
    public void videoAdHoldsCountdownWhilePausedAndTurnsSoundUp() throws Exception {
        backend = backend("8765", adsOfType("video"));
        home activity = launch();
        LinearLayout prepare = activity.findViewById(R.id.video_prepare_layout);
        idleUntil(() -> prepare.getChildCount() > 0);
        shadowOf((VideoView) prepare.getChildAt(0)).getOnPreparedListener().onPrepared(null);
        idleUntil(() -> activity.findViewById(R.id.boost).isEnabled());

        adv ad = boost(activity).get();
        VideoView video = ad.findViewById(R.id.adv_video);
        assertEquals(adInfo.getString("adv_media", null), shadowOf(video).getVideoPath());
        // sound asked for before the video is prepared
        ad.findViewById(R.id.sound_control).performClick();
        // A 5000 ms clip drives the countdown that reveals the next-step button.
        shadowOf(video).setDuration(5000);
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        ad.findViewById(R.id.sound_control).performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);

        // Pausing holds the countdown: after 6 paused seconds the button is still hidden, and 5
        // seconds after resuming it shows.
        ad.findViewById(R.id.video_control_image).performClick();
        assertFalse(video.isPlaying());
        idleFor(6);
        assertEquals(View.GONE, ad.findViewById(R.id.next_step_button).getVisibility());
        ad.findViewById(R.id.video_control_image).performClick();
        idleFor(5);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.next_step_button).getVisibility());
        // the 5 s clip has played: the seek bar spans the video
        assertEquals(video.getWidth(), ad.findViewById(R.id.video_seek).getWidth(), video.getWidth() / 10);
    }

    @Test
    public void notYetIsAnErrorAndTheNextLoadIsTaken() throws Exception {
        backend = backend();
        // A stored user_id lets the first interstitial request carry an id from the start.
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("user_id", "1").commit();
        Locale before = Locale.getDefault();
        // Locale "xx" matches no ad's lang, so the server answers {"result":"not_yet"}. The locale
        // is restored in finally before more idling, so a later load asks with the default lang
        // and gets an ad.
        Locale.setDefault(new Locale("xx"));
        home activity;
        try {
            activity = launch();
            idleUntil(() -> (boolean) field(activity, "FWActiveInterstitial"));
            // not_yet counts as a failed load: FWActiveInterstitial is set, while FWAdIntersReady
            // stays 0.
            assertEquals(0, field(activity, "FWAdIntersReady"));
        } finally {
            Locale.setDefault(before);
        }
        idleUntil(() -> activity.findViewById(R.id.boost).isEnabled());
    }

    @Test
    public void nullMeansNoAdAndTheChainGoesOn() throws Exception {
        // An empty ads file holds no ad rows, so the server answers with the bare body null.
        backend = backend("8765", folder.newFile().getPath());
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("user_id", "1").commit();
        home activity = launch();
        // With no own ad, loading moves on to Facebook and Boost stays disabled.
        idleUntil(() -> (boolean) field(activity, "FBActiveInterstitial"));
        assertEquals(0, field(activity, "FWAdIntersReady"));
        assertFalse(activity.findViewById(R.id.boost).isEnabled());
    }

    @Test
    public void boostShowsTheOwnAdAndDisablesItself() throws Exception {
        home activity = loadedHome();
        boost(activity);
        idleFor(2);
        // Showing the ad uses it up: two seconds later Boost is disabled again.
        assertFalse(activity.findViewById(R.id.boost).isEnabled());
    }

    @Test
    public void adScreenCountsDownThenShowsEndCardThenLeaves() throws Exception {
        ActivityController<adv> screen = boost(loadedHome());
        adv ad = screen.get();
        // Name, title and action label come from the first image ad.
        assertEquals("City Cafe", text(ad, R.id.advr_name));
        assertEquals("Two for one", text(ad, R.id.adv_title));
        assertEquals("See offer", text(ad, R.id.action));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.adv_image).getVisibility());

        // After 4 seconds the counter reads 1, so it counted down from 5. Back is ignored while
        // the countdown runs.
        idleFor(4);
        assertEquals("1", text(ad, R.id.close_counter));
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        idleFor(1);
        View next = ad.findViewById(R.id.next_step_button);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.close_counter).getVisibility());

        // The action opens the ad's link with ACTION_VIEW.
        ad.findViewById(R.id.action).performClick();
        Intent opened = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());

        View video = ad.findViewById(R.id.adv_video);
        // Tapping the video area toggles the controls: the first tap hides the play and sound
        // controls, the second shows them again.
        video.performClick();
        assertEquals(View.GONE, ad.findViewById(R.id.video_control_image).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.sound_control).getVisibility());
        video.performClick();
        assertEquals(View.VISIBLE, ad.findViewById(R.id.sound_control).getVisibility());

        // The first next click shows the end card, with action_ replacing action; the second
        // finishes the activity.
        next.performClick();
        assertFalse(ad.isFinishing());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.action_).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.action).getVisibility());
        next.performClick();
        assertTrue(ad.isFinishing());

        // once destroyed, its countdown no longer ticks
        screen.pause().stop().destroy();
        ((TextView) ad.findViewById(R.id.close_counter)).setText("left");
        idleFor(1);
        assertEquals("left", text(ad, R.id.close_counter));
    }

    @Test
    public void impressionCreditsBalanceAndDismissalReopensLoading() throws Exception {
        home activity = loadedHome();
        adv ad = boost(activity).get();
        // Showing the ad logs an impression, which credits AD_WORTH, taking the new user's 0 to 10
        // on home.
        idleUntil(() -> "10".equals(text(activity, R.id.balance)));

        ad.findViewById(R.id.next_step_button).performClick();
        ad.findViewById(R.id.next_step_button).performClick();
        // Dismissing the ad clears ad_id to the empty string, which reopens own-network loading.
        idleUntil(() -> "".equals(adInfo.getString("ad_id", null)));

        // a minute later the own network loads its next ad
        TestSupport.set(activity, "FWAdTimeStamp", System.currentTimeMillis() / 1000 - 61);
        idleUntil(() -> "2".equals(adInfo.getString("ad_id", null)));
    }
}
