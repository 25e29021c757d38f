package com.milalia.eptt.android.ui.compose;

import android.support.v4.app.i;

import com.milalia.eptt.android.ui.AuthView;
import com.milalia.eptt.core.common.List;

/**
 * Interface for fragment event behaviors
 */
@SuppressWarnings("unused")
public interface FragmentListener extends AuthView {
	
	/**
	 * Because this extends AuthView, implementers must also supply its methods;
	 * EmptyFragmentListener provides no-op defaults for all of them.
	 */
	void onFragmentTransition(i fragmentTemp, int transit, int enter, int exit);
	
	void onFragmentAdded(i fragment);
	
	/**
	 * Notifies that the members shown by the fragment have changed
	 */
	void onFragmentMembersChanged(i f, List members);
	
	/**
	 * Notifies that members shown by the fragment have been removed
	 */
	void onFragmentMembersRemoved(i f, List members);
	
	/**
	 * Unlike the member callbacks, removal and replacement pass only the fragment, with no member
	 * list.
	 */
	void onFragmentRemoved(i f);
	void onFragmentReplaced(i f);
}
