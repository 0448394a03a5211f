/*
 * Draws each home-screen widget instance with the count stored as text under "dw_widget_blocks" in
 * the CapacitorStorage preferences. A Russian noun form is picked to agree with the count, and
 * tapping opens MainActivity. Every widget id gets identical views.
 */
package com.dalterel.rhythm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class DeepWorkWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String countStr = prefs.getString("dw_widget_blocks", "0");
        int count = 0;
        try {
            // Text that cannot be parsed leaves the count at 0.
            count = Integer.parseInt(countStr);
        } catch (Exception e) {}

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setTextViewText(R.id.widget_blocks, String.valueOf(count));
            
            String suffix;
            int lastDigit = count % 10;
            int lastTwoDigits = count % 100;
            
            // The 11–19 range is tested first so that teens take the last form. For example, 112
            // gives a last-two value of 12 and takes the first branch, 21 ends in 1 and takes the
            // second, and 23 takes the third. A negative count gives negative remainders and lands
            // in the else branch.
            if (lastTwoDigits >= 11 && lastTwoDigits <= 19) {
                suffix = "погружений";
            } else if (lastDigit == 1) {
                suffix = "погружение";
            } else if (lastDigit >= 2 && lastDigit <= 4) {
                suffix = "погружения";
            } else {
                suffix = "погружений";
            }
            
            views.setTextViewText(R.id.widget_label, suffix + " сегодня");
            
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // The number and the label share one PendingIntent, so tapping either one opens the
            // app.
            views.setOnClickPendingIntent(R.id.widget_blocks, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_label, pendingIntent);
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
