package com.bratalor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bratalor.R;
import com.bratalor.activities.HomeActivity;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A single RemoteViews instance is pushed to every instance of this widget.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_main);

        /*Creating intent which will, on click, open quick connect*/
        Intent connectIntent = new Intent(context, HomeActivity.class);
        // These flags are set only on the connect intent. They bring an existing HomeActivity to
        // the front instead of stacking a new one.
        connectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Both PendingIntents use request code 0 and the same component, so only their actions
        // keep them distinct. With equal actions, FLAG_UPDATE_CURRENT would make both buttons fire
        // one intent.
        connectIntent.setAction(HomeActivity.SHORTCUT_CONNECT);
        // Creating pending intent that starts the activity on a button click
        PendingIntent connectWidgetPending = PendingIntent
                .getActivity(context, 0, connectIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        /*Creating intent which will, on click, open disconnect*/
        Intent disconnectIntent = new Intent(context, HomeActivity.class);
        disconnectIntent.setAction(HomeActivity.SHORTCUT_DISCONNECT);
        // Creating pending intent that starts the activity on a button click
        PendingIntent disconnectWidgetPending = PendingIntent
                .getActivity(context, 0, disconnectIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // Attaching the OnClickListener, as well as the intent to the buttons in the widget
        remoteViews.setOnClickPendingIntent(R.id.btnWidgetConnct,
                connectWidgetPending);
        remoteViews.setOnClickPendingIntent(R.id.btnWidgetDisconnect,
                disconnectWidgetPending);
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager
                .updateAppWidget(new ComponentName(context, AppWidget.class),
                        remoteViews);
    }
}
