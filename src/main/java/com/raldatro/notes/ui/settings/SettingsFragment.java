/*
 * Shows the settings screen by inflating a layout and placing a SettingsPrefFragment into its
 * R.id.settings container through the child fragment manager. The inflated view is cached in a
 * field and reused when onCreateView runs again on the same instance. The options menu and the
 * view-model observer are set up only on the first inflation.
 */
package com.raldatro.notes.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.raldatro.notes.R;
import com.raldatro.notes.SettingsPrefFragment;

public class SettingsFragment extends Fragment {

    private SettingsViewModel settingsViewModel;
    View root;
    private View settingsFragment;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On a repeat call, a cached view that still has a parent is detached, inflated anew and
        // given a fresh SettingsPrefFragment; a cached view without a parent is returned
        // unchanged.
        if(settingsFragment != null) {
            if(settingsFragment.getParent() != null){
                ((ViewGroup)settingsFragment.getParent()).removeView(settingsFragment);

                settingsFragment = inflater.inflate(R.layout.fragment_settings, container, false);

                SettingsPrefFragment selectPrefFragment = new SettingsPrefFragment();
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.settings, selectPrefFragment);
                transaction.commit();
            }
            return settingsFragment;
        } else {
            settingsFragment = inflater.inflate(R.layout.fragment_settings, container, false);

            SettingsPrefFragment selectPrefFragment = new SettingsPrefFragment();
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.settings, selectPrefFragment);
            transaction.commit();
            // setHasOptionsMenu is called only on this first-creation path.
            setHasOptionsMenu(true);

            settingsViewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
            // Registered only on the first inflation and tied to that view's lifecycle; the
            // callback only logs.
            settingsViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    Log.i("Notes", "settimgs onChanged");
                }
            });

            return settingsFragment;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the R.menu.main items to the host's options menu; this callback runs because
        // setHasOptionsMenu(true) was called.
        inflater.inflate(R.menu.main, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
}
