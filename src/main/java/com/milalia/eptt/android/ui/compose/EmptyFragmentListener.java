/*
 * Provides a FragmentListener whose every method does nothing: each void callback has an empty
 * body and each boolean query returns false. A subclass overrides only the callbacks it needs. The
 * interface's default methods, such as onTabEntered, addActions and showMessage(Message), are not
 * overridden here, so they still forward to the matching empty methods below.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;

/**
 * Class for reducing boilerplate when creating event listener implementations.
 * Extend this class instead of FragmentListener to avoid having to write return true/false for all calls
 */
@SuppressWarnings("unused")
public class EmptyFragmentListener implements FragmentListener {

	/**
	 * Returns false for the PTT button press and does nothing else.
	 */
	@Override
	public boolean pttButtonPressed() { return false; }

	@Override
	public void onFragmentTransition(Fragment fragment, int transit, int enter, int exit) {
	}

	@Override
	public void onFragmentAdded(Fragment fragment) {
	}

	@Override
	public void onFragmentMembersChanged(Fragment fragment, List members) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { return false; }

	@Override
	public boolean onContextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo info) { return false; }

	/**
	 * addActions in FragmentListener forwards here by default, so it adds no menu items unless a
	 * subclass overrides this.
	 */
	@Override
	public void populateMenu(Menu menu) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
	}

	@Override
	public void onPermissionResult(int level) {
	}

	/**
	 * This is an overload taking an int; the interface's default showMessage(Message) forwards to
	 * onMessageReceived instead.
	 */
	@Override
	public void showMessage(int state) {
	}

	@Override
	public void setLayout(RelativeLayout layout) {
	}

	@Override
	public void updateEmptyState(TextView headerText, Button button) {
	}

	@Override
	public void refresh() {
	}

	@Override
	public void pause() {
	}

	/**
	 * Returns false for the back press and takes no other action.
	 */
	@Override
	public boolean handleBack() { return false; }

	@Override
	public boolean isPttEnabled() {
		return false;
	}

	@Override
	public void onTabFocused() {
	}

	@Override
	public void onListFocusLost() {
	}

	/**
	 * Replaces the interface's own empty default; onTabLeaving forwards here.
	 */
	@Override
	public void onLoadStarted() {
	}

	@Override
	public void onHidden() {
	}

	@Override
	public void setActivity(MainActivity host) {
	}
	
	/**
	 * The default showMessage(Message) forwards here.
	 */
	@Override
	public void onMessageReceived(Message message) {
	}
	
	/**
	 * The default onTabEntered forwards here, so entering a tab does nothing unless this is
	 * overridden.
	 */
	@Override
	public void onReset() {
	}

	@Override
	public void onStatusText(String help) {
	}

	@Override
	public void onFragmentRemoved(Fragment fragment) {
	}

	@Override
	public void onFragmentMembersRemoved(Fragment f, List members) {
	}

	@Override
	public void onFragmentReplaced(Fragment fragment) {
	}
}
