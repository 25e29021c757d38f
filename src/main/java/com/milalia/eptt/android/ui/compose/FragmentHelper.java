package com.milalia.eptt.android.ui.compose;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;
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
	 * Set only in setup, which the constructor calls; every method below dereferences it, so it
	 * must be non-null before any other call.
	 */
	private MainActivity host;
	public RecordingFragment stackFragment;
	public ViewMessageFragment detailFragment;
	public SplashFragment listFragment;
	public GroupPresenceFragment groupFragment;
	public SendMessageFragment rightViewFragment;
	
	public FragmentHelper(MainActivity host, boolean isPersisting) {
		setup(host);
	}
	
	/*================ Generic Delegated Methods ==================*/
	public i findFragmentById(int id) {
		return host.f().a(id);
	}
	
	public i findFragmentByTag(String tag) {
		return host.f().a(tag);
	}

	/**
	 * Adds the fragment to the given layout unless it is already added and attached, then shows or hides it
	 * and optionally adds the transaction to the back stack.
	 */
	public void addFragment(int fragmentLayoutId, i fragment, boolean showNow, String backStackName) {

		// Like the other mutating methods, this returns without building or committing a
		// transaction when host.isActivityRunning() is false.
		if (!host.isActivityRunning()) {
			Debugger.i("FH", "addFragment: skip");
			return;
		}
		
		s ft = host.f().a();
		Debugger.i("FH", "addFragment: " + fragment + ", " + (fragment != null ? fragment.t() : "null") + ", " + (fragment != null ? fragment.u() : "null") + ", " + (fragment != null ? fragment.y() : "null") + ", " + (fragment != null ? fragment.n() : "null") + ", " + showNow + ", " + host);
		if (fragment != null) {			
			// Only a fragment with t() true and u() false skips the add; any other state adds it
			// to the layout again before the show or hide below.
			if (fragment.t() && !fragment.u()) {
				// fragment was in the manager already and just needs to show
			}
			else {
				// fragment was detached or never added
				ft.a(fragmentLayoutId, fragment);
			}
			
			if (showNow) {
				ft.c(fragment);
			}
			else {
				ft.b(fragment);
			}
			
			// A null name keeps this transaction off the back stack.
			if (backStackName != null) {
				ft.a(backStackName);
			}
			
			ft.d();
		}
		else {
			// For a null fragment nothing is committed; the back stack is only logged.
			Debugger.w("FH", "Fail addFragment");
			checkBackStack();
		}
	}
	
	public void hideFragment(i fragment) {
		Debugger.i("FH", "hideFragment: " + fragment);
		
		// only hide fragments which have been previously added
		if (fragment != null && fragment.t() && !fragment.u() && host.isActivityRunning()) {
			Debugger.i("FH", "hideFragment: hide: " + fragment);
			s trans = host.f().a();
			trans.b(fragment);
			trans.d();
		}
	}

	/**
	 * Adds the fragment to the given layout if it hasn't been added yet
	 */
	public void replaceFragment(int fragmentLayoutId, i fragment) {
		Debugger.i("FH", "replaceFragment: " + fragmentLayoutId + ", " + fragment + ", " + (fragment != null ? fragment.t() : "null"));
		if (fragment != null && host.isActivityRunning()) {
			// Nothing is replaced: the fragment is added only when t() is false, and a fragment
			// with t() true is left untouched.
			if (!fragment.t()) {
				s ft = host.f().a();
				ft.a(fragmentLayoutId, fragment);
				ft.d();
			}
		}
	}
	
	/**
	 * Hides the fragment found in the given layout if it is added and attached
	 */
	public void deactivateFragment(int fragmentLayoutId) {
		
		i fragment = findFragmentById(fragmentLayoutId);
		
		// Same state test as hideFragment, applied to whatever fragment the layout currently
		// holds; an empty layout does nothing.
		boolean valid = (fragment != null && fragment.t() && !fragment.u());
		Debugger.i("FH", "deactivateFragment: " + fragmentLayoutId + ", " + fragment + ", " + valid);
		if (valid && host.isActivityRunning()) {
			s ft = host.f().a();
			ft.b(fragment);
			ft.d();
		}
	}
	
	public void detachFragment(i fragmentTemp) {
		boolean valid = (fragmentTemp != null && fragmentTemp.t() && !fragmentTemp.u());
		Debugger.i("FH", "detachFragment: " + fragmentTemp + ", " + valid);
		
		if (valid && host.isActivityRunning()) {
			Debugger.i("FH", "detachFragment: detach f: " + fragmentTemp);
			s ft = host.f().a();
			ft.d(fragmentTemp);
			ft.d();
			
			host.f().b();
		}
	}
	
	public void setFragmentDisplayStateByTag(String fragmentTag, boolean display) {
		i fragment = findFragmentByTag(fragmentTag);
		boolean valid = (fragment != null && fragment.t() && !fragment.u());
		Debugger.i("FH", "setFragmentDisplayState: " + fragmentTag + ", " + display + ", " + fragment + ", " + valid);
		if (valid && host.isActivityRunning()) {
			s ft = host.f().a();
			if (display) ft.c(fragment);
			else ft.b(fragment);
			ft.d();
		}
	}
	
	public void setFragmentDisplayState(i fragmentTemp, boolean display) {
		
		if (!host.isActivityRunning()) {
			Debugger.i("FH", "setFragmentDisplayState: skip: " + display + ", "+ fragmentTemp);
			return;
		}
		
		Debugger.i("FH", "setFragmentDisplayState: " + fragmentTemp + ", " + (fragmentTemp != null ? fragmentTemp.t() : "null") + ", " + (fragmentTemp != null ? fragmentTemp.u() : "null") + ", " + (fragmentTemp != null ? fragmentTemp.y() : "null") + ", " + display + ", " + (fragmentTemp != null ? fragmentTemp.n() : "null") + ", " + host);
		if (fragmentTemp != null) {
			s ft = host.f().a();

			// With t() true and u() false, a transaction is committed only when y() differs from
			// the requested display. With t() and u() both true, only display=true acts, through
			// e(). With t() false nothing is committed, so use addFragment to add.
			if ((fragmentTemp.t() && !fragmentTemp.u())) {
				if (display && !fragmentTemp.y()) {
					Debugger.i("FH", "setFragmentDisplayState: show");
					ft.c(fragmentTemp);
					ft.d();
				}
				else if (!display && fragmentTemp.y()) {
					Debugger.i("FH", "setFragmentDisplayState: hide");
					ft.b(fragmentTemp);
					ft.d();
				}
			}
			else if (fragmentTemp.t() && fragmentTemp.u() && display) {
				Debugger.i("FH", "setFragmentDisplayState: show detached: " + fragmentTemp);
				ft.e(fragmentTemp);
				ft.d();
			}
			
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
		n fm = host.f();
		Debugger.i("FH", "clearBackStack: " + fm.d());
		if (host.isActivityRunning()) {
			fm.a(null, 1);
		}
	}
	
	public void checkBackStack() {
		n fm = host.f();
		int backStackCount = fm.d();
		Debugger.i("FH", "checkBackStack: " + backStackCount);
			
		// Each entry is only logged; null entries are skipped.
		for (int i = 0; i < backStackCount; i++) {
			n.a entry = fm.b(i);
			if (entry != null) {
    			Debugger.i("FH", "checkBackStack[" + i + "] " + entry.a() + " \"" + entry.g() + "\"");
			}
		}
	}
	
	public void printFragment(i fragment) {
		if (fragment != null) {
			Debugger.i("FH", "printFragment: " + fragment + ", " + fragment.h() + ", " + fragment.i() + ", " + fragment.t() + ", " + fragment.u() + ", " + fragment.z() + ", " + fragment.w() + ", " + fragment.A() + ", " + fragment.v() + ", " + fragment.x() + ", " + fragment.y());

			// Stays -1 when B() is null or its view has no parent.
			int parentId = -1;
			// The cast requires B() to be a ViewGroup or null; any other View throws
			// ClassCastException.
			ViewGroup v = (ViewGroup) fragment.B();
			ViewParent p = null;
			if (v != null) p = v.getParent();
			if (p != null) parentId = ((View) p).getId();
			Debugger.i("FH", "printFragment: parent id: " + v + ", " + p + ", " + parentId);
		}
	}

	public void setup(MainActivity host) {
		this.host = host;

		// Each call replaces these four fragments with new instances, while a non-null
		// rightViewFragment is kept.
		listFragment = new SplashFragment();
		groupFragment = new GroupPresenceFragment();
		detailFragment = new ViewMessageFragment();
		stackFragment = new RecordingFragment();

		// create the right view fragment unless one is already in its layout
		Debugger.i("FH", "init: was = " + rightViewFragment);
		if (rightViewFragment == null) {
			// A new SendMessageFragment is created only when rightViewFragLayout does not already
			// hold one.
			i f = host.f().a(AppResources.Id.rightViewFragLayout);
			if (f == null || !(f instanceof SendMessageFragment)) {
				rightViewFragment = new SendMessageFragment();
			}
			Debugger.i("FH", "init: create: " + f);
		}

		Debugger.i("FH", "init: " + host + ", " + rightViewFragment);
	}
}
