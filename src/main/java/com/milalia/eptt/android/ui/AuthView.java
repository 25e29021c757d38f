package com.milalia.eptt.android.ui;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.core.common.Message;

/**
 * The handler of the screen MainActivity shows (a tab, the provisioning view, the in-call view):
 * MainActivity hands it the activity lifecycle, menus, list clicks and service events under
 * these names. A handler overrides what it reacts to; the rest does nothing.
 */
public interface AuthView {

    default void setActivity(MainActivity activity) {}

    /** The screen is shown again (activity resumed or the service bound). */
    default void refresh() {}

    default void pause() {}

    /** Returns true when the handler took the back key. */
    default boolean handleBack() { return false; }

    default void showMessage(int messageId) {}

    default void onTabEntered() {}

    default void onTabLeaving() {}

    default void onTabFocused() {}

    default void onListFocusLost() {}

    default void onHidden() {}

    default void populateMenu(Menu menu) {}

    default boolean onOptionsItemSelected(MenuItem item) { return false; }

    default void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {}

    default boolean onContextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo info) { return false; }

    default void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    default void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

    /** Returns true when the PTT key started something here. */
    default boolean pttButtonPressed() { return false; }

    default boolean isPttEnabled() { return false; }

    default void onPermissionResult(int requestCode) {}

    default void updateEmptyState(TextView emptyText, Button emptyButton) {}

    default void setLayout(RelativeLayout toolbarLayout) {}

    default void onMessage(Message message) {}

    default void onStatusText(String text) {}

    default void refreshSelection() {}

    // Events that single handlers take.
    default void applySelection() {}
    default boolean isActive() { return false; }
    default boolean isBusy() { return false; }
    default boolean isDialogShowing() { return false; }
    default void notifySelectionChanged() {}
    default void onButtonClicked(int id) {}
    default void onCallEvent(int result) {}
    default void onCode(int data) {}
    default void onDestroy() {}
    default void onFilterText(String value) {}
    default void onIntEvent(int value) {}
    default void onIntEventResumed(int value) {}
    default void onListChanged() {}
    default void onLowMemory() {}
    default void onMessageCountChanged(int count) {}
    default void onMessageFailure(String reason) {}
    default void onProgressUpdate(int progressCode) {}
    default void onResultCode(int result) {}
    default void onStart() {}
    default void onStateChanged(int state) {}
    default void onStop() {}
    default void saveScrollPosition() {}
    default void saveSelection() {}
    default boolean shouldIgnoreKey() { return false; }
    default boolean shouldRetain() { return false; }
    default void showMapTab(int action) {}
    default void syncSelection() {}
    default void updateSoftPttButton() {}
}
