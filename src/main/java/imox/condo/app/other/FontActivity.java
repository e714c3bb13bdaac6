/*
 * Lets the user pick one of four text sizes, each tied to an app theme style. onCreate checks the
 * radio button whose style matches getGlobalTheme, so the screen opens on the current choice. A
 * click saves the chosen style id through AppHelper.saveThemePreference into the InsiderPrefsFile
 * preferences, the same store the language and notification screens use. The activity is then
 * recreated, so onCreate runs again and reads the theme anew.
 */
package imox.condo.app.other;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;
import imox.condo.app.helper.AppHelper;

public class FontActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font);
        setTitle(R.string.font_size_title);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RadioButton small = findViewById(R.id.small_font_id);
        RadioButton medium = findViewById(R.id.medium_font_id);
        RadioButton large = findViewById(R.id.large_font_id);
        RadioButton extraLarge = findViewById(R.id.extralarge_font_id);

        // Style ids work as switch cases because R values are constants in the app module. A theme
        // outside these four styles leaves every button unchecked.
        switch (getGlobalTheme()) {
            case R.style.AppTheme_Small:
                small.setChecked(true);
                break;
            case R.style.AppTheme_Medium:
                medium.setChecked(true);
                break;
            case R.style.AppTheme_Large:
                large.setChecked(true);
                break;
            case R.style.AppTheme_ExtraLarge:
                extraLarge.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * recreate runs after the switch on every click, including ids not listed and unchecked
     * states, so the screen rebuilds even when nothing was saved. Clicking a radio button leaves
     * it checked, so a normal click always saves.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        SharedPreferences insiderPrefs = getSharedPreferences("InsiderPrefsFile", MODE_PRIVATE);
        switch(view.getId()) {
            case R.id.small_font_id:
                if (checked) {
                    AppHelper.saveThemePreference(insiderPrefs, R.style.AppTheme_Small);
                }
                break;
            case R.id.medium_font_id:
                if (checked) {
                    AppHelper.saveThemePreference(insiderPrefs, R.style.AppTheme_Medium);
                }
                break;
            case R.id.large_font_id:
                if (checked) {
                    AppHelper.saveThemePreference(insiderPrefs, R.style.AppTheme_Large);
                }
                break;
            case R.id.extralarge_font_id:
                if (checked) {
                    AppHelper.saveThemePreference(insiderPrefs, R.style.AppTheme_ExtraLarge);
                }
                break;
        }
        recreate();
    }
}
