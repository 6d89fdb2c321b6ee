/*
 * Drives a home-screen widget that pages through notes whose times are stored, comma-separated, in
 * the "timeIds" preference, keeping each widget's position under "widget_<id>". A button tap
 * arrives as a broadcast whose action carries the widget id as a suffix. onReceive passes it to
 * refreshViews, which moves the position, loads the note through DataBaseAdapter and pushes title,
 * colours and a list adapter through pushWidgetUpdate. System update and enable broadcasts first
 * reach onUpdate or onEnabled through super.onReceive, which bind the four buttons;
 * refreshWidgetsIntentAsync then redraws every widget on a worker thread. The two AsyncTasks share
 * lastRefresh, so a refresh started within one second of the last one is skipped.
 */
package com.raldatro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.C;
import com.raldatro.notes.NoteActivity;
import com.raldatro.notes.R;
import com.raldatro.notes.TabbedActivity;

public class NotesWidgetProvider extends AppWidgetProvider
{
    /**
     * Action of the refreshWidgetsAsync broadcast; it contains underscores, so refreshViews cuts
     * it to "ACTION", which matches no button and only redraws.
     */
    public static final String ACTION_REFRESH_SERVICE = "ACTION_REFRESH_SERVICE";
    /**
     * Button actions get "_" plus the widget id appended and are cut back at the first underscore
     * in refreshViews, so none of them may contain an underscore.
     */
    private static final String ACTION_PREVIOUS = "myOnonUpdateClickTag1";
    private static final String ACTION_NEXT = "myOnClickTag2";
    private static final String ACTION_EDIT = "myOnClickTag3";
    private static final String ACTION_OPEN_APP = "myOnClickTag4";
    /**
     * Body and text colour of the note drawn last; static and shared by all widgets, so each
     * redraw overwrites them.
     */
    public static String desc = "";
    /**
     * Id of the widget pushed most recently.
     */
    public static int mAppWidgetId = 0;
    /**
     * Working copy of the position being drawn; the stored value lives in the "widget_<id>"
     * preference.
     */
    public static int clickCount = 0;
    /**
     * Milliseconds of the last refresh step, read and written by both AsyncTasks for their
     * one-second throttle.
     */
    private static Long lastRefresh = 0L;
    public static int descColor = 0;

