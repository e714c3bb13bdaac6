/*
 * Lets the user switch the app between English and Spanish. onCreate checks the radio button that
 * matches the shared locale held in GB. A click stores the choice under DEFAULT_LANGUAGE in the
 * InsiderPrefsFile preferences. updateLanguage then applies it to the process default, this
 * activity's base resources and GB, and recreates the screen so the new strings load.
 */
package imox.condo.app.other;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;
import imox.condo.app.global.GB;

import java.util.Locale;

public class ChangeLanguageActivity extends BaseActivity {

    public static final String DEFAULT_LANGUAGE = "default_language";
    public static final String LAN_ENGLISH = "en";
    public static final String LAN_SPANISH = "es";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);
        setTitle(R.string.language_title);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RadioButton english = findViewById(R.id.english_id);
        RadioButton spanish = findViewById(R.id.spanish_id);

        // A locale whose language is neither en nor es leaves both buttons unchecked.
        if (GB.getIns().defLocale.getLanguage().equals(LAN_ENGLISH)) {
            english.setChecked(true);
        }
        if (GB.getIns().defLocale.getLanguage().equals(LAN_SPANISH)) {
            spanish.setChecked(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // The font and notification screens use the same preference file name, so all their keys
        // share one store.
        SharedPreferences insiderPrefs = getSharedPreferences("InsiderPrefsFile", MODE_PRIVATE);

        switch(view.getId()) {
            case R.id.english_id:
                // Clicking an already checked radio button still reports checked, so it rewrites
                // the same value and recreates the screen.
                if (checked) {
                    insiderPrefs.edit().putString(DEFAULT_LANGUAGE, LAN_ENGLISH).apply();
                    updateLanguage(LAN_ENGLISH);
                }
                break;
            case R.id.spanish_id:
                if (checked) {
                    insiderPrefs.edit().putString(DEFAULT_LANGUAGE, LAN_SPANISH).apply();
                    updateLanguage(LAN_SPANISH);
                }
                break;
        }
    }

    private void updateLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // updateConfiguration changes the base context's resources in place, so only resources
        // read after this call see the new locale; recreate rebuilds the views so they pick it up.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        GB.getIns().defLocale = locale;

        recreate();
    }
}
