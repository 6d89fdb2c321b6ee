/*
 * Fetches marketplace tag and listing data from a remote API and caches it in SharedPreferences,
 * keyed by the device's two-letter language code. checkTags and checkListings read a stored
 * timestamp and, when the cache is more than a day old or a refresh is forced, call get, which
 * runs the HTTP GET on a new thread. The response goes to parseResults, which picks its branch
 * from the tag string passed along. On success it stores the data and a new timestamp, then
 * broadcasts an "Async" intent through notifyFrontend; a server-reported failure is broadcast
 * through error instead. The check methods return before any data arrives, so callers learn of
 * results only from those broadcasts.
 */
package com.raldatro.notes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketAPI {

    Context context;
    /**
     * Language code sent with every request and built into every cache key, so each language keeps
     * its own cached copies.
     */
    String lang = "en";
    public static String server = "https://api.notes-market.example/v2/";
    SharedPreferences pref;

    public MarketAPI(Context context, SharedPreferences _pref){

        this.context = context;
        this.pref = _pref;

        // Falls back to en when the locale's language code is not exactly two characters long.
        lang = (Locale.getDefault().getLanguage().length() == 2 ? Locale.getDefault().getLanguage() : "en");
    }

    public boolean checkTags(boolean forceRefresh) {

        long currentTime = System.currentTimeMillis();
        // A missing key reads as 0, so on first run timeAgo covers the whole time since the epoch
        // and the request always goes out.
        long lastUpdateTime = pref.getLong("market_tags_time_" + lang, 0);
        //  in seconds
        long timeAgo = (currentTime - lastUpdateTime) / 1000L;

        // 86400 seconds is one day: a timestamp 90000 seconds old triggers a refresh, while one
        // 3600 seconds old is served from cache. Returning true means only that a request was
        // started, not that it succeeded.
        if (timeAgo > 86400 || forceRefresh) {

            // perform API request to update list
            get(server+"?cmd=get_tags&lang="+ lang, "get_tags");

            return true;
        }
        else {

            // cached
            C.log("checkTags cached");

            return false;
        }
    }

    /**
     * Same one-day rule as checkTags, but the timestamp is kept per language and category id, so
     * each category's listings expire on their own.
     */
    public boolean checkListings(boolean forceRefresh, String cid) {

        long currentTime = System.currentTimeMillis();
        long lastUpdateTime = pref.getLong("market_listings_time_" + lang + "_" + cid, 0);
        //  in seconds
        long timeAgo = (currentTime - lastUpdateTime) / 1000L;

        if (timeAgo > 86400 || forceRefresh) {

            // perform API request to update list
            get(server + "?cmd=get_offers_by_cat&lang=" + lang + "&cid=" + cid, "get_listings");

            return true;
        }
        else {

            // cached
            C.log("listings cached");

            return false;
        }
    }


    public void get(String dataQuery, final String _tag) {

        // Without a network the call is dropped: no broadcast is sent and the timestamp stays
        // unchanged, so the next check tries again.
        if(!HttpUtils.isNetAvailable(context)){

            return;
        }

        // The stored idd value is added to every query; an unset value gives an empty idd
        // parameter.
        final String query = dataQuery + "&idd="+ pref.getString("idd", "");

        Runnable runnable = new Runnable() {
            public void run() {

                // Every space is removed from the whole URL, including any inside cid or other
                // values.
                String uri = query.replace(" ", "");
                C.log("QUERY: " + uri);

                try {

                    URL url = new URL(uri);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);
                    urlConnection.setRequestMethod("GET");

                    try {

                        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        // readLine drops line terminators, so the body is rebuilt as a single line
                        // before parsing.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        // Bodies of five characters or fewer are not parsed, so no cache update or
                        // broadcast follows them.
                        String response = sb.toString();
                        C.log("RESPONSE: " + response);

                        // skip empty or trivial responses
                        if(response.length() > 5)
                            parseResults(response, _tag);

                    } finally {
                        urlConnection.disconnect();
                    }

                } catch (IOException | JSONException e) {
                    // Network failures, HTTP error statuses (getInputStream throws IOException for
                    // these) and malformed JSON all end here and are only logged, so no broadcast
                    // is sent.
                    C.log("API ERROR ");
                    e.printStackTrace();
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void parseResults(String response, String _tag) throws JSONException {

        // The tag given to get selects the branch; any other tag is fetched but nothing is stored
        // or broadcast.
        switch (_tag){
            case "get_tags":

                JSONObject jroot = new JSONObject(response);

                // A missing success field throws JSONException, which get catches. When success is
                // false, error receives code 0 and an empty reason if those fields are null or
                // absent.
                if(!jroot.getBoolean("success")){
                    error(_tag, response, !jroot.isNull("code") ? jroot.getInt("code") : 0, !jroot.isNull("reason") ? jroot.getString("reason") : "");
                    break;
                }

                // store result
                pref.edit().putString("market_tags_" + lang, response).apply();

                // custom JSON structure
                JSONArray rr = new JSONArray();
                // The raw response has already been saved under market_tags_, so it is kept even
                // if building the tree below throws.
                JSONArray r = jroot.getJSONArray("list");

                // loop through parents
                for (int n = 0; n < r.length(); n++) {

                    // Entries with sid "0" become roots, and every entry whose sid equals a root's
                    // id is nested under it. For example, {id 3, sid 0} and {id 7, sid 3} give one
                    // root, 3, whose children are [7]. An entry whose sid matches no root appears
                    // nowhere in the tree.
                    JSONObject parent = r.getJSONObject(n);

                    if(parent.getString("sid").equals("0")){

                        // push sub-category JSON array
                        String parentID = parent.getString("id");

                        JSONArray subArray = new JSONArray();

                        // loop through sub-categories
                        for (int x = 0; x < r.length(); x++) {

                            JSONObject sub = r.getJSONObject(x);

                            if(sub.getString("sid").equals(parentID)){

                                subArray.put(sub);
                            }
                        }

                        // put adds children to the parsed parent object itself, so the tree reuses
                        // the same objects.
                        parent.put("children", subArray);
                        rr.put(parent);
                    }
                }

                C.log(rr.toString());
                // store results
                pref.edit().putString("market_tags_root_" + lang, rr.toString()).apply();

                // update last data refresh time
                pref.edit().putLong("market_tags_time_" + lang, System.currentTimeMillis()).apply();
                // The timestamp is written only after both the raw list and the tree are stored,
                // so an earlier failure leaves the cache due for refresh.
                notifyFrontend(_tag);

                break;

            case "get_listings":

                JSONObject jroot1 = new JSONObject(response);

                if(!jroot1.getBoolean("success")){
                    error(_tag, response, !jroot1.isNull("code") ? jroot1.getInt("code") : 0, !jroot1.isNull("reason") ? jroot1.getString("reason") : "");
                    break;
                }


                // The category id is read from the response's res object, not from the request, so
                // the cache keys follow what the server returned.
                String cid = jroot1.getJSONObject("res").getString("cid");

                C.log("cid:"+cid);

                // store result
                pref.edit().putString("market_listings_"+ lang + "_" + cid, jroot1.getJSONObject("res").toString()).apply();

                // update last data refresh time
                pref.edit().putLong("market_listings_time_" + lang + "_" + cid, System.currentTimeMillis()).apply();

                C.log("market_listings_time_" + lang + "_" + cid);

                notifyFrontend(_tag);

                break;
        }
    }

    public void notifyFrontend(String _tag) {

        C.log("notifyFrontend: "+_tag);

        // A success broadcast carries only the tag; the data stays in SharedPreferences under the
        // keys written above.
        Intent i = new Intent("Async");
        i.putExtra("tag", _tag);
        context.sendBroadcast(i);

    }

    public void error(String _tag, String _response, Integer _code, String _reason) {

        // Uses the same Async action as notifyFrontend and differs from it only by the added res,
        // code and reason extras.
        Intent i = new Intent("Async");
        i.putExtra("tag", _tag);
        i.putExtra("res", _response);
        i.putExtra("code", _code);
        i.putExtra("reason", _reason);
        context.sendBroadcast(i);
    }

}
