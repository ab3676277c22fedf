package com.dorterix.notepad.bookviewer;

import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

/**
 * Custom WebView whose text-selection action-mode can be toggled
 * at runtime.
 *
 * When the feature is disabled, every `startActionMode()` call gets a
 * wrapping Callback that calls through to the original one and then
 * clears the menu, so no menu items are shown.
 */
public class BookWebView extends WebView {

    /** Read from the WebView UI thread; set from the bridge on any
     *  thread, so we store it as volatile for visibility. */
    private volatile boolean selectionMenuEnabled = true;

    public BookWebView(Context ctx) {
        super(ctx);
    }

    public void setSelectionMenuEnabled(boolean enabled) {
        selectionMenuEnabled = enabled;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The flag is read only when a mode starts, so toggling it leaves an already shown menu
        // unchanged.
        return super.startActionMode(selectionMenuEnabled ? callback : wrap(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(
            selectionMenuEnabled ? callback : wrap(callback),
            type
        );
    }

    /**
     * Returns a Callback that calls through to the original one and then
     * clears the menu. The action mode itself still starts.
     */
    private ActionMode.Callback wrap(final ActionMode.Callback inner) {
        // Callback2 is kept so onGetContentRect still reaches WebView, which positions the
        // floating toolbar.
        if (inner instanceof ActionMode.Callback2) {
            return new EmptyCallback2((ActionMode.Callback2) inner);
        }
        return new EmptyCallback(inner);
    }

    private static class EmptyCallback implements ActionMode.Callback {
        final ActionMode.Callback inner;
        EmptyCallback(ActionMode.Callback inner) { this.inner = inner; }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Call through first so WebView's own setup runs, then clear
            // whatever menu items it populated.
            inner.onCreateActionMode(mode, menu);
            menu.clear();
            // Returns true whatever the inner callback returned, so the mode still starts with an
            // empty menu.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            inner.onPrepareActionMode(mode, menu);
            menu.clear();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            inner.onDestroyActionMode(mode);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu is cleared, so no item should be clicked.
            return false;
        }
    }

    private static class EmptyCallback2 extends ActionMode.Callback2 {
        final ActionMode.Callback2 inner;
        /**
         * Create, prepare and destroy are delegated to an EmptyCallback, so both wrappers clear
         * the menu the same way.
         */
        final EmptyCallback base;
        EmptyCallback2(ActionMode.Callback2 inner) {
            this.inner = inner;
            this.base = new EmptyCallback(inner);
        }
        @Override public boolean onCreateActionMode(ActionMode m, Menu menu) {
            return base.onCreateActionMode(m, menu);
        }
        @Override public boolean onPrepareActionMode(ActionMode m, Menu menu) {
            return base.onPrepareActionMode(m, menu);
        }
        @Override public void onDestroyActionMode(ActionMode m) {
            base.onDestroyActionMode(m);
        }
        @Override public void onGetContentRect(ActionMode m, View v, Rect r) {
            inner.onGetContentRect(m, v, r);
        }
        @Override public boolean onActionItemClicked(ActionMode m, MenuItem item) {
            // The menu is always empty, so no item is handled.
            return false;
        }
    }
}
