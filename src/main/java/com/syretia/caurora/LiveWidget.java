package com.syretia.caurora;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
 * Homescreen-Widget: das jeweils aktuelle Kamerabild mit Zeitstempel und
 * einem Knopf zum Neuladen.
 */
public final class LiveWidget extends AppWidgetProvider {

    /** Aktion, die ein Tippen auf «neu laden» auslöst. */
    static final String AKTION_NEU = "com.syretia.caurora.widget.NEU";

    /** Zielbreite, auf die das Kamerabild beim Dekodieren verkleinert wird. */
    private static final int ZIEL_BREITE = 720;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager awm, int[] ids) {
        // The system asks for the whole views here; partial updates are ignored until a widget
        // has had a full one, so the click targets are set in full first.
        awm.updateAppWidget(ids, basis(ctx.getApplicationContext()));
        // goAsync keeps the broadcast alive after return until the background thread calls finish.
        laden(ctx, awm, ids, goAsync());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still dispatches the standard widget broadcasts to onUpdate; only the
        // custom action is handled here.
        super.onReceive(context, intent);
        // "neu laden" -- laedt sofort frisch.
        if (AKTION_NEU.equals(intent.getAction())) {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            int[] ids = awm.getAppWidgetIds(new ComponentName(context, LiveWidget.class));
            // With no widget placed, nothing is loaded and goAsync is never called.
            if (ids.length > 0) laden(context, awm, ids, goAsync());
        }
    }

    /**
     * Zeigt zuerst «lädt», holt dann das Bild im Hintergrund (zwei Versuche)
     * und setzt Bild und Stand oder den Offline-Hinweis.
     */
    private static void laden(Context ctx, AppWidgetManager awm, int[] ids,
                              BroadcastReceiver.PendingResult verheissung) {
        // The application context is used because the thread outlives this receiver call.
        Context app = ctx.getApplicationContext();
        for (int id : ids) {
            RemoteViews views = basis(app);
            views.setTextViewText(R.id.widget_text, app.getString(R.string.widget_laedt));
            // A partial update shows the loading text without clearing the last image.
            awm.partiallyUpdateAppWidget(id, views);
        }
        new Thread(() -> {
            try {
                // Timestamp gegen Caches.
                Bitmap bild = holen("https://cam.example/image/current.jpg?t=" + System.currentTimeMillis());
                if (bild == null) {
                    // Einmal warten und erneut versuchen.
                    try { Thread.sleep(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    bild = holen("https://cam.example/image/current.jpg?t=" + System.currentTimeMillis());
                }
                for (int id : ids) {
                    RemoteViews views = basis(app);
                    if (bild != null) {
                        views.setImageViewBitmap(R.id.widget_bild, bild);
                        views.setTextViewText(R.id.widget_text, app.getString(R.string.widget_stand,
                                DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())));
                        // On success the full view is replaced, click targets included; on failure
                        // a partial update keeps the previous image.
                        awm.updateAppWidget(id, views);
                    } else {
                        views.setTextViewText(R.id.widget_text, app.getString(R.string.widget_offline));
                        awm.partiallyUpdateAppWidget(id, views);
                    }
                }
            } finally {
                // In finally so the pending broadcast is always released, even on an exception.
                verheissung.finish();
            }
        }, "LiveWidget").start();
    }

    /** Grundgerüst mit den beiden Klickzielen. */
    private static RemoteViews basis(Context app) {
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_live);
        // Tippen aufs Bild oeffnet die App.
        Intent oeffnen = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Distinct request codes 0 and 1 keep the two PendingIntents apart; newer Android versions
        // require an explicit mutability flag.
        PendingIntent tippOffen = PendingIntent.getActivity(app, 0, oeffnen, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_bild, tippOffen);
        // "neu laden" holt nur das Bild frisch, ohne die App zu oeffnen.
        Intent neu = new Intent(app, LiveWidget.class).setAction(AKTION_NEU);
        views.setOnClickPendingIntent(R.id.widget_neu, PendingIntent.getBroadcast(app, 1, neu, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /** Das Kamerabild verkleinert dekodiert; {@code null} bei Netz- oder HTTP-Fehler. */
    static Bitmap holen(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("LiveWidget", "HTTP " + code + " fuer " + url);
                return null;
            }
            byte[] daten;
            try (InputStream in = conn.getInputStream();
                    ByteArrayOutputStream aus = new ByteArrayOutputStream()) {
                byte[] puffer = new byte[16_384];
                for (int n; (n = in.read(puffer)) > 0; ) aus.write(puffer, 0, n);
                daten = aus.toByteArray();
            }
            // Erst nur die Abmessungen lesen, dann mit einer Zweierpotenz als inSampleSize dekodieren.
            BitmapFactory.Options kopf = new BitmapFactory.Options();
            kopf.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(daten, 0, daten.length, kopf);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Example: 2560 px wide gives 2560 / 720 = 3, rounded down to the power of two 2, so
            // 1280 px is decoded. Below 720 px, or when the bounds pass could not read a width,
            // the size stays 1.
            opt.inSampleSize = Math.max(1, Integer.highestOneBit(
                    Math.max(1, kopf.outWidth / ZIEL_BREITE)));
            // No alpha, two bytes per pixel instead of four.
            opt.inPreferredConfig = Bitmap.Config.RGB_565; // halber Speicher
            return BitmapFactory.decodeByteArray(daten, 0, daten.length, opt);
        } catch (IOException | RuntimeException e) {
            Log.w("LiveWidget", "Bild nicht geladen: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
