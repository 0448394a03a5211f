/*
 * Places DeepWorkWidget as a launcher would and reads the views it renders: the count the web app
 * stored under dw_widget_blocks, and a Russian label that agrees with that count in number.
 * placeWidget resets the storage file and finds the layout through the manifest's provider
 * metadata instead of naming it. It then creates the widget through Robolectric's widget manager,
 * which builds the views the provider renders.
 */
package com.dalterel.rhythm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DeepWorkWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores the web app's count (none for null), then places the widget as the launcher does, with
     * the layout that the manifest's widget info names.
     */
    private View placeWidget(String blocks) throws Exception {
        // clear() comes first so a value left by an earlier placement cannot show through in the
        // null case.
        SharedPreferences.Editor storage = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().clear();
        if (blocks != null) storage.putString("dw_widget_blocks", blocks);
        storage.commit();
        // The provider's meta-data entry points to its widget-info XML resource.
        int info = app.getPackageManager()
            .getReceiverInfo(new ComponentName(app, DeepWorkWidget.class), PackageManager.GET_META_DATA)
            .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(info);
        while (!"appwidget-provider".equals(parser.getName())) parser.next();
        int layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        return widgets.getViewFor(widgets.createWidget(DeepWorkWidget.class, layout));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTodaysCountAndOpensTheApp() throws Exception {
        View widget = placeWidget("3");

        assertEquals("3", text(widget, R.id.widget_blocks));
        assertEquals("погружения сегодня", text(widget, R.id.widget_label));
        // Clicking the label opens MainActivity, which the application shadow records as the next
        // started activity.
        widget.findViewById(R.id.widget_label).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void pluralFormsAndValuesThatAreNotACount() throws Exception {
        // The columns are the stored value, the count shown and the label word. 1 and 21 take the
        // singular form, and 5 and 11 the plural one. A value that is not a number, or no value at
        // all, shows 0 with the plural form.
        String[][] cases = {
            {"1", "1", "погружение"}, {"5", "5", "погружений"}, {"11", "11", "погружений"},
            {"21", "21", "погружение"}, {"many", "0", "погружений"}, {null, "0", "погружений"},
        };
        for (String[] c : cases) {
            View widget = placeWidget(c[0]);
            assertEquals(c[1], text(widget, R.id.widget_blocks));
            assertEquals(c[2] + " сегодня", text(widget, R.id.widget_label));
        }
    }
}
