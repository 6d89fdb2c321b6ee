/*
 * Shows the market screen as one ListView that switches between a list of tags and the listings of
 * one chosen tag. The current mode is kept in shared preferences under "market_view". Each click
 * handler rewrites that key, and the chosen tag's id and title where needed, then calls
 * MarketViewModel.refreshUI; the LiveData observer reads the key back and rebuilds the list. Both
 * lists are parsed from JSON cached in preferences under keys that include the language code, and
 * missing or stale listings are requested through MarketAPI. The tags list also saves and restores
 * its scroll position in preferences.
 */
package com.raldatro.notes.ui.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.raldatro.notes.C;
import com.raldatro.notes.HttpUtils;
import com.raldatro.notes.MarketAPI;
import com.raldatro.notes.R;
import com.raldatro.notes.adapters.ListingAdapter;
import com.raldatro.notes.adapters.TagAdapter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketFragment extends Fragment {

    private Context context;
    private MarketViewModel marketViewModel;
    SharedPreferences pref;
    ListView listview;
    LinearLayout loader, empty;
    String lang = "en", domain = "";
    ImageView icon_back;
    Toolbar toolbar;
    TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pref = PreferenceManager.getDefaultSharedPreferences(context = getActivity());
        marketViewModel = new ViewModelProvider(this).get(MarketViewModel.class);
        // A two-letter language code such as "fr" is used as is; a code of any other length, e.g.
        // three letters, falls back to "en", so the cache keys below always carry a two-letter
        // code.
        lang = (Locale.getDefault().getLanguage().length() == 2) ? Locale.getDefault().getLanguage() : "en";

        View view = inflater.inflate(R.layout.fragment_market, container, false);

        title = view.findViewById(R.id.text_title);
        listview = view.findViewById(R.id.listview);
        loader = view.findViewById(R.id.loader);
        empty = view.findViewById(R.id.empty);

        icon_back = view.findViewById(R.id.icon_back);
        // The toolbar field is assigned further down, but this handler reads it only at click
        // time, after onCreateView has finished.
        icon_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toolbar.getMenu().clear();
                pref.edit().putString("market_view", "tags").apply();
                marketViewModel.refreshUI();
            }
        });

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.list_tags) {
                    toolbar.getMenu().clear();
                    pref.edit().putString("market_view", "tags").apply();
                    marketViewModel.refreshUI();
                }

                C.log("toolbar click");
                return false;
            }
        });

        // The view model sets a value in its constructor, so this observer fires as soon as the
        // view lifecycle starts and draws the first screen without an explicit call.
        marketViewModel.getUI().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                try {

                    // A stored value other than these two matches no case and leaves the list as
                    // it was.
                    switch (pref.getString("market_view", "tags")) {
                        case "tags":
                            prepareTagsView();
                            break;
                        case "listings":
                            prepareListingsView();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    public void callTagsView(View v) {

    }

    private void prepareTagsView() {

        listview.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        icon_back.setVisibility(View.GONE);

        // If the cached JSON fails to parse, the adapter stays null and the list is left with no
        // rows.
        TagAdapter tagsAdapter = null;

        try {
            // Tags for the current language are stored under a key such as "market_tags_root_en";
            // the "[]" default gives an empty list before anything has been cached.
            JSONArray response = new JSONArray(pref.getString("market_tags_root_" + lang, "[]"));
            tagsAdapter = new TagAdapter(context, R.layout.row_tags, response, marketViewModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listview.setAdapter(tagsAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                C.log("Master cat clicked " + v.getTag());

                // The tag id and title come from the clicked row's view tags and are read back by
                // prepareListingsView; a missing tag is stored as the text "null".
                pref.edit().putString("market_tag_id", "" + v.getTag(R.id.tag_id)).apply();
                pref.edit().putString("market_tag_title", "" + v.getTag(R.id.tag_title)).apply();
                pref.edit().putString("market_view", "listings").apply();
                marketViewModel.refreshUI();
            }
        });

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Saves on every scroll-state change, including the start of a fling. The offset
                // is the top of the first child, negative when that row is partly scrolled off:
                // index 12 with top -30 is restored below as setSelectionFromTop(12, -30).
                C.log("scrolling stopped...");
                View v = listview.getChildAt(0);
                int offset = (v == null) ? 0 : v.getTop();
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("scroll_tagsview_index", listview.getFirstVisiblePosition());
                editor.putInt("scroll_tagsview_top", offset);
                editor.apply();
            }

            @Override
            public void onScroll(AbsListView parent_view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Runs after the adapter is set, so the saved position refers to the new rows.
        listview.setSelectionFromTop(pref.getInt("scroll_tagsview_index", 0), pref.getInt("scroll_tagsview_top", 0));

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.tags);

        title.setText(getResources().getString(R.string.title_market));
    }

    private void prepareListingsView() throws JSONException {

        icon_back.setVisibility(View.VISIBLE);
        // the tags view's scroll position is saved by its own listener only
        listview.setOnScrollListener(null);

        // Both values were written by the tags view's item click. The local title shadows the
        // field, which is why the field is reached as this.title at the end.
        String id = pref.getString("market_tag_id", "");
        String title = pref.getString("market_tag_title", "");

        C.log("render " + id);

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.listings);

        // The "{}" default has no "related" key, so a tag that was never cached takes the branch
        // below.
        JSONObject listings_data = new JSONObject(pref.getString("market_listings_" + lang + "_" + id, "{}"));

        // With no usable cache, offline shows the loader and a toast and stops, while online
        // either requests the listings or shows the empty view; both paths return before an
        // adapter is set.
        if (!listings_data.has("related")) {
            if (!HttpUtils.isNetAvailable(context)) {

                loader.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                icon_back.setVisibility(View.GONE);
                Toast.makeText(context, getResources().getString(R.string.i1), Toast.LENGTH_SHORT).show();

                return;
            }

            C.log("market_listings_time_" + lang + "_" + id);

            // Age in seconds since the last fetch; a tag never fetched reads 0 and so gets a huge
            // age. Fetched two hours ago gives 7200 > 3600 and sends a request; fetched ten
            // minutes ago gives 600 and shows the empty view.
            long diff = (System.currentTimeMillis() - pref.getLong("market_listings_time_" + lang + "_" + id, 0)) / 1000;
            if (diff > 3600) {
                loader.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);

                new MarketAPI(context, pref).checkListings(true, id);
            } else {
                empty.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
            }

            return;
        }

        // With cached data the list is still drawn from it; a refresh is requested only when
        // online and the cache is older than a day (86400 s).
        if (HttpUtils.isNetAvailable(context)) {
            long diff = (System.currentTimeMillis() - pref.getLong("market_listings_time_" + lang + "_" + id, 0)) / 1000;
            if (diff > 86400) {
                new MarketAPI(context, pref).checkListings(true, id);
            }
        }

        // getString throws if "lang" is missing; the JSONException reaches the observer's catch
        // and ends the render before the adapter is set.
        domain = listings_data.getString("lang");
        ListingAdapter listingAdapter = new ListingAdapter(context, R.layout.row_listings, listings_data, marketViewModel);

        loader.setVisibility(View.GONE);
        listview.setVisibility(View.VISIBLE);
        listview.setAdapter(listingAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView slug = v.findViewById(R.id.slug);
                slug.getText();
                // The listing's language becomes a host prefix, e.g. "de" gives "de.", while "en"
                // and an empty domain give none. The slug becomes the path, and the stored "idd"
                // preference is appended as a query parameter.
                String cc = (domain.length() > 0) ? domain + "." : "";
                String url = "https://" + ((cc.equals("en.")) ? "" : cc) + "market.example/" + slug.getText() + "/?idd=" + pref.getString("idd", "");

                // Opens the page in a Custom Tab built with default settings.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(context, Uri.parse(url));

                C.log("Listing service clicked " + v.getTag());
            }
        });

        this.title.setText(title);
    }
}
