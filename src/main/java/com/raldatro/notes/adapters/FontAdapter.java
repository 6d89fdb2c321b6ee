/*
 * Builds one row per font position, with a sample header drawn in that font's asset typeface and
 * the font's name under it. The constructor reads the "fontsize" preference into the static
 * TabbedActivity.fontsize, which getView then applies to each header, so the value shared with
 * that activity changes whenever an adapter is built. The radio button is checked on the row whose
 * path equals the fontName given to the constructor. Rows past the free range show a lock icon in
 * place of the radio button unless "upgrade1" is set.
 */
package com.raldatro.notes.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raldatro.notes.C;
import com.raldatro.notes.Fonts;
import com.raldatro.notes.R;
import com.raldatro.notes.TabbedActivity;

import java.util.ArrayList;

/**
 * Lists the fonts by position. Each row reads Fonts.paths and Fonts.names at that position, so both
 * lists must be at least as long as the adapter's list.
 */
public class FontAdapter extends ArrayAdapter<Integer> {

    private final Context context;
    private final ArrayList<Integer>  recordsArr;
    private final int highlightOfset = 15;
    private final int rowResourceId;
    SharedPreferences pref;
    private OnRowClickedListener rowListener;
    private String fontName = "";

    public FontAdapter(final Context context, int rowResourceId, ArrayList<Integer> recordsArr, final String fontName)
    {
        super(context, rowResourceId, recordsArr);

        this.context = context;
        this.recordsArr = recordsArr;
        this.rowResourceId = rowResourceId;
        this.fontName = fontName;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string that defaults to "22". Integer.valueOf throws
        // NumberFormatException if the string it receives is not a valid integer, and the
        // constructor then fails.
        TabbedActivity.fontsize = Integer.valueOf(C.onlyNumbers(pref.getString("fontsize", "22")));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so no checked state
        // carries over from another font. That is why the radio button is only ever set to checked
        // here and never cleared.
        View row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                rowResourceId, parent, false);

        TextView headerText = row.findViewById(R.id.noteHeader);
        TextView subText = row.findViewById(R.id.noteSubText);
        ImageView icon = row.findViewById(R.id.categoryimagelimit);

        RadioButton rb =  row.findViewById(R.id.radiobutton);

        // The saved font is matched by asset path, not by display name. fontName must not be null,
        // since equals is called on it.
        if(fontName.equals(Fonts.paths.get(position))) {
            C.log("EUQALS" + fontName);
            rb.setChecked(true);
        }

        // Fonts past the free ones are locked until upgrade
        if(!pref.getBoolean("upgrade1", false) && position > 13) {
            // Positions 0 to 13 always keep the radio button. From 14 on, with "upgrade1" false,
            // position 14 for example hides the radio button and shows the lock icon. Both
            // branches set both views explicitly.
            rb.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
        }else{
            rb.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
        }

        headerText.setText("Raloco Notes");

        subText.setText(Fonts.names.get(position));

        try {
            // Get asset manager
            AssetManager am = context.getAssets();

            // The typeface is applied only when the path is longer than one character. An empty or
            // one-character path keeps the layout's default typeface.
            if (am != null)
                if (Fonts.paths.get(position).length() > 1)
                    if (am != null)
                        headerText.setTypeface(Typeface.createFromAsset(am, Fonts.paths.get(position)));
        }catch(NullPointerException e){
            e.printStackTrace();
        }

        // A size of 0 leaves the layout's text size. The single-argument setTextSize takes the
        // value in sp.
        if(TabbedActivity.fontsize != 0)
            headerText.setTextSize(TabbedActivity.fontsize);

        return row;
    }

    public void setOnRowClickedListener(OnRowClickedListener rowListener) {
        this.rowListener = rowListener;
    }

    public interface OnRowClickedListener {
        void onRowClicked(Integer rowId);
    }
}
