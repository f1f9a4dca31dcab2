package com.syretia.caurora;

import android.view.View;

/**
 * One tab's content.
 *
 * A new screen overrides what it needs and nothing else; everything here
 * defaults to doing nothing.
 */
abstract class Screen {

    protected final MainActivity host;
    protected final Ui ui;

    Screen(MainActivity host) {
        // ui is read from the host once, so a screen keeps the Ui it was given when it was
        // constructed.
        this.host = host;
        this.ui = host.ui();
    }

    /** The screen's content. */
    abstract View view();

    /** Called when the screen is shown. */
    void onShow() {
    }

    /** The user asked for fresh data on this screen. */
    void refresh() {
    }

    void onHide() {
    }

    /** A new server status arrived. */
    void onStatus(Api.Status status) {
    }

    /** The sponsors were reloaded. */
    void onSponsors() {
    }

    /** Back was pressed — consume it if the screen has somewhere to go. */
    boolean onBack() {
        // Returning false leaves the back press unconsumed.
        return false;
    }
}
