/*
 * Shows the user's notes as a list read from a local database and routes every action on a note:
 * open, reminder, move to top, share, rename, delete, password protection and colour filter. Both
 * loaders, prepareListView and updateListView, query GetLastRecords with the search text p1/p2 and
 * the "filtered_color" preference. They copy each row into static arrays keyed by note id, which
 * the row adapter reads. Most actions go through promtPassword, which asks for a stored password
 * first and then calls openAction with an action code. After a change, the code writes through
 * DataBaseAdapter, calls syncWithServer and HttpUtils.storeNotes, reloads the arrays and notifies
 * the adapter. constructView must run first because it sets context and pref, which every later
 * handler reads.
 */
package com.raldatro.notes.ui.notelist;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.C;
import com.raldatro.notes.HttpUtils;
import com.raldatro.notes.NoteActivity;
import com.raldatro.notes.Notifications;
import com.raldatro.notes.R;
import com.raldatro.notes.adapters.ItemAdapter;
import com.raldatro.widget.NotesWidgetProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressWarnings("StatementWithEmptyBody")
public class NoteListFragment extends Fragment implements Toolbar.OnMenuItemClickListener, ItemAdapter.OnRowClickedListener {

    // shared
    public static boolean inSearch;
    /**
     * When this is non-null as the view is created, onCreateView cancels all notifications, clears
     * it and opens the note whose id is in openNote.
     */
    public static NotificationManager mNotificationManager;
    /**
     * Note ids in display order. The adapter is built on this same list instance, so the
     * clear-and-refill done by the loaders shows up after notifyDataSetChanged.
     */
    public static ArrayList<Integer> recordsArr = new ArrayList<>();
    /**
     * Note titles from the "ht" column, keyed by note id rather than by list position.
     */
    public static SparseArray<String> recordsHt = new SparseArray<>();
    /**
     * Display text for each note's "time" column: medium date, two spaces, then the time in the
     * device's locale and 12/24-hour setting.
     */
    public static SparseArray<String> recordsTime = new SparseArray<>();
    /**
     * Raw "time" column value per note id, in seconds. It is passed to syncWithServer after each
     * change to that note.
     */
    public static SparseArray<Long> recordsTimeDB = new SparseArray<>();
    public static SparseArray<String> recordsFont = new SparseArray<>();
    /**
     * Stored password ("data6") per note id. A value longer than three characters marks the note
     * as protected in the long-press menu and in promtPassword.
     */
    public static SparseArray<String> recordsPass = new SparseArray<>();
    public static SparseIntArray data3 = new SparseIntArray();
    /**
     * "data2" value per note id. setFilterColor stores it as the colour filter; SparseIntArray
     * returns 0 for an id it does not hold.
     */
    public static SparseIntArray recordsType = new SparseIntArray();
    public static Integer lastPosition = 0;
    public static Integer lastScroll = 0;
    /**
     * Search text, passed as both query arguments to GetLastRecords. The close listener does not
     * reset it, so the last query stays applied.
     */
    public static String p1 = "";
    public static String p2 = "";
    public static boolean ContactExists = false;
    public static boolean updateListview = false;
    /**
     * Starts true and is cleared 300 ms after prepareListView, or by updateListView after it reads
     * rows. While true, typing in the search box does not reload the list.
     */
    public static boolean loading = true;
    public static boolean scrollDown = true;
    /**
     * Set around the search reload so that updateListView does not post loading = false; cleared
     * 300 ms later.
     */
    public static boolean scrollBlockOnce = false;
    public static boolean firstID = true;
    /**
     * Id of the last row read by either loader. updateListView with reset_list false asks
     * GetLastRecords for rows from this id; search resets it to 0.
     */
    public static Integer lastLoadedId = 0;
    public static Integer fontsize = 0;
    public static Long storeNotesTime = 0L;
    /**
     * Row position saved by the long-press handler. removeNote, renameNote and moveOnTop read the
     * row at this position instead of using their own argument.
     */
    private static Integer delID = 0;
    public static String fontName = "";
    public static Integer openNote = 0;
    ItemAdapter adapter;
    Context context;
    DataBaseAdapter db;
    ListView listView;
    TextView textview2;
    SharedPreferences pref;
    Point size;
    /**
     * Latest password dialog shown by promtPassword, protect or unProtect; their continue handlers
     * dismiss it after success.
     */
    AlertDialog dialog = null;
    boolean refreshFrontend = false;
    EditText input;
    LinearLayout empty;
    LinearLayout note_cont;
    private NoteListViewModel noteListViewModel;
    private SearchView searchView = null;
    SwipeRefreshLayout swipeLayout = null;
    /**
     * Limits the colour-sort hint toast to one showing per fragment instance.
     */
    boolean colorSortHintShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        noteListViewModel = new ViewModelProvider(this).get(NoteListViewModel.class);
        C.notelistFragment = inflater.inflate(R.layout.fragment_notelist, container, false);
        // The adapter must exist before constructView, because prepareListView opens it to query
        // notes.
        db = new DataBaseAdapter(getActivity());

        empty = C.notelistFragment.findViewById(R.id.empty);
        note_cont = C.notelistFragment.findViewById(R.id.note_cont);


