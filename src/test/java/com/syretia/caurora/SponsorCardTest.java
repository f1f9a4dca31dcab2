/*
 * Checks the sponsor cards on the live and media tabs against sponsors.json. Each tab shows only
 * its own slot's sponsor, and the open button fires a VIEW intent with that slot's link. On live,
 * a missing slot, a failed request or disabled sponsoring each leave no card.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class SponsorCardTest extends AppCase {

    @Test
    public void liveShowsItsSponsorAndOpensTheLink() throws Exception {
        launch();
        // Live shows the Bergbahn sponsor with the partner label. The media sponsor, Fotoatelier,
        // must not appear here.
        awaitText("Bergbahn Beispiel");
        assertTrue(shows(R.string.partner_label));
        assertFalse(shows("Fotoatelier Beispiel"));
        tap(R.string.partner_open);
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.viewer-site.example/partner/bergbahn", open.getDataString());
    }

    @Test
    public void mediaShowsItsOwnSponsor() throws Exception {
        launch();
        tap(activity().getString(R.string.nav_media));
        awaitText("Fotoatelier Beispiel");
        assertTrue(shows("MEDIENPARTNER"));
        assertFalse(shows("Bergbahn Beispiel"));
    }

    @Test
    public void aSlotWithoutSponsorShowsNoCard() throws Exception {
        // Only a media slot is defined, so live gets no card while media still shows its sponsor.
        file("sponsors.json", "{\"enabled\":true,\"slots\":[{\"slot\":\"media\",\"title\":\"Fotoatelier Beispiel\","
                + "\"link\":\"https://www.viewer-site.example/partner/atelier\"}]}");
        launch();
        // Settling for 500 ms gives the sponsor request time to finish, so a missing partner_open
        // is not just a load still running.
        Device.settle(500);
        assertFalse(shows(R.string.partner_open));
        tap(activity().getString(R.string.nav_media));
        awaitText("Fotoatelier Beispiel");
    }

    @Test
    public void aFailedRequestShowsNoCard() throws Exception {
        // With sponsors.json deleted, the sponsor request fails.
        delete("sponsors.json");
        launch();
        Device.settle(500);
        assertFalse(shows(R.string.partner_open));
    }

    @Test
    public void disabledSponsoringShowsNoCard() throws Exception {
        file("sponsors.json", "{\"enabled\":false,\"slots\":[{\"slot\":\"live\",\"title\":\"Bergbahn Beispiel\","
                + "\"link\":\"https://www.viewer-site.example/partner/bergbahn\"}]}");
        launch();
        Device.settle(500);
        assertFalse(shows(R.string.partner_open));
    }
}
