/*
 * Shows one note, either loaded from the database by the id kept in shared preferences, read from
 * a file passed as intent data, or started empty, and lets the user view, edit, recolor, change
 * font, rename, share, delete and restore earlier backups. onCreate reads preferences and calls
 * prepareNote, which fetches the stored color and font and inflates the layout. prepareNote2 then
 * fills the views and calls noteListeners for text size, font, colors and touch handling. A stored
 * or imported note opens read-only until a double tap on its text or scroll view starts editing.
 * onPause and the back key call saveNote, which inserts or updates the row, appends a JSON backup
 * to preferences and starts a server sync. Much of the note state lives in static fields, so every
 * instance of the activity in the process shares it.
 */
package com.raldatro.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.adapters.FontAdapter;
import com.raldatro.notes.adapters.ImageAdapter;
import com.raldatro.store.StoreActivity;
import com.raldatro.widget.NotesWidgetProvider;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteActivity extends Activity {

    /**
     * Text of the note as last saved or restored; refreshNote puts it back into a freshly inflated
     * view, so it must be current before that call.
     */
    private static String currentText = "";
    /**
     * Asset path of the note's font; a length of one or less keeps the text in the default
     * typeface.
     */
    private static String currentFont = "";
    /**
     * Index into C.backgroundColors, C.textColors and C.lineColors. prepareNote and prepareNote2
     * start it at 8 before a stored or filtered color replaces it, and the color picker sets it to
     * the tapped grid position.
     */
    private static int currentColor = 0;
    /**
     * Database id of the note; 0 means not yet stored, which makes saveNote insert instead of
     * update and lets the text watcher derive the title from the text.
     */
    private static int currentNoteId = 0;
    private static String noteTitle = "";
    /**
     * Set by any edit, rename, color pick or import; saveNote writes only while it is true and
     * clears it afterwards.
     */
    private static boolean changes = false;
    /**
     * Read from the pref1 preference; when true, leaving edit mode with the back key also closes
     * the activity.
     */
    private static boolean oneAction = false;
    /**
     * Set by renameNote so that the text watcher stops overwriting a user-chosen title; saveNote
     * clears it again.
     */
    private static boolean renamed = false;
    /**
     * True while the key listener is attached and the cursor shows; the touch detector, the back
     * key and onPause branch on it.
     */
    private static boolean editing = false;
    private static double proportion = 1;
    private static MenuItem swatchItem;
    TextView noteHint;
    TextView noteHintBottom;
    LinedEditText noteText;
    RelativeLayout noteCont;
    ScrollView noteScroll;
    SharedPreferences pref;
    ListView fontListView;
    SharedPreferences.Editor editor;
    DataBaseAdapter db;
    EditText input;
    Point size;
    View fontDialogView;
    FontAdapter fontAdapter;
    Dialog dialog;
    Context context;
    AlertDialog alertDialog = null; // font dialog
    ActionMode.Callback mActionMode = null;
    public long startTime1 = System.currentTimeMillis(); // touch event timing
    /**
     * Milliseconds between this ACTION_DOWN and the last recorded one; the detector compares it
     * with 50 and 500.
     */
    public long elapsedTime1 = 0;
    public static String fontName = "";
    public long currentTime = 0;
    /**
     * Read from column timem for a stored note; new and imported notes leave it at its initial 0.
     */
    public long modifiedTime = 0;
    ArrayList<Integer> fontList;
    /**
     * Key listener taken from noteText when the note is made read-only; startEditing puts it back,
     * so a read-only switch must come before startEditing.
     */
    KeyListener noteKeyListenet;
    final View view = null;
    boolean firstDraw = true;
    /**
     * Scroll position captured 300 ms after the last touch lifted; a second tap counts as a double
     * tap only if the view is still in the same 100-pixel band.
     */
    Integer noteTextScrollY = 0;
    /**
     * Cleared on the first touch so that the bottom date hint fades out only once per view.
     */
    Boolean noteHintBottomVisible = true;
    TextView bar_title;
    static AsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        // The title view comes from the action bar's custom view, so that custom view must be
        // installed before this runs; tapping the title opens the rename dialog.
        bar_title = getActionBar().getCustomView().findViewById(R.id.title);
        bar_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                renameNote();
            }

        });

        //init shared preferences
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();

        //init sql database
        db = new DataBaseAdapter(this);

        //identify id of note
        currentNoteId = pref.getInt("currentNoteId", 0);

        //used for navigation
        oneAction = pref.getBoolean("pref1", false);

        // Screen density against 160 dpi: 480 dpi gives 3, 240 dpi gives 1.5.
        proportion = getResources().getDisplayMetrics().densityDpi / 160.0;
        // Stores a default font size of 22 when none is set, so noteListeners always finds a value
        // to parse.
        if (pref.getString("fontsize", "0").equals("0")) pref.edit().putString("fontsize", "22").apply();

        //load note
        prepareNote();
    }

    /**
     * Sets default color and font, and for an existing note (no intent data and a non-zero stored
     * id) reads its stored color and font. It saves the font to preferences, inflates the layout
     * and continues in prepareNote2. Imported and new notes skip the query here.
     */
    private void prepareNote() {

        currentFont = "";
        currentColor = 8;

        // The id is read again from preferences rather than from the static field; both hold the
        // same value right after onCreate.
        if (getIntent().getData() == null && pref.getInt("currentNoteId", 0) != 0) {
            //open connection to database
            db.open();

            Cursor cursor = null;
            try {
                cursor = db.getFont(currentNoteId);

                if (cursor.moveToNext()) {
                    currentColor = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));
                    currentFont = cursor.getString(cursor.getColumnIndexOrThrow("data5"));
                }
            } finally {
                // this gets called even if there is an exception somewhere above
                if (cursor != null)
                    cursor.close();
                db.close();
            }

            //lastly save them if user switches tabs
            editor.putString("currentFont", currentFont);
            editor.commit();
        }

        // Inflated only after the query so that the views exist when prepareNote2 looks them up.
        setContentView(R.layout.activity_note);

        //start note loading
        prepareNote2();
    }

    private void prepareNote2() {

        //layout inflation and identification
        noteText = findViewById(R.id.noteText);
        noteHint = findViewById(R.id.noteHint);
        noteHintBottom = findViewById(R.id.noteHintBottom);
        noteCont = findViewById(R.id.noteCont);
        noteScroll = findViewById(R.id.noteScroll);

        Uri uri = getIntent().getData();

        //import note
        if (uri != null) {

            // An imported file starts as a new note with id 0, the import title, the filtered
            // color if one is set and the pref5 default font. Because changes is set true, the
            // next saveNote inserts it as a new row when its text is not empty.
            currentNoteId = 0;
            noteTitle = getResources().getString(R.string.edImported);
            setTitle(noteTitle);
            bar_title.setText("" + noteTitle);

            currentColor = 8;
            if (pref.getInt("filtered_color", -1) != -1) currentColor = pref.getInt("filtered_color", -1);

            currentTime = 0;
            currentFont = pref.getString("pref5", "");

            // set the listener to null to make the note read-only
            noteKeyListenet = noteText.getKeyListener();
            noteText.setKeyListener(null);
            noteText.setCursorVisible(false);

            editing = false;
            changes = true;

            //read text file, obtain only content
            StringBuilder text = new StringBuilder();
            BufferedReader br = null;
            InputStream filetTestStream;

            //read text from file
            try {

                // readLine drops each line terminator, so the platform line separator is appended
                // after every line; a file holding a, break, b becomes a, separator, b, separator.
                filetTestStream = getContentResolver().openInputStream(getIntent().getData());

                br = new BufferedReader(new InputStreamReader(filetTestStream));
                String line;
                while ((line = br.readLine()) != null)
                    text.append(line).append(System.getProperty("line.separator"));

                // setText runs before noteListeners attaches the TextWatcher, so loading the file
                // does not itself rewrite the title or hint.
                noteText.setText(text.toString());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edImportFail), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edImportFail), Toast.LENGTH_LONG).show();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edImportFail), Toast.LENGTH_LONG).show();
                finish();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edImportFail), Toast.LENGTH_LONG).show();
                finish();
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //load existing note
        } else if (pref.getInt("currentNoteId", 0) != 0) {

            // An existing note opens read-only with the tap hint, its fields filled from the
            // database row.
            noteHint.setText(R.string.edTap);

            db.open();

            Cursor cursor = null;
            try {

                try {
                    // Columns ht and bt give the title and body, data2 and data5 the color and
                    // font, time the creation stamp that also keys backups and sync, and timem the
                    // modification time.
                    cursor = db.getRecord(currentNoteId);

                    if (cursor.moveToNext()) {
                        noteTitle = cursor.getString(cursor.getColumnIndexOrThrow("ht"));
                        setTitle(noteTitle);
                        bar_title.setText("" + noteTitle);

                        noteText.setText(cursor.getString(cursor.getColumnIndexOrThrow("bt")));
                        currentColor = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));
                        currentFont = cursor.getString(cursor.getColumnIndexOrThrow("data5"));
                        currentTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                        modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("timem"));
                    }
                } catch (IllegalStateException err) {
                    // A cursor in a bad state shows a message and finishes the activity; the
                    // finally block still closes the cursor and the database.
                    err.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.i2), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } finally {
                // this gets called even if there is an exception somewhere above
                if (cursor != null)
                    cursor.close();
                db.close();
            }

            // A null stored font falls back to the pref5 default, because noteListeners calls
            // length() on currentFont.
            if (currentFont == null)
                currentFont = pref.getString("pref5", "");

            // set the listener to null to make the note read-only
            noteKeyListenet = noteText.getKeyListener();
            noteText.setKeyListener(null);
            noteText.setCursorVisible(false);

            editing = false;
            // The note starts unchanged, so leaving it without editing makes saveNote write
            // nothing.
            changes = false;

            //create new note on start
        } else {
            // A new note opens straight in edit mode with an empty title; the text watcher then
            // derives the title from the text while currentNoteId stays 0.
            noteHint.setText(R.string.edType);

            noteTitle = "";
            setTitle(noteTitle);
            bar_title.setText("" + noteTitle);

            currentColor = 8;
            if (pref.getInt("filtered_color", -1) != -1) currentColor = pref.getInt("filtered_color", -1);

            currentFont = pref.getString("pref5", "");
            currentTime = 0;

            editing = true;
            changes = false;
        }

        //counts amount of uses and outputs popup window which asks to rate App, thank you
        Integer rateCounter = pref.getInt("rateCounter", 0);
        // Each load stores the current text in preferences and adds one to a use counter; the
        // rating prompt appears only when the value read before the increment is exactly 500, 1000
        // or 10000.
        editor.putString("currentNote", noteText.getText().toString());
        editor.putInt("rateCounter", rateCounter + 1);
        editor.commit();

        //show popup
        if ((rateCounter == 500 || rateCounter == 1000 || rateCounter == 10000)) {

            final View view = View.inflate(this, R.layout.picker_rate_us, null);
            final RatingBar ratingBar = view.findViewById(R.id.ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                }

            });

            view.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v1) {

                    // A rating below five stars only shows a thank-you toast; five stars opens the
                    // app's store page. Either way the dialog closes.
                    if (ratingBar.getRating() < 5.0f)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.thankYou),
                                Toast.LENGTH_SHORT).show();
                    else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.notes")));
                    }

                    if (dialog != null)
                        dialog.dismiss();
                }
            });

            // Shown only while the activity is not finishing, since a failed import may already
            // have called finish.
            if (!isFinishing()) {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.set17)
                        .setView(view)
                        .setIcon(R.mipmap.ic_launcher)
                        .show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        //set all listeners
        noteListeners();

        //Set swatch color
        setSwatchColor();

        if (modifiedTime > 0) {

            // modifiedTime is in seconds and 0 means none, so the bottom hint keeps its layout
            // text. The format shows it in the device's zone.
            Date date = new Date(modifiedTime * 1000);
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            String dateTimeString = dateFormat.format(date);

            noteHintBottom.setText(dateTimeString);
        }

        // Posted so the scroll position kept in TabbedActivity.lastScroll by onPause is applied
        // after layout, once the scroll view has its content.
        noteScroll.post(new Runnable() {
            @Override
            public void run() {
                noteScroll.setScrollY(TabbedActivity.lastScroll);
            }
        });
    }

    /**
     * Re-inflates the layout and rebinds views, title, text and listeners from the static state;
     * used after a restore or a font change. The text is set before noteListeners adds the
     * TextWatcher, so a refresh does not mark the note as changed.
     */
    private void refreshNote() {

        //save them if user switches tabs
        editor.putString("currentFont", currentFont);
        editor.commit();

        setContentView(R.layout.activity_note);

        //layout inflation and identification
        noteText = findViewById(R.id.noteText);
        noteHint = findViewById(R.id.noteHint);
        noteHintBottom = findViewById(R.id.noteHintBottom);
        noteCont = findViewById(R.id.noteCont);
        noteScroll = findViewById(R.id.noteScroll);
        setTitle(noteTitle);
        bar_title.setText("" + noteTitle);

        noteText.setText(currentText);

        noteListeners();

        setSwatchColor();
    }

    /**
     * Applies text size, font, colors and all listeners to the views just bound; both prepareNote2
     * and refreshNote call it after their setText.
     */
    private void noteListeners() {

        // The fontsize preference, passed through C.onlyNumbers, is parsed as an integer and used
        // as a size in scaled pixels.
        noteText.setTextSize(Integer.valueOf(C.onlyNumbers(pref.getString("fontsize", "22"))));

        if (currentFont.length() > 1)
            applyFont(currentFont);

        //save them if user switches tabs
        editor.putString("currentFont", currentFont);
        editor.commit();

        // get window width and height
        size = new Point();
        // Window size kept for the color picker, which sizes its grid cells from the shorter side.
        getWindowManager().getDefaultDisplay().getSize(size);

        setActivityColors();

        // Each view gets its own detector instance, but the timing fields live on the activity, so
        // taps on either view are timed together.
        noteScroll.setOnTouchListener(new myDoubleClickDetector());
        noteText.setOnTouchListener(new myDoubleClickDetector());

        // Selectable text lets a read-only note still be copied; the long click only switches the
        // hint to copy mode and returns false so that selection still starts.
        noteText.setTextIsSelectable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            noteText.cancelDragAndDrop();
        }

        noteText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                noteHint.setText(R.string.edCopyMode);
                return false;
            }
        });

        noteText.addTextChangedListener(new TextWatcher() {
            // For a note without an id and not renamed, the title becomes the text cut to 64
            // characters. While editing with non-empty text it becomes the first line, up to 64
            // characters, with its first letter capitalized: hello, break, world gives Hello. Any
            // edit then sets changes and the back hint.
            public void afterTextChanged(Editable s) {

                if (currentNoteId == 0 && renamed == false) {
                    String temp = noteText.getText().toString();

                    if (temp.length() > 64)
                        noteTitle = temp.substring(0, 64);
                    else
                        noteTitle = temp;

                    if (editing && temp.length() > 0) {

                        //get first line
                        String[] lines = temp.split("\\n");
                        // Text that starts with a line break gives an empty lines[0], so the title
                        // stays the raw text up to 64 characters; text of only line breaks splits
                        // to an empty array and takes the else branch.
                        if (lines.length > 0) {
                            if (lines[0].length() > 0)
                                noteTitle = noteTitle.substring(0, 1).toUpperCase() + lines[0].substring(1, Math.min(lines[0].length(), 64));
                        } else {
                            noteTitle = noteTitle.substring(0, 1).toUpperCase() + noteTitle.substring(1);
                        }

                        setTitle(noteTitle);
                        bar_title.setText("" + noteTitle);
                    } else {
                        setTitle("");
                        bar_title.setText("");
                    }
                }

                changes = true;

                noteHint.setText(R.string.edBack);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // animate hint
        Animation animation = new AlphaAnimation(1.0f, 0.5f); // fade from fully visible to half transparent
        animation.setDuration(3000); // duration - three seconds
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                noteHint.setAlpha(0.5f);
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        });
        // The listener pins the hint at half alpha because the animation alone does not keep its
        // end state.
        noteHint.setAnimation(animation);


    }

    /**
     * Fades the bottom date hint and pins it at alpha 0 when done; the flag is cleared first so
     * later touches skip this.
     */
    private void hideNoteHintBottomVisible() {

        noteHintBottomVisible = false;

        // animate hint
        Animation animation = new AlphaAnimation(0.7f, 0.0f); // fade out to invisible
        animation.setDuration(4000); // duration - four seconds
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                noteHintBottom.setAlpha(0);
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        });
        noteHintBottom.setAnimation(animation);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo contextMenuInfo) {

        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    }

    /**
     * Colors the text, its lines, both hints, the container, the action bar and its title from
     * currentColor, which must be a valid index into each C color array.
     */
    private void setActivityColors() {

        //set colors of all objects
        noteText.setBackgroundColor(C.backgroundColors[currentColor]);
        noteText.setTextColor(C.textColors[currentColor]);
        noteText.setLineColor(C.lineColors[currentColor]);
        // Forces a redraw so that the new line color shows at once.
        noteText.invalidate();

        noteHint.setTextColor(C.lineColors[currentColor]);
        noteHintBottom.setTextColor(C.lineColors[currentColor]);
        noteHint.setBackgroundColor(C.backgroundColors[currentColor]);
        noteHintBottom.setBackgroundColor(C.backgroundColors[currentColor]);
        noteCont.setBackgroundColor(C.backgroundColors[currentColor]);
        getActionBar().setBackgroundDrawable(new ColorDrawable(C.backgroundColors[currentColor]));
        bar_title.setTextColor(C.textColors[currentColor]);
    }

    /**
     * Repaints the swatch menu icon as a square of the current line color, 32 pixels scaled by
     * density, e.g. 96 at 480 dpi. Nothing happens before the menu exists, and createBitmap's
     * IllegalArgumentException on a zero size is caught.
     */
    private void setSwatchColor() {
        try {

            //Set swatch color
            if (swatchItem != null) {

                int size = (int) (32.0 * proportion);
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                bitmap.eraseColor(C.lineColors[currentColor]); //fill the bitmap with some color
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), bitmap);
                swatchItem.setIcon(iconDrawable);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void showColorPicker() {

        onCreateDialog();
    }

    /**
     * Builds the color grid dialog. Cells are one fifth of the shorter screen side, e.g. 216
     * pixels on a 1080 by 1920 screen, and the grid reopens at the position saved when it was last
     * dismissed.
     */
    private void onCreateDialog() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.picker_color,
                findViewById(R.id.layout_root));
        final GridView gridview = layout.findViewById(R.id.gridview);

        Integer currentWidth = 0;

        if (size.x < size.y)
            currentWidth = size.x;
        else
            currentWidth = size.y;

        gridview.setAdapter(new ImageAdapter(this, currentWidth / 5, C.lineColors));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The first 33 colors are always available; higher positions need the upgrade1
                // preference, otherwise the store activity opens with a locked message.
                if (position < 33 || pref.getBoolean("upgrade1", false)) {

                    currentColor = position;

                    // Refers to the activity field dialog, which holds this picker once
                    // builder.create below has run; the rating dialog uses the same field.
                    dialog.dismiss();

                    //Change colors of all components
                    setActivityColors();

                    //set swatch color
                    setSwatchColor();

                    changes = true;

                } else {
                    dialog.dismiss();

                    startActivity(new Intent(context, com.raldatro.store.StoreActivity.class));

                    Toast.makeText(context, getResources().getString(R.string.color_locked), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Use the Builder class for convenient dialog construction
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, null);

        // Create the AlertDialog object
        dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Saves the first visible row and its pixel offset below the top padding so that
                // the next picker scrolls back to the same spot.
                int index = gridview.getFirstVisiblePosition();
                View v = gridview.getChildAt(0);
                int top = (v == null) ? 0 : (v.getTop() - gridview.getPaddingTop());

                editor.putInt("scroll_index_gridview", index);
                editor.putInt("scroll_top_gridview", top);
                editor.commit();
            }
        });
        if (!isFinishing()) {
            dialog.show();

            // setSelection jumps to the saved row and smoothScrollBy then moves by the saved
            // offset over 100 ms.
            gridview.setSelection(pref.getInt("scroll_index_gridview", 0));
            gridview.smoothScrollBy(pref.getInt("scroll_top_gridview", 0), 100);
        }
    }

    /**
     * Detaches the key listener, keeping it in noteKeyListenet, and hides the cursor; with refresh
     * true it also saves the note.
     */
    private void stopEditing(Boolean refresh) {

        editing = false;

        // set the listener to null to make the note read-only
        noteKeyListenet = noteText.getKeyListener();
        noteText.setKeyListener(null);
        noteText.setCursorVisible(false);

        if (refresh) {
            saveNote();
        }
    }

    /**
     * Reattaches the listener kept by the last read-only switch; the touch detector calls this
     * only while editing is false, which happens only after such a switch stored it.
     */
    private void startEditing() {

        editing = true;

        // set keyboard listener
        noteText.setKeyListener(noteKeyListenet);
        noteText.setCursorVisible(true);
    }

    /**
     * Does nothing unless changes is set. A note with id 0 is inserted only if its text is
     * non-empty, taking the current time as its creation stamp and receiving its new id; an
     * existing note is updated and a backup appended.
     */
    private void saveNote() {

        //save new note
        if (changes) {

            currentText = noteText.getText().toString();

            //open connection to database
            db.open();

            try {
                if (currentNoteId == 0) {

                    //store new note
                    if (currentText.length() > 0) {
                        // currentTime becomes the key of this note's backups and of its server
                        // sync.
                        currentTime = C.now();
                        currentNoteId = db.insertNote(noteTitle, currentText, C.now(), currentColor, currentFont, currentTime);
                    }

                    //store existing note
                } else {

                    db.saveNoteByTimeShort(noteTitle, currentText, 1, currentColor,
                            currentFont, currentTime);

                    autoBackupNote(currentTime, currentText);
                }
            } finally {
                // this gets called even if there is an exception somewhere above
                db.close();
            }

            // Both flags reset even when an empty new note was not inserted. The id is then
            // stored, so on the next start onCreate reopens a newly inserted note as an existing
            // one.
            changes = false;
            renamed = false;

            //update and save current state of settings
            editor.putInt("currentNoteId", currentNoteId);
            editor.putBoolean("changes", true);
            editor.apply();

            // Sync and widget refresh run only for a note that has an id.
            if (currentNoteId != 0) {

                //save asynchronously to server
                new saveNoteAsync().execute(currentTime, 0L, 0L);

                //refresh Widgets as well
                new NotesWidgetProvider.refreshWidgetsAsync().execute(context, null, null);
            }
        }
    }

    /**
     * Keeps a JSON array of earlier texts in preferences under the note's creation time. Each
     * entry is an object with one key, the save time in seconds, mapped to the text. A stored
     * string shorter than two characters starts a new array.
     */
    private void autoBackupNote(Long time, String content) {

        String temp = pref.getString("" + time, "");

        try {
            if (temp.length() < 2) {
                JSONArray backups = new JSONArray();
                JSONObject childJSONObject = new JSONObject();
                childJSONObject.put("" + System.currentTimeMillis() / 1000L, content);
                backups.put(childJSONObject);

                pref.edit().putString("" + time, backups.toString()).apply();
            } else {
                JSONArray backups = new JSONArray(temp);
                // length is taken before the append: with ten stored, the eleventh is appended and
                // index 0, the oldest, is removed, leaving ten.
                int length = backups.length();
                JSONObject childJSONObject = new JSONObject();
                childJSONObject.put("" + System.currentTimeMillis() / 1000L, content);
                backups.put(childJSONObject);
                // keep at most ten backups
                if (length > 9)
                    backups.remove(0);

                pref.edit().putString("" + time, backups.toString()).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Backup texts in the same order as the restore picker's labels, so a picker value indexes its
     * text directly.
     */
    String[] dws;

    /**
     * Reads this note's backups, labels each with its save time in the default date format and
     * shows them in a number picker. Restore passes the chosen text to confirmRestore; the delete
     * button passes the chosen index to confirmRestoreTrash. A stored string under five characters
     * counts as no backups.
     */
    private void restoreDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String temp = pref.getString("" + currentTime, "");
        C.log("temp" + temp);
        if (temp.length() < 5) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreNo), Toast.LENGTH_SHORT).show();

        } else {
            try {

                final View view = View.inflate(this, R.layout.picker_restore, null);
                final NumberPicker rp = view.findViewById(R.id.restore_picker);

                JSONArray backups = new JSONArray(temp);
                int length = backups.length();
                String[] nS = new String[length];

                dws = new String[length];

                int i = 0;
                for (int a = 0; a < length; a++) {

                    JSONObject jo_inside = backups.getJSONObject(a);

                    Iterator<String> iterator = jo_inside.keys();
                    while (iterator.hasNext()) {

                        String key = iterator.next();
                        // Keys are seconds, so they are multiplied by 1000 for the formatter; an
                        // object with several keys would leave the last one read in the slot.
                        nS[i] = SimpleDateFormat.getDateTimeInstance().format(Long.valueOf(key) * 1000);
                        dws[i] = jo_inside.getString(key);

                    }

                    i++;
                }

                if (i == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreNo), Toast.LENGTH_SHORT).show();
                } else {
                    rp.setMinValue(0);
                    rp.setMaxValue(length - 1);
                    rp.setDisplayedValues(nS);
                }

                builder.setNegativeButton(R.string.edDelete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        confirmRestoreTrash(rp.getValue());
                    }
                });
                builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        confirmRestore(dws[rp.getValue()]);
                    }
                });

                builder.setView(view);

                if (!isFinishing())
                    builder.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After confirmation, writes the chosen text to the database only if the note's row still
     * exists, then rebuilds the view from currentText either way. No backup is added for the
     * restore itself.
     */
    private void confirmRestore(final String txt) {

        if (!isFinishing())
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.edRevertMsg)
                    .setIcon(R.mipmap.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            //open connection to database
                            db.open();

                            Cursor cursor = null;
                            try {
                                cursor = db.getRecord(currentNoteId);

                                if (cursor.moveToNext()) {
                                    currentText = txt;

                                    db.saveNoteByTimeShort(noteTitle, currentText, 1, currentColor, currentFont, currentTime);
                                }
                            } finally {
                                // this gets called even if there is an exception somewhere above
                                if (cursor != null)
                                    cursor.close();
                                db.close();
                            }

                            refreshNote();
                        }

                    }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * After confirmation, removes the backup at the picker index from the array stored under
     * currentTime and writes the array back; the index matches because the picker lists backups in
     * array order.
     */
    private void confirmRestoreTrash(final int restorePoint) {

        if (!isFinishing())
            new AlertDialog.Builder(this)
                    .setTitle(R.string.edAction)
                    .setMessage(R.string.restoreContTrash)
                    .setIcon(R.mipmap.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            try {

                                String temp = pref.getString("" + currentTime, "");
                                JSONArray backups = new JSONArray(temp);
                                backups.remove(restorePoint);

                                pref.edit().putString("" + currentTime, backups.toString()).apply();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreRemoved), Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                }

            }).show();
    }

    /**
     * Loads the typeface at the given asset path onto the note text and title. Whether sans-serif
     * is used instead depends on currentFont, not on the argument, so callers set currentFont to
     * the same path first. A NullPointerException shows a font error toast.
     */
    private void applyFont(String fontName) {

        try {
            AssetManager assets = context.getAssets();

            if (assets != null) {

                if (currentFont.length() > 1 && assets != null) {

                    Typeface myFont = Typeface.createFromAsset(assets, fontName);
                    noteText.setTypeface(myFont);
                    bar_title.setTypeface(myFont);
                } else {

                    noteText.setTypeface(Typeface.SANS_SERIF);
                    bar_title.setTypeface(Typeface.SANS_SERIF);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();

            Toast.makeText(context, getResources().getString(R.string.font_load_problem), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onResume() {

        //set manually iteration related index to default value
        C.textLinesPrev = -1;

        super.onResume();
    }

    /**
     * Saves pending changes first, then keeps the scroll position and, while editing, the cursor
     * position in TabbedActivity statics for the next open.
     */
    @Override
    protected void onPause() {

        saveNote();

        super.onPause();

        if (noteScroll != null)
            TabbedActivity.lastScroll = noteScroll.getScrollY();

        if (editing) {
            TabbedActivity.lastPosition = noteText.getSelectionStart();
            C.log("POS:" + TabbedActivity.lastPosition);
        }
    }

    /**
     * Opens a dialog prefilled with the current title. OK sets renamed so the text watcher keeps
     * this title, and changes so saveNote writes it; cancel leaves everything as it was.
     */
    private void renameNote() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.edTitle);

        // Set an EditText view to get user input
        input = new EditText(this);
        input.setText(getTitle());
        input.setSelectAllOnFocus(true);
        // The cursor goes to the end; select-all-on-focus then selects the whole title once the
        // field gains focus.
        input.setSelection(input.getText().length());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                renamed = true;
                noteTitle = input.getText().toString();
                setTitle(noteTitle);
                bar_title.setText("" + noteTitle);
                changes = true;
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        if (!isFinishing())
            alert.show();
    }

    /**
     * Inflates the menu and paints its first item as the color swatch. The size falls back to 32
     * when density scaling rounds it to 0, e.g. with a proportion below 1/32, since createBitmap
     * rejects zero.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {

            int size = (int) (32 * proportion);

            if (size == 0) size = 32;

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.note, menu);

            //swatch color
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(C.lineColors[currentColor]); //fill the bitmap with some color
            BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), bitmap);
            menu.getItem(0).setIcon(iconDrawable);

            // Kept static so setSwatchColor can recolor the swatch after a color pick. Until the
            // menu has been created, swatchItem is null and setSwatchColor does nothing.
            swatchItem = menu.getItem(0);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * While editing, back only ends editing and saves, also closing the activity when the pref1
     * option is set. When read-only, back closes the activity and onPause saves anything left.
     */
    @Override
    public void onBackPressed() {

        if (editing) {

            stopEditing(true);

            noteHint.setText(R.string.edTap);

            if (oneAction) {
                finish();
            }
        } else {
            finish();
        }
    }

    //choose font dialog with preview in each font
    public void pickFont() {

        // The adapter gets the index of every path in Fonts.paths, plus currentFont.
        fontList = new ArrayList<Integer>();

        for (int i = 0; i < Fonts.paths.size(); i++)
            fontList.add(i);

        fontDialogView = View.inflate(context, R.layout.picker_font, null);
        fontListView = fontDialogView.findViewById(R.id.listView);
        fontAdapter = new FontAdapter(context, R.layout.row_font, fontList, currentFont);
        fontListView.setAdapter(fontAdapter);

        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The first 14 fonts are free; others need upgrade1. A chosen font is saved to the
                // note's row, the changes preference is set, the view is rebuilt from the current
                // text and a server sync starts.
                if (position < 14 || pref.getBoolean("upgrade1", false)) {

                    currentFont = Fonts.paths.get(position);
                    //open connection to database
                    db.open();

                    try {
                        db.saveFont(currentNoteId, currentFont);
                    } finally {
                        // this gets called even if there is an exception somewhere above
                        db.close();
                    }

                    SharedPreferences.Editor editorx = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editorx.putBoolean("changes", true);
                    editorx.apply();

                    firstDraw = true;

                    //set manually iteration related index to default value
                    C.textLinesPrev = -1;

                    applyFont(Fonts.paths.get(position));

                    // Copied because refreshNote re-inflates the layout and fills the new view
                    // from currentText; edits not yet saved would otherwise be lost.
                    currentText = noteText.getText().toString();

                    refreshNote();

                    Toast.makeText(context, getResources().getString(R.string.applied),
                    Toast.LENGTH_SHORT).show();

                    //sync with server
                    DataBaseAdapter.syncWithServer(currentTime, context);

                } else {
                    Toast.makeText(context, getResources().getString(R.string.font_locked), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, StoreActivity.class));
                }

                if (alertDialog != null) alertDialog.dismiss();
            }
        });

        alertDialog = new AlertDialog.Builder(context)
                .setTitle(getResources().getString(R.string.set13))
                .setView(fontDialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        // A new list and adapter are built on every pickFont call, so both are emptied when the
        // dialog closes.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // release font list items
                fontList.clear();
                fontAdapter.clear();
            }
        });
    }

    /**
     * Handles each menu item and returns true; any unlisted id, such as the home button, finishes
     * the activity and defers to the superclass. Search does nothing here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.search:
                break;
            case R.id.shareNote:
                // Shares the title and text as plain text through the system chooser.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, bar_title.getText().toString());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, noteText.getText().toString());
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                break;
            case R.id.deleteNote:

                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.removeRec)
                            .setIcon(R.mipmap.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    //update and save current state of settings
                                    SharedPreferences.Editor editor3 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                    editor3.putBoolean("changes", true);
                                    editor3.apply();
                                    //open connection to database
                                    db.open();

                                    // mark as removed for category
                                    try {
                                        db.deleteRecord(currentNoteId, true);
                                    } finally {
                                        // this gets called even if there is an exception somewhere above
                                        db.close();
                                    }
                                    // Cleared so that onPause's saveNote does not write the note
                                    // back after it has been marked removed.
                                    changes = false;
                                    finish();
                                }

                            }).setNegativeButton(android.R.string.no, null).show();
                }
                break;
            case R.id.colorPicker:
                showColorPicker();
                break;
            case R.id.settings:
                Intent intent = new Intent(getApplicationContext(), Settings.class);
                startActivity(intent);
                break;
            case R.id.renameNote:
                renameNote();
                break;
            case R.id.fontNote:
                pickFont();
                break;
            case R.id.revertNote:
                restoreDialog();
                break;
            default:
                finish();
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Treats two ACTION_DOWN events between 50 and 500 ms apart as a double tap, provided the
     * scroll view is in the same 100-pixel band as when touching last stopped. A double tap on a
     * read-only note starts editing; while editing it toggles the soft keyboard. Every touch first
     * fades out the bottom date hint.
     */
    public class myDoubleClickDetector implements View.OnTouchListener {
        public boolean onTouch(View v1, MotionEvent ev1) {

            if (noteHintBottomVisible) hideNoteHintBottomVisible();

            if (v1 != null) {

                if (ev1.getAction() == MotionEvent.ACTION_DOWN) {

                    elapsedTime1 = (System.currentTimeMillis() - startTime1);
                    C.log("Scroll" + noteScroll.getScrollY());

                    // A gap over 500 ms starts a new sequence: the time is recorded and the event
                    // passes through. A gap of 50 ms or less neither counts nor resets the time.
                    if (elapsedTime1 > 500) {
                        startTime1 = System.currentTimeMillis();
                        return false;
                    }

                    // Integer division groups scroll values into bands of 100 pixels, e.g. 250 and
                    // 299 both give 2, so a small drift between taps still counts.
                    if ((Math.round(noteTextScrollY / 100) == Math.round(noteScroll.getScrollY() / 100)) && elapsedTime1 > 50) {

                        if (!editing) {

                            startEditing();

                            noteHint.setText(R.string.edType);
                        } else {
                            InputMethodManager imm;
                            C.log("No keyboard?");
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            C.log("Show keyboard");
                            if (imm != null) imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        }

                        // Resets the timer so that a third quick tap is measured from this one;
                        // returning true consumes the event.
                        startTime1 = System.currentTimeMillis();
                        return true;
                    }
                } else if (ev1.getAction() == MotionEvent.ACTION_UP) {

                    // Each lift cancels the pending capture and reposts it, so noteTextScrollY
                    // records the position 300 ms after the last lift.
                    handler.removeCallbacks(scrollUp);
                    handler.postDelayed(scrollUp, 300);
                }
            }

            return false;
        }
    }

    /**
     * Created on the main thread with the activity, so scrollUp runs on the UI thread.
     */
    Handler handler = new Handler();

    final Runnable scrollUp = new Runnable() {
        @Override
        public void run() {
            noteTextScrollY = noteScroll.getScrollY();
            C.log("Scroll UP" + noteScroll.getScrollY());
        }
    };

    /**
     * Runs DataBaseAdapter.syncWithServer in the background for the note's creation time, then
     * posts a saved toast on the UI thread. It reads currentTime when it runs, not when it was
     * started.
     */
    private class saveNoteAsync extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... ts) {

            DataBaseAdapter.syncWithServer(currentTime, context);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edSaved),
                            Toast.LENGTH_SHORT).show();
                }
            });

            return true;
        }
    }
}
