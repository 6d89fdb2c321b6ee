/*
 * Main screen of a notes app. It reads note rows through DataBaseAdapter into static caches keyed
 * by note id, and shows them in a ListView through ItemAdapter. It rebuilds those caches whenever
 * the sort, search text, reminders, passwords, titles or backups change. A row tap or context-menu
 * choice records the row, promtPassword asks for the stored password if there is one, and
 * openAction runs the chosen handler. Most reloads are posted with a short delay and end by
 * restoring the scroll position that onPause saved. On creation, an in-app billing check may
 * refresh the flag that unlocks extra colors.
 */
package com.raldatro.notes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.raldatro.db.DBExportImport;
import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.adapters.ImageAdapter;
import com.raldatro.notes.adapters.ItemAdapter;
import com.raldatro.notes.ui.notelist.NoteListFragment;
import com.raldatro.store.IabHelper;
import com.raldatro.store.IabResult;
import com.raldatro.store.Inventory;
import com.raldatro.store.StoreActivity;
import com.raldatro.widget.NotesWidgetProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Activity that serves as the action-bar list navigation listener for the sort choice and as the
 * row-click listener handed to ItemAdapter.
 */
public class MainActivity extends Activity implements ActionBar.OnNavigationListener, ItemAdapter.OnRowClickedListener{ 

    /**
     * Display size in pixels, filled in onCreate and used to size the color picker cells.
     */
    Point size;
    ListView listView;
    /**
     * First visible row from the latest onScroll call.
     */
    private static Integer scrollPrev = 0;    
    /**
     * Holds the same list object NoteListFragment.recordsArr referred to when this class was
     * initialised, so both classes share one ordered list of note ids; a list position equals a
     * ListView row position, which is how row indexes become note ids throughout.
     */
    public static ArrayList<Integer> recordsArr = NoteListFragment.recordsArr;
    /**
     * Caches keyed by note id: title from ht, body from bt, formatted time, data5 and data6
     * columns; except recordsBt and data1, they are shared with NoteListFragment the same way as
     * recordsArr.
     */
    public static SparseArray<String> recordsHt = NoteListFragment.recordsHt;
    public static SparseArray<String> recordsBt = new SparseArray<String>();
    public static SparseArray<String> recordsTime = NoteListFragment.recordsTime;
    public static SparseArray<String> recordsFont = NoteListFragment.recordsFont;
    public static SparseArray<String> recordsPass = NoteListFragment.recordsPass;
    public static SparseArray<Integer> data1 = new SparseArray<Integer>();
    /**
     * data3 column per note id; recordsType holds the data2 column, read into a local named color.
     */
    public static SparseIntArray data3 = NoteListFragment.data3;
    public static SparseIntArray recordsType = NoteListFragment.recordsType;
    /**
     * p1 and p2 are passed to every GetLastRecords call; both hold the current search text, or
     * empty when no search is active.
     */
    public static String p1 = "";
    public static String p2 = "";
    public static boolean ContactExists = false;
    /**
     * Flags coordinating loading and scrolling: loading stays true until 300 ms after the first
     * list build and blocks search reloads until then; scrollBlockOnce stops updateListView from
     * posting its reset while a search reload is followed by a jump to the top.
     */
    public static boolean updateListview = false;
    public static boolean loading = true;
    public static boolean scrollDown = true; 
    public static boolean scrollBlockOnce = false; 
    public static boolean firstID = true;   
    /**
     * Id of the last row read; updateListView passes it to GetLastRecords as the start point when
     * appending instead of clearing.
     */
    public static Integer lastLoadedId = 0; 
    public static Integer lastInsertedId = 0; 
    /**
     * Parsed from the "fontsize" preference in onCreate and whenever onResume sees the "changes"
     * flag.
     */
    public static Integer fontsize = 0;
    /**
     * When this is not null at resume, onResume cancels all notifications and opens NoteActivity
     * on the note in openNote.
     */
    public static NotificationManager mNotificationManager; 
    /**
     * Row index of the note a context action targets; set in onContextItemSelected for move to
     * top, delete and rename, whose handlers read it.
     */
    private static Integer delID = 0;
    /**
     * Posts the delayed search reset in onResume.
     */
    Handler focusHandler = new Handler(); 
    Context context;
    SharedPreferences pref;
    public static String fontName = "";
    ItemAdapter adapter;
    public static Integer openNote = 0;
	DataBaseAdapter db;
	/**
	 * Set in onCreateOptionsMenu; handleIntent uses it and onResume treats null like a hidden
	 * search view.
	 */
	private static SearchView searchView = null; 
	/**
	 * Last row view returned by the navigation spinner adapter.
	 */
	TextView textview2;
	/**
	 * Shared by the password, protect, unprotect and color dialogs; each button handler dismisses
	 * whichever of them was assigned last.
	 */
	AlertDialog dialog = null;
	/**
	 * Backup/restore chooser, dismissed by backupDialog and restoreDialog before they show their
	 * own dialogs.
	 */
	AlertDialog resbackDialog = null;
	/**
	 * Rename field, kept as a member so the OK handler can read it.
	 */
	EditText input;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        context = this;
        db = new DataBaseAdapter(this);
        
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The "switch" key is absent until this block commits it, so defaults are seeded only
        // while it has not yet been stored.
        if(!pref.contains("switch")){
        	db.open();
        	// Setting 1, "expiration" and "timeCheck" all get the current Unix time in seconds
        	// plus the same fixed offset.
        	db.saveSetting(1,String.valueOf((System.currentTimeMillis() / 1000L) + 31622400L));
        	db.close();
        	SharedPreferences.Editor editor = pref.edit();
        	editor.putBoolean("pref1", false);
        	editor.putString("pref5", "0");
        	editor.putString("fontsize", "0"); // Font size
        	editor.putString("pref2", "1000000000");
        	editor.putLong("expiration", (System.currentTimeMillis() / 1000L) + 31622400L);
        	editor.putInt("timeCheck", (int) (System.currentTimeMillis() / 1000L) + 31622400);
        	editor.putBoolean("switch", true);
        	editor.commit();    
        }
        	
        setContentView(R.layout.activity_main);
        
        /** Get point size **/
        Display display = getWindowManager().getDefaultDisplay(); 
        size = new Point();
        display.getSize(size);
         
        /** Routine that displays action bar select button **/
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // List navigation turns the action bar into a drop-down of the five sort labels below;
        // selections arrive in onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);       
        
        final String[] list = {getString(R.string.sort1), getString(R.string.sort2), getString(R.string.sort3), getString(R.string.sort4), getString(R.string.sort5)};
        
