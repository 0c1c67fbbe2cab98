/*
 * Binds the settings controls to PrefsManager. Each spinner is filled from a string array and set
 * to the stored value with setSelection, and only then gets its listener. Each listener writes
 * only when the choice differs from what is stored, so a selection event during setup changes
 * nothing. A minutes change or a switch toggle resets the schedule counter, and the switch also
 * posts a schedule command. A language change rebuilds the screen with recreate, which runs
 * attachBaseContext again with the new locale.
 */
package com.gartadex.app.djmix.vip.activities.setting;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Settings: the sleep timer (on/off and its minutes, the schedule preferences PlayMusicService
 * reads) and the language, one of R.array.language_key.
 */
public class SettingActivity extends BaseActivity {

    private SwitchCompat sleepTimerSwitch;
    private Spinner minutesSpinner;
    private Spinner languageSpinner;

    /**
     * Same order as the adapter's items, so a spinner position indexes this list directly.
     */
    private List<String> minuteValues;
    /**
     * The stored language values, in the same order as the names the spinner shows.
     */
    private List<String> languageKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithBackToolbar(R.layout.activity_setting, R.string.lbl_left_menu_settings);

        initSleepTimer();
        initLanguage();
    }

    private void initSleepTimer() {
        minuteValues = Arrays.asList(getResources().getStringArray(R.array.setting_schedule_minutes));
        minutesSpinner = (Spinner) findViewById(R.id.spnSleepMinutes);
        ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, minuteValues);
        minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minutesSpinner.setAdapter(minutesAdapter);
        // The stored minutes must match a string in the array exactly.
        int minutesIndex = minuteValues.indexOf(PrefsManager.getScheduleTime());
        if (minutesIndex < 0) {
            // A stored value outside the choices is replaced by the first choice.
            minutesIndex = 0;
            PrefsManager.setScheduleTime(minuteValues.get(0));
        }
        // The false argument only turns off animation; the listener is attached afterwards.
        minutesSpinner.setSelection(minutesIndex, false);
        minutesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String minutes = minuteValues.get(position);
                // Choosing the stored value again leaves the counter running.
                if (!minutes.equals(PrefsManager.getScheduleTime())) {
                    // The running timer reads the minutes on every tick; the count starts again so
                    // the new time runs from now.
                    PrefsManager.setScheduleTime(minutes);
                    PrefsManager.setScheduleTimeCounting(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sleepTimerSwitch = (SwitchCompat) findViewById(R.id.swSleepTimer);
        // The switch shows the stored state before its listener is set, so this setChecked posts
        // no command.
        sleepTimerSwitch.setChecked(PrefsManager.isScheduleEnabled());
        sleepTimerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The counter is reset before the flag changes, so turning the timer on or off
                // both start again from zero.
                PrefsManager.setScheduleTimeCounting(0);
                PrefsManager.setScheduleEnabled(isChecked);
                // PlayMusicService starts or stops its timer on this command.
                EventBus.getDefault().post(new PlayerState(PlayerState.ControlAction.CHOOSE_CHANGE_SCHEDULE));
            }
        });
    }

    private void initLanguage() {
        languageKeys = Arrays.asList(getResources().getStringArray(R.array.language_key));
        String[] languageNames = new String[languageKeys.size()];
        for (int i = 0; i < languageNames.length; i++) {
            // Each language is shown by its own name, e.g. "English", "Tiếng Việt".
            Locale locale = new Locale(languageKeys.get(i));
            languageNames[i] = locale.getDisplayLanguage(locale);
        }
        languageSpinner = (Spinner) findViewById(R.id.spnLanguage);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, languageNames);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        int languageIndex = languageKeys.indexOf(PrefsManager.getLanguage());
        // A stored language that is not in the list selects the first entry on screen, but the
        // stored preference is left as it is.
        languageSpinner.setSelection(languageIndex < 0 ? 0 : languageIndex, false);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String language = languageKeys.get(position);
                // After recreate the selection event fires with a value that already matches the
                // stored one, so this check stops the screen from recreating again and again.
                if (!language.equals(PrefsManager.getLanguage())) {
                    PrefsManager.setLanguage(language);
                    // The screen is built again so it shows the chosen language.
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
