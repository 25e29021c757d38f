/*
 * Wraps the host MainActivity's FragmentManager so screens can add, show, hide, attach and detach
 * fragments. Each changing method checks host.isActivityRunning() and the fragment's added and
 * detached flags, then builds and commits one FragmentTransaction; when a check fails, nothing is
 * committed. setup must run before any other method, since it stores the host that every method
 * dereferences; the constructor calls it. Five public fields hold the screen fragments: setup
 * creates them and onAttachFragment swaps in the instances the manager attaches. checkBackStack
 * and printFragment only write to the debug log.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Class for handling fragments in a consistent way.
 */
@SuppressWarnings("unused")
public class FragmentHelper {
	
	/**
	 * Assigned only in setup; every method below reads it without a null check.
	 */
	private MainActivity host;
	/**
	 * These five fields are filled by setup with new instances and overwritten by
	 * onAttachFragment; rightViewFragment can stay unset when setup finds a SendMessageFragment
	 * already in its layout.
	 */
	public RecordingFragment stackFragment;
	public ViewMessageFragment detailFragment;
	public SplashFragment listFragment;
	public GroupPresenceFragment groupFragment;
	public SendMessageFragment rightViewFragment;
	
	/**
	 * Delegates to setup, so the fragment fields hold new instances as soon as construction
	 * finishes.
	 */
	public FragmentHelper(MainActivity host, boolean isPersisting) {
		setup(host);
	}
	
	/*================ Generic Delegated Methods ==================*/
	public Fragment findFragmentById(int id) {
		return host.getFragmentManager().findFragmentById(id);
	}
	
