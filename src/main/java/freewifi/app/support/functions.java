/*
 * Sends form-encoded POST requests to the backend whose base URL is the website string resource,
 * then stores or shows what it answers. The constructor reads that base URL and the private
 * "user_info" preferences from an Activity. balance and getAppInfo each build a parameter map
 * around the stored user_id and hand it to post, which queues a StringRequest on the shared queue
 * held by cache_initializer. The listeners parse the JSON answer; when parsing fails, the view or
 * preferences stay as they were.
 */
package freewifi.app.support;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import freewifi.app.R;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class functions {

    private String website;
    private SharedPreferences userInfo;

    public functions(Activity activity){
        // The page name is appended with no separator, so a base ending in "/" plus "balance.php"
        // gives the full address.
        website = activity.getResources().getString(R.string.website);
        userInfo = activity.getSharedPreferences("user_info",Activity.MODE_PRIVATE);
    }

    public void boostEnable(Button boost, boolean enable){
        boost.setEnabled(enable);
    }

    /**
     * Posts the action ("query" or "boost") for this user to the backend and shows the balance it
     * answers in view, when view isn't null.
     */
    public void balance(String action, String ad_id, final TextView view){
        Map<String,String> map = new HashMap<>();
        // The id is the empty string until getAppInfo has stored one.
        map.put("id",userInfo.getString("user_id",""));
        map.put("action",action);
        map.put("ad_id",ad_id);

        post("balance.php", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    String balance = new JSONObject(response).getString("balance");
                    // A null view lets a caller credit or query the balance without showing it.
                    if(view != null){
                        view.setText(balance);
                    }
                }catch (JSONException jsonException){}
            }
        });
    }

    /**
     * Asks the backend for this device's user and keeps its id as user_id in "user_info".
     */
    public void getAppInfo(){
        Map<String,String> map = new HashMap<>();
        map.put("id",userInfo.getString("user_id",""));
        map.put("macAddress",getMACAddress());

        post("app_info.php", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    SharedPreferences.Editor userInfoEd = userInfo.edit();
                    // Whatever id the response carries replaces the stored one, and apply writes
                    // it asynchronously.
                    userInfoEd.putString("user_id",new JSONObject(response).getString("user_id"));
                    userInfoEd.apply();
                }catch (JSONException jsonException){}
            }
        });
    }

    private void post(String page, final Map<String,String> map, Response.Listener<String> listener){
        StringRequest request = new StringRequest(Request.Method.POST, website + page, listener,
            new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        })
        {
            @Override
            protected Map<String, String> getParams(){
                // Volley takes the body parameters from this method when it sends the request, so
                // the map passed to post becomes the form body.
                return map;
            }
        };

        // Depends on cache_initializer.onCreate having set the instance; before that, getInstance
        // is null.
        cache_initializer.getInstance().addToRequestQueue(request);
    }

    /**
     * The Wi-Fi interface's hardware address as text, or the empty string where there is none.
     */
    public static String getMACAddress(){
        try{
            // Returns at the first interface named wlan0 that has a hardware address. Any
            // exception, for example from a null interface list, falls through to the empty
            // string.
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())){
                byte[] address = networkInterface.getHardwareAddress();
                if("wlan0".equals(networkInterface.getName()) && address != null){
                    StringBuilder mac = new StringBuilder();
                    for(byte b : address){
                        if(mac.length() > 0) mac.append(':');
                        // Each byte becomes two upper-case hex digits joined by colons, so bytes
                        // 0x0A and 0xFF give "0A:FF". %X on a byte uses its unsigned value, so
                        // negative bytes don't sign-extend.
                        mac.append(String.format("%02X",b));
                    }
                    return mac.toString();
                }
            }
        }catch (Exception e){}
        return "";
    }

}
