/*
 * Drives a home-screen widget that starts and stops recording through RecorderService and shows
 * the elapsed time. Taps on the widget come back to this receiver as broadcasts carrying a
 * "serviceType" code: a record tap starts the service, and a tap on the time text is passed on as
 * the stop broadcast. Other parts of the app send the public codes to switch the widget between
 * its record button and its running time. Each such update rebuilds the layout and reattaches both
 * taps through clickable.
 */
package com.TaldeLio.simple_voice_recorder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.TaldeLio.simple_voice_recorder.R;

public class RecorderWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the broadcast sent when the time text is tapped.
     */
    public static final String Broadcast_BUTTON_STOP_CLICKED = "com.TaldeLio.simple_voice_recorder.Widget.RecorderWidgetProvider.onStopClicked";
    /**
     * Codes 1 and 2 are set only by this widget's own tap intents, while 3 to 5 are public for
     * whoever reports the recorder's state. Extras with no serviceType read as 0, which matches
     * none of them.
     */
    private static final int START_SERVICE_RECORDER = 1;
    private static final int STOP_SERVICE_RECORDER = 2;
    public static final int SERVICE_RECORDER_STARTED = 3;
    public static final int SERVICE_RECORDER_STOPPED = 4;
    public static final int SERVICE_RECORDER_CURR_TIME = 5;

    /**
     * Replaced by a freshly inflated layout before every update, so no text or visibility from an
     * earlier update carries over.
     */
    private RemoteViews views;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        views = new RemoteViews(context.getPackageName(), R.layout.recorder_widget);

        // Instruct the widget manager to update the widget
        try {
            appWidgetManager.updateAppWidget(appWidgetIds, clickable(context, views));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the record and stop taps on views. Every update carries them, since a launcher may build
     * the widget from its latest update alone.
     */
    private RemoteViews clickable(Context context, RemoteViews views) {
        // Both tap intents share request code 111 but differ in action. Extras are not compared
        // when PendingIntents are matched, so the actions are what keep the two apart; with equal
        // actions both taps would send whichever extras were registered first.
        Intent intentClick = new Intent(context, RecorderWidgetProvider.class);
        intentClick.putExtra("serviceType", START_SERVICE_RECORDER);
        intentClick.setAction("creatingServiceRecorder");
        PendingIntent pendingIntentRecorderStart = PendingIntent.getBroadcast(context, 111, intentClick, 0);

        Intent intentStop = new Intent(context, RecorderWidgetProvider.class);
        intentStop.setAction("stoppingServiceRecorder");
        intentStop.putExtra("serviceType", STOP_SERVICE_RECORDER);
        PendingIntent pendingIntentRecorderStop = PendingIntent.getBroadcast(context, 111, intentStop, 0);

        // The time text doubles as the stop button while recording.
        views.setOnClickPendingIntent(R.id.recorderWidgetButton, pendingIntentRecorderStart);
        views.setOnClickPendingIntent(R.id.recorderWidgetTextTime, pendingIntentRecorderStop);
        return views;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still handles standard widget broadcasts such as updates; those carry no
        // serviceType and fall through every branch below.
        super.onReceive(context, intent);
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            int serviceType = bundle.getInt("serviceType", 0);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            // Every placed instance of this widget gets the same views.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, RecorderWidgetProvider.class));

                if (serviceType == SERVICE_RECORDER_CURR_TIME) {
                    views = new RemoteViews(context.getPackageName(), R.layout.recorder_widget);

                    views.setTextViewText(R.id.recorderWidgetTextTime, bundle.getString("recordTime", "0:00"));
                    // The tick comes only while recording, so it shows the recording state too.
                    views.setViewVisibility(R.id.recorderWidgetButton, View.GONE);
                    views.setViewVisibility(R.id.recorderWidgetTextTime, View.VISIBLE);

                    // Instruct the widget manager to update the widget
                    try {
                        appWidgetManager.updateAppWidget(appWidgetIds, clickable(context, views));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                } else if (serviceType == START_SERVICE_RECORDER) {
                    Intent serviceIntent = new Intent(context, RecorderService.class);
                    // From Android O a background start must use startForegroundService, and the
                    // service must then call startForeground promptly or the system raises an
                    // error.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.getApplicationContext().startService(serviceIntent);
                    }

                } else if (serviceType == STOP_SERVICE_RECORDER) {
                    // The widget does not stop the recording itself; it announces the tap with
                    // this action and leaves the stop to whatever receives it.
                    Intent broadcastIntent = new Intent(Broadcast_BUTTON_STOP_CLICKED);
                    context.getApplicationContext().sendBroadcast(broadcastIntent);
                } else if (serviceType == SERVICE_RECORDER_STARTED) {
                    // The time text is made visible but its text is not set, so it shows the
                    // layout's own text until the first time tick.
                    views = new RemoteViews(context.getPackageName(), R.layout.recorder_widget);

                    views.setViewVisibility(R.id.recorderWidgetButton, View.GONE);
                    views.setViewVisibility(R.id.recorderWidgetTextTime, View.VISIBLE);

                    // Instruct the widget manager to update the widget
                    try {
                        appWidgetManager.updateAppWidget(appWidgetIds, clickable(context, views));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else if (serviceType == SERVICE_RECORDER_STOPPED) {
                    try {
                        // The service is stopped before the widget goes back to its record button.
                        context.getApplicationContext().stopService(new Intent(context, RecorderService.class));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                    views = new RemoteViews(context.getPackageName(), R.layout.recorder_widget);

                    views.setViewVisibility(R.id.recorderWidgetButton, View.VISIBLE);
                    views.setViewVisibility(R.id.recorderWidgetTextTime, View.GONE);

                    // Instruct the widget manager to update the widget
                    try {
                        appWidgetManager.updateAppWidget(appWidgetIds, clickable(context, views));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        try {
            // Removing any one instance stops the recorder service, even if other instances of the
            // widget remain.
            context.getApplicationContext().stopService(new Intent(context, RecorderService.class));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

}
