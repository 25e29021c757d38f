package com.milalia.eptt.android.ui.compose;

import android.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.milalia.eptt.android.ui.AuthView;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;

/**
 * Interface for fragment event behaviors
 */
@SuppressWarnings("unused")
public interface FragmentListener extends AuthView {
	
	/**
	 * Because this extends AuthView, implementers must also supply its methods;
	 * EmptyFragmentListener provides no-op defaults for all of them.
	 */
	void onFragmentTransition(Fragment fragmentTemp, int transit, int enter, int exit);
	
	void onFragmentAdded(Fragment fragment);
	
	/**
	 * Notifies that the members shown by the fragment have changed
	 */
	void onFragmentMembersChanged(Fragment f, List members);
	
	/**
	 * Notifies that members shown by the fragment have been removed
	 */
	void onFragmentMembersRemoved(Fragment f, List members);
	
	/**
	 * Unlike the member callbacks, removal and replacement pass only the fragment, with no member
	 * list.
	 */
	void onFragmentRemoved(Fragment f);
	void onFragmentReplaced(Fragment f);

	/** The right pane's view is about to be replaced. */
	default void onLoadStarted() {}

	/** The right pane's view was just put in place. */
	void onReset();

	void onMessageReceived(Message message);

	default void showMessage(Message message) { onMessageReceived(message); }

	default void addActions(Menu menu) { populateMenu(menu); }

	default void onTabEntered() { onReset(); }

	default void onTabLeaving() { onLoadStarted(); }

	default void onPttPressed() {}

	default void showGroupPresence(Fragment fragment, View tabView) {}

	default void beginTransaction() {}

	default void commitTransaction() {}
}
