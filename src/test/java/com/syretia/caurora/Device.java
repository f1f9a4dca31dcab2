package com.syretia.caurora;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import android.widget.RemoteViews;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** What a device does for the app and Robolectric leaves out, for the start and the tests. */
final class Device {
    private Device() {}

    /** Lets the main looper and the app's background work run for about that long. */
    static void settle(int millis) throws InterruptedException {
        for (int waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * From Android 13 on, the system applies the locales an app chooses: it changes the app's
     * configuration and recreates its activity.
     */
    static void applyAppLocales(ActivityController<?> controller) {
        Locale chosen = AppCompatDelegate.getApplicationLocales().get(0);
        Locale wanted = chosen != null ? chosen : Locale.US;
        if (wanted.equals(controller.get().getResources().getConfiguration().getLocales().get(0))) return;
        RuntimeEnvironment.setQualifiers("+" + wanted.getLanguage()
                + (wanted.getCountry().isEmpty() ? "" : "-r" + wanted.getCountry()));
        controller.recreate();
    }

    /** The download manager's requests, oldest first (Robolectric counts from 0 or 1). */
    static List<DownloadManager.Request> downloads(Context context) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        List<DownloadManager.Request> requests = new ArrayList<>();
        for (long id = 0; id <= manager.getRequestCount(); id++) {
            if (manager.getRequest(id) != null) requests.add(manager.getRequest(id));
        }
        return requests;
    }

    /** The shown views under root, in drawing order. */
    static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(shown(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    /** The shown bottom navigation, where a tap looks first; the screen if there is none. */
    static View tabs(View screen) {
        return shown(screen).stream().filter(view -> view instanceof BottomNavigationView).findFirst().orElse(screen);
    }

    /** What a person reads on the view: its text, else its content description. */
    static String label(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.length() > 0) return text.toString();
        return view.getContentDescription() != null ? view.getContentDescription().toString() : null;
    }

    /** The first shown view that reads text, or its nearest clickable parent; null if none. */
    static View find(String text, View... roots) {
        for (View root : roots) {
            for (View view : shown(root)) {
                if (!text.equals(label(view))) continue;
                while (!view.isClickable() && !view.isLongClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        return null;
    }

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

    /** The launcher shows partial updates of a widget too, once it has had a full one. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        private final Set<Integer> full = new HashSet<>();

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            full.add(appWidgetId);
            super.updateAppWidget(appWidgetId, views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            if (full.contains(appWidgetId)) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }
}
