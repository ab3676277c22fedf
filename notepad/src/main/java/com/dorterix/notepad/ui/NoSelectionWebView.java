/*
 * Keeps any action mode a WebView starts, such as text selection, from offering menu items. Both
 * startActionMode overloads wrap the caller's callback before handing it to WebView. The wrapper
 * lets the original callback build its menu and then clears it.
 */
package com.dorterix.notepad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * WebView whose action modes (such as text selection) show no menu items.
 */
public class NoSelectionWebView extends WebView {

    public NoSelectionWebView(Context context) {
        super(context);
    }

    public NoSelectionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSelectionWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When original is null, create and prepare report true, so the mode still starts, with an
     * empty menu. Destroy is forwarded so the original can end its own work.
     */
    private ActionMode.Callback wrap(final ActionMode.Callback original) {
        return new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                boolean handled = original == null || original.onCreateActionMode(mode, menu);
                // don't show the menu
                menu.clear();
                return handled;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Cleared again here because prepare can run again after create, and the original
                // may add items back.
                boolean handled = original == null || original.onPrepareActionMode(mode, menu);
                menu.clear();
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (original != null)
                    original.onDestroyActionMode(mode);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // don't let any action get performed
                return false;
            }
        };
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(wrap(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(wrap(callback), type);
    }
}
