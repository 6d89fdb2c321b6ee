/*
 * Exercises the market tab against the stub server: the tabbed activity loads root tags into
 * preferences, the tab lists them, and tapping a tag or sub-tag fetches listings that replace the
 * tags in the same ListView once a ListingAdapter is set on it. MarketAPI is also driven directly
 * to check its per-language cache in the default preferences and its time-based refetch. The
 * locale is reset to US after each test because two tests change it.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

public class MarketTest extends AppTest {

    private SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Waiting for market_tags_root_en first means the tag list is already cached when the market
     * tab is selected.
     */
    private ListView market() throws InterruptedException {
        launchTabs();
        waitFor(() -> pref().contains("market_tags_root_en"));
        tabs.get().<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.nav_view)
                .setSelectedItemId(R.id.navigation_market);
        idle();
        return tabs.get().findViewById(R.id.listview);
    }

    private String title() {
        return ((TextView) tabs.get().findViewById(R.id.text_title)).getText().toString();
    }

    /** Opens the listings of root tag n and waits until they show. */
    private ListView listings(ListView tags, int n) throws InterruptedException {
        // Listings arrive from a background request, so the wait ends only when the shared
        // ListView's adapter has changed type.
        row(tags, n, false);
        waitFor(() -> ((ListView) tabs.get().findViewById(R.id.listview)).getAdapter() instanceof com.raldatro.notes.adapters.ListingAdapter);
        return tabs.get().findViewById(R.id.listview);
    }

    @After
    public void englishAgain() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void theMarketListsRootTagsEachWithItsUnderlinedSubTags() throws Exception {
        ListView tags = market();

        assertEquals(3, tags.getAdapter().getCount());
        View planning = tags.getAdapter().getView(0, null, tags);
        assertEquals("Planning", ((TextView) planning.findViewById(R.id.secondLine)).getText().toString());
        ViewGroup subTags = planning.findViewById(R.id.tag_cont);
        // The second-to-last child of tag_cont is the "Weekly plans" sub-tag, drawn underlined;
        // the last child is the one the next test clicks.
        TextView weekly = (TextView) subTags.getChildAt(subTags.getChildCount() - 2);
        assertEquals("Weekly plans", weekly.getText().toString());
        assertTrue((weekly.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }

    @Test
    public void aTagShowsItsListingsAfterTheLoader() throws Exception {
        ListView tags = market();

        row(tags, 0, false);
        // Right after the tap the loader shows, before the listings arrive.
        assertEquals(View.VISIBLE, tabs.get().findViewById(R.id.loader).getVisibility());
        ListView listings = listings(tags, 0);

        assertEquals("Planning", title());
        assertEquals(View.VISIBLE, tabs.get().findViewById(R.id.icon_back).getVisibility());
        View first = listings.getAdapter().getView(0, null, listings);
        assertEquals("Planner setup for your week", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Price and rating come from the first stub listing: "$25.00" and 4 stars.
        assertEquals("$25.00", ((TextView) first.findViewById(R.id.price)).getText().toString());
        assertEquals(4f, ((android.widget.RatingBar) first.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void aSubTagShowsItsOwnListings() throws Exception {
        ListView tags = market();
        View planning = tags.getAdapter().getView(0, null, tags);
        ViewGroup subTags = planning.findViewById(R.id.tag_cont);

        subTags.getChildAt(subTags.getChildCount() - 1).performClick();
        waitFor(() -> ((ListView) tabs.get().findViewById(R.id.listview)).getAdapter() instanceof com.raldatro.notes.adapters.ListingAdapter);

        assertEquals("Goals", title());
        ListView listings = tabs.get().findViewById(R.id.listview);
        assertEquals(1, listings.getAdapter().getCount());
    }

    @Test
    public void aListingOpensItsPageNamingItsSlugAndTheDevice() throws Exception {
        ListView listings = listings(market(), 0);

        row(listings, 0, false);

        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page URL carries the listing's slug and ends with the device's idd preference.
        assertTrue(page.getDataString().contains("planner-setup"));
        assertTrue(page.getDataString().endsWith("idd=" + pref().getString("idd", "")));
    }

    @Test
    public void theBackIconAndTheTagsItemReturnToTheTags() throws Exception {
        ListView tags = market();
        listings(tags, 0);

        // Both the back icon and the toolbar's list_tags item bring back the market title and the
        // three root tags.
        tabs.get().findViewById(R.id.icon_back).performClick();
        assertEquals(text(R.string.title_market), title());

        listings(tabs.get().findViewById(R.id.listview), 1);
        ((Toolbar) tabs.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.list_tags, 0);
        assertEquals(text(R.string.title_market), title());
        assertEquals(3, ((ListView) tabs.get().findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void offlineWithoutACacheTheLoaderStaysAndSaysSo() throws Exception {
        ListView tags = market();
        // Dropping the active network before opening root tag 1, whose listings were never
        // fetched, leaves the loader visible and shows the i1 toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        row(tags, 1, false);
        idle();

        assertEquals(View.VISIBLE, tabs.get().findViewById(R.id.loader).getVisibility());
        assertEquals(text(R.string.i1), toast());
    }

    @Test
    public void tagsAreKeptADayPerLanguageAsRootsWithTheirChildren() throws Exception {
        MarketAPI api = new MarketAPI(app, pref());
        // checkTags returns true when it starts a fetch; the cache is filled later by the
        // background request, hence the wait.
        assertTrue(api.checkTags(false));
        waitFor(() -> pref().contains("market_tags_root_en"));

        JSONArray roots = new JSONArray(pref().getString("market_tags_root_en", ""));
        assertEquals(3, roots.length());
        // The cached roots keep their children inline: the first root has two, the third none.
        assertEquals(2, roots.getJSONObject(0).getJSONArray("children").length());
        assertEquals("12", roots.getJSONObject(0).getJSONArray("children").getJSONObject(1).getString("id"));
        assertEquals(0, roots.getJSONObject(2).getJSONArray("children").length());

        // A second call within the cache lifetime returns false; backdating market_tags_time_en by
        // 90000 seconds (25 hours) makes the next call fetch again.
        assertFalse(api.checkTags(false));
        pref().edit().putLong("market_tags_time_en", System.currentTimeMillis() - 90000 * 1000L).commit();
        assertTrue(api.checkTags(false));

        // Under the German locale the tags are stored under their own _de key, with the German
        // category name.
        Locale.setDefault(Locale.GERMAN);
        new MarketAPI(app, pref()).checkTags(false);
        waitFor(() -> pref().contains("market_tags_root_de"));
        assertEquals("Planung", new JSONArray(pref().getString("market_tags_root_de", "")).getJSONObject(0).getJSONObject("extra").getString("cat"));
    }

    @Test
    public void anAnswerWithoutSuccessCachesNothing() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        MarketAPI api = new MarketAPI(app, pref());
        api.checkTags(false);
        // After a fixed wait for the requests, none of the French tag, tag time or listing keys
        // may exist.
        api.checkListings(false, "99");
        Thread.sleep(1000);
        idle();

        assertFalse(pref().contains("market_tags_fr"));
        assertFalse(pref().contains("market_tags_time_fr"));
        assertFalse(pref().contains("market_listings_fr_99"));
    }
}
