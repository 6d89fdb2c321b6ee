/*
 * Handles widget button broadcasts and prepares widget content from the notes database. onReceive
 * matches the intent action against the previous, next and edit actions and shows a toast and a
 * log entry for the matching button. getDesc reloads the notes into static lists and picks one by
 * clickCount. updateWidgetPictureAndButtonListener builds the widget views from that state and
 * pushes them through NotesWidgetProvider.
 */
package com.raldatro.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseArray;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.C;
import com.raldatro.notes.R;

import java.util.ArrayList;

public class NotesWidgetIntentReceiver extends BroadcastReceiver {
	
	private static final String ACTION_PREVIOUS = "myOnClickTag1";
	private static final String ACTION_NEXT = "myOnClickTag2";
	private static final String ACTION_EDIT = "myOnClickTag3";
	private static final String ACTION_OPEN_APP = "myOnClickTag4";	  	
	/**
	 * Static, so the selected index and the record lists below outlive any single receiver
	 * instance and are shared by every method here.
	 */
	public static int clickCount = 0;
	DataBaseAdapter db;		
	private String[] msg = null;

	/**
	 * The three lists run in parallel, one entry per kept record in cursor order, while the two
	 * sparse arrays map a record id to its ht and bt text.
	 */
	public static ArrayList<Integer> recordsArr = new ArrayList<Integer>();
	public static ArrayList<String> recordsText = new ArrayList<String>();
	public static ArrayList<Integer> recordsColor = new ArrayList<Integer>();
	public static SparseArray<String> recordsHt = new SparseArray<String>();
	public static SparseArray<String> recordsBt = new SparseArray<String>();
	
	@Override
	public void onReceive(Context context, Intent intent) {        	

		// The constant is on the left, so an intent with a null action matches no branch instead
		// of throwing.
		if (ACTION_PREVIOUS.equals(intent.getAction())) {
			Toast.makeText(context, "Button1", Toast.LENGTH_SHORT).show();            
			C.log("Button1");
		} 
		else if (ACTION_NEXT.equals(intent.getAction())) {
			Toast.makeText(context, "Button2", Toast.LENGTH_SHORT).show();            
			C.log("Button2");
		}
		else if (ACTION_EDIT.equals(intent.getAction())) {
			Toast.makeText(context, "Button3", Toast.LENGTH_SHORT).show();            
			C.log("Button3");
		}
	}

	private void updateWidgetPictureAndButtonListener(Context cx) {

		RemoteViews views = new RemoteViews(cx.getPackageName(), R.layout.widget_layout);

		views.setTextViewText(R.id.title, getTitle());
		// Indexes recordsColor by clickCount, so getDesc must fill the lists first. Each stored
		// data2 value must be a valid index into C.textColors.
		views.setTextColor(R.id.desc, C.textColors[recordsColor.get(clickCount)]);
		// The views go to the widget id stored in NotesWidgetProvider.mAppWidgetId.
		NotesWidgetProvider.pushWidgetUpdate(cx.getApplicationContext(), views, NotesWidgetProvider.mAppWidgetId);

	}

	private void getColor(){

	}

	private String getDesc(Context cx){
		
		db = new DataBaseAdapter(cx);
		db.open();
		
		Cursor c = db.GetLastRecords(0, "", "", false, -1);
		
		// Everything is cleared first, so each call rebuilds the lists rather than appending
		// duplicates.
		recordsArr.clear();
		recordsText.clear();
		recordsColor.clear();
		recordsHt.clear();
		recordsBt.clear();
		
		while (c.moveToNext()) {
			
			// The id is only used as the key into the two sparse arrays.
			Integer id = c.getInt(c.getColumnIndexOrThrow("_id"));
			
			// records with a non-empty data6 value are skipped
			if(c.getString(c.getColumnIndexOrThrow("data6")) != null){			
				if(c.getString(c.getColumnIndexOrThrow("data6")).length() == 0){
					recordsArr.add(c.getInt(c.getColumnIndexOrThrow("_id")));
					recordsText.add(c.getString(c.getColumnIndexOrThrow("bt")));
					recordsColor.add(c.getInt(c.getColumnIndexOrThrow("data2")));	
					recordsHt.put(id, c.getString(c.getColumnIndexOrThrow("ht")));
					recordsBt.put(id, c.getString(c.getColumnIndexOrThrow("bt")));
				}
			}
			else{
				recordsArr.add(c.getInt(c.getColumnIndexOrThrow("_id")));
				recordsText.add(c.getString(c.getColumnIndexOrThrow("bt")));
				recordsColor.add(c.getInt(c.getColumnIndexOrThrow("data2")));
				recordsHt.put(id, c.getString(c.getColumnIndexOrThrow("ht")));
				recordsBt.put(id, c.getString(c.getColumnIndexOrThrow("bt")));
			}
		}
		
		db.close();

		// Keeps clickCount in range: with 3 records, 2 or more becomes 0, 0 or less becomes 2, and
		// 1 stays. With no records, size minus one is -1, so clickCount becomes 0 and the get
		// below throws.
		if(clickCount >= recordsArr.size() - 1){
			clickCount = 0;              
		}
		else if(clickCount <= 0){
			clickCount = recordsArr.size() - 1;              
		}

		C.log("ID" + clickCount);
		return recordsText.get(clickCount);

	}

	private String getTitle(){

		// Fixed title text; it does not depend on the selected record.
		return "Raloco Notes";
	}

}
