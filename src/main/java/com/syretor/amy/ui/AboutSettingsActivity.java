/*
 * Shows the profile and alert settings screen, with a toolbar back arrow, a profile spinner, a
 * movement-detection switch and a custom alert message field. Each control is first filled from
 * AppSettings and then writes every change straight back to AppSettings, so nothing waits for the
 * screen to close. Every change also sets RESULT_OK, which the caller reads in onActivityResult to
 * decide that the detection service needs reconfiguring. A profile change also switches the active
 * profile in ProfilesManager.
 */
package com.syretor.amy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syretor.amy.ProfilesManager;
import com.syretor.amy.R;
import com.syretor.amy.utils.AppSettings;

public class AboutSettingsActivity extends AppCompatActivity {
    public static final int ABOUT_SETTINGS_CODE = 7388;

    private Switch swtMovement;
    private Spinner spnProfiles;
    private EditText txtCustomMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_settings);

        // tool bar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar installed just above, so these calls depend on
        // setSupportActionBar having run first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow behaves like the back button: the screen finishes with whatever result
                // the listeners have set.
                onBackPressed();
            }
        });

        String[] profiles = ProfilesManager.getInstance(this).profilesLabel();

        spnProfiles = findViewById(R.id.spn_profiles);
        ArrayAdapter profilesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, profiles);
        profilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProfiles.setAdapter(profilesAdapter);
        // The stored value is used as a position in the labels from profilesLabel, so it has to
        // follow that list's order and stay within its length.
        spnProfiles.setSelection(AppSettings.getSelectedProfileIndex(this));
        spnProfiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // DetectionActivity reacts to RESULT_OK from this screen by flagging
                // reconfiguration and reloading the profile image.
                setResult(Activity.RESULT_OK);
                AppSettings.setSelectedProfileIndex(AboutSettingsActivity.this, position);
                // after updating the setting, set the profile
                ProfilesManager.getInstance(AboutSettingsActivity.this).selectProfile(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        swtMovement = findViewById(R.id.swt_movement);
        // The switch gets its stored state before the listener is attached, so this initial fill
        // does not count as a change.
        swtMovement.setChecked(AppSettings.getMovementDetection(this));
        swtMovement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setResult(Activity.RESULT_OK);
                AppSettings.setMovementDetection(AboutSettingsActivity.this, isChecked);
            }
        });

        txtCustomMessage = findViewById(R.id.txt_message);
        // The text is filled before the watcher is added, so loading the saved message does not
        // set RESULT_OK or write it back.
        txtCustomMessage.setText(AppSettings.getCustomAlertMessage(this));
        txtCustomMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setResult(Activity.RESULT_OK);
                // This runs after every edit, and the value is trimmed before it is saved. A
                // message of only spaces is stored as empty, and DetectionActivity then falls back
                // to the profile's own detection text.
                AppSettings.setCustomAlertMessage(AboutSettingsActivity.this, s.toString().trim());
            }
        });

    }
}