	public Fragment findFragmentByTag(String tag) {
		return host.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Adds the fragment to the given layout unless it is already added and attached, then shows or hides it
	 * and optionally adds the transaction to the back stack.
	 */
	public void addFragment(int fragmentLayoutId, Fragment fragment, boolean showNow, String backStackName) {

		// Returns before any transaction is begun while the host reports it is not running.
		if (!host.isActivityRunning()) {
			Debugger.i("FH", "addFragment: skip");
			return;
		}
		
		FragmentTransaction ft = host.getFragmentManager().beginTransaction();
		Debugger.i("FH", "addFragment: " + fragment + ", " + (fragment != null ? fragment.isAdded() : "null") + ", " + (fragment != null ? fragment.isDetached() : "null") + ", " + (fragment != null ? fragment.isVisible() : "null") + ", " + (fragment != null ? fragment.getActivity() : "null") + ", " + showNow + ", " + host);
		if (fragment != null) {			
			// An added, attached fragment is only shown or hidden; any other fragment is first
			// added to the container in the same transaction.
			if (fragment.isAdded() && !fragment.isDetached()) {
				// fragment was in the manager already and just needs to show
			}
			else {
				// fragment was detached or never added
				ft.add(fragmentLayoutId, fragment);
			}
			
			// Show and hide go in the same transaction as the add, so a fragment can be added and
			// kept hidden in one commit, for example with showNow false.
			if (showNow) {
				ft.show(fragment);
			}
			else {
				ft.hide(fragment);
			}
			
			// A null name keeps the transaction off the back stack, so Back will not undo it.
			if (backStackName != null) {
				ft.addToBackStack(backStackName);
			}
			
			ft.commit();
		}
		else {
			Debugger.w("FH", "Fail addFragment");
			// A null fragment commits nothing; it only logs the current back stack.
			checkBackStack();
		}
	}
	
	/**
	 * Looks up the fragment currently in the container and hides it through the Fragment overload;
	 * an empty container does nothing.
	 */
	public void hideFragment(int fragmentLayoutId) {
		hideFragment(findFragmentById(fragmentLayoutId));
	}

	public Fragment findFragment(String tag) {
		return findFragmentByTag(tag);
	}

	public void setFragmentVisible(String tag, boolean display) {
		setFragmentDisplayStateByTag(tag, display);
	}

	/**
	 * Keeps each attached screen fragment in its field.
	 */
	public void onAttachFragment(Fragment fragment) {
		// The first matching type wins, and fragments of any other type leave all fields
		// unchanged.
		if (fragment instanceof RecordingFragment) {
			stackFragment = (RecordingFragment) fragment;
		} else if (fragment instanceof ViewMessageFragment) {
			detailFragment = (ViewMessageFragment) fragment;
		} else if (fragment instanceof SplashFragment) {
			listFragment = (SplashFragment) fragment;
		} else if (fragment instanceof GroupPresenceFragment) {
			groupFragment = (GroupPresenceFragment) fragment;
		} else if (fragment instanceof SendMessageFragment) {
			rightViewFragment = (SendMessageFragment) fragment;
		}
	}

	public void hideFragment(Fragment fragment) {
		Debugger.i("FH", "hideFragment: " + fragment);
		
		// only hide fragments which have been previously added
		if (fragment != null && fragment.isAdded() && !fragment.isDetached() && host.isActivityRunning()) {
			// Reached only for an added, attached fragment while the host is running; a hidden
			// fragment stays in the manager and keeps its state.
			Debugger.i("FH", "hideFragment: hide: " + fragment);
			FragmentTransaction trans = host.getFragmentManager().beginTransaction();
			trans.hide(fragment);
			trans.commit();
		}
	}

	/**
	 * Adds the fragment to the given layout if it hasn't been added yet
	 */
	public void replaceFragment(int fragmentLayoutId, Fragment fragment) {
		Debugger.i("FH", "replaceFragment: " + fragmentLayoutId + ", " + fragment + ", " + (fragment != null ? fragment.isAdded() : "null"));
		// Despite its name, this only adds: a fragment already in the container is never removed,
		// and an already added fragment causes no transaction.
		if (fragment != null && host.isActivityRunning()) {
			if (!fragment.isAdded()) {
				FragmentTransaction ft = host.getFragmentManager().beginTransaction();
				ft.add(fragmentLayoutId, fragment);
				ft.commit();
			}
		}
	}
	
	/**
	 * Hides the fragment found in the given layout if it is added and attached
	 */
	public void deactivateFragment(int fragmentLayoutId) {
		
		// Acts on whatever fragment sits in the container, so the caller does not need a reference
		// to it.
		Fragment fragment = findFragmentById(fragmentLayoutId);
		
		boolean valid = (fragment != null && fragment.isAdded() && !fragment.isDetached());
		Debugger.i("FH", "deactivateFragment: " + fragmentLayoutId + ", " + fragment + ", " + valid);
		if (valid && host.isActivityRunning()) {
			FragmentTransaction ft = host.getFragmentManager().beginTransaction();
			ft.hide(fragment);
			ft.commit();
		}
	}
	
	public void detachFragment(Fragment fragmentTemp) {
		boolean valid = (fragmentTemp != null && fragmentTemp.isAdded() && !fragmentTemp.isDetached());
		Debugger.i("FH", "detachFragment: " + fragmentTemp + ", " + valid);
		
		if (valid && host.isActivityRunning()) {
			Debugger.i("FH", "detachFragment: detach f: " + fragmentTemp);
			FragmentTransaction ft = host.getFragmentManager().beginTransaction();
			ft.detach(fragmentTemp);
			ft.commit();
			
			// Runs the scheduled detach at once, so the fragment's detached state is updated
			// before this method returns.
			host.getFragmentManager().executePendingTransactions();
		}
	}
	
	public void setFragmentDisplayStateByTag(String fragmentTag, boolean display) {
		Fragment fragment = findFragmentByTag(fragmentTag);
		// Unlike setFragmentDisplayState, there is no visibility check, so a show or hide is
		// committed even when the fragment is already in that state.
		boolean valid = (fragment != null && fragment.isAdded() && !fragment.isDetached());
		Debugger.i("FH", "setFragmentDisplayState: " + fragmentTag + ", " + display + ", " + fragment + ", " + valid);
		if (valid && host.isActivityRunning()) {
			FragmentTransaction ft = host.getFragmentManager().beginTransaction();
			if (display) ft.show(fragment);
			else ft.hide(fragment);
			ft.commit();
		}
	}
	
	public void setFragmentDisplayState(Fragment fragmentTemp, boolean display) {
		
		if (!host.isActivityRunning()) {
			Debugger.i("FH", "setFragmentDisplayState: skip: " + display + ", "+ fragmentTemp);
			return;
		}
		
		Debugger.i("FH", "setFragmentDisplayState: " + fragmentTemp + ", " + (fragmentTemp != null ? fragmentTemp.isAdded() : "null") + ", " + (fragmentTemp != null ? fragmentTemp.isDetached() : "null") + ", " + (fragmentTemp != null ? fragmentTemp.isVisible() : "null") + ", " + display + ", " + (fragmentTemp != null ? fragmentTemp.getActivity() : "null") + ", " + host);
		if (fragmentTemp != null) {
			FragmentTransaction ft = host.getFragmentManager().beginTransaction();

			// With t() true and u() false, a transaction is committed only when y() differs from
			// the requested display. With u() true, only display=true acts, through
			// e(). With t() and u() both false nothing is committed, so use addFragment to add.
			if ((fragmentTemp.isAdded() && !fragmentTemp.isDetached())) {
				// A transaction is committed only when the requested state differs; for example,
				// display true on a fragment whose isVisible() is already true commits nothing.
				if (display && !fragmentTemp.isVisible()) {
					Debugger.i("FH", "setFragmentDisplayState: show");
					ft.show(fragmentTemp);
					ft.commit();
				}
				else if (!display && fragmentTemp.isVisible()) {
					Debugger.i("FH", "setFragmentDisplayState: hide");
					ft.hide(fragmentTemp);
					ft.commit();
				}
			}
			else if (fragmentTemp.isDetached() && display) {
				Debugger.i("FH", "setFragmentDisplayState: show detached: " + fragmentTemp);
				ft.attach(fragmentTemp);
				ft.commit();
			}
			
			// Because commit only schedules the transaction, the state logged here can still be
			// the state from before it runs.
			printFragment(fragmentTemp);
		}
		else {
			Debugger.w("FH", "Fail setFragmentDisplayState");
			checkBackStack();
		}
	}
	
	/*================ Fragment Custom Action Methods ==================*/
	
	// Pops everything off the backstack
	public void clearBackStack() {
		FragmentManager fm = host.getFragmentManager();
		Debugger.i("FH", "clearBackStack: " + fm.getBackStackEntryCount());
		if (host.isActivityRunning()) {
			// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name every entry is
			// popped. The count is logged even when the pop is skipped.
			fm.popBackStack(null, 1);
		}
	}
	
	public void checkBackStack() {
		FragmentManager fm = host.getFragmentManager();
		int backStackCount = fm.getBackStackEntryCount();
		Debugger.i("FH", "checkBackStack: " + backStackCount);
			
		// Read-only walk: logs the index, id and name of each entry without changing the stack.
		for (int i = 0; i < backStackCount; i++) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			if (entry != null) {
    			Debugger.i("FH", "checkBackStack[" + i + "] " + entry.getId() + " \"" + entry.getName() + "\"");
			}
		}
	}
	
