/*
 * Binds the small widget to the shared provider logic by supplying its type and its own
 * time-update action, and offers a static call that asks it to refresh.
 */
package com.rentebex.world;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.rentebex.world.widget.WidgetProviderExt;
import com.rentebex.world.widget.WidgetUpdateIntentService;

/**
 * Provider for widget type 0, the small widget: WidgetProviderExt's behaviour with its own type
 * and minute time-update action.
 */
public class WidgetProvider extends WidgetProviderExt {

    /**
     * An action string of this provider's own, handed out by getTimeUpdateAction.
     */
    public final static String WIDGET_TIME_UPDATE = "com.rentebex.APPWIDGET_TIME_UPDATE";

    /**
     * Sends an explicit update broadcast addressed to this provider class only.
     */
    public static void WidgetUpdate(Context context) {
        Intent updateIntent = new Intent(context, WidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(updateIntent);
    }

    @Override
    protected int getWidgetType() {
        return WidgetUpdateIntentService.WIDGET_TYPE0;
    }

    @Override
    protected String getTimeUpdateAction() {
        return WIDGET_TIME_UPDATE;
    }

}