        // getView inflates a custom row layout instead of the default item, reusing convertView
        // when offered, and writes the label for that position into its text_bottom view.
        ArrayAdapter<String> spinnerArrayAdapter =  new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, list){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {                   
                if (convertView == null)                             
                    convertView = getLayoutInflater().inflate(R.layout.activity_main_h, null);                 
                textview2 = convertView.findViewById(R.id.text_bottom);                             
                textview2.setText(list[position]);
                return convertView;                 
            }                 
        };        
                
        actionBar.setListNavigationCallbacks(spinnerArrayAdapter, this);
		
		// Font name and size are read again in onResume whenever the "changes" preference is set.
		fontName = pref.getString("pref5", "");
		fontsize = Integer.valueOf(C.onlyNumbers(pref.getString("fontsize", "24")));
		
		// Restores the last sort saved by onNavigationItemSelected; the index follows the order of
		// the list array.
		int sorting = pref.getInt("sorting", 0);
		getActionBar().setSelectedNavigationItem(sorting);
        
        listView = findViewById(R.id.listView);  
        // The adapter and listeners exist before verifySubscription starts its asynchronous
        // billing check.
        prepareListView();  
        
        verifySubscription();
    } 
    
    /**
     * Initial listview rendering
     */
    private void prepareListView(){ 
    	
        // Initial load: reads from offset 0 with the current search filter, refills the shared
        // caches, then creates the adapter over recordsArr so later reloads only need
        // notifyDataSetChanged.
        db.open();
        Cursor c = db.GetLastRecords(0, p1, p2, false, -1);
        
        // Clearing every cache first keeps ids from an earlier load out of the maps once the list
        // is rebuilt.
        recordsArr.clear();
        recordsHt.clear();
        recordsBt.clear();  
        recordsFont.clear(); 
        recordsPass.clear(); 
        recordsType.clear();
        data3.clear(); 
        recordsTime.clear();
        
    	Integer id = 0;
    	boolean firstLoop = true;
    	 
        while (c.moveToNext()){
            id = c.getInt(c.getColumnIndexOrThrow("_id"));
            final String ht = c.getString(c.getColumnIndexOrThrow("ht"));
            final int color = c.getInt(c.getColumnIndexOrThrow("data2"));
            final Integer data3_time = c.getInt(c.getColumnIndexOrThrow("data3"));
            
            if(firstLoop){
            	firstLoop = false;
            }
             
            recordsArr.add(id); // Add ids to the array for notes delete
            recordsHt.put(id,ht); 
            data3.put(id,data3_time); 
            
            recordsFont.put(id,c.getString(c.getColumnIndexOrThrow("data5")));
            recordsPass.put(id,c.getString(c.getColumnIndexOrThrow("data6")));
            
            recordsType.put(id,color); 
            
            // c.getInt returns an int; Long.valueOf widens it before the multiply, so seconds
            // become milliseconds in long arithmetic, e.g. 1500 gives 1500000.
            long dv = Long.valueOf(c.getInt(c.getColumnIndexOrThrow("time")))*1000;// its need to be in milisecond
            Date df = new java.util.Date(dv);
            
            // Both formats follow the device locale and 12/24-hour setting; the stored string is
            // the date, two spaces, then the time.
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

            recordsTime.put(id,dateFormat.format(df) + "  " + timeFormat.format(df));   
            
            // Ends as the id of the cursor's last row, the start point for the next appending
            // reload.
            lastLoadedId = c.getInt(c.getColumnIndexOrThrow("_id"));  
        }
        c.close();
        db.close(); 
               
        // ItemAdapter receives recordsArr itself, so later changes to that list appear after
        // notifyDataSetChanged.
        adapter = new ItemAdapter(this,  
                R.layout.row_main,recordsArr,listView); 

        adapter.setOnRowClickedListener(this);
        
        listView.setAdapter(adapter);                             
        // position is the row index; recordsArr.get(position) turns it into the note id, and
        // openNote passes both to the password check.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
        	@Override 
        	public void onItemClick(AdapterView<?> parent, View arg1, int position,long id) {         		
				openNote(position,recordsArr.get(position));
        	} 
        });  
        
        // onScroll records the first visible row and whether the last row is on screen: with
        // firstVisibleItem 15, visibleItemCount 6 and totalItemCount 20, 15 + 6 >= 20 sets
        // scrollDown true.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	        
	    	@Override
	    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
        		updateListview = true;
        			
			    if (updateListview){
				
					scrollPrev = firstVisibleItem;
					
					if (visibleItemCount + firstVisibleItem >= totalItemCount){
						scrollDown = true;
					}else{
						scrollDown = false;
					}				
			    }	    		
	    	} 
	    	
	    	@Override
	    	public void onScrollStateChanged(AbsListView view, int scrollState) {

	    	}
	    });
	              	              	       
	    // After 300 ms the initial load counts as finished, which lets onQueryTextChange reload
	    // the list.
	    listView.postDelayed(new Runnable(){
	        @Override 
	        public void run() {
	        	
	        	updateListview = true;
	        	loading = false;    	        	        	
	        }
	    }, 300);	                 	      
    	    
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView); 
    } 
    
    /**
     * update list records to provide pagination
     */
    private void updateListView(Boolean clear){
    	
    	// With clear true the caches are emptied and the query starts at 0; with false, rows after
    	// lastLoadedId are appended to the existing caches.
    	if (clear){
    		
            recordsArr.clear();
            recordsHt.clear();
            recordsBt.clear(); 
            recordsType.clear();
            recordsFont.clear(); 
            recordsPass.clear(); 
            data3.clear(); 
            recordsTime.clear();
        }
        
        // Row count before loading, compared afterwards to find how many rows were added.
        final int startCount = adapter.getCount(); 
        Integer id = 0;
        int scrolledToIndex = 0;
    	 
        db.open(); 
        // clear ? 0 : lastLoadedId chooses between a full reload and a page after the last loaded
        // id.
        Cursor c = db.GetLastRecords(clear?0:lastLoadedId, p1, p2, false, -1);
        Boolean firstId = false;
        
        while (c.moveToNext()){
            id = c.getInt(c.getColumnIndexOrThrow("_id"));
            final String ht = c.getString(c.getColumnIndexOrThrow("ht"));
            // Unlike prepareListView, this reload also fills recordsBt from the bt column.
            final String bt = c.getString(c.getColumnIndexOrThrow("bt"));
            final int color = c.getInt(c.getColumnIndexOrThrow("data2"));
            final Integer data3_time = c.getInt(c.getColumnIndexOrThrow("data3"));
            
            recordsArr.add(id); 
            recordsHt.put(id,ht); 
            recordsBt.put(id,bt); 
            data3.put(id,data3_time); 
            
            recordsFont.put(id,c.getString(c.getColumnIndexOrThrow("data5"))); 
            recordsPass.put(id,c.getString(c.getColumnIndexOrThrow("data6")));
            
            recordsType.put(id,color); 
            
            long dv = Long.valueOf(c.getInt(c.getColumnIndexOrThrow("time")))*1000; // its need to be in milisecond
            Date df = new java.util.Date(dv);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
            recordsTime.put(id,dateFormat.format(df) + "  " + timeFormat.format(df));            
            // Marks that the cursor returned at least one row.
            firstId = true;
        	
            lastLoadedId = c.getInt(c.getColumnIndexOrThrow("_id")); 

            // Save scroll position first
            scrolledToIndex = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            if (v == null) continue;
            v.getTop();	  
        }      
        c.close();
        
        // Runs only when rows were read; diff counts the rows added, e.g. 20 before and 35 after
        // gives 15, which indexTo adds to the saved first visible row.
        if (firstId){ 
        	
            int count = adapter.getCount(); 
            int diff = count - startCount;  
            final int indexTo = (scrolledToIndex) + diff;
            // While a search reload is in progress, scrollBlockOnce keeps this from clearing
            // loading.
            if (!scrollBlockOnce){
            	listView.post(new Runnable() {
                   @Override
                   public void run() {
                	   try{
                		   loading = false;
                	   } catch (IllegalStateException ex) {
                          // do nothing
                	   }
                   }
            	});
            }
        }	         	

    	db.close();

        // Restores what onPause saved, a row index plus the pixel offset of its top, so a reload
        // keeps the user's place.
        listView.setSelectionFromTop(pref.getInt("scroll_index", 0), pref.getInt("scroll_top", 0));
    	
    }     
	
    /*
     * Saving selected sorting option
     */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Persists the chosen sort and resets the color filter stored by the color picker to 0.
        SharedPreferences.Editor editor = pref.edit();  
        editor.putInt("sorting", itemPosition); 
        editor.putInt("sorting_color", 0);
        editor.commit();
        
        if(textview2 != null){
        	textview2.setText("kkk2");
        }
			    
		// The full reload runs 100 ms later on the UI thread, clearing the caches and reading from
		// the start.
		listView.postDelayed(new Runnable(){
	        @Override 
	        public void run() {        	
        		updateListView(true); 
        		adapter.notifyDataSetChanged();  
	        }
	    }, 100);		
	           
		// Returning true marks the selection as handled.
		return true;
	}	
    
    @Override 
    protected void onPause() {
          super.onPause(); 
          
          SharedPreferences.Editor editor = pref.edit();
          
          // Saves the first visible row and its top offset minus the list padding; a row scrolled
          // 40 px above a list with 8 px padding stores -48.
          int index = listView.getFirstVisiblePosition();
          View v = listView.getChildAt(0);
          int i = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();  
          
          editor.putInt("scroll_index", index);
          editor.putInt("scroll_top", i);   
	      editor.commit();  
	 } 
    
    @Override 
	protected void onResume() { 
		
		super.onResume();
		
        // The service is started, with extra type 1, only when the running-service list does not
        // already contain it.
        if (!isNotesServiceRunning()){
	        C.log("startService");
	        Intent intent = new Intent(getApplicationContext(),NotesService.class); 
	        intent.putExtra("type",1);  
	        startService(intent);    
        }  
        
        // The "changes" flag is cleared right after being read, so each set flag causes one font
        // re-read and one reload.
        if (pref.getBoolean("changes", false)){
        	
			// After 250 ms the search filter is cleared unless the search view is showing, so a
			// visible search keeps filtering the reload.
			final Runnable r = new Runnable(){
		        @Override 
		        public void run() {
		        	
		        	if (searchView != null){
		        		if (!searchView.isShown()){ 
		        			p1 = "";
		        			p2 = ""; 
		        		} 
		        	}else{
	        			p1 = "";
	        			p2 = ""; 
		        	}
		        }
		    };		    
			focusHandler.postDelayed(r,250);    
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("changes", false);
			editor.commit(); 		
			
			fontName = pref.getString("pref5", "");
			fontsize = Integer.valueOf(C.onlyNumbers(pref.getString("fontsize", "24")));	
				
			// Posted for 300 ms, later than the 250 ms search check, so the reload sees the
			// updated p1 and p2.
			listView.postDelayed(new Runnable(){
		        @Override 
		        public void run() {
		        	
		        	updateListView(true); 
		    	    adapter.notifyDataSetChanged();                 		
		        }
		    }, 300);		 
        } 
        
        // Cancels every notification, drops the manager reference so this runs once, and opens
        // NoteActivity on openNote with repeat set to true.
        if(mNotificationManager != null)
        {  	
        	mNotificationManager.cancelAll();  
            mNotificationManager = null;
	        pref = PreferenceManager.getDefaultSharedPreferences(context);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putInt("currentNoteId", openNote);
	        editor.putBoolean("repeat", true);
	        editor.commit();    
        	
	    	Intent myIntent = new Intent(getApplicationContext(), NoteActivity.class); 
	        startActivity(myIntent);   
        }        
	} 
    
    /**
     * Query android system if notesservice already running
     */
    private boolean isNotesServiceRunning(){
	    // Compares class names from getRunningServices; Integer.MAX_VALUE as the limit asks for
	    // every entry the platform returns.
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (NotesService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
    private void openAction(Integer position, Integer action){

		// Action codes match the context-menu item ids: 0 opens, 1 sets a reminder, 2 moves to
		// top, 3 shares, 4 deletes, 7 renames; any other code does nothing. position here carries
		// the note id.
		switch(action){
			case 0:
				openNoteF(position);
    			break;
			case 1:
	            notifyWhen(position);
    			break;
			case 2:
	            moveOnTop(position);
    			break;
			case 3:
	            shareNote(position); 
    			break;
			case 4:
	            removeNote(position);
    			break;
			case 7:
	            renameNote(position);
    			break;
    	}
    }
     
  	private void promtPassword(final Integer id, final Integer position, final Integer action) {

       // id is a row index and position the note id; a stored password counts only when longer
       // than 3 characters, matching the four-character minimum in protect.
       boolean note_protected = false;
  		 
       if(recordsPass.get(recordsArr.get(id)) != null)
       if(recordsPass.get(recordsArr.get(id)).length() > 3){
    	   note_protected = true;
       }
       if(note_protected){

	    	// Same layout as protect, with the confirmation field hidden.
	    	View dialogView = View.inflate(this, R.layout.picker_protect, null); 
			final EditText pass1 = dialogView.findViewById(R.id.pass1);
			final EditText pass2 = dialogView.findViewById(R.id.pass2);
			pass2.setVisibility(View.GONE);
	    	
	    	Button btn_continue = dialogView.findViewById(R.id.btn_continue);
	    	btn_continue.setOnClickListener(new View.OnClickListener() {  
		 		@Override  
		 		public void onClick(View view) { 
		 			
		 			// Applies the same character replacement protect used before saving, so the
		 			// same typed password produces equal strings.
		 			String pass1_txt = pass1.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");
		 			
		 			if(pass1_txt.equals(recordsPass.get(recordsArr.get(id)))) {

		 				// A wrong password leaves the dialog open for another try.
		 				openAction(position,action); 
		 				if(dialog != null) dialog.dismiss();
		 			} else { 
		 				Toast.makeText(context, getResources().getString(R.string.pass3), Toast.LENGTH_LONG).show();
		 			}
		 		}  
			 }); 

	    	dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
	    	        .setView(dialogView)
	    			.setIcon(R.drawable.bar_secure)
	    	        .show();	

  	   } else {  
  		 // Unprotected notes go straight to the action.
  		 openAction(position,action);
  	   }
    }
    
    private void openNote(final Integer id, final Integer position) {
  		// Action 0 opens the note once any password check passes.
  		promtPassword(id,position,0);
    }
    
    public void openNoteF(Integer position) {
    	
        // NoteActivity gets the note id through the "currentNoteId" preference rather than an
        // intent extra; repeat false distinguishes this from the notification path in onResume.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("currentNoteId", position);
        editor.putBoolean("repeat", false);
        editor.commit();  
    	Intent myIntent = new Intent(getApplicationContext(), NoteActivity.class); 
        startActivity(myIntent);
    }
        
	public void trashNotif(View v) {
		
		db.open();	        
		// The note id comes from the view's tag.
		db.resetNotification(Integer.valueOf(v.getTag().toString()));
		db.close();
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.reRem), Toast.LENGTH_SHORT).show();
	}
	
	
	private void notifyWhen(final Integer noteID){
		
		// Prompt date picker
		db.open();
		// Reads the saved reminder, in Unix seconds, from the data3 column; 0 leaves the pickers
		// at their defaults.
		Cursor c = db.getNotification(noteID);
        long curTime = 0;
        while (c.moveToNext()){
        	curTime = c.getLong(c.getColumnIndexOrThrow("data3"));
        }
        c.close();
        db.close();
        // limitDate entries cover today plus 365 more days; the picker range 0..365 indexes these
        // arrays directly.
        int limitDate = 366;
        
    	View dialogView = View.inflate(this, R.layout.picker_notify, null);
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 
    	final TimePicker tp = dialogView.findViewById(R.id.time_picker);
    	final NumberPicker np = dialogView.findViewById(R.id.when_picker);
    	TextView tn = dialogView.findViewById(R.id.notifyDelete);
    	tn.setTag(noteID);
		np.setMinValue(0);
		np.setMaxValue(365);
		
		Calendar calendar = Calendar.getInstance();
		// Parallel arrays per picker index: label, Date, year, month (0-based as in Calendar) and
		// day of month.
		final Date[] dt = new Date[limitDate];
    	final String[] dw = new String[limitDate]; 
    	final int[] dyear = new int[limitDate]; 
    	final int[] dmonth = new int[limitDate]; 
    	final int[] dday = new int[limitDate];	
    	dw[0] = getResources().getString(R.string.today);
		dt[0] = calendar.getTime();
		dyear[0] = calendar.get(Calendar.YEAR);
		dmonth[0] = calendar.get(Calendar.MONTH);
		dday[0] = calendar.get(Calendar.DAY_OF_MONTH);
		
    	calendar.add(Calendar.DAY_OF_YEAR, 1);  
    	dw[1] = getResources().getString(R.string.tomorrow);
		dt[1] = calendar.getTime();
		dyear[1] = calendar.get(Calendar.YEAR);
		dmonth[1] = calendar.get(Calendar.MONTH);
		dday[1] = calendar.get(Calendar.DAY_OF_MONTH);
		
	    // Each later entry advances the same calendar by one day, so month and year boundaries
	    // roll over through Calendar rather than by hand.
	    for (int i=2; i<limitDate; i++){
	    	calendar.add(Calendar.DAY_OF_YEAR, 1);	  
	    	DateFormat df = new SimpleDateFormat("EEEE, MMM d, yyyy");
	    	dw[i] = df.format(calendar.getTime());
			dt[i] = calendar.getTime();
			dyear[i] = calendar.get(Calendar.YEAR);
			dmonth[i] = calendar.get(Calendar.MONTH);
			dday[i] = calendar.get(Calendar.DAY_OF_MONTH);	
	    } 
	    // An existing reminder presets hour and minute, then the loop walks forward from today and
	    // selects the index whose date matches; a reminder two days ahead selects 2, while one in
	    // the past or beyond the range leaves the picker at 0.
	    if(curTime > 0){
		
			Calendar cal_temp = Calendar.getInstance();
			cal_temp.setTimeInMillis(curTime*1000);
			
			tp.setCurrentHour(cal_temp.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cal_temp.get(Calendar.MINUTE));
			C.log("H:"+cal_temp.get(Calendar.HOUR_OF_DAY)+"M:"+cal_temp.get(Calendar.MINUTE)+"Y:"+cal_temp.get(Calendar.YEAR)+"M:"+cal_temp.get(Calendar.MONTH)+"D:"+cal_temp.get(Calendar.DAY_OF_MONTH));
			Calendar calL = Calendar.getInstance();
		    for (int i=0; i<limitDate; i++){
		    	if(calL.get(Calendar.YEAR) == cal_temp.get(Calendar.YEAR) && calL.get(Calendar.MONTH) == cal_temp.get(Calendar.MONTH) && calL.get(Calendar.DAY_OF_MONTH) == cal_temp.get(Calendar.DAY_OF_MONTH)){
		    		np.setValue(i);
		    	} 
		    	calL.add(Calendar.DAY_OF_YEAR, 1);	
		    } 
	    }
    	np.setDisplayedValues(dw);
	    final int[] dyearf = dyear;	
	    final int[] dmonthf = dmonth;
	    final int[] ddayf= dday;	    
		
		// Clears the reminder, closes the dialog and reloads the list so the row reflects the
		// change.
		tn.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View view) {
				
				db.open();	
				db.resetNotification(noteID);
				db.close(); 
				
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.reRem), Toast.LENGTH_SHORT).show();
		        alertDialog.dismiss();
                updateListView(true); 
    	        adapter.notifyDataSetChanged(); 
			} 
		}); 
    	
    	dialogView.findViewById(R.id.notifyNext).setOnClickListener(new View.OnClickListener() { 
		    @Override
		    public void onClick(View v) {
		    	
		    	// Rebuilds the chosen moment from the arrays at the picker index plus the time
		    	// picker's hour and minute, in the device time zone.
		    	Calendar calendar = new GregorianCalendar(dyearf[np.getValue()], dmonthf[np.getValue()], ddayf[np.getValue()], tp.getCurrentHour(), tp.getCurrentMinute());
		    	C.log("H:"+tp.getCurrentHour().toString()+"M:"+tp.getCurrentMinute().toString()+"Y:"+dyearf[np.getValue()]+"M:"+dmonthf[np.getValue()]+"D:"+ddayf[np.getValue()]);
		    	Long delay = calendar.getTimeInMillis()/1000;
		    	C.log("Picked time:"+delay);
		    			    	
		    	// A moment not in the future is stored as 0, the same value the reader treats as
		    	// no reminder, with a different toast; today at a time one minute ago gives 0.
		    	if(System.currentTimeMillis()/1000 > delay){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.reNo), Toast.LENGTH_SHORT).show(); 
		    		delay = 0L;
		    	}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.reSet), Toast.LENGTH_SHORT).show();	
		    	}
		    	
				db.open();		
				// delay holds absolute Unix seconds, not a duration.
				db.saveNotification(noteID, delay);
				db.close();
				
		        alertDialog.dismiss();
                updateListView(true); 
    	        adapter.notifyDataSetChanged(); 
		    }
		  });
		            
		alertDialog.setView(dialogView);
		alertDialog.show();
    }
	
	private void protect(final Integer noteID){
 		
    	View dialogView = View.inflate(this, R.layout.picker_protect, null);

 		final EditText pass1 = dialogView.findViewById(R.id.pass1);
 		final EditText pass2 = dialogView.findViewById(R.id.pass2);
    	
    	Button btn_continue = dialogView.findViewById(R.id.btn_continue);
    	btn_continue.setOnClickListener(new View.OnClickListener() {  
	 		@Override  
	 		public void onClick(View view) { 
	 			
	 			String pass1_txt = pass1.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");
	 			String pass2_txt = pass2.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");
	 			// The password must have at least 4 characters after the replacement and both
	 			// entries must match; otherwise a toast explains and the dialog stays open.
	 			if(pass1_txt.length() < 4) {
	 				Toast.makeText(context, getResources().getString(R.string.pass1), Toast.LENGTH_LONG).show();
	 			} else if(!pass2_txt.equals(pass1_txt)){ 
	 				Toast.makeText(context, getResources().getString(R.string.pass2), Toast.LENGTH_LONG).show();
	 			} else { 

	 				db.open();	        
	 				// noteID is a note id; the full reload afterwards puts the new value into
	 				// recordsPass.
	 				db.savePassword(noteID,pass1_txt);
	 				db.close(); 
	 				if(dialog != null) dialog.dismiss();
	                updateListView(true); 
	    	        adapter.notifyDataSetChanged(); 
	 				Toast.makeText(context, getResources().getString(R.string.edProtected), Toast.LENGTH_LONG).show();
	 			} 
	 		} 
		}); 

    	dialog = new AlertDialog.Builder(this).setTitle(R.string.edProtect)
    	        .setView(dialogView)
    			.setIcon(R.drawable.bar_secure)
    	        .show();	
	}
	
	private void unProtect(final Integer noteID){
 		
    	View dialogView = View.inflate(this, R.layout.picker_protect, null);
    	final EditText pass1 = dialogView.findViewById(R.id.pass1);
 		final EditText pass2 = dialogView.findViewById(R.id.pass2);
 		pass2.setVisibility(View.GONE);
    	
    	Button btn_continue = dialogView.findViewById(R.id.btn_continue);
    	btn_continue.setOnClickListener(new View.OnClickListener() {  
	 		@Override  
	 		public void onClick(View view) {  

	 			String pass1_txt = pass1.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");
	 			
	 			// Looked up by note id; a match stores an empty string, which promtPassword and
	 			// the context menu treat as unprotected because its length is not over 3.
	 			if(pass1_txt.equals(recordsPass.get(noteID))){
	 				db.open();	        
	 				db.savePassword(noteID,"");
	 				db.close(); 
	 				if(dialog != null) dialog.dismiss();
	                updateListView(true); 
	    	        adapter.notifyDataSetChanged(); 
	 				Toast.makeText(context, getResources().getString(R.string.applied), Toast.LENGTH_LONG).show();
	 			} else {
	 				Toast.makeText(context, getResources().getString(R.string.pass3), Toast.LENGTH_LONG).show();
	 			} 
	 		} 
		}); 

    	dialog = new AlertDialog.Builder(this).setTitle(R.string.edUnProtect)
    	        .setView(dialogView)
    			.setIcon(R.drawable.bar_secure)
    	        .show();	
	}
    
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {  	

		super.onRestoreInstanceState(savedInstanceState);  

	}    
  
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){ 
		super.onCreateContextMenu(menu, v, menuInfo);       
        
		// The row position becomes the group id of every item, which is how onContextItemSelected
		// finds the row; item ids are openAction codes plus 5 and 6 for protect and unprotect.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		  
		menu.setHeaderTitle(R.string.edAction);
        menu.add(info.position, 1, 1, R.string.edNotify);
        menu.add(info.position, 2, 2, R.string.edTop);
        menu.add(info.position, 3, 3, R.string.share);
        // Order 0 places rename first in the menu.
        menu.add(info.position, 7, 0, R.string.edRename);
        menu.add(info.position, 4, 4, R.string.edDelete);

        boolean note_protected = false;
        C.log(String.valueOf(recordsArr.get(info.position))+"PASS");
        if(recordsPass.get(recordsArr.get(info.position)) != null)
        if(recordsPass.get(recordsArr.get(info.position)).length() > 3){
     	   note_protected = true;
        }
        // Only one of protect or unprotect is offered, chosen by the same length test as
        // promtPassword.
        if(note_protected){
    		menu.add(info.position, 6, 6, R.string.edUnProtect); 
        } else {
    		menu.add(info.position, 5, 5, R.string.edProtect); 
        }
	}

	private void moveTop(Integer id){
	  	
        db.open();        
        // id is a row index turned into a note id here; the list reloads after 300 ms to show the
        // new order.
        db.moveTopNew(recordsArr.get(id));
        db.close(); 
        listView.postDelayed(new Runnable(){
	        @Override 
	        public void run() {
	        					                   		
        		updateListView(true); 
	    		adapter.notifyDataSetChanged();                	 		        	
	        }
	    }, 300);		 
	}
	
	private void shareNote(Integer id){
                		
		// Stays empty when no record with this id is found.
		String output = ""; 
        db.open();        
		Cursor c = db.getRecord(id); 

		if(c.moveToFirst()){  
			output = c.getString(c.getColumnIndexOrThrow("bt"));
        }  
		c.close();
        db.close();        
       
		// mkdir creates only the last folder, so the storage root must already exist.
		File CheckDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RalocoNotes/");    
		if (!CheckDirectory.exists()) {    
		        CheckDirectory.mkdir();    
		} 
			
		// Every share overwrites the same note.txt.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RalocoNotes/note.txt";

	
		try { 
			FileWriter fileWriter = new FileWriter(path);
			BufferedWriter out = new BufferedWriter(fileWriter);
			out.write(output);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
			return;
		}  

		File file = new File(path);
		// The file URI is handed to the chooser as EXTRA_STREAM with type text/plain.
		Uri uri2 = Uri.fromFile(file);
		
		Intent shareIntent = new Intent();  
		shareIntent.setAction(Intent.ACTION_SEND);

		shareIntent.putExtra(Intent.EXTRA_STREAM,uri2);
		shareIntent.setType("text/plain"); 
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
		
	}
	
	private void removeNote(Integer id){
		
        new AlertDialog.Builder(this)  
        .setTitle(R.string.warning)  
        .setMessage(R.string.removeRec)  
        .setIcon(R.mipmap.ic_dialog_alert)  
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {  
            	db.open();        
    	        // The row index in delID selects both the note id to delete and the list entry to
    	        // remove.
    	        db.deleteRecord(recordsArr.get(delID), true);
    	        db.close();
    	        // The int cast selects ArrayList.remove(int index); passing the Integer would pick
    	        // remove(Object), which searches for an element equal to that value.
    	        recordsArr.remove((int) delID);                	        	
            	lightRefresh();
            }})  
         .setNegativeButton(android.R.string.no, null).show(); 
	}	
	
	private void lightRefresh(){
         
        // Full reload after 300 ms, followed by an ACTION_REFRESH_SERVICE broadcast to
        // NotesWidgetProvider.
        listView.postDelayed(new Runnable(){
        @Override 
	        public void run() { 
	                	
	        	updateListView(true); 
	    	    adapter.notifyDataSetChanged();                 		
	        }
	    }, 300);		
             
        Intent intent = new Intent(context, 
	     	 NotesWidgetProvider.class);
	     	intent.setAction("ACTION_REFRESH_SERVICE");
	     	sendBroadcast(intent);    
	}
	
	private void renameNote(Integer id) { 
		
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle(R.string.edTitle);
	    input = new EditText(this);
	    // Prefills the current title of the row in delID; select-all on focus lets typing replace
	    // it.
	    input.setText(recordsHt.get(recordsArr.get(delID)));
	    input.setSelectAllOnFocus(true);
	    input.setSelection(input.getText().length());
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    alert.setView(input);
	    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	        db.open();        
	        // Writes the new title to the database and to recordsHt, so the cache already has it
	        // before the delayed reload.
	        db.saveTitle(recordsArr.get(delID),input.getText().toString());
	        db.close(); 
	        recordsHt.put(recordsArr.get(delID),input.getText().toString());
	        lightRefresh();
	    }
	    });

	    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // Canceled.
	        }
	    });
	    
	    alert.show();
	}  	
    
    private void moveOnTop(Integer id){
    	
    	// With a sort other than index 0 active, the user is asked first; yes stores sorting 0,
    	// selects item 0 in the action bar, then moves the note; no does nothing.
    	if(pref.getInt("sorting", 0) != 0){
            new AlertDialog.Builder(this)  
            .setTitle(R.string.warning)  
            .setMessage(R.string.edTopMsg)  
            .setIcon(R.mipmap.ic_launcher)   
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {  
                    SharedPreferences.Editor editor = pref.edit();  
                    editor.putInt("sorting", 0); 
                    editor.commit();
                    getActionBar().setSelectedNavigationItem(0);
                	moveTop(delID);
                }})  
             .setNegativeButton(android.R.string.no, null).show();    	
    	}else{
        	moveTop(delID);    		
    	}
    }
    
	@Override  
	public boolean onContextItemSelected(MenuItem item){  

	    // The group id is the row position set in onCreateContextMenu, and recordsArr turns it
	    // into the note id for openAction.
	    if (item.getItemId() == 0) {  
	    	promtPassword(item.getGroupId(), recordsArr.get(item.getGroupId()),0);
	    } else if (item.getItemId() == 1) {
	    	promtPassword(item.getGroupId(),recordsArr.get(item.getGroupId()),1); 
	    } else if (item.getItemId() == 2) {  
	    	// delID is set before the prompt because the move, delete and rename handlers read the
	    	// row from it.
	    	delID = item.getGroupId();
	    	promtPassword(item.getGroupId(), recordsArr.get(item.getGroupId()),2);
	    } else if (item.getItemId() == 3) {  
	    	promtPassword(item.getGroupId(), recordsArr.get(item.getGroupId()),3);
	    } else if (item.getItemId() == 4) {

	    	delID = item.getGroupId();
	    	promtPassword(item.getGroupId(), recordsArr.get(item.getGroupId()),4);
        }else if (item.getItemId() == 7) {
        	
	    	delID = item.getGroupId();
	    	promtPassword(item.getGroupId(), recordsArr.get(item.getGroupId()),7);
        }else if(item.getItemId() == 5){ 
        	// Protect (5) and unprotect (6) skip promtPassword; unprotect checks the password
        	// inside its own dialog.
        	protect(recordsArr.get(item.getGroupId())); 
        }else if(item.getItemId() == 6){ 
        	unProtect(recordsArr.get(item.getGroupId()));
        }

		// Returning true consumes the event for every item.
		return true;

	} 
	
    @Override  
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent.
        setIntent(intent); 
        handleIntent(intent);
    } 
    
    private void handleIntent(Intent intent) {
        // A search intent puts its query into the SearchView with submit set to true.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY); 
            searchView.setQuery(query, true);
        }
    }

	/**
	 * EVENT LISTENERS FOR ACTION MENU ITEMS
	 */ 
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);  
		// The item at index 1 of the inflated menu is hidden while the search view is expanded and
		// shown again on collapse.
		final MenuItem SearchItem = menu.getItem(1);
		  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    // Get the SearchView and set the searchable configuration
		    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		    // Stores the SearchView in the static field that handleIntent and onResume use.
		    searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		    MenuItem menuItem = menu.findItem(R.id.search);
		    menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener(){
		    	@Override
		    	public boolean onMenuItemActionExpand(MenuItem item) {
		    		SearchItem.setVisible(false);
		    		return true;
		    	}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {

				    // Collapsing clears the filter and paging state and reloads everything; 300 ms
				    // later scrollBlockOnce is lifted and the list jumps to the top row.
				    p1 = "";
				    p2 = "";
			        scrollPrev = 0; 
			        lastLoadedId = 0;
		    		SearchItem.setVisible(true); 
		    		scrollBlockOnce = true; 
		    		updateListView(true);
		    		adapter.notifyDataSetChanged(); 
		    	    scrollDown = false;
		    		listView.postDelayed(new Runnable(){
		    	        @Override 
		    	        public void run() {
		    	        	scrollBlockOnce = false; 
		    	            listView.setSelectionFromTop(0, 0);   	    	        	
		    	        }
		    	    }, 300);          		
		    		return true;
				}
		    });
		    
		    SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
		        @Override
		        public boolean onQueryTextChange(String newText) { 
		        	 
     				// Every text change sets both filter strings and resets paging; the reload
     				// runs only after the initial load has finished.
     				p1 = newText;
     				p2 = newText;
			        lastLoadedId = 0;
			        scrollPrev = 0;
			        scrollDown = false;
			        
			        if (!loading){
			        	
			        	scrollBlockOnce = true; 
				        updateListView(true); 
			    	    adapter.notifyDataSetChanged();
				    	listView.postDelayed(new Runnable(){
				    	@Override 
				    		public void run(){
				    			
		    	        			scrollBlockOnce = false; 
		    	            		listView.setSelectionFromTop(0, 0);
				        		        			
				        	}
				    	}, 300);			        	
			        }
		        	
		            return true;
		        }
		        @Override
		        public boolean onQueryTextSubmit(String query) {
		            // Submit does nothing extra because text changes already filter.
		            return true;
		        }  
		   };
		   searchView.setOnQueryTextListener(queryTextListener);
		}
        return true;
    }  
    
    private void showColorPicker(){
    	
        onCreateDialog();
    }
    
    private Dialog onCreateDialog() {
  
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
		View layout = inflater.inflate(R.layout.picker_color, findViewById(R.id.layout_root));
		GridView gridview = layout.findViewById(R.id.gridview);
		// Cell size is one fifth of the shorter screen side, e.g. 1080 x 1920 gives 216 px.
		Integer maxsize = (size.x < size.y ? size.x : size.y);
		gridview.setAdapter(new ImageAdapter(this, (maxsize / 5), C.lineColors));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	        @Override
	        public void onItemClick(AdapterView<?> arg0,final View arg1,final int arg2, long arg3) { 
	        	
	        	C.log("CLICK"+arg2);
	        	// Colors at indexes 0 to 9 are always available; later ones need the "upgrade1"
	        	// flag set by the billing check, otherwise the store screen opens.
	        	if(arg2 < 10 || pref.getBoolean("upgrade1", false)){              
                 
	        	dialog.dismiss();        
	            SharedPreferences.Editor editor = pref.edit();  
	            // Stores the picked index as the color filter and reloads 100 ms later;
	            // onNavigationItemSelected resets it to 0.
	            editor.putInt("sorting_color", arg2);
	            editor.commit();
	            if(textview2 != null){
	            	textview2.setText("kkk2");
	            }
	            
				listView.postDelayed(new Runnable(){
			        @Override 
			        public void run() {        	
			        			
		            	updateListView(true); 
		                adapter.notifyDataSetChanged(); 			        	
			        }
			    }, 100); 
	        	}else {
					startActivity(new Intent(context, StoreActivity.class));
					Toast.makeText(context, "Color is locked", Toast.LENGTH_LONG).show(); 
	        	} 
	         
	        } 
	    });
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// Assigned to the shared dialog field so the grid click handler can dismiss it.
		dialog =  builder.create();
		
		dialog.show();
		return dialog; 
    }	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	
        switch (item.getItemId()) { 

            // Search is handled by its action view and the listeners set in onCreateOptionsMenu.
            case R.id.search:

                break;

            case R.id.newnote:
				newNote(); 
                break;

            case R.id.settings:
                startActivity(new Intent(getApplicationContext(), Settings.class)); 
                break;
                
            case R.id.restore:
           	
                // Two-button chooser: the positive button opens backup, the negative button opens
                // restore.
                resbackDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.edAction)
                .setIcon(R.drawable.bar_backup) 
                .setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {  
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {   
                    	backupDialog();
                    }})
                .setNegativeButton(R.string.restore, new DialogInterface.OnClickListener() {  
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {   
                    	restoreDialog();
                    }}).show(); 

                break;
                
            case R.id.help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://notes.example/project/color-notes/"))); 
                break;
                
            // Any item not listed finishes this activity, then delegates to the superclass.
            default:
            	finish();
            	return super.onOptionsItemSelected(item);
        }
        return true;        
        
    }
    
    public void newNoteView(View v) { 
    	// The View parameter gives this method the signature a layout onClick attribute requires.
    	newNote();
    }
    
    private void newNote() { 	
    	 
        // Stores 0 as currentNoteId in place of a note id before opening NoteActivity.
        SharedPreferences.Editor editor = pref.edit();  
        editor.putInt("currentNoteId", 0);
        editor.commit();    
    	Intent myIntent = new Intent(getApplicationContext(), NoteActivity.class); 
        startActivity(myIntent);  
    	 
    }   
    
    /*
     * Database manipulation routine
     */
    private void backupDialog() {
    	
    	// Without storage only a toast is shown and the chooser stays open.
    	if (DBExportImport.SdIsPresent()) {	
	    	
        	resbackDialog.dismiss();
	    	 
	    	View dialogView2 = View.inflate(this, R.layout.picker_backup, null); 
	    	final AlertDialog alertDialog2 = new AlertDialog.Builder(this).create(); 
			final EditText et = (EditText) dialogView2.findViewById(R.id.backup_name);
			
	    	dialogView2.findViewById(R.id.backup_set).setOnClickListener(new View.OnClickListener() { 
			    @Override
			    public void onClick(View view) {

			    	// Replaces the listed characters with underscores, as the password fields do;
			    	// an empty result is refused with a toast.
			    	String temp = et.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");
			    	if(temp.length() == 0){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.backupNo), Toast.LENGTH_SHORT).show();			    		
			    	}else{
				    	DBExportImport dbie = new DBExportImport();
				        dbie.exportDb(temp, true);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.backupSaved), Toast.LENGTH_SHORT).show();
			    	}			    	   
			        // The dialog closes whether or not a backup was written.
			        alertDialog2.dismiss(); 
			    }
			});
			alertDialog2.setView(dialogView2);
			alertDialog2.show();	 	    	
			
    	} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void restoreDialog() {
    	
    	resbackDialog.dismiss();
    	
    	if (DBExportImport.SdIsPresent()) {

	        // The folder is created first so that listing it in getListFiles has a directory to
	        // read.
	        File exportDir = DBExportImport.DATABASE_DIRECTORY;
	        
	        if (!exportDir.exists()){
	            	   
	            exportDir.mkdirs();
	        }  
	       
	        List<File> files = getListFiles(DBExportImport.DATABASE_DIRECTORY);
	        if(files.size() == 0){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreNo), Toast.LENGTH_SHORT).show();
	        }else{
		    	View dialogView2 = View.inflate(this, R.layout.picker_restore, null);
		    	final AlertDialog alertDialog2 = new AlertDialog.Builder(this).create();	
		    	final NumberPicker rp = (NumberPicker)dialogView2.findViewById(R.id.restore_picker);
		    	String[] dw = new String[files.size()]; 
		    	String[] dwUrl = new String[files.size()];
		    	int ii = 0;
		    	for (int i = 0; i < files.size(); i++) {
		    		String url = String.valueOf(files.get(i));
		    		// Takes the name after the last slash, then the part before the last dot;
		    		// every listed name has a dot because getListFiles keeps only .db files.
		    		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		    		String fileNameWithoutExtn = fileName.substring(0, fileName.lastIndexOf('.')); 
		    		// Names made only of digits and longer than two characters are read as Unix
		    		// seconds and shown as date and time, e.g. "12345.db" is formatted from
		    		// 12345000 ms; other names are shown as they are, without extension.
		    		if(fileNameWithoutExtn.matches("[0-9]+") && fileNameWithoutExtn.length() > 2){
		    			long dv = Long.valueOf(fileNameWithoutExtn)*1000;// its need to be in milisecond
		    			Date df = new java.util.Date(dv);
		    			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		    			java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
		    			fileNameWithoutExtn = dateFormat.format(df) + "  " + timeFormat.format(df);		    			
		    		}
		    		if(fileNameWithoutExtn != null){
		    			dw[ii] = fileNameWithoutExtn;
		    			dwUrl[ii] = url;
		    		}		    		
		    		// ii advances together with i, so dw and dwUrl stay aligned with files.
		    		ii++;
		    	}
				rp.setMinValue(0);
				// The picker value indexes dwUrl, so the chosen label maps back to its full path.
				rp.setMaxValue(files.size() - 1);	
		    	rp.setDisplayedValues(dw);
		    	final String[] dwUrlF = dwUrl;
		    	
		    	dialogView2.findViewById(R.id.restore_set).setOnClickListener(new View.OnClickListener() { 
				    @Override
				    public void onClick(View view) {
				    	
				    	C.log("Restoring Notes");
				        alertDialog2.dismiss(); 
				        confirmRestore(dwUrlF[rp.getValue()]);
				    } 
				});
		    	dialogView2.findViewById(R.id.restore_trash).setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	
				    	C.log("Restore Trash");
				        alertDialog2.dismiss(); 
				        confirmRestoreTrash(dwUrlF[rp.getValue()]);
				    }
				});
		    	
		    	alertDialog2.setView(dialogView2);
		    	alertDialog2.show();   	 
		    	
	        }	    	
    	} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
    	}
    } 
    
    
    private void confirmRestoreTrash(final String restorePoint) {
	        new AlertDialog.Builder(this)
	        .setTitle(R.string.edAction)
	        .setMessage(R.string.restoreContTrash)
	        .setIcon(R.mipmap.ic_dialog_alert)    
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) { 
	                
	            	C.log("RESTORING TRASH");
	            	File file = new File(restorePoint); 
	            	// The trash path deletes the selected backup file; the toast appears only when
	            	// the delete succeeds.
	            	if (file.delete()) {
	    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreRemoved), Toast.LENGTH_SHORT).show();
	            	} 
	            
	            }})
	        .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {  
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {}
	        }).show();
    } 
    
    private void confirmRestore(final String restorePoint) {
	        new AlertDialog.Builder(this)
	        .setTitle(R.string.edAction)
	        .setMessage(R.string.restoreCont)
	        .setIcon(R.mipmap.ic_dialog_alert)    
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) { 
	                
	            	C.log("RESTORING");
		            // Success reloads the list from the restored data; failure only shows a toast.
		            boolean hasDbImport = DBExportImport.restoreDb(restorePoint, context);
		            if(hasDbImport){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreSuc), Toast.LENGTH_SHORT).show();
		            	updateListView(true);         
			        	adapter.notifyDataSetChanged();
			    }else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreNoSuc), Toast.LENGTH_SHORT).show();
			    } 
	            
	            }})
	        .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {  
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {

	            }
	        }).show();
   }
    
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        // Recurses into subfolders and keeps only files ending in .db; parentDir must be an
        // existing directory, which restoreDialog ensures.
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                if(file.getName().endsWith(".db")){
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

	@Override
	public void onRowClicked(Integer id) {
		// Row callback from ItemAdapter opens the reminder picker directly for the given id,
		// without the password prompt the context menu uses.
		notifyWhen(id);
		C.log("ROW:"+id);
	}	
	
	/**
	 * App subscription routine
	 * 
	 */
    
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query leaves the preferences unchanged; success sets "upgrade1" when the
            // product at index 0 or 1 of C.products has a purchase, and records the check time in
            // seconds.
            if (result.isFailure()) {
                C.log("SUBSCRIPTION FAIL:"+result); 
            } else if(inventory != null){		            	
            	SharedPreferences.Editor editor = pref.edit(); 
            	C.log("SUBSCRIPTION:"+inventory.getPurchase(C.products[0]));
            	C.log("UPGRADE:"+inventory.getPurchase(C.products[1]));
            	if (inventory.getPurchase(C.products[0]) == null && inventory.getPurchase(C.products[1]) == null){ 
	    	        editor.putBoolean("upgrade1", false);	
            	}else{
	    	        editor.putBoolean("upgrade1", true); 		 			
            	}                 
                editor.putLong("upgrade1_time", System.currentTimeMillis()/1000);	               
                editor.commit();    
            }
        }
    };

	private void verifySubscription() {

        C.log("VERIFY SUBSCRIPTION");
        
    	// Runs only with network access and when the last recorded check is at least 60*60*100 =
    	// 360000 seconds old; before any check is stored the default 0 passes this test.
    	if(HttpUtils.isNetAvailable(context))
        if(pref.getLong("upgrade1_time", 0) <= System.currentTimeMillis()/1000 - 60*60*100) {

    		// Setup is asynchronous; the inventory query for every C.products entry starts only
    		// after onIabSetupFinished reports success, and results go to mQueryFinishedListener.
    		final IabHelper mHelper = new IabHelper(this, C.base64EncodedPublicKey);
            mHelper.enableDebugLogging(true);
	
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) { 
                if (result.isSuccess() && mHelper != null) {
        	    	ArrayList<String> additionalSkuList = new ArrayList<String>();
        	   		for (int i=0; i < C.products.length; i++){//make the additionalSkuList
        	   			additionalSkuList.add(C.products[i]);
        	   		}
	
                    mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
                }
            } 
        });   
    } 
	} 
	
}
