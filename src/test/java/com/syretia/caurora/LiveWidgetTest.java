/*
 * Places a LiveWidget through Robolectric's widget manager and reads its inflated view to check
 * the status text, the camera image, and taps on the image and the reload button. place runs
 * before each test. A test can call it again after stopping the server, which places a fresh
 * widget and replaces the field.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LiveWidgetTest extends AppCase {
    private View widget;

    @Before
    public void place() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget returns the new widget's id, and getViewFor returns its view. The tests
        // read widget_text and widget_bild from that view.
        widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(LiveWidget.class, R.layout.widget_live));
    }

    private String text() {
        return ((TextView) widget.findViewById(R.id.widget_text)).getText().toString();
    }

    @Test
    public void showsTheCameraImageAndOpensTheApp() throws Exception {
        // Text starting with "As of " marks a finished load, and only then is the image checked.
        await(() -> text().startsWith("As of "));
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_bild)).getDrawable());
        widget.findViewById(R.id.widget_bild).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void reloadsAndSaysOfflineAfterTwoFailedTries() throws Exception {
        await(() -> text().startsWith("As of "));
        stubs.StubServer.stop();
        // After the server stops, reload first shows widget_laedt and then widget_offline. The
        // image from the earlier load stays in place.
        widget.findViewById(R.id.widget_neu).performClick();
        awaitText(R.string.widget_laedt);
        await(() -> text().equals(RuntimeEnvironment.getApplication().getString(R.string.widget_offline)));
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_bild)).getDrawable());
    }

    @Test
    public void saysOfflineAndOpensTheAppWhenPlacedWithoutTheServer() throws Exception {
        stubs.StubServer.stop();
        place();
        awaitText(R.string.widget_offline);
        widget.findViewById(R.id.widget_bild).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Waits on the widget's own text view rather than on the activity screen, looking the resource
     * up in the application.
     */
    private void awaitText(int text) throws InterruptedException {
        await(() -> text().equals(RuntimeEnvironment.getApplication().getString(text)));
    }
}
