package com.syretia.caurora;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What a device does for the app and Robolectric leaves out, for the start and the tests. */
final class Device {
    private Device() {}

    /**
     * On a device a receiver always runs inside a broadcast; Robolectric's createWidget calls
     * the provider's onReceive directly, without the broadcast's pending result.
     */
    @Implements(BroadcastReceiver.class)
    public static class Receiver extends ShadowBroadcastReceiver {
        @Implementation
        @Override
        protected BroadcastReceiver.PendingResult goAsync() {
            BroadcastReceiver.PendingResult result = super.goAsync();
            return result != null ? result : ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class,
                    "create", ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                    ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false));
        }
    }

    /** The launcher shows partial updates of a widget too. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }
}