	public void printFragment(Fragment fragment) {
		if (fragment != null) {
			Debugger.i("FH", "printFragment: " + fragment + ", " + fragment.getId() + ", " + fragment.getTag() + ", " + fragment.isAdded() + ", " + fragment.isDetached() + ", " + fragment.isHidden() + ", " + fragment.isInLayout() + ", " + fragment.getUserVisibleHint() + ", " + fragment.isRemoving() + ", " + fragment.isResumed() + ", " + fragment.isVisible());

			// Stays -1 when the fragment has no view yet or its view has no parent.
			int parentId = -1;
			// The cast requires the fragment's root view to be a ViewGroup.
			ViewGroup v = (ViewGroup) fragment.getView();
			ViewParent p = null;
			if (v != null) p = v.getParent();
			if (p != null) parentId = ((View) p).getId();
			Debugger.i("FH", "printFragment: parent id: " + v + ", " + p + ", " + parentId);
		}
	}

	/**
	 * Each call replaces the list, group, detail and stack fragments with new instances, dropping
	 * any earlier references.
	 */
	public void setup(MainActivity host) {
		this.host = host;

		listFragment = new SplashFragment();
		groupFragment = new GroupPresenceFragment();
		detailFragment = new ViewMessageFragment();
		stackFragment = new RecordingFragment();

		// create the right view fragment unless one is already in its layout
		Debugger.i("FH", "init: was = " + rightViewFragment);
		if (rightViewFragment == null) {
			Fragment f = host.getFragmentManager().findFragmentById(AppResources.Id.rightViewFragLayout);
			// The null test is also covered by instanceof; when the layout already holds a
			// SendMessageFragment, no new one is created and the field keeps its current value.
			if (f == null || !(f instanceof SendMessageFragment)) {
				rightViewFragment = new SendMessageFragment();
			}
			Debugger.i("FH", "init: create: " + f);
		}

		Debugger.i("FH", "init: " + host + ", " + rightViewFragment);
	}
}
