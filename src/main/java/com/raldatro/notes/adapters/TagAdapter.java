/*
 * Renders each category in a JSON array as a row with an icon, the category title and one
 * underlined line per child category. Tapping a child line writes its id and title, plus
 * "market_view" set to "listings", into the default shared preferences and then calls
 * marketViewModel.refreshUI(). The view model is therefore expected to read those keys when it
 * refreshes. The row and each child line carry their id and title as view tags under R.id.tag_id
 * and R.id.tag_title.
 */
package com.raldatro.notes.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldatro.notes.C;
import com.raldatro.notes.R;
import com.raldatro.notes.ui.market.MarketViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagAdapter extends BaseAdapter {

    private final Context context;
    MarketViewModel marketViewModel;
    private final JSONArray tagList;
    private final int rowResourceId;
    /**
     * Icons are picked by row position. With seven entries, a tag list longer than seven throws
     * ArrayIndexOutOfBoundsException in getView. Positions 0 and 6 share the same drawable.
     */
    private Integer[] icons = {R.drawable.ic_tag_options, R.drawable.ic_tag_line_chart, R.drawable.ic_tag_creativity, R.drawable.ic_tag_content_marketing, R.drawable.ic_tag_video_marketing, R.drawable.ic_tag_briefcase, R.drawable.ic_tag_options};
    SharedPreferences pref;

    private OnRowClickedListener rowListener;

    public TagAdapter(Context mContext, int mRowResourceId, JSONArray mTagList, MarketViewModel marketViewModel) throws JSONException {

        this.context = mContext;
        this.marketViewModel = marketViewModel;
        this.tagList = mTagList;
        this.rowResourceId = mRowResourceId;

        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public int getCount() {
        return tagList.length();
    }

    public Object getItem(int index) {
        return null;
    }

    public long getItemId(int index) {
        return 0;
    }

    /**
     * Make a view to hold each row.
     *
     * @see ListAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating a fresh row on every call gives an empty tag_cont each time, so child lines
        // are never appended twice to a reused view.
        View row = LayoutInflater.from(context).inflate(rowResourceId, null);

        LinearLayout tagCont = row.findViewById(R.id.tag_cont);
        ImageView icon = row.findViewById(R.id.icon);
        TextView secondLine = row.findViewById(R.id.secondLine);

        TextView demoRow = row.findViewById(R.id.demo_row);

        // The icon is set before the JSON is read, so it appears even when parsing the record
        // fails.
        icon.setImageDrawable(context.getResources().getDrawable(icons[position], context.getTheme()));

        try {

            JSONObject record = tagList.getJSONObject(position);
            // The category title is read from the nested "extra" object's "cat" field. The same
            // value is also stored as the row's title tag.
            secondLine.setText(record.getJSONObject("extra").getString("cat"));
            row.setTag(R.id.tag_id, record.getString("id"));
            row.setTag(R.id.tag_title, record.getJSONObject("extra").getString("cat"));

            // A record without a "children" array throws here. The row keeps its title and icon
            // but gets no child lines.
            JSONArray subCats = record.getJSONArray("children");

            // One underlined, clickable line per sub category
            for (int i = 0; i < subCats.length(); i++) {

                JSONObject subCat = subCats.getJSONObject(i);

                String subID = subCat.getString("id");
                String subCatTitle = subCat.getJSONObject("extra").getString("cat");

                TextView tag = new TextView(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tag.setLayoutParams(lp);
                tag.setText(subCatTitle);
                // The text colour resource is resolved against the context's theme.
                tag.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text, context.getTheme()));
                // Top and bottom padding come from the tags_row_padding dimension, in pixels.
                tag.setPadding(0,
                        context.getResources().getDimensionPixelSize(R.dimen.tags_row_padding),
                        0,
                        context.getResources().getDimensionPixelSize(R.dimen.tags_row_padding));
                // Text size is 16 sp; the minimum height of 32 is in pixels.
                tag.setTextSize(16);
                tag.setMinimumHeight(32);
                // The click handler reads these tags back, so each line carries its own id and
                // title and needs nothing captured from the loop.
                tag.setTag(R.id.tag_id, subID);
                tag.setTag(R.id.tag_title, subCatTitle);
                tag.setPaintFlags(tag.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tag.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        C.log("load listings: " + view.getTag());
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so all three values are visible by the time refreshUI runs. The +
                        // "" turns each tag into a string, so a null tag would be stored as
                        // "null".
                        pref.edit().putString("market_tag_id", view.getTag(R.id.tag_id) + "").apply();
                        pref.edit().putString("market_tag_title", view.getTag(R.id.tag_title) + "").apply();
                        pref.edit().putString("market_view", "listings").apply();
                        marketViewModel.refreshUI();
                    }
                });

                // Child lines are stacked under the title in the order of the "children" array.
                tagCont.addView(tag);

                C.log("tag: " + subCatTitle);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    public void setOnRowClickedListener(TagAdapter.OnRowClickedListener rowListener) {
        this.rowListener = rowListener;
    }

    public interface OnRowClickedListener {
        void onRowClicked(Integer rowId);
    }
}
