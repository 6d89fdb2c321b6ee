/*
 * Renders one note row per entry of recordsArr. Each entry is a key into static maps on
 * NoteListFragment (recordsHt, recordsTime, recordsType, recordsFont, data3). The record's type
 * indexes C.textColors, C.backgroundColors and C.lineColors to colour the header, the row and its
 * inner line. Rows with a positive data3 value show a notification icon. Tapping it passes the
 * record key to the listener set through setOnRowClickedListener. Each call also recolours the
 * ListView given to the constructor, so its background reflects the row drawn most recently.
 */
package com.raldatro.notes.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldatro.notes.C;
import com.raldatro.notes.R;
import com.raldatro.notes.ui.notelist.NoteListFragment;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<Integer> {

    private final Context context;
    private final ArrayList<Integer>  recordsArr;
    private final int highlightOfset = 15;
    private final int rowResourceId;
    ListView lv;

    private OnRowClickedListener rowListener;

    public ItemAdapter(Context context, int resourceId, ArrayList<Integer> recordsArr, ListView lv)
    {
        super(context, resourceId, recordsArr);

        this.lv = lv;
        this.context = context;
        this.recordsArr = recordsArr;
        this.rowResourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so visibility, padding and typeface start from the
        // layout each time. Inflating with a null parent drops the root's XML layout parameters.
        View row = LayoutInflater.from(context).inflate(rowResourceId, null);
        RelativeLayout rl = row.findViewById(R.id.noteLine);
        TextView headerText = row.findViewById(R.id.noteHeader);
        TextView subText = row.findViewById(R.id.noteSubText);
        ImageView notifyIcon = row.findViewById(R.id.notifyIcon);

        // Changing listitem:

       headerText.setText(NoteListFragment.recordsHt.get(recordsArr.get(position)));
       subText.setText(NoteListFragment.recordsTime.get(recordsArr.get(position)));
       // The subtitle is hidden for every row while NoteListFragment.p1 is empty, whatever the
       // record holds.
       if(NoteListFragment.p1.length() <= 0){
           subText.setVisibility(View.GONE);
       }

        // The text colour resolves the key through NoteListFragment.recordsArr, not through the
        // adapter's own list. The two lists must hold the same key at each position for all three
        // colours to come from one record.
        headerText.setTextColor(C.textColors[NoteListFragment.recordsType.get(NoteListFragment.recordsArr.get(position))]);
        row.setBackgroundColor(C.backgroundColors[NoteListFragment.recordsType.get(recordsArr.get(position))]);
        rl.setBackgroundColor(C.lineColors[NoteListFragment.recordsType.get(recordsArr.get(position))]);

        // The list takes the last note's background only when that row is drawn outside search and
        // its position is above 10. With 12 notes, position 11 sets the colour. With 11 notes,
        // position 10 falls to the transparent branch.
        if(position == recordsArr.size()-1 && !NoteListFragment.inSearch && position > 10){
            lv.setBackgroundColor(C.backgroundColors[NoteListFragment.recordsType.get(recordsArr.get(position))]);
        }else {
            lv.setBackgroundColor(Color.TRANSPARENT);
        }

       // Notification icon if exist
       if(NoteListFragment.data3.get(recordsArr.get(position)) > 0)
       {
           // The right padding of 100 px keeps the header and subtitle clear of the icon. Rows
           // without the icon use 5 px.
           notifyIcon.setVisibility(View.VISIBLE);
           subText.setPadding(15, 0, 100, 0);
           headerText.setPadding(15,0,100,0);

           // The tag holds the record key. The click handler turns it back into an Integer by
           // parsing its string form.
           notifyIcon.setTag(NoteListFragment.recordsArr.get(position));

           // Set a click listener for the notification icon
           notifyIcon.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                   C.log("Row click");
                   // With no listener registered, tapping the icon only logs.
                   if (rowListener != null) {
                       // Call the onRowClicked method in the listener
                       rowListener.onRowClicked(Integer.valueOf(view.getTag().toString()));
                   }
               }
           });

       }else{
           notifyIcon.setVisibility(View.GONE);
           subText.setPadding(15, 0, 5, 0);
           headerText.setPadding(15,0,5,0);
       }

       //Font
       boolean fontExist = false;
       // The note's font is applied only when the stored path is non-null and longer than one
       // character. In every other case fontExist stays false and the header falls back to
       // SANS_SERIF below.
       if(NoteListFragment.recordsFont.get(recordsArr.get(position)) != null) {
           // Get asset manager
           AssetManager am = context.getAssets();
               if (NoteListFragment.recordsFont.get(recordsArr.get(position)).length() > 1)
                   if (am != null) {
                       headerText.setTypeface(Typeface.createFromAsset(am, NoteListFragment.recordsFont.get(recordsArr.get(position))));
                       fontExist = true;
                   }
       }

        if(!fontExist)
            headerText.setTypeface(Typeface.SANS_SERIF);

        // A size of 0 keeps the layout's text size; any other value is applied in sp.
        if(NoteListFragment.fontsize != 0){
            headerText.setTextSize(NoteListFragment.fontsize);
        }

        return row;
    }

    public void setOnRowClickedListener(OnRowClickedListener rowListener) {
        this.rowListener = rowListener;
    }

    public interface OnRowClickedListener {
        void onRowClicked(Integer rowId);
    }
}
