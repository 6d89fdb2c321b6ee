/*
 * Builds the settings screen from R.xml.preferences and attaches a click handler to each of six
 * preference keys: the login switch, wiping all notes, resetting passwords, and pickers for font
 * style, font size and notification sound. Every handler reads and writes the default
 * SharedPreferences held in pref, and the two destructive actions go through db, opening and
 * closing it around each call. The fields pref, db and context are only set in
 * onCreatePreferences, so every handler relies on that having run first. The ringtone picker
 * returns its result through a launcher registered when the fragment is constructed. Wiping notes
 * sets the "changes" flag that TabbedActivity checks on resume.
 */
package com.raldatro.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.raldatro.auth.LoginRaldatro;
import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.adapters.FontAdapter;
import com.raldatro.store.StoreActivity;

import java.util.ArrayList;

/**
 * Registers itself as a SharedPreferences change listener only between onResume and onPause, and
 * its change callback has an empty body.
 */
public class SettingsPrefFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    SharedPreferences pref;
    FontAdapter fontAdapter;
    DataBaseAdapter db;
    Context context;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

        // Must come first: each findPreference below looks up a key in this hierarchy, and a key
        // missing from the XML gives null, so the setOnPreferenceClickListener call on it would
        // throw.
        setPreferencesFromResource(R.xml.preferences, s);

        // Assigns the context field inside the argument; fontSizePicker later builds its dialog
        // from this field.
        pref = PreferenceManager.getDefaultSharedPreferences(context = getActivity());
        db = new DataBaseAdapter(getActivity());

        // Each of these calls only attaches a listener, so their relative order does not matter;
        // nothing runs until the user taps a preference.
        doAuth();
        cleanAll();
        resetAll();
        fontStylePicker();
        fontSizePicker();
        ringtonePicker();

    }

    private void doAuth() {

        final SwitchPreferenceCompat auth_raldatro = findPreference("auth_raldatro");

        auth_raldatro.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {
                // The switch toggles itself before this listener runs, so isChecked is already the
                // new state: true means the user is turning login on.
                if (auth_raldatro.isChecked()) {
                    // Login is attempted only with a network; the LoginRaldatro screen is started
                    // and the switch stays on.
                    if (HttpUtils.isNetAvailable(getActivity())) {
                        startActivity(new Intent(SettingsPrefFragment.this.getActivity(), LoginRaldatro.class));
                    } else {
                        Toast.makeText(SettingsPrefFragment.this.getActivity(), getResources().getString(R.string.i1), Toast.LENGTH_LONG).show();
                        // Offline, every login key is reset to its signed-out value and the switch
                        // is unchecked again, so the screen matches the stored state.
                        pref.edit().putBoolean("auth_raldatro", false).apply();
                        pref.edit().putBoolean("auth_fb", false).apply();
                        pref.edit().putString("auth_token", "").apply();
                        auth_raldatro.setChecked(false);
                    }
                } else {
                    // Turning the switch off only shows a toast here; the switch persists its own
                    // false value, while auth_fb and auth_token are left as they are.
                    Toast.makeText(SettingsPrefFragment.this.getActivity(), getResources().getString(R.string.i5), Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void cleanAll() {

        PreferenceScreen key = findPreference("pref3");

        key.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {

                // The dialog is only shown while the activity is not finishing, since a dialog
                // cannot be attached to a window that is being torn down.
                if(!getActivity().isFinishing()) {
                    new AlertDialog.Builder(SettingsPrefFragment.this.getActivity())
                            .setTitle(R.string.warning)
                            .setMessage(R.string.remove)
                            .setIcon(R.mipmap.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Wiping notes is refused while auth_raldatro is true. The user
                                    // gets the i7 toast instead.
                                    if (!pref.getBoolean("auth_raldatro", false/* default */)) {
                                        // The delete runs between open and close, and the finally
                                        // block closes the database even if the delete throws.
                                        db.open();
                                        try {
                                            db.deleteAllRecords();
                                        } finally {
                                            db.close();
                                        }

                                        // Setting "changes" makes TabbedActivity navigate to the
                                        // note list on its next resume, so the emptied list is
                                        // shown.
                                        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                        prefsEditor.putBoolean("changes", true);
                                        prefsEditor.apply();
                                        Toast.makeText(SettingsPrefFragment.this.getActivity(), getResources().getString(R.string.applied), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(SettingsPrefFragment.this.getActivity(), getResources().getString(R.string.i7), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }

                return true;
            }
        });
    }

    private void resetAll() {

        PreferenceScreen key = findPreference("reset_passwords");

        key.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(androidx.preference.Preference preference) {

                if(!getActivity().isFinishing()) {
                    new AlertDialog.Builder(SettingsPrefFragment.this.getActivity())
                            .setTitle(R.string.warning)
                            .setMessage(R.string.sure)
                            .setIcon(R.mipmap.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Unlike wiping notes, resetting passwords is not blocked by the
                                // auth_raldatro flag.
                                public void onClick(DialogInterface dialog, int whichButton2) {
                                    db.open();
                                    try {
                                        // The finally block closes the database whether or not the
                                        // reset throws.
                                        db.resetAllPasswords();
                                    } finally {
                                        db.close();
                                    }
                                    Toast.makeText(SettingsPrefFragment.this.getActivity(), getResources().getString(R.string.applied), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }

                return true;
            }
        });
    }

    /**
     * Kept as a field because the row click listener is created before the dialog exists and needs
     * it to dismiss the dialog; it stays null until the first dialog is shown.
     */
    AlertDialog alertDialog = null;

    private void fontStylePicker() {

        PreferenceScreen key = findPreference("pref5");

        key.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(androidx.preference.Preference p) {

                ArrayList<Integer> arrCat = new ArrayList<>();

                // Rows are indices into Fonts.paths, not font names. The adapter gets the current
                // pref5 value so it can mark the selection.
                for (int i = 0; i < Fonts.paths.size(); i++) {
                    arrCat.add(i);
                }

                View catView = View.inflate(getActivity(), R.layout.picker_font, null);
                ListView catListView = catView.findViewById(R.id.listView);

                // Reads pref5 with an empty-string default, the same value handed to the adapter
                // below.
                C.log("FONT NOW" + pref.getString("pref5", ""));

                fontAdapter = new FontAdapter(getActivity(), R.layout.row_font, arrCat, pref.getString("pref5", ""));
                catListView.setAdapter(fontAdapter);

                catListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                        // Rows at index 8 and above need the upgrade1 flag; for example, tapping
                        // row 9 without it opens the store and leaves pref5 unchanged.
                        if (position >= 8 && !pref.getBoolean("upgrade1", false/* default */)) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.font_locked), Toast.LENGTH_LONG).show();
                            startActivity(new Intent(getActivity(), StoreActivity.class));
                        } else {
                            SharedPreferences.Editor prefsEditor = pref.edit();
                            // Stores the path from Fonts.paths, not the row index, so the saved
                            // value stays a font path; commit writes it synchronously before the
                            // toast.
                            prefsEditor.putString("pref5", Fonts.paths.get(position));
                            prefsEditor.commit();
                            Toast.makeText(getActivity(), getResources().getString(R.string.applied), Toast.LENGTH_SHORT).show();
                        }

                        // Runs for both branches, so the picker closes whether a font was applied
                        // or the store was opened.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                });

                if (!getActivity().isFinishing()) {
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.set13))
                            .setIcon(R.mipmap.ic_launcher)
                            .setView(catView)
                            .setNegativeButton(android.R.string.cancel, null).show();
                }

                return true;
            }
        });
    }

    private void fontSizePicker() {

        PreferenceScreen key = findPreference("fontsize");

        key.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(androidx.preference.Preference p) {

                // Uses the context captured in onCreatePreferences rather than asking for the
                // activity again.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.setTitle(R.string.set15);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);

                // Labels come from fonts_t while the stored value comes from fonts_v at the same
                // index, so both arrays must have the same order and length; tapping the third
                // label stores fonts_v[2].
                String[] data = getResources().getStringArray(R.array.fonts_t);

                for (int i = 0; i < data.length; i++) {
                    C.log(data[i]);
                    arrayAdapter.add(data[i]);
                }

                alertDialog.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        String[] data = getResources().getStringArray(R.array.fonts_v);
                        // commit writes the chosen size synchronously; picking an adapter item
                        // also closes the dialog.
                        pref.edit().putString("fontsize", data[which]).commit();
                    }
                });

                if (!getActivity().isFinishing()) {
                    alertDialog.show();
                }

                C.log("Font picker");

                return true;
            }
        });
    }

    private void ringtonePicker() {

        // pick ringtone
        PreferenceScreen key = findPreference("notification_sound1");
        key.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(androidx.preference.Preference p) {

                // The picker lists notification sounds and offers both a default entry and a
                // silent entry, with the system notification sound as the default.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                //current value of ringtone
                String existingValue = pref.getString("notification_sound1", null);
                if (existingValue != null) {
                    if (existingValue.length() == 0) {
                        // Select "Silent"
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    } else {
                        // Any other stored string is taken as a sound URI and preselected in the
                        // picker.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
                    }
                } else {
                    // No ringtone has been selected, set to the default
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }

                // The picked sound comes back through ringtonePickerLauncher below.
                ringtonePickerLauncher.launch(intent);

                return true;
            }
        });
    }

    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * constructed, before it is created, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> ringtonePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // A cancelled picker returns a result other than RESULT_OK and leaves the
                    // stored sound untouched.
                    if (result.getResultCode() == Activity.RESULT_OK) {

                        Intent data = result.getData();
                        android.net.Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                        // A null picked URI is the Silent entry, stored as "".
                        pref.edit().putString("notification_sound1", uri == null ? "" : uri.toString()).apply();
                        C.log("ringtone" + uri);
                    }
                }
            });

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener only receives changes while the
        // fragment is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false reports the click as not handled, so default handling continues.
        return false;
    }
}
