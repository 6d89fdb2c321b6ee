/*
 * Supplies the widget's scrolling note list by handing each bind intent to a new
 * WidgetListFactory.
 */
package com.raldatro.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AppWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(this.getApplicationContext(), intent);
    }
}
