package com.raldatro.notes.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raldatro.notes.C;
import com.raldatro.notes.R;

/**
 * Grid of colour swatches. getItem and getItemId return placeholders, so callers must work by
 * position.
 */
public class ImageAdapter extends BaseAdapter {
    private final Context mContext;
    private final Integer maxsize;
    private final Integer[] colors;
    private final LayoutInflater mInflater;
    SharedPreferences pref;

    public ImageAdapter(Context context, Integer maxSize, Integer[] colors) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.maxsize = maxSize;
        this.colors = colors;
        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * The number of items in the grid is the number of colors in our array.
     *
     * @see ListAdapter#getCount()
     */
    public int getCount() {

        // The count is colors.length whatever the "rateCounter" and "upgrade1" values are.
        if(pref.getInt("rateCounter", 0) < 5000) {
            if(!pref.getBoolean("upgrade1", false))
                return colors.length;
            else
                return colors.length;
        }else {
            return colors.length;
        }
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
        if (convertView == null) {
            // With no parent at inflate time the view gets no layout params, so the next step sets
            // them explicitly.
            convertView = mInflater.inflate(R.layout.row_color, null);

            // Set up GridView items
            convertView.setLayoutParams(new AbsListView.LayoutParams(maxsize, maxsize));

            // Creates a ViewHolder and store references to the three children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.categoryimage);
            holder.icon_bg = convertView.findViewById(R.id.categoryimagebg);
            holder.icon_limit = convertView.findViewById(R.id.categoryimagelimit);

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the ImageViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions 33 and up show the lock overlay until "upgrade1" is true. Visibility is set on
        // both branches because a recycled view keeps its previous state.
        if(!pref.getBoolean("upgrade1", false) && position > 32){
            holder.icon_limit.setVisibility(View.VISIBLE);
        }else {
            holder.icon_limit.setVisibility(View.GONE);
        }

        // The colours come from C.lineColors and C.backgroundColors, not from the constructor's
        // array, which only sets the count. Both must have at least getCount() entries.
        holder.icon.setBackgroundColor(C.lineColors[position]);
        holder.icon_bg.setBackgroundColor(C.backgroundColors[position]);

        return convertView;
    }

    private String parseColor(Integer c){
        String parsed = c + "";
        parsed = parsed.replace("0x", "#");
        C.log("color:" + parsed);

        return parsed;
    }

    /**
     * The ViewHolder pattern keeps references to children views to avoid unneccessary calls
     * to findViewById() on each row.
     */
    class ViewHolder {
        ImageView icon_bg;
        ImageView icon;
        ImageView icon_limit;
    }
}