    /**
     * Only binds buttons; note content is filled by the refreshWidgetsIntentAsync that onReceive
     * starts for the same broadcast.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){

        bindRemoteViews(context);

        C.log("onUpdate");
    }

    @Override
    public void onEnabled(Context context){

        bindRemoteViews(context);

        C.log("onEnabled");

    }

    @Override
    public void onDisabled(Context context){
    }

    /**
     * Gives every widget of this provider a fresh RemoteViews holding only the four button
     * intents. The ids come from AppWidgetManager, so the ids passed to onUpdate are not used.
     */
    private void bindRemoteViews(Context context){

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, NotesWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        //loop through multiple widgets
        for (int widgetId : allWidgetIds){

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            //register buttons
            remoteViews.setOnClickPendingIntent(R.id.sync_button_left, getPendingSelfIntent(context, ACTION_PREVIOUS + "_" + widgetId, widgetId));
            remoteViews.setOnClickPendingIntent(R.id.sync_button_right, getPendingSelfIntent(context, ACTION_NEXT + "_" + widgetId, widgetId));
            remoteViews.setOnClickPendingIntent(R.id.edit_button_right, getPendingSelfIntent(context, ACTION_EDIT + "_" + widgetId, widgetId));
            remoteViews.setOnClickPendingIntent(R.id.sync_button_center, getPendingSelfIntent(context, ACTION_OPEN_APP + "_" + widgetId, widgetId));

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Builds a broadcast back to this provider. Every call uses request code 0, and PendingIntents
     * that differ only in extras count as the same one, so FLAG_UPDATE_CURRENT would overwrite the
     * widget id. The id suffix on the action keeps each button of each widget distinct.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, Integer widgetId){

        Intent intent = new Intent(context, getClass());
        intent.putExtra("appWidgetId", widgetId);
        intent.setAction(action);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pushes the prepared views for widget aID, sets the tap template for the list rows and asks
     * the list to reload.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews views, int aID) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // a tap on the note's text does what the edit button of this widget does
        Intent intent = new Intent(context, NotesWidgetProvider.class);
        intent.putExtra("appWidgetId", aID);
        intent.setAction(ACTION_EDIT + "_" + aID);
        views.setPendingIntentTemplate(R.id.noteScroll, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        mAppWidgetId = aID;
        manager.updateAppWidget(aID, views);

        // Triggers onDataSetChanged on the list's factory so the new note body is read.
        manager.notifyAppWidgetViewDataChanged(aID, R.id.noteScroll);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        String actionIntent = intent.getAction();

        // An intent without an action is ignored once the base class has handled it.
        if (actionIntent == null) return;

        C.log("actionIntent " + actionIntent);

        // The task reads only the first element.
        Context[] context2 = new Context[]{context, null, null};

        switch(actionIntent){
            case "android.appwidget.action.APPWIDGET_UPDATE":
                new refreshWidgetsIntentAsync(intent).execute(context2);
                break;
            case "android.appwidget.action.APPWIDGET_ENABLED":
                new refreshWidgetsIntentAsync(intent).execute(context2);
                break;
            default:
                // Button taps and ACTION_REFRESH_SERVICE land here; passing id 0 makes
                // refreshViews read the widget id from the "appWidgetId" extra.
                refreshViews(context, intent,0);
        }
    }

    /**
     * Handles one widget. It resolves the widget id, moves the stored position for the previous
     * and next buttons, redraws the note at that position and, for the edit action, opens
     * NoteActivity. It runs on the main thread from onReceive and on a worker thread from
     * refreshWidgetsIntentAsync.
     */
    private static void refreshViews(Context context, Intent appIntent, int id) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        String action = appIntent.getAction();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String timeIds = pref.getString("timeIds","");

        // An empty "timeIds" still splits into one empty element, so the length checks below pass;
        // parsing it then throws, the catch logs it and nothing is redrawn.
        String[] timeToArray = timeIds.split(",");

        // A nonzero id from the caller wins over the extra; getInt returns 0 when the extra is
        // missing.
        if(appIntent.getExtras() != null && id == 0) id = appIntent.getExtras().getInt("appWidgetId");

        if(action == null || id == 0) return ;

        clickCount = pref.getInt("widget_"+id,0);
        // the list may have shrunk since this widget stored its place
        if (clickCount >= timeToArray.length) clickCount = 0;

        // Removes the id suffix: "myOnClickTag2_17" becomes "myOnClickTag2". The system update
        // action becomes "android.appwidget.action.APPWIDGET", which matches no branch, so it only
        // redraws at the stored position.
        if(action.contains("_")) action = action.split("_")[0];

        C.log("intent:"+id);

        // Paging wraps: with three times, previous from 0 goes to 2 and next from 2 goes to 0.
        if( ACTION_PREVIOUS.equals(action) ){
            clickCount = clickCount - 1;
            if(clickCount < 0 ) clickCount = timeToArray.length - 1;
            C.log("AButton1");
        } else if( ACTION_NEXT.equals(action) ){
            clickCount = clickCount + 1;
            if( clickCount >= timeToArray.length) clickCount = 0;
            C.log("AButton2");
        } else if( ACTION_OPEN_APP.equals(action) ){
            // Opening the app still falls through to the redraw below.
            Intent i = new Intent(context, TabbedActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }

        // Saved for every action, including plain redraws, so the clamp above is stored too.
        pref.edit().putInt("widget_"+id,clickCount).apply();

        int currentNoteId = 0;

        if( timeToArray.length > 0 ){

            try
            {
                DataBaseAdapter m_dataBaseAdapter = new DataBaseAdapter(context);

                m_dataBaseAdapter.open();

                // A note is found by its stored time; if no row matches, nothing is pushed and the
                // widget keeps its previous content.
                Cursor cursor = m_dataBaseAdapter.getRecordByTime( Long.valueOf(timeToArray[clickCount]) );

                Intent in = null;

                if( cursor.moveToFirst() ) {

                    // Each matching row redraws the whole widget; with several rows, the last one
                    // pushed is what stays.
                    do{

                        in = new Intent(context, AppWidgetService.class);
                        currentNoteId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String bt = cursor.getString(cursor.getColumnIndexOrThrow("bt"));
                        String ht = cursor.getString(cursor.getColumnIndexOrThrow("ht"));
                        // data2 serves as the index into C.backgroundColors and C.textColors.
                        int color = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));

                        // The "trans_widget" preference replaces the note colours with a fixed
                        // background and white text on the title and every button.
                        if (pref.getBoolean("trans_widget", false)) {

                            remoteViews.setInt(R.id.widgetContainer, "setBackgroundColor", 570425344);


                            remoteViews.setTextViewText(R.id.title, ht);
                            remoteViews.setTextColor(R.id.title, Color.WHITE);
                            remoteViews.setTextColor(R.id.edit_button_right, Color.WHITE);
                            remoteViews.setTextColor(R.id.sync_button_left, Color.WHITE);
                            remoteViews.setTextColor(R.id.sync_button_right, Color.WHITE);
                            remoteViews.setTextColor(R.id.sync_button_center, Color.WHITE);

                            in.putExtra("descColor", Color.WHITE);
                            descColor =  Color.WHITE;

                        } else {

                            remoteViews.setInt(R.id.widgetContainer, "setBackgroundColor", C.backgroundColors[color]);

                            remoteViews.setTextViewText(R.id.title, ht);
                            remoteViews.setTextColor(R.id.title, C.textColors[color]);
                            remoteViews.setTextColor(R.id.edit_button_right, C.textColors[color]);
                            remoteViews.setTextColor(R.id.sync_button_left, C.textColors[color]);
                            remoteViews.setTextColor(R.id.sync_button_right, C.textColors[color]);
                            remoteViews.setTextColor(R.id.sync_button_center, C.textColors[color]);

                            in.putExtra("descColor", C.textColors[color]);
                            descColor =  C.textColors[color];
                        }

                        desc = bt;

                        in.putExtra("appWidgetId", id);
                        // A per-widget action keeps the adapter intents of different widgets
                        // apart, since intents differing only in extras compare equal and would
                        // share one list factory.
                        in.setAction(id + "");
                        in.putExtra("desc", bt);

                        remoteViews.setRemoteAdapter(R.id.noteScroll, in);

                        pushWidgetUpdate(context.getApplicationContext(), remoteViews, id);

                    } while( cursor.moveToNext() );
                }
                cursor.close();


                m_dataBaseAdapter.close();

            } catch(Exception ex){
                // Failures such as an unparsable time or a database error are only logged, and the
                // widget stays as it was.
                C.log("" + ex);
            }
        }

