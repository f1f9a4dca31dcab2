/*
 * Shows, in one card, the first sponsor in the host's list whose slot equals this card's slot, and
 * hides the card when none matches. update() throws away the old content and rebuilds it from
 * host.sponsors(), so calling it again after the list changes shows the new sponsor or hides the
 * card.
 */
package com.syretia.caurora;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

/** The sponsor of one slot ("live", "media"), from the list the host keeps; hidden without one. */
final class SponsorCard {
    private final MainActivity host;
    private final String slot;
    private final Ui ui;
    private final LinearLayout content;
    private final MaterialCardView card;

    SponsorCard(MainActivity host, String slot) {
        this.host = host;
        this.slot = slot;
        this.ui = host.ui();
        content = ui.column();
        card = ui.card(content);
        // A card made after the sponsors arrived shows them at once.
        update();
    }

    View view() {
        return card;
    }

    void update() {
        // Cleared first so repeated updates do not stack content.
        content.removeAllViews();
        Api.Sponsor sponsor = null;
        for (Api.Sponsor candidate : host.sponsors()) {
            // The first match wins; later sponsors for the same slot are ignored.
            if (slot.equals(candidate.slot)) {
                sponsor = candidate;
                break;
            }
        }
        card.setVisibility(sponsor == null ? View.GONE : View.VISIBLE);
        if (sponsor == null) return;
        // An empty label falls back to the app's generic partner text.
        content.addView(ui.overline(sponsor.label.isEmpty()
                ? host.getString(R.string.partner_label) : sponsor.label));
        content.addView(ui.title(sponsor.title));
        content.addView(ui.body(sponsor.text));
        // The image is added only when the sponsor has an image URL.
        if (!sponsor.imageUrl.isEmpty()) {
            ImageView image = ui.image(140);
            ((LinearLayout.LayoutParams) image.getLayoutParams()).topMargin = ui.dp(12);
            ui.round(image, 16);
            content.addView(image);
            ui.loadInto(host.executor(), sponsor.imageUrl, image);
        }
        // Copied to a local for the button's listener.
        String link = sponsor.link;
        content.addView(ui.tonal(host.getString(R.string.partner_open), v -> host.open(link)),
                ui.fullWidth(12));
    }
}
