/*
 * Shows one ad whose content is read from the "ad_info" SharedPreferences: advertiser logo, name
 * and texts, an action label and URL, and either an image or a video chosen by "ad_type". A
 * repeating timer ticks every 200 ms to show the seconds left, grow the video progress bar and,
 * once the counter reaches zero, write "ad_log_impression" once and reveal the next-step button.
 * The first next-step tap switches to a completion card and sets backable, and only after that
 * does back write "ad_dismissed" and close the screen. The pause flag and saved position are
 * shared by the button handlers, the lifecycle callbacks and the timer, so pausing also freezes
 * the countdown.
 */
package freewifi.app.pages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import freewifi.app.R;
import freewifi.app.support.cache_initializer;

public class adv extends AppCompatActivity{

    /**
     * Remaining timer ticks before the ad may be closed, counted in fifths of a second; it only
     * decreases while videoPause is false.
     */
    private int counter;
    private int counterFactor;
    /**
     * Progress bar width in pixels, grown by videoSeekStep on each unpaused tick; for image ads
     * the step stays 0, so the bar keeps width 0.
     */
    private int videoSeekWidth;
    private int videoSeekStep;
    private boolean videoPause = false;
    private boolean videoMute = true;
    private boolean videoCompleted = false;
    /**
     * Set by the first nextStep tap; onBackPressed does nothing until it is true.
     */
    private boolean backable = false;
    /**
     * Keeps the impression flag from being written again on every tick after the counter reaches
     * zero.
     */
    private boolean impLogged = false;
    /**
     * Playback offset in ms saved by videoPause and sought to by videoResume, so a pause or
     * leaving the screen continues where it stopped.
     */
    private int videoPosition;

    private SharedPreferences adInfo;
    private SharedPreferences.Editor adInfoEd;

    private ImageView nextStepButton;
    private TextView closeCounter;

    private ImageView advrLogo;
    private TextView advrName;
    private TextView advrDescription;
    private ImageView advImage;
    private LinearLayout advVideoContainer;
    private VideoView advVideo;
    private FrameLayout soundControl;
    private FrameLayout videoControlImage;
    private FrameLayout videoSeek;
    private TextView advTitle;
    private ImageView advr_logo_;
    private TextView advDescription;
    private Button action_;
    private Button action;
    private String advUrl;

