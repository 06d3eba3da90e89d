/*
 * Shows the alert output settings: play sound, vibrate, notification sound and repetition. Each
 * control is loaded from AppSettings and saves every change back at once. It also sets RESULT_OK,
 * which makes DetectionActivity mark the service for reconfiguration. The sound list puts
 * "Default" in front of SoundManager's names, so spinner positions are one higher than
 * SoundManager indexes.
 */
package com.syretor.amy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syretor.amy.R;
import com.syretor.amy.utils.AppSettings;
import com.syretor.amy.utils.SoundManager;

public class SettingsActivity extends AppCompatActivity {
    public static final int SETTINGS_CODE = 8377;

    private Switch swtPlaySound;
    private Switch swtVibrate;
    private Spinner spnSounds;
    private Spinner spnRepetition;

    /**
     * Kept as a field so the sound listener can map a spinner position back to a name.
     */
    private String[] soundsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // tool bar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // These calls rely on setSupportActionBar having installed the toolbar first.
        getSupportActionBar().setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        swtPlaySound = findViewById(R.id.swt_play_sound);
        // The stored state is set before the listener is attached, so loading it is not treated as
        // a change.
        swtPlaySound.setChecked(AppSettings.getPlaySound(this));
        swtPlaySound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle marks the result as changed, even one that is switched back
                // afterwards.
                setResult(Activity.RESULT_OK);
                AppSettings.setPlaySound(SettingsActivity.this, isChecked);
            }
        });

        swtVibrate = findViewById(R.id.swt_vibrate);
        swtVibrate.setChecked(AppSettings.getVibrate(this));
        swtVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setResult(Activity.RESULT_OK);
                AppSettings.setVibrate(SettingsActivity.this, isChecked);
            }
        });

        spnSounds = findViewById(R.id.spn_sound);
        String[] sounds = SoundManager.getInstance(this).getNotificationNames();
        // One extra slot holds "Default" at position 0. For example, sounds {A, B} becomes
        // {Default, A, B}.
        soundsList = new String[sounds.length + 1];
        soundsList[0] = "Default";
        System.arraycopy(sounds, 0, soundsList, 1, sounds.length);

        ArrayAdapter soundsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, soundsList);
        soundsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSounds.setAdapter(soundsAdapter);
        // The +1 undoes the shift. A SoundManager index of 1 selects B at position 2, and an index
        // of -1 selects Default.
        spnSounds.setSelection(SoundManager.getInstance(this).getSelectedIndex(this) + 1);
        spnSounds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setResult(Activity.RESULT_OK);
                // Choosing position 0 saves an empty string. Other positions save the sound's name
                // rather than its index.
                String customSound = "";
                if(position > 0){
                    customSound = soundsList[position];
                }
                AppSettings.setCustomSound(SettingsActivity.this, customSound);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // repetition
        spnRepetition = findViewById(R.id.spn_repetition);
        // The options come from the repetition string array. Only the position is saved, so
        // reordering that array changes what stored values mean.
        ArrayAdapter repetitionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.repetition));
        repetitionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnRepetition.setAdapter(repetitionAdapter);
        // The stored index must lie within the array's length.
        spnRepetition.setSelection(AppSettings.getSelectedRepetitionIndex(this));
        spnRepetition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection sets RESULT_OK, including any made by the spinner itself.
                setResult(Activity.RESULT_OK);
                AppSettings.setSelectedRepetitionIndex(SettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