        // pref is null until this call assigns it, so the "filtered_color" read below must stay
        // after it.
        constructView();

        ((Toolbar) C.notelistFragment.findViewById(R.id.toolbar)).setOnMenuItemClickListener(this);


        final RelativeLayout toolbarHeader = C.notelistFragment.findViewById(R.id.toolbarHeader);

        final SearchView searchView = C.notelistFragment.findViewById(R.id.search);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleHeader(searchView, toolbarHeader);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                toggleHeader(searchView, toolbarHeader);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke copies the text into p1 and p2 and resets lastLoadedId so the
                // query starts from the first row. Once the initial load has finished, it also
                // does a full reload followed by an adapter refresh. After 300 ms the scroll block
                // is lifted and the list jumps to the top row.
                inSearch = true;
                p1 = newText;
                p2 = newText;
                C.log("text: " + p1);

                // Only this exact query text takes this branch. It writes false to "upgrade1" with
                // commit, which saves synchronously before the reload below.
                if (p1.equals("disable subscription")) {

                    Toast.makeText(context, "Subscription disabled", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("upgrade1", false);
                    editor.commit();
                }

                lastLoadedId = 0;
                scrollDown = false;

                if (!loading) {
                    scrollBlockOnce = true;
                    updateListView(true);
                    updateAdapter();

                    listView.postDelayed(new Runnable() {
                        public void run() {

                            scrollBlockOnce = false;
                            listView.setSelectionFromTop(0, 0);
                        }
                    }, 300);
                }

                // Runs on every change so the header hides whenever the search view is expanded.
                toggleHeader(searchView, toolbarHeader);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing the search brings the toolbar header back; the list keeps its filtered
                // contents until the next reload.
                toolbarHeader.setVisibility(View.VISIBLE);
                inSearch = false;
                return false;
            }
        });


        final TextView view = C.notelistFragment.findViewById(R.id.noteHint);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resetFilterColor();
            }
        });


        // -1 means no colour filter. Any stored colour shows the hint, and tapping the hint clears
        // the filter and reloads.
        if (pref.getInt("filtered_color", -1) > -1)
            view.setVisibility(View.VISIBLE);


        LinearLayout newNoteView = C.notelistFragment.findViewById(R.id.newNoteView);
        newNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                newNote();
            }
        });

        // open current note after tapping push notification
        if (mNotificationManager != null) {

            mNotificationManager.cancelAll();
            mNotificationManager = null;

            pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("currentNoteId", openNote);
            editor.putBoolean("repeat", true);
            editor.apply();
            startActivity(new Intent(context, NoteActivity.class));
        }


        return C.notelistFragment;
    }


    /**
     * isIconified is true when the search view is collapsed, so the header shows only in that
     * state.
     */
    private void toggleHeader(SearchView searchView, RelativeLayout toolbarHeader){

        if(searchView.isIconified())
            toolbarHeader.setVisibility(View.VISIBLE);
        else
            toolbarHeader.setVisibility(View.GONE);
    }

    /**
     * Writes note id 0 as the current note, with the default font from "pref5", before starting
     * NoteActivity. openNoteF writes a real id instead.
     */
    private void newNote() {

        // switch back to it activity
        SharedPreferences.Editor editor2 = pref.edit();
        editor2.putInt("currentNoteId", 0);
        editor2.putString("currentFont", pref.getString("pref5",""));
        editor2.apply();
        startActivity(new Intent(getActivity(), NoteActivity.class));
    }

    /**
     * Sets context and pref, seeds default preferences on first run, reads the display size and
     * font settings, loads the list and sets up pull-to-refresh.
     */
    private void constructView() {


        // pref
        context = getActivity();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The "switch" key marks that defaults were written. When it is absent, all defaults are
        // stored once, and "expiration" and "timeCheck" are set to the current time in seconds
        // plus the offset noted on those lines.
        if(!pref.contains("switch")) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref1", false);
            editor.putString("pref5", "0");
            editor.putString("fontsize", "22");
            editor.putString("pref2", "1000000000");
            editor.putLong("expiration", System.currentTimeMillis()/1000 + 31622400); // 1 year - 31622400
            editor.putInt("timeCheck", (int)(System.currentTimeMillis() / 1000) + 31622400); // 1 year - 31622400
            editor.putBoolean("switch", true);
            editor.apply();
        }

        // display
        size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);


        fontName = pref.getString("pref5", "");
        // The result is parsed with Integer.valueOf, which throws NumberFormatException if it is
        // not a whole number.
        fontsize = Integer.valueOf(C.onlyNumbers(pref.getString("fontsize", "22")));

        // listView view
        listView = C.notelistFragment.findViewById(R.id.listView);
        prepareListView();

        // set swipe layout to call resync
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                swipeLayout = C.notelistFragment.findViewById(R.id.swipeLayout);
				swipeLayout.setEnabled(false);
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        resyncNotes();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                swipeLayout.setRefreshing(false);

                            }
                        }, 3 * 1000);
                    }
                });
            }
        });


    }

    /**
     * Refills the static arrays from the database unless "changes" is false and the arrays already
     * hold rows. It then attaches a new adapter and the click, scroll and long-press listeners,
     * restores the saved scroll position and stores the list of note times.
     */
    private void prepareListView() {

        String timeIds = "";// update online store id's

        // A missing "changes" key counts as true, so the first load always queries. Because the
        // arrays are static, they can survive a new fragment instance, and that is the case the
        // skip serves.
        if (!pref.getBoolean("changes", true) && recordsArr.size() != 0) {
            C.log("skip caching");
        } else {

            SharedPreferences.Editor editor = pref.edit();
            // The flag is cleared before the query, so the next creation reuses the cache unless
            // the flag is set true again.
            editor.putBoolean("changes", false).apply();

            db.open();
            Cursor cursor = null;

            try {

                // Start id 0 reads from the first row; a "filtered_color" of -1 means no colour
                // filter.
                cursor = db.GetLastRecords(0, p1, p2, true, pref.getInt("filtered_color", -1));

                // reset arrays
                recordsArr.clear();
                recordsHt.clear();
                recordsFont.clear();
                recordsPass.clear();
                recordsType.clear();
                data3.clear();
                recordsTime.clear();
                recordsTimeDB.clear();
                Integer count = 0;

                boolean firstRow = true;

                while (cursor.moveToNext()) {

                    Integer Id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String ht = cursor.getString(cursor.getColumnIndexOrThrow("ht"));
                    int data2 = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));
                    Integer data3Value = cursor.getInt(cursor.getColumnIndexOrThrow("data3"));

                    if (firstRow)
                        firstRow = false;

                    recordsArr.add(Id);
                    recordsHt.put(Id, ht);
                    data3.put(Id, data3Value);
                    recordsFont.put(Id, cursor.getString(cursor.getColumnIndexOrThrow("data5")));
                    recordsPass.put(Id, cursor.getString(cursor.getColumnIndexOrThrow("data6")));
                    recordsType.put(Id, data2);
                    // The "time" column holds seconds. Date needs milliseconds, so 1,000 seconds
                    // becomes 1,000,000 ms.
                    recordsTimeDB.put(Id, cursor.getLong(cursor.getColumnIndexOrThrow("time")));

                    // comma separated records sorted by time
                    timeIds += "," + cursor.getString(cursor.getColumnIndexOrThrow("time"));
                    long dv = cursor.getLong(cursor.getColumnIndexOrThrow("time")) * 1000;// its need to be in milisecond
                    Date df = new java.util.Date(dv);
                    java.text.DateFormat timef = android.text.format.DateFormat.getTimeFormat(context);
                    java.text.DateFormat dayf = android.text.format.DateFormat.getMediumDateFormat(context);
                    recordsTime.put(Id, dayf.format(df) + "  " + timef.format(df));
                    // After the loop this holds the id of the last row the cursor returned.
                    lastLoadedId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }

            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }

        }

        // pass list to adapter
        adapter = new ItemAdapter(context, R.layout.row_main, recordsArr, listView);
        adapter.setOnRowClickedListener(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap becomes action code 0 (open), which still goes through the password check.
                openNote(position, recordsArr.get(position));
            }
        });

        // detect end of scroll
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                updateListview = true;
                // True when the last item is on screen. For example, first visible 10 plus 5
                // visible gives 15, which is at least a total of 15, so the result is true.
                scrollDown = (visibleItemCount + firstVisibleItem >= totalItemCount);

                // For signed-in users, swipe is enabled when the first child's top is not above
                // the list edge. An empty list counts as being at the top.
                if (pref.getBoolean("auth_raldatro", false)) {

                    // allow pull to refresh only when the list is scrolled to the top
                    int topRowVerticalPosition =
                            (listView == null || listView.getChildCount() == 0) ?
                                    0 : listView.getChildAt(0).getTop();
                    if (swipeLayout != null) swipeLayout.setEnabled(topRowVerticalPosition >= 0);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (scrollState == SCROLL_STATE_IDLE) C.log("scrolling stopped...");

                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop() - listView.getPaddingTop();
                // Unlike onScroll, this does not check sign-in, so a signed-out user can pull and
                // get the sign-in toast from resyncNotes.
                if (topRowVerticalPosition == 0) {
                    swipeLayout.setEnabled(true);
                } else {
                    swipeLayout.setEnabled(false);
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("scroll_index", listView.getFirstVisiblePosition());
                editor.putInt("scroll_top", topRowVerticalPosition);
                editor.apply();
                C.log("top" + topRowVerticalPosition);
            }
        });

        // allow reload if something changes
        listView.postDelayed(new Runnable() {
            public void run() {
                updateListview = true;
                loading = false;
            }
        }, 300);

        // Edit menu f
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Builds a seven-item menu in a fixed order. Indices 0 to 4 become action codes 1, 2,
            // 3, 7 and 4 through the password check; index 5 toggles protection and index 6
            // toggles the colour filter. Reordering the items requires the same change in the
            // switch below.
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.edAction);
                final ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item);
                aAdapter.add(getResources().getString(R.string.edNotify));
                aAdapter.add(getResources().getString(R.string.edTop));
                aAdapter.add(getResources().getString(R.string.share));
                aAdapter.add(getResources().getString(R.string.edRename));
                aAdapter.add(getResources().getString(R.string.edDelete));

                boolean note_protected = false;
                // Uses the same more-than-three-character test as promtPassword, which matches the
                // four-character minimum that protect enforces.
                if (recordsPass.get(recordsArr.get(position)) != null && recordsPass.get(recordsArr.get(position)).length() > 3) {

                    note_protected = true;
                    aAdapter.add(getResources().getString(R.string.edUnProtect));
                } else
                    aAdapter.add(getResources().getString(R.string.edProtect));


                // Offers either a filter by this note's colour or a way back to the unfiltered
                // list, depending on whether a filter is stored.
                if (pref.getInt("filtered_color", -1) == -1) aAdapter.add(getResources().getString(R.string.sort2));
                else aAdapter.add(getResources().getString(R.string.edRevert));

                builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();  //dont save anything
                    }
                });
                final boolean note_protected_final = note_protected;

                // Saved before the dialog opens, because removeNote, renameNote and moveOnTop read
                // the row position from delID.
                delID = position;
                builder.setAdapter(aAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:

                                promtPassword(position, recordsArr.get(position), 1);
                                break;
                            case 1:

                                promtPassword(position, recordsArr.get(position), 2);
                                break;
                            case 2:

                                promtPassword(position, recordsArr.get(position), 3);
                                break;
                            case 3:

                                promtPassword(position, recordsArr.get(position), 7);
                                break;
                            case 4:

                                promtPassword(position, recordsArr.get(position), 4);
                                break;
                            case 5:

                                // Protection changes skip promtPassword; unProtect asks for the
                                // current password in its own dialog.
                                if (note_protected_final) unProtect(recordsArr.get(position));
                                else protect(recordsArr.get(position));
                                break;
                            case 6:

                                if (pref.getInt("filtered_color", -1) == -1) setFilterColor(recordsArr.get(position));
                                else resetFilterColor();
                                break;
                        }
                    }
                });

                // The menu is not shown once the activity is finishing.
                if (!getActivity().isFinishing())
                    builder.show();

                return true;
            }
        });

        // scroll to the set position
        listView.setSelectionFromTop(pref.getInt("scroll_index", 0), pref.getInt("scroll_top", 0));

        // Set empty view if needed
        toggleVisibility(recordsArr.size());

        // do not store when sync with server
        SharedPreferences.Editor editor = pref.edit();
        // Stores the comma-joined times without the leading comma.
        editor.putString("timeIds", timeIds.replaceFirst(",", "")).apply();
    }

    // 0 open, 1 remind, 2 move on top, 3 share, 4 delete, 7 rename, 8 filter by color
    private void openAction(Integer noteId, Integer openNext) {

        switch (openNext) {
            case 0:

                openNoteF(noteId);
                break;
            case 1:

                notifyWhen(noteId, false);
                break;
            case 2:

                moveOnTop(noteId);
                break;
            case 3:

                shareNote(noteId);
                break;
            case 7:

                renameNote(noteId);
                break;
            case 4:

                removeNote(noteId);
                break;
            case 8:

                setFilterColor(noteId);
                break;
        }
    }

    /**
     * The lock is looked up by list position, not by the noteId argument. Entered text has each of
     * | ? * < " : > + [ ] / ' replaced with an underscore before comparing, the same way protect
     * saves it; "a/b1" becomes "a_b1". A match runs the action and closes the dialog. A mismatch
     * shows a toast and leaves the dialog open. Unlocked notes run the action at once.
     */
    private void promtPassword(Integer position, Integer noteId, final Integer openNext) {

        // check if not locked
        boolean requirePass = false;
        if (recordsPass.get(recordsArr.get(position)) != null && recordsPass.get(recordsArr.get(position)).length() > 3)
            requirePass = true;


        if (requirePass) {
            // layout inflater to display custom layout for FIRST dialog
            View view = View.inflate(context, R.layout.picker_protect, null);
            final EditText pass1 = view.findViewById(R.id.pass1);
            final EditText pass2 = view.findViewById(R.id.pass2);
            pass2.setVisibility(View.GONE);
            Button proceed = view.findViewById(R.id.btn_continue);
            proceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String password1 = pass1.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");


                    if (password1.equals(recordsPass.get(recordsArr.get(position)))) {

                        openAction(noteId, openNext);

                        if (dialog != null)
                            dialog.dismiss();
                    } else {

                        Toast.makeText(context, getResources().getString(R.string.pass3), Toast.LENGTH_LONG).show();
                    }
                }
            });

            if (!getActivity().isFinishing())
                dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setView(view)
                        .setIcon(R.drawable.bar_secure)
                        .show();
        } else
            openAction(noteId, openNext);

    }

    private void openNote(final Integer position, final Integer noteId) {

        promtPassword(position, noteId, 0);
    }

    /**
     * Stores the note id with "repeat" false, then starts NoteActivity, which is left to read
     * "currentNoteId".
     */
    public void openNoteF(Integer noteId) {

        // save latest note id
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("currentNoteId", noteId);
        editor.putBoolean("repeat", false);
        editor.apply();

        startActivity(new Intent(getActivity(), NoteActivity.class));
    }

    /**
     * Reads the note's stored reminder time ("data3", in seconds) and shows a day picker covering
     * today plus 365 days. The first press of "next" switches to the time picker; the second press
     * saves the reminder and schedules the alarm. The delete view removes the reminder and cancels
     * the alarm.
     */
    private void notifyWhen(final Integer noteID, boolean fromRowClick) {

        Calendar c = Calendar.getInstance();
        // Total zone and daylight offset in milliseconds; for example, UTC+2 without DST gives
        // 7,200,000.
        int gmtOffset = c.get(Calendar.DST_OFFSET) + c.get(Calendar.ZONE_OFFSET);

        db.open();
        Cursor cursor = null;

        long timeNote = 0;

        // Fetch data
        try {

            cursor = db.getNotification(noteID);
            while (cursor.moveToNext()) {

                // If the cursor returns several rows, the last row's value is kept; no rows leaves
                // 0, which means no reminder.
                timeNote = cursor.getLong(cursor.getColumnIndexOrThrow("data3"));
            }

        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        // layout inflater to display custom layout for FIRST dialog
        View view = View.inflate(context, R.layout.picker_notify, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.edNotify);


        final NumberPicker np = view.findViewById(R.id.when_picker);
        final TimePicker tp = view.findViewById(R.id.time_picker);
        tp.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
        np.setMinValue(0);
        np.setMaxValue(365);
        Calendar calendarDay = Calendar.getInstance();

        // Parallel arrays indexed by picker value (0 = today, 1 = tomorrow, then formatted dates),
        // holding each day's label, year, month and day of month.
        Date[] dates = new Date[366];
        String[] days = new String[366];

        final int[] dyearf = new int[366];
        final int[] dmonthf = new int[366];
        final int[] ddayf = new int[366];

        // add spinner views
        days[0] = getResources().getString(R.string.today);
        dates[0] = calendarDay.getTime();
        dyearf[0] = calendarDay.get(Calendar.YEAR);
        dmonthf[0] = calendarDay.get(Calendar.MONTH);
        ddayf[0] = calendarDay.get(Calendar.DAY_OF_MONTH);

        // add spinner views
        calendarDay.add(Calendar.DAY_OF_YEAR, 1);
        days[1] = getResources().getString(R.string.tomorrow);
        dates[1] = calendarDay.getTime();
        dyearf[1] = calendarDay.get(Calendar.YEAR);
        dmonthf[1] = calendarDay.get(Calendar.MONTH);
        ddayf[1] = calendarDay.get(Calendar.DAY_OF_MONTH);

        for (int i = 2; i < 366; i++) {

            calendarDay.add(Calendar.DAY_OF_YEAR, 1);
            days[i] = DateFormat.getDateInstance().format(calendarDay.getTime());
            dates[i] = calendarDay.getTime();
            dyearf[i] = calendarDay.get(Calendar.YEAR);
            dmonthf[i] = calendarDay.get(Calendar.MONTH);
            ddayf[i] = calendarDay.get(Calendar.DAY_OF_MONTH);
        }

        //set date and time
        if (timeNote > 0) {

            Calendar calendar = Calendar.getInstance();
            // The stored seconds are turned into milliseconds and the zone offset is added before
            // the hour, minute and date are read.
            calendar.setTimeInMillis((timeNote * 1000) + gmtOffset);

            tp.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            tp.setMinute(calendar.get(Calendar.MINUTE));
            Calendar calendarDay2 = Calendar.getInstance();
            // Walks the same 366 days from today and selects the index whose date matches the
            // reminder. A reminder date outside that range leaves the picker at 0 (today).
            for (int i = 0; i < 366; i++) {

                if (calendarDay2.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                        calendarDay2.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                        calendarDay2.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))
                    np.setValue(i);

                calendarDay2.add(Calendar.DAY_OF_YEAR, 1);
            }

        }

        // 366 labels fill the 0 to 365 range set above, one label per value.
        np.setDisplayedValues(days);
        builder.setView(view);
        final Dialog dialog = builder.create();

        final TextView notifyNext = view.findViewById(R.id.notifyNext);
        notifyNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (np.getVisibility() == View.VISIBLE) {

                    np.setVisibility(View.GONE);
                    tp.setVisibility(View.VISIBLE);
                    notifyNext.setText(getResources().getString(R.string.set1));
                } else {

                    // Builds the chosen local date and time, subtracts the zone offset and
                    // converts to seconds. The current time below is shifted by the same offset,
                    // so a moment already passed shows the "no" toast and keeps the dialog open.
                    Long timeNew = (new GregorianCalendar(dyearf[np.getValue()], dmonthf[np.getValue()], ddayf[np.getValue()], tp.getHour(), tp.getMinute())).getTimeInMillis() - gmtOffset;
                    timeNew = timeNew / 1000;

                    // if over
                    if (((System.currentTimeMillis() - gmtOffset) / 1000) > timeNew) {

                        Toast.makeText(context, getResources().getString(R.string.reNo), Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(context, getResources().getString(R.string.reSet), Toast.LENGTH_SHORT).show();
                        db.open();
                        try {
                            // Saves the offset-adjusted seconds, then syncs, stores and reloads so
                            // the row shows the new reminder.
                            db.saveNotification(noteID, (timeNew));
                        } finally {
                            db.close();
                        }

                        DataBaseAdapter.syncWithServer(recordsTimeDB.get(noteID), context);
                        HttpUtils.storeNotes(context, pref, db, false);
                        updateListView(true);
                        updateAdapter();

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        // The alarm time is built separately from the chosen local date and time
                        // with seconds set to 0, without the offset used for the stored value.
                        calendar.set(dyearf[np.getValue()], dmonthf[np.getValue()], ddayf[np.getValue()], tp.getHour(), tp.getMinute(), 0);

                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        Intent intent = new Intent(context, Notifications.class);
                        intent.putExtra("_id", "" + String.valueOf(noteID));
                        intent.putExtra("ht", recordsHt.get(noteID));
                        // Using the note id as the request code gives each note its own
                        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras, and
                        // AlarmManager.set cancels an earlier alarm for a matching intent, so
                        // setting a new reminder moves the old one.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, noteID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        dialog.dismiss();
                    }
                }
            }
        });


        final TextView view2 = view.findViewById(R.id.notifyDelete);

        // Only the label changes: when the dialog comes from a row click the layout's own text
        // stays. Either way, a tap deletes the reminder.
        if (!fromRowClick) view2.setText(getResources().getString(android.R.string.cancel));

        view2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                db.open();
                try {

                    db.resetNotification(noteID);
                } finally {

                    db.close();
                }
                Toast.makeText(context, getResources().getString(R.string.reRem), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                updateListView(true);
                updateAdapter();

                DataBaseAdapter.syncWithServer(recordsTimeDB.get(noteID), context);
                HttpUtils.storeNotes(context, pref, db, false);


                // cancel next alarm
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancel alarms
                Intent intent = new Intent(context, Notifications.class);
                // The intent matches the scheduled one by component and request code, since extras
                // are not part of the match, so cancel removes that note's alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, noteID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (am != null) am.cancel(pendingIntent);
            }
        });
        if (!getActivity().isFinishing())
            dialog.show();
    }

    /**
     * With reset_list true, this clears the arrays and reads from the first row. With false, it
     * appends rows after lastLoadedId. It then restores the saved scroll position, swaps in the
     * empty view when no rows remain, and stores the times read in this call.
     */
    private void updateListView(Boolean reset_list) {

        // reset arrays
        if (reset_list) {
            recordsArr.clear();
            recordsHt.clear();
            recordsType.clear();
            recordsFont.clear();
            recordsPass.clear();
            data3.clear();
            recordsTime.clear();
            recordsTimeDB.clear();
        }

        String timeIds = "";
        Boolean change = false;
        Integer count = 0;

        db.open();
        Cursor cursor = null;

        try {

            cursor = db.GetLastRecords(reset_list ? 0 : lastLoadedId, p1, p2, true, pref.getInt("filtered_color", -1));

            while (cursor.moveToNext()) {

                Integer Id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String ht = cursor.getString(cursor.getColumnIndexOrThrow("ht"));
                int data2 = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));
                Integer data3Value = cursor.getInt(cursor.getColumnIndexOrThrow("data3"));

                recordsArr.add(Id);
                recordsHt.put(Id, ht);
                data3.put(Id, data3Value);
                recordsFont.put(Id, cursor.getString(cursor.getColumnIndexOrThrow("data5")));
                recordsPass.put(Id, cursor.getString(cursor.getColumnIndexOrThrow("data6")));
                recordsType.put(Id, data2);
                recordsTimeDB.put(Id, cursor.getLong(cursor.getColumnIndexOrThrow("time")));

                // comma separated records sorted by time
                timeIds += "," + cursor.getString(cursor.getColumnIndexOrThrow("time"));
                long dv = cursor.getLong(cursor.getColumnIndexOrThrow("time")) * 1000;// its need to be in milisecond
                Date df = new java.util.Date(dv);
                java.text.DateFormat timef = android.text.format.DateFormat.getTimeFormat(context);

                java.text.DateFormat dayf = android.text.format.DateFormat.getMediumDateFormat(context);

                recordsTime.put(Id, dayf.format(df) + "  " + timef.format(df));

                change = true;
                lastLoadedId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            }

        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        // Clears loading on the list's thread once rows were read, except during the search
        // reload, where the scroll block prevents it.
        if (change && !scrollBlockOnce) {

            listView.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        loading = false;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        listView.setSelectionFromTop(pref.getInt("scroll_index", 0), pref.getInt("scroll_top", 0));

        // Set empty view if needed
        toggleVisibility(recordsArr.size());

        // do not store when sync with server
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("timeIds", timeIds.replaceFirst(",", "")).apply();
    }

    /**
     * Shows the empty layout instead of the list when size is 0.
     */
    private void toggleVisibility(Integer size) {

        // show empty view layout
        if (size == 0) {

            empty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {

            empty.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped when the fragment has no activity; otherwise notifies the adapter on the UI thread
     * after the arrays were refilled.
     */
    private void updateAdapter() {

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });
    }

    /**
     * Reads the note id from the row position, moves it to the top in the database, syncs and
     * stores, then reloads after 300 ms.
     */
    private void moveTop(final Integer position) {

        C.log(String.valueOf(recordsArr.get(position)) + " | " + recordsTimeDB.get(recordsArr.get(position)));

        db.open();
        try {

            db.moveTopNew(recordsArr.get(position));
        } finally {

            db.close();
        }

        DataBaseAdapter.syncWithServer(recordsTimeDB.get(recordsArr.get(position)), context);
        HttpUtils.storeNotes(context, pref, db, false);

        listView.postDelayed(new Runnable() {
            public void run() {
                updateListView(true);
                updateAdapter();
            }
        }, 300);
    }

    /**
     * Reads the note body ("bt"), or an empty string when there is no record. It writes the text
     * to note.txt in a folder on external storage, overwriting the previous share. Then it sends
     * that file's FileProvider URI with a plain-text chooser. A write failure shows a toast and
     * stops before the chooser.
     */
    private void shareNote(Integer noteId) {

        db.open();

        Cursor cursor = null;
        String text = "";
        try {

            cursor = db.getRecord(noteId);
            if (cursor.moveToFirst()) {
                text = cursor.getString(cursor.getColumnIndexOrThrow("bt"));
            }
        } finally {

            if (cursor != null) cursor.close();
            db.close();
        }

        // prepare files for sharing
        FileWriter fwriter = null;
        BufferedWriter output = null;
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RalocoNotes/");
        if (!dir.exists()) dir.mkdir();
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RalocoNotes/note.txt";
        try {
            fwriter = new FileWriter(filename);
            output = new BufferedWriter(fwriter);
            output.write(text);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
            return;
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File newFile = new File(filename);
        Uri uri = FileProvider.getUriForFile(context, "com.raldatro.db.FLProvider", newFile);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
    }

    /**
     * After confirmation, deletes the note at row delID and pushes the change. It then removes the
     * id from the cached list, resets the colour filter when fewer than two rows remain, and
     * schedules a reload and a widget refresh.
     */
    private void removeNote(final Integer position) {

        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.removeRec)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        db.open();
                        try {
                            db.deleteRecord(recordsArr.get(delID), true);
                        } finally {
                            db.close();
                        }

                        HttpUtils.storeNotes(context, pref, db, false);

                        // intValue() selects List.remove(int), which removes by index. Passing the
                        // Integer would call remove(Object) and search for an element equal to
                        // delID instead.
                        Integer removedId = recordsArr.remove(delID.intValue());
                        recordsTimeDB.remove(removedId);

                        // for filter color
                        if (recordsArr.size() < 2) resetFilterColor();


                        lightRefresh();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Schedules a full reload after 300 ms and starts the widget refresh task with the context as
     * the first of its three array slots.
     */
    private void lightRefresh() {

        listView.postDelayed(new Runnable() {
            public void run() {

                updateListView(true);
                updateAdapter();
            }
        }, 300);
        // refresh the dashboard widget
        Context[] contexts = new Context[]{context, null, null};
        (new NotesWidgetProvider.refreshWidgetsAsync()).execute(contexts);
    }

    /**
     * Opens an input prefilled with the title of the row at delID, with all of it selected on
     * focus. OK saves the new title, updates the cached title, reloads, then syncs and stores.
     */
    private void renameNote(final Integer position) {

        C.log("renameNote");
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
        alert.setTitle(R.string.edTitle);

        input = new EditText(context);
        input.setText(recordsHt.get(recordsArr.get(delID)));
        input.setSelectAllOnFocus(true);
        input.setSelection(input.getText().length());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                db.open();
                try {

                    db.saveTitle(recordsArr.get(delID), input.getText().toString());
                } finally {

                    db.close();
                }

                recordsHt.put(recordsArr.get(delID), input.getText().toString());

                lightRefresh();

                DataBaseAdapter.syncWithServer(recordsTimeDB.get(recordsArr.get(delID)), context);
                HttpUtils.storeNotes(context, pref, db, false);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        if (!getActivity().isFinishing())
            alert.show();
    }

    /**
     * When "sorting" is not 0, the user must confirm switching it to 0 before the note moves;
     * answering no leaves everything unchanged. In sorting 0 the move happens at once.
     */
    private void moveOnTop(final Integer position) {

        // if manual sorting mode, confirm to switch into, show choose drop down menu

        if (pref.getInt("sorting", 0) != 0) {

            if (!getActivity().isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.edTopMsg)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences.Editor editor = pref.edit();
                                editor.putInt("sorting", 0);
                                editor.apply();

                                moveTop(delID);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }

        } else {
            moveTop(delID);
        }
    }

    /**
     * Stores the note's "data2" value as the colour filter, shows the hint and reloads so the
     * query returns only matching notes.
     */
    private void setFilterColor(Integer noteID) {

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("filtered_color", recordsType.get(noteID));
        editor.apply();
        C.notelistFragment.findViewById(R.id.noteHint).setVisibility(View.VISIBLE);

        C.log("Set Color:" + recordsType.get(noteID));

        updateListView(true);
        updateAdapter();
    }

    /**
     * Stores -1 (no filter), hides the hint and reloads the full list.
     */
    private void resetFilterColor() {

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("filtered_color", -1);
        editor.apply();
        C.notelistFragment.findViewById(R.id.noteHint).setVisibility(View.GONE);

        C.log("Reset Color: -1");

        updateListView(true);
        updateAdapter();
    }

    /**
     * Both fields are sanitized like promtPassword's input. The password must be at least four
     * characters and both entries must match, for example "abc" gets the too-short toast. On
     * success it saves, closes the dialog, reloads, then syncs and stores.
     */
    private void protect(final Integer noteID) {

        // layout inflater to display custom layout for FIRST dialog
        View view = View.inflate(context, R.layout.picker_protect, null);
        final EditText pass1 = view.findViewById(R.id.pass1);
        final EditText pass2 = view.findViewById(R.id.pass2);
        Button proceed = view.findViewById(R.id.btn_continue);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String password1 = pass1.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");
                String password2 = pass2.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");

                if (password1.length() < 4) {

                    Toast.makeText(context, getResources().getString(R.string.pass1), Toast.LENGTH_LONG).show();
                } else {

                    if (!password2.equals(password1)) {

                        Toast.makeText(context, getResources().getString(R.string.pass2), Toast.LENGTH_LONG).show();

                    } else {

                        db.open();
                        try {

                            db.savePassword(noteID, password1);
                        } finally {
                            db.close();
                        }

                        if (dialog != null)
                            dialog.dismiss();

                        updateListView(true);
                        updateAdapter();

                        Toast.makeText(context, getResources().getString(R.string.edProtected), Toast.LENGTH_LONG).show();

                        DataBaseAdapter.syncWithServer(recordsTimeDB.get(noteID), context);
                        HttpUtils.storeNotes(context, pref, db, false);
                    }
                }
            }
        });

        if (!getActivity().isFinishing())
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.edProtect)
                    .setView(view)
                    .setIcon(R.drawable.bar_secure)
                    .show();
    }

    /**
     * Compares the sanitized entry with the cached password for this note id. A match saves an
     * empty password, which drops the note below the more-than-three-character lock test.
     */
    private void unProtect(final Integer noteID) {

        // layout inflater to display custom layout for FIRST dialog
        View view = View.inflate(context, R.layout.picker_protect, null);
        final EditText pass1 = view.findViewById(R.id.pass1);
        EditText pass2 = view.findViewById(R.id.pass2);
        pass2.setVisibility(View.GONE);
        Button proceed = view.findViewById(R.id.btn_continue);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String password1 = pass1.getText().toString().replaceAll("[|?*<\":>+\\[\\]/']", "_");

                if (password1.equals(recordsPass.get(noteID))) {

                    db.open();
                    try {

                        db.savePassword(noteID, "");
                    } finally {

                        db.close();
                    }

                    if (dialog != null) dialog.dismiss();

                    updateListView(true);
                    updateAdapter();

                    Toast.makeText(context, getResources().getString(R.string.applied), Toast.LENGTH_LONG).show();

                    DataBaseAdapter.syncWithServer(recordsTimeDB.get(noteID), context);
                    HttpUtils.storeNotes(context, pref, db, false);

                } else {
                    Toast.makeText(context, getResources().getString(R.string.pass3), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.edUnProtect)
                .setView(view)
                .setIcon(R.drawable.bar_secure)
                .show();
    }

    /**
     * Stops with a toast when not signed in or offline. Otherwise it calls storeNotes with true
     * and reloads the list after 1,200 ms so the results can appear.
     */
    private void resyncNotes() {

        if (!pref.getBoolean("auth_raldatro", false)) {

            Toast.makeText(getActivity(), getResources().getString(R.string.signin), Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(context, getResources().getString(R.string.resyncing), Toast.LENGTH_SHORT).show();

        if (!HttpUtils.isNetAvailable(context)) {
            Toast.makeText(context, getResources().getString(R.string.i1), Toast.LENGTH_SHORT).show();
            return;
        }

        refreshFrontend = true;

        HttpUtils.storeNotes(context, pref, db, true);

        listView.postDelayed(new Runnable() {
            public void run() {

                updateListView(true);
                updateAdapter();
            }
        }, 1200);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {


        C.log("onMenuItemClick");

        // Returns true only for the two handled items, letting other menu clicks fall through.
        switch (item.getItemId()) {
            case R.id.sort:

                sortPrompt();
                return true;
            case R.id.resync:

                resyncNotes();
                return true;
        }

        return false;
    }

    @Override
    public void onRowClicked(Integer noteID) {

        notifyWhen(noteID, true);
    }

    // settings
    private void sortPrompt() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.sorting);
        final ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item);
        aAdapter.add(getResources().getString(R.string.sort1));
        aAdapter.add(getResources().getString(R.string.sort2));
        aAdapter.add(getResources().getString(R.string.sort3));
        aAdapter.add(getResources().getString(R.string.sort4));
        aAdapter.add(getResources().getString(R.string.sort5));

        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();  //dont save anything
            }
        });

        builder.setAdapter(aAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {

                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("sorting", position);
                editor.putInt("sorting_color", 0);
                editor.apply();

                if (position == 1 && pref.getInt("filtered_color", -1) != -1 && !colorSortHintShown) {

                    colorSortHintShown = true;
                    Toast.makeText(context, getResources().getString(R.string.i8), Toast.LENGTH_LONG).show();
                }

                if (textview2 != null) textview2.setText(getResources().getString(R.string.app_name));

                listView.postDelayed(new Runnable() {
                    public void run() {

                        updateListView(true);
                        updateAdapter();
                    }
                }, 100);
            }
        });
        if (!getActivity().isFinishing())
            builder.show();
    }
}
