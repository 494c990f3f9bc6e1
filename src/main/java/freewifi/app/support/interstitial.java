/*
 * Fetches one interstitial ad from the server, caches its fields in the "ad_info" preferences,
 * preloads its logo and its image or video, and reports progress to a listener. Network and media
 * callbacks in loadInterstitial only set the adLoaded and adError fields. The timer started by
 * setAdListener reads those fields and the "1" flags in ad_info every 100 ms, resets each one and
 * then calls the matching listener method. Call setAdListener before loadInterstitial so results
 * are delivered, open the ad with show once onAdLoaded has fired, and call destroy to stop the
 * polling.
 */
package freewifi.app.support;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.danikula.videocache.HttpProxyCacheServer;

import freewifi.app.R;
import freewifi.app.pages.adv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class interstitial {

    private Activity activity;
    private String website;
    private SharedPreferences adInfo;
    private VideoView prepareAdvVideo;
    private SharedPreferences.Editor adInfoEd;
    private HttpProxyCacheServer proxy;
    /**
     * Set when a server response is accepted and cleared on error or dismiss, so at most one ad is
     * stored at a time.
     */
    private boolean received = false;
    /**
     * advr_logo and mediaURL are reset to "" once their image or video has loaded or failed;
     * adv_type keeps the last response's type.
     */
    private String advr_logo,adv_type,mediaURL;
    /**
     * adLoaded and adError are written by the Volley and media callbacks and read and reset by the
     * poll, which is how load results reach the listener.
     */
    private boolean adLoaded = false;
    private boolean adError = false;
    /**
     * Tick interval in milliseconds for the poll, so an event reaches the listener up to about 100
     * ms after it is raised.
     */
    private int checkPeriod = 100;
    private LinearLayout video_prepare_layout;
    private ImageLoader image_loader;
    private CountDownTimer listenerTimer;
    /**
     * The hidden preview container is looked up only once here, so the activity must have set its
     * content view before building this object.
     */
    public interstitial(Activity activity){
        this.activity = activity;
        website = activity.getResources().getString(R.string.website);
        adInfo = activity.getSharedPreferences("ad_info",Activity.MODE_PRIVATE);
        // One caching proxy per instance; the video branch plays ads through URLs this proxy
        // rewrites.
        proxy = new HttpProxyCacheServer(activity);
        advr_logo = "";
        mediaURL = "";
        image_loader = cache_initializer.getInstance().getImageLoader();
        video_prepare_layout = activity.findViewById(R.id.video_prepare_layout);
    }
    /////////////////
    ///// Ad Load
    ////////////////
    public interface adListener{
        void onAdLoaded();
        void onError();
        void onDisplayed();
        void onAdClicked();
        void onImpressionLogged();
        void onDismissed();
    }
    /**
     * Starts a 100 ms poll that runs until destroy(), since onFinish restarts the same timer. Each
     * call replaces the previous poll and its listener.
     */
    public void setAdListener(final adListener adListener){
        if(listenerTimer != null) listenerTimer.cancel();
        // Polls the shared ad state until destroy(), restarting the timer when it finishes
        listenerTimer = new CountDownTimer(Long.MAX_VALUE,checkPeriod){

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    // Each flag is cleared before its callback runs, so one event gives one call,
                    // and an event raised again during the callback is reported on the next tick.
                    if(adLoaded){
                        adLoaded = false;
                        adListener.onAdLoaded();
                    }
                    if(adError){
                        adError = false;
                        // A failed load takes no ad, so the next load's response is handled.
                        received = false;
                        adListener.onError();
                    }
                    // This class never writes "1" to ad_displayed, ad_clicked, ad_log_impression
                    // or ad_dismissed; it only consumes and resets them.
                    if("1".equals(adInfo.getString("ad_displayed",null))){
                        adInfoEd = adInfo.edit();
                        adInfoEd.putString("ad_displayed","0");
                        adInfoEd.apply();
                        adListener.onDisplayed();
                    }
                    if("1".equals(adInfo.getString("ad_clicked",null))){
                        adInfoEd = adInfo.edit();
                        adInfoEd.putString("ad_clicked","0");
                        adInfoEd.apply();
                        adListener.onAdClicked();
                    }
                    if("1".equals(adInfo.getString("ad_log_impression",null))){
                        adInfoEd = adInfo.edit();
                        adInfoEd.putString("ad_log_impression","0");
                        adInfoEd.apply();
                        // The stored ad id is sent through functions.balance with "boost" before
                        // the listener hears of the impression.
                        String ad_id = adInfo.getString("ad_id",null);
                        new functions(activity).balance("boost",ad_id,null);
                        adListener.onImpressionLogged();
                    }
                    // Dismissal wipes every stored ad field to "" rather than "0", drops the
                    // hidden video view and clears received, so the next loadInterstitial response
                    // is handled again.
                    if("1".equals(adInfo.getString("ad_dismissed",null))){
                        adInfoEd = adInfo.edit();
                        adInfoEd.putString("advr_logo","");
                        adInfoEd.putString("advr_name","");
                        adInfoEd.putString("advr_description","");
                        adInfoEd.putString("adv_media","");
                        adInfoEd.putString("ad_id","");
                        adInfoEd.putString("ad_type","");
                        adInfoEd.putString("adv_title","");
                        adInfoEd.putString("adv_description","");
                        adInfoEd.putString("adv_impression_period","");
                        adInfoEd.putString("adv_action","");
                        adInfoEd.putString("adv_url","");
                        adInfoEd.putString("ad_displayed","");
                        adInfoEd.putString("ad_clicked","");
                        adInfoEd.putString("ad_log_impression","");
                        adInfoEd.putString("ad_dismissed","");
                        adInfoEd.apply();
                        received = false;
                        video_prepare_layout.removeView(prepareAdvVideo);
                        prepareAdvVideo = null;
                        adListener.onDismissed();
                    }
                }catch (Exception e){}
            }

            @Override
            public void onFinish() {
                start();
            }
        }.start();
    }

    /** Stops the poll; the activity calls it when it is destroyed. */
    public void destroy(){
        if(listenerTimer != null) listenerTimer.cancel();
    }

    /**
     * Sends one POST and returns at once; the outcome reaches the listener only through the flags
     * the poll reads.
     */
    public void loadInterstitial(){
        StringRequest interstitialRequest = new StringRequest(Request.Method.POST, website + "load_interstitial.php",

            new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Only the first response after a dismiss or an error is handled. Later loads are
                // silently ignored until onDismissed or onError has run.
                if(!received){
                    received = true;
                    try{

                        // A literal "null" body means no ad, which counts as an error.
                        if(!"null".equals(response)){

                            // A body that is not valid JSON throws here and the outer catch turns
                            // it into an error.
                            JSONObject jsonObject = new JSONObject(response);
                            try{
                                String result = jsonObject.getString("result");
                                if ("ready".equals(result)){

                                    adInfoEd = adInfo.edit();

                                    // Every getString throws if its key is missing, which jumps to
                                    // the catch before apply, so none of this response's fields
                                    // are saved.
                                    advr_logo = jsonObject.getString("advr_logo");
                                    adInfoEd.putString("advr_logo",advr_logo);

                                    // The logo is fetched only to warm the image cache. A logo
                                    // failure sets adError even though the media may still succeed
                                    // later and set adLoaded.
                                    image_loader.get(advr_logo, new ImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                            // Volley's ImageLoader first answers with a null
                                            // bitmap when the image is not cached yet, so only the
                                            // call that carries a bitmap counts as loaded.
                                            if(response.getBitmap() != null){
                                                advr_logo = "";
                                            }
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            adLoaded = false;
                                            adError = true;
                                        }
                                    });
                                   adInfoEd.putString("advr_name",jsonObject.getString("advr_name"));
                                    adInfoEd.putString("advr_description",jsonObject.getString("advr_description"));
                                    adInfoEd.putString("ad_id",jsonObject.getString("ad_id"));

                                    mediaURL = jsonObject.getString("adv_media");
                                    adv_type = jsonObject.getString("ad_type");
                                    adInfoEd.putString("ad_type",adv_type);

                                    adInfoEd.putString("adv_title",jsonObject.getString("adv_title"));
                                    adInfoEd.putString("adv_description",jsonObject.getString("adv_description"));
                                    adInfoEd.putString("adv_impression_period",jsonObject.getString("adv_impression_period"));
                                    adInfoEd.putString("adv_action",jsonObject.getString("adv_action"));
                                    adInfoEd.putString("adv_url",jsonObject.getString("adv_url"));
                                    // The four event flags start at "0", so values left over from
                                    // an earlier ad cannot fire for this one.
                                    adInfoEd.putString("ad_displayed","0");
                                    adInfoEd.putString("ad_clicked","0");
                                    adInfoEd.putString("ad_log_impression","0");
                                    adInfoEd.putString("ad_dismissed","0");

                                    // Only "image" and "video" can raise adLoaded. Any other type
                                    // stores the text fields but leaves adv_media untouched and
                                    // counts as an error.
                                    if("image".equals(adv_type)){

                                        adInfoEd.putString("adv_media",mediaURL);

                                        image_loader.get(mediaURL, new ImageLoader.ImageListener() {
                                            @Override
                                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                // Same null-bitmap rule as the logo: a cache miss
                                                // produces a null-bitmap answer first, and adLoaded
                                                // rises only when the real bitmap arrives.
                                                if(response.getBitmap() != null){
                                                    adLoaded = true;
                                                    adError = false;
                                                    mediaURL = "";
                                                }
                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                adLoaded = false;
                                                adError = true;
                                                mediaURL = "";
                                            }
                                        });

                                    }else if("video".equals(adv_type)){
                                        // Pre-buffer the video through the caching proxy in a 1x1 hidden view
                                        String proxyUrl = proxy.getProxyUrl(mediaURL);
                                        // The proxied URL is stored, not the raw one, so whoever
                                        // plays adv_media reads the stream this hidden view is
                                        // already caching.
                                        adInfoEd.putString("adv_media",proxyUrl);
                                        prepareAdvVideo = new VideoView(activity);
                                        prepareAdvVideo.setVideoPath(proxyUrl);
                                        // The 1x1 size keeps the preview view attached to the
                                        // layout so it can prepare while showing nothing.
                                        prepareAdvVideo.setLayoutParams(new FrameLayout.LayoutParams(1,1));
                                        prepareAdvVideo.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                                        video_prepare_layout.addView(prepareAdvVideo);
                                        prepareAdvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mediaPlayer) {
                                                // Preparing the player is treated as a finished
                                                // load; the video is not played here.
                                                adLoaded = true;
                                                adError = false;
                                                mediaURL = "";
                                            }
                                        });
                                        prepareAdvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                adLoaded = false;
                                                adError = true;
                                                mediaURL = "";
                                                return false;
                                            }
                                        });
                                    }else{
                                        adLoaded = false;
                                        adError = true;
                                    }
                                    // All stored fields are written in one apply, after the type
                                    // check, so an unknown type still saves the text fields.
                                    adInfoEd.apply();
                                }else{
                                    // "not_yet", or any other result value, counts as an error.
                                    adLoaded = false;
                                    adError = true;
                                }
                            }catch (Exception e){
                                adLoaded = false;
                                adError = true;
                            }
                        }else{
                            adLoaded = false;
                            adError = true;
                        }
                    }catch (JSONException jsonException){
                        adLoaded = false;
                        adError = true;
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                adLoaded = false;
                adError = true;
            }
        })
        {
            @Override
            protected Map<String, String> getParams(){

                Map<String,String> map = new HashMap<>();
                SharedPreferences user = activity.getSharedPreferences("user_info",Activity.MODE_PRIVATE);
                map.put("id",user.getString("user_id",null));
                map.put("macAddress",functions.getMACAddress());
                map.put("lang", Locale.getDefault().getLanguage());
                return map;
            }
        };
        // Arguments are an initial timeout of 0 ms, at most one retry and the default backoff
        // multiplier.
        interstitialRequest.setRetryPolicy(new DefaultRetryPolicy(0,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Uses the app-wide queue from cache_initializer, the same singleton that supplies the
        // image loader.
        cache_initializer.getInstance().addToRequestQueue(interstitialRequest);
    }



    ///////////////////
    ///// Ad Present
    ///////////////////

    public void show(){
        // Starts the ad screen without checking adLoaded, so callers must wait for onAdLoaded; the
        // ad itself is read from the ad_info preferences stored above.
        Intent advIntent = new Intent(activity,adv.class);
        activity.startActivity(advIntent);
    }

}
