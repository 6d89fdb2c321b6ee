/*
 * Shows the "related" array of a listing JSON object as rows of title, price, slug, rating and a
 * remotely loaded image. The constructor extracts that array once, and getCount and getView both
 * read it by position. Each row is tagged with its record's id string. Every field read sits
 * inside one try block per row. A missing or mistyped field stops filling that row at that point,
 * and the partly filled row is still returned.
 */
package com.raldatro.notes.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raldatro.notes.R;
import com.raldatro.notes.ui.market.MarketViewModel;

import java.text.NumberFormat;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingAdapter extends BaseAdapter {

    NumberFormat format;
    private final Context context;
    private final JSONArray listingList;
    MarketViewModel marketViewModel;
    private final int rowResourceId;
    SharedPreferences pref;
    private final JSONObject listing;

    private OnRowClickedListener rowListener;

    public ListingAdapter(Context mContext, int mRowResourceId, JSONObject mListing, MarketViewModel marketViewModel) throws JSONException {

        this.context = mContext;
        this.marketViewModel = marketViewModel;
        this.listing = mListing;
        this.rowResourceId = mRowResourceId;

        // getJSONArray throws JSONException when "related" is absent or not an array, so
        // construction fails and does not yield an empty list.
        listingList = listing.getJSONArray("related");

        pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        format = NumberFormat.getCurrencyInstance();
        format.setMaximumFractionDigits(0);
        format.setCurrency(Currency.getInstance("USD"));
    }

    public int getCount() {
        return listingList.length();
    }

    public Object getItem(int index) {
        return null;
    }

    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(rowResourceId, null);

        TextView title = row.findViewById(R.id.title);
        TextView price = row.findViewById(R.id.price);
        ImageView img = row.findViewById(R.id.img);
        TextView slug = row.findViewById(R.id.slug);
        RatingBar ratingBar = row.findViewById(R.id.ratingBar);

        try {

            // A new row is inflated for each position, so a field that is skipped keeps the
            // layout's default rather than another listing's value.
            JSONObject record = listingList.getJSONObject(position);

            // fix price
            String priceS = record.getJSONArray("price").getJSONObject(0).getString("price");
            // The price is the first entry of the "price" array. A whole number such as "12"
            // becomes "$12.00". A value that already has a point, such as "12.5", is shown
            // unchanged with no dollar sign.
            if(!priceS.contains("."))
                priceS = "$" + priceS + ".00";

            title.setText(record.getString("title"));
            price.setText(priceS);
            row.setTag(record.getString("id"));
            slug.setText(record.getString("slug"));

            // org.json returns the text "null" from getString for a JSON null, so this check skips
            // unrated listings. getLong truncates, so a rating of 4.7 shows as 4 stars.
            if(!record.getString("rating").equals("null"))
                ratingBar.setRating(record.getLong("rating"));

            // The image loads only when the first element of "img" is true. Glide fetches it
            // asynchronously by listing id and shows the placeholder until the image arrives.
            if(record.getJSONArray("img").getBoolean(0))
                Glide.with(context)
                        .load("https://cdn.market.example/300/s_en_" + record.getString("id") + "_1.jpeg")
                        .placeholder(R.drawable.placeholder)
                        .into(img);

        } catch (JSONException e) {
            // Fields set before the failing read stay on the row.
            e.printStackTrace();
        }

        return row;
    }

    public void setOnRowClickedListener(ListingAdapter.OnRowClickedListener rowListener) {
        this.rowListener = rowListener;
    }

    public interface OnRowClickedListener {
        void onRowClicked(Integer rowId);
    }
}