    /**
     * Null until the video is prepared, so setVolume calls made before then change nothing, and
     * onPrepared applies the current mute state.
     */
    private MediaPlayer videoMP;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.adv);

        adInfo = getSharedPreferences("ad_info", Context.MODE_PRIVATE);
        counterFactor = 5; // timer ticks per second
        videoSeekWidth = 0;
        nextStepButton = findViewById(R.id.next_step_button);
        closeCounter = findViewById(R.id.close_counter);
        advrLogo = findViewById(R.id.advr_logo);
        advrName = findViewById(R.id.advr_name);
        advrDescription = findViewById(R.id.advr_description);
        advImage = findViewById(R.id.adv_image);
        advVideoContainer = findViewById(R.id.adv_video_container);
        advVideo = findViewById(R.id.adv_video);
        soundControl = findViewById(R.id.sound_control);
        videoControlImage = findViewById(R.id.video_control_image);
        videoSeek = findViewById(R.id.video_seek);
        advTitle = findViewById(R.id.adv_title);
        advr_logo_ = findViewById(R.id.advr_logo_);
        advDescription = findViewById(R.id.adv_description);
        action_ = findViewById(R.id.action_);
        action = findViewById(R.id.action);

        ImageLoader imageLoader = cache_initializer.getInstance().getImageLoader();

        //** Set initial data
        imageLoader.get(adInfo.getString("advr_logo", null),
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            ImageView logo = findViewById(R.id.advr_logo);
                            ImageView logo_ = findViewById(R.id.advr_logo_);
                            logo.setImageBitmap(response.getBitmap());
                            logo_.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        advrName.setText(adInfo.getString("advr_name", null));
        advrDescription.setText(adInfo.getString("advr_description", null));
        advTitle.setText(adInfo.getString("adv_title", null));
        advDescription.setText(adInfo.getString("adv_description", null));
        action_.setText("     "+adInfo.getString("adv_action", null)+"     ");
        action.setText(adInfo.getString("adv_action", null));
        advUrl = adInfo.getString("adv_url", null);

        // The literal-first equals handles a missing type, and any type other than "image" or
        // "video" shows no media at all.
        if ("image".equals(adInfo.getString("ad_type", null))) {

            imageLoader.get(adInfo.getString("adv_media", null),
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                // The image view is made visible only when a bitmap arrives, so a
                                // failed load leaves it as the layout sets it.
                                ImageView advCard = findViewById(R.id.adv_image);
                                advCard.setVisibility(View.VISIBLE);
                                advCard.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

        } else if ("video".equals(adInfo.getString("ad_type", null))) {

            // A new video starts from offset 0; the first videoResume, from onPrepared or
            // onResume, seeks here.
            videoPosition = 0;
            advVideoContainer.setVisibility(View.VISIBLE);
            advVideo.setVideoPath(adInfo.getString("adv_media", null));
            advVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoMP = mp;
                    // Playback starts muted (videoMute starts true), or with sound when
                    // sound_control was tapped before preparation finished.
                    setVolume(videoMute ? 0 : 100);

                    int duration = advVideo.getDuration();
                    int videoWidth = advVideo.getMeasuredWidth();

                    // Width in pixels the seek bar grows per tick, so that it spans the view over
                    // the clip. With a 30000 ms clip and a 1000 px wide view: 1000*1000/30000 =
                    // 33.3 px a second, then /5 ticks, truncated to 6 px per tick.
                    videoSeekStep = (int) ((videoWidth*1000.0/duration)/counterFactor);

                    videoResume();
                }
            });
            // When the clip ends, the completion card replaces the video without waiting for a
            // next-step tap.
            advVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completionCard();
                }
            });

        }
        //** Initial data

        int tickPeriod = 1000/counterFactor;
        // The stored period is in seconds and must parse as an integer, or Integer.valueOf throws
        // here. A value of "15" gives 15*5 = 75 ticks, which is 15 s of unpaused time at 200 ms a
        // tick.
        counter = Integer.valueOf(adInfo.getString("adv_impression_period", null))*counterFactor;

        // Runs for as long as the activity does. Each tick is 1000/counterFactor = 200 ms, and
        // onFinish restarts the timer so it never stops by itself; onDestroy cancels it.
        countDownTimer = new CountDownTimer(Long.MAX_VALUE, tickPeriod) {

            @Override
            public void onTick(long l) {
                // Any exception inside a tick is discarded, and the next tick runs as usual.
                try {
                    // Integer division shows whole seconds: counter 75 shows 15, and counter 74
                    // already shows 14.
                    closeCounter.setText(String.valueOf(counter/counterFactor));
                    // The bar only grows while the video plays.
                    if (!videoPause)
                        videoSeekWidth = videoSeekWidth + videoSeekStep;
                    ViewGroup.LayoutParams params = videoSeek.getLayoutParams();
                    params.width = videoSeekWidth;
                    videoSeek.setLayoutParams(params);
                    if (!videoPause) {
                        counter--;
                    }
                    // This branch keeps running on every later tick, hiding the counter and
                    // showing the button again each time.
                    if (counter <= 0) {

                        if (!impLogged) {
                            impLogged = true;
                            adInfoEd = adInfo.edit();
                            adInfoEd.putString("ad_log_impression", "1");
                            adInfoEd.apply();
                        }

                        closeCounter.setVisibility(View.GONE);
                        nextStepButton.setVisibility(View.VISIBLE);

                    }
                } catch (Exception e) {}
            }

            @Override
            public void onFinish() {
                start();
            }

        }.start();


    }

    /**
     * Turns the screen into the end card: it marks the video completed so onResume no longer
     * restarts it, stops playback, hides the header and media, and shows the second logo and the
     * padded action button in place of the plain one.
     */
    private void completionCard() {

        videoCompleted = true;
        nextStepButton.setImageResource(R.mipmap.ic_close);
        advrLogo.setVisibility(View.GONE);
        advrName.setVisibility(View.GONE);
        advImage.setVisibility(View.GONE);
        advrDescription.setVisibility(View.GONE);
        advVideoContainer.setVisibility(View.GONE);
        advVideo.stopPlayback();
        advr_logo_.setVisibility(View.VISIBLE);
        advTitle.setMaxLines(1);
        advDescription.setMaxLines(3);
        action_.setVisibility(View.VISIBLE);
        action.setVisibility(View.GONE);

    }


    /**
     * Shows or hides the play/pause overlay and the sound control together, basing both on the
     * overlay's current visibility.
     */
    public void toggle_video_control (View view) {

        int visibility = videoControlImage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        videoControlImage.setVisibility(visibility);
        soundControl.setVisibility(visibility);

    }

    /**
     * The first tap sets backable and shows the completion card, skipping the back call because
     * backable was still false; a second tap goes through onBackPressed, which now records the
     * dismissal and closes.
     */
    public void nextStep (View view) {

        if (backable)
            onBackPressed();

        if (!backable) {
            backable = true;
            completionCard();
        }

    }

    /**
     * Uses the VideoView's own playing state to decide whether to pause or resume, so it stays
     * correct after lifecycle pauses.
     */
    public void video_control (View view) {

        if (advVideo.isPlaying())
            videoPause();
        else
            videoResume();

    }

    /**
     * Flips videoMute and applies full or zero volume; the flag is also read by onPrepared, so a
     * tap before preparation still takes effect.
     */
    public void sound_control (View view) {

        if (videoMute) {
            videoMute = false;
            setVolume(100);
            soundControl.setBackgroundResource(R.mipmap.ic_sound_off);
        } else {
            videoMute = true;
            setVolume(0);
            soundControl.setBackgroundResource(R.mipmap.ic_sound_on);
        }

    }

    /**
     * Maps a 0–100 percent to a logarithmic gain: 1 - ln(100-p)/ln(100). 100 gives difference 0,
     * treated as ln 0 = 0, so gain 1. 0 gives 1 - 1 = gain 0. 50 gives 1 - 3.912/4.605 ≈ 0.15.
     */
    private void setVolume(int percent) {
        final int MAX = 100;
        int difference = MAX - percent;
        double ln_difference = difference > 0 ? Math.log(difference) : 0;
        double ln_max = Math.log(MAX);
        float log = (float)(1 - (ln_difference / ln_max));
        if (videoMP != null)
            videoMP.setVolume(log, log);
    }

    /**
     * Opens the stored adv_url with an ACTION_VIEW intent, leaving the choice of app to the
     * system.
     */
    public void action (View view) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(advUrl));
        startActivity(intent);

    }

    /**
     * Sets videoPause first, so the timer stops counting down and stops growing the bar, then
     * saves the position after pausing.
     */
    private void videoPause () {
        videoPause = true;
        advVideo.pause();
        videoPosition = advVideo.getCurrentPosition();
        videoControlImage.setBackgroundResource(R.mipmap.ic_play);
    }

    /**
     * Leaving the screen pauses the video and also freezes the close countdown.
     */
    @Override
    public void onPause() {
        videoPause();
        super.onPause();
    }

    private void videoResume () {
        videoPause = false;
        advVideo.seekTo(videoPosition);
        advVideo.start();
        videoControlImage.setBackgroundResource(R.mipmap.ic_pause);
    }

    /**
     * Resumes from the saved position unless completionCard has already stopped the video.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (!videoCompleted)
            videoResume();

    }

    /**
     * Back is ignored until backable is set, so the ad cannot be skipped before the first
     * next-step tap.
     */
    @Override
    public void onBackPressed() {

        if (backable) {
            adInfoEd = adInfo.edit();
            adInfoEd.putString("ad_dismissed", "1");
            adInfoEd.apply();
            super.onBackPressed();
        }

    }

    /**
     * Stops the endless timer so its ticks don't keep touching views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

}