        if( ACTION_EDIT.equals(action) && timeToArray.length > 0 ) {   // edit button opens the current note

            C.log("Button3"+currentNoteId);

            // The note id is passed on through preferences before NoteActivity starts; it stays 0
            // when no row was loaded.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("currentNoteId", currentNoteId);
            editor.putBoolean("repeat", false);
            editor.apply();

            Intent intent2 = new Intent(context, NoteActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent2);
        }
    }

    /**
     * Redraws all widgets by sending each one an ACTION_REFRESH_SERVICE broadcast, 100 ms apart,
     * which onReceive routes to refreshViews on the main thread. It returns false without work
     * when less than a second has passed since lastRefresh, and true otherwise, even after an
     * interruption.
     */
    public static class refreshWidgetsAsync extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params){

            try {

                if( (System.currentTimeMillis() - lastRefresh) < 1000 ) return false;

                lastRefresh = System.currentTimeMillis();

                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                Thread.sleep(100);

                C.log("ID:refreshWidgetsAsync");

                AppWidgetManager manager = AppWidgetManager.getInstance(params[0]);

                int[] allWidgetIds = manager.getAppWidgetIds(new ComponentName(params[0], NotesWidgetProvider.class));

                for (int widgetId : allWidgetIds) {

                    Thread.sleep(100);

                    Intent intent = new Intent(params[0], NotesWidgetProvider.class);
                    intent.setAction(ACTION_REFRESH_SERVICE);
                    intent.putExtra("appWidgetId", widgetId);
                    params[0].sendBroadcast(intent);

                    // Stamping after each widget keeps the one-second window open until the last
                    // broadcast is sent, so a refresh requested during the loop is skipped.
                    lastRefresh = System.currentTimeMillis();
                }

            }catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;

        }
    }

    /**
     * Same throttle and pacing as refreshWidgetsAsync, but it calls refreshViews directly on the
     * worker thread with the system intent and each widget id. The constructor is private, so only
     * this provider creates it.
     */
    public static class refreshWidgetsIntentAsync extends AsyncTask<Context, Void, Boolean> {
        Intent intent;
        private refreshWidgetsIntentAsync(Intent intent){
            this.intent = intent;
        }

        @Override
        protected Boolean doInBackground(Context... params){

            try {

                if( (System.currentTimeMillis() - lastRefresh) < 1000 ) return false;

                lastRefresh = System.currentTimeMillis();

                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                Thread.sleep(100);

                C.log("ID:refreshWidgetsIntentAsync");

                AppWidgetManager manager = AppWidgetManager.getInstance(params[0]);

                int[] allWidgetIds = manager.getAppWidgetIds(new ComponentName(params[0], NotesWidgetProvider.class));

                for (int widgetId : allWidgetIds) {

                    Thread.sleep(100);

                    // The id is passed in because the system broadcast has no single "appWidgetId"
                    // extra for refreshViews to read.
                    refreshViews(params[0], intent, widgetId);

                    lastRefresh = System.currentTimeMillis();
                }

            }catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;

        }
    }

}
