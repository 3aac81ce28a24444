package com.evmero.agcampo;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * Calibration of the spreader, kept as text in the default preferences where the navigation
 * screens read it: "largura" (working width, m), "material30s" (kg spread in 30 s) and "teor"
 * (nutrient content of the product, %). Only numbers above zero are accepted, and each entry
 * shows its current value.
 */
public class RecomendationCalibrationActivity extends PreferenceActivity {
    private static final String[] KEYS = {"largura", "material30s", "teor"};

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.calibracao_titulo);
        addPreferencesFromResource(R.xml.calibration_preferences);

        Preference.OnPreferenceChangeListener validator = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    if (Float.valueOf(String.valueOf(newValue).trim()) > 0) {
                        preference.setSummary(String.valueOf(newValue).trim());
                        return true;
                    }
                } catch (NumberFormatException e) {
                }
                Toast.makeText(RecomendationCalibrationActivity.this, R.string.calibracao_invalido,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        };
        for (String key : KEYS) {
            EditTextPreference preference = (EditTextPreference) findPreference(key);
            preference.setSummary(preference.getText());
            preference.setOnPreferenceChangeListener(validator);
        }
        setResult(RESULT_OK);
    }
}
