/*
 * Shows the splash layout with a version line and, depending on string resources, hides two title
 * lines. The host activity must implement SplashListener: onAttach casts it, onViewCreated asks it
 * for the version text, and every onResume registers this fragment with it. onDetach also clears
 * the base Fragment's child fragment manager field by reflection.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources.Id;
import com.milalia.eptt.android.map.AppResources.Layout;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Field;

public class SplashFragment extends Fragment {

    private SplashListener listener;

    public interface SplashListener {

        void onRegisterFragment(Fragment cls);

        String getVersionText();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement SplashListener fails here with a
            // ClassCastException naming the activity.
            listener = (SplashListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SplashFragment.Listener");
        }

        Debugger.i("SF", "onAttach: " + listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debugger.i("SF", "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debugger.i("SF", "onCreateView: " + listener + ", " + this);
        // Inflated with attachToRoot false, so the returned view is not added to container here.
        return inflater.inflate(Layout.splash_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The version text is read only after the view exists, because showVersion finds its
        // TextView through getView().
        final String proto = listener.getVersionText();
        showVersion(proto);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration repeats on every resume, so the listener is called again each time the
        // fragment resumes.
        listener.onRegisterFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Debugger.i("SF", "onDestroyView: " + listener);
    }

    @Override
    public void onDetach() {
        Debugger.i("SF", "onDetach: " + listener);
        super.onDetach();
        // The listener is cleared after super.onDetach(), so it is only set between attach and detach.
        listener = null;
        // clear the base fragment's private field "D" after detaching
        try {
            // Same reflective reset as in RecipientSelectionFragment: mChildFragmentManager on
            // android.app.Fragment is set to null for this instance, with lookup or access
            // failures rethrown as RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void showVersion(final String version) {
        final View fragLayout = getView();
        TextView versionTv = null;
        if (fragLayout != null) {
            versionTv = (TextView) fragLayout.findViewById(Id.Splash_Version_Number);
        }
        Debugger.i("SF", "init: " + versionTv + ", " + version);
        // The text is set only when both the view and the version exist; e.g. version "3.2" gives
        // the version label, a space, then "3.2".
        if (null != versionTv && null != version) {
            versionTv.setText(getString(ResourceStrings.version) + " " + version);
        }

        // titleText2 and titleText3 are hidden when the app name equals the splash_company string,
        // ignoring case.
        if (getString(ResourceStrings.app_name).equalsIgnoreCase(getString(ResourceStrings.splash_company))) {
            ((TextView) fragLayout.findViewById(Id.titleText2)).setVisibility(View.GONE);
            ((TextView) fragLayout.findViewById(Id.titleText3)).setVisibility(View.GONE);
        }
    }


}
