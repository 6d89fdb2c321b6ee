package com.raldatro.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.raldatro.notes.R;

/**
 * The widget's note list: one row with the text of the note shown, in its colour, both taken from
 * the intent that NotesWidgetProvider.refreshViews builds.
 */
public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final Intent intent;

    public WidgetListFactory(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void onCreate() {
    }

    public void onDataSetChanged() {
    }

    public void onDestroy() {
    }

    public int getCount() {
        return 1;
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        row.setTextViewText(R.id.desc, intent.getStringExtra("desc"));
        row.setTextColor(R.id.desc, intent.getIntExtra("descColor", Color.BLACK));
        // a tap fires the list's template: the widget's edit action
        row.setOnClickFillInIntent(R.id.desc, new Intent());
        return row;
    }

    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }
}
