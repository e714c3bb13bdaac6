/*
 * Runs a five-page onboarding wizard in a ViewPager. Pages one to four are welcome pages whose
 * text and background come from resources named after the page number. The last page shows the
 * terms of use. Each welcome page reads the saved language from shared preferences and applies it
 * to the global holder, the JVM default Locale and this activity's base resources. A language
 * change made through ChangeLanguageActivity returns here, recreates the activity and is forwarded
 * to the fragments. Page four asks for the notification permission and then moves on. Accepting
 * the terms records the app's version code and closes the wizard.
 */
package imox.condo.app.other;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import imox.condo.app.BaseActivity;
import imox.condo.app.BuildConfig;
import imox.condo.app.R;
import imox.condo.app.global.GB;
import imox.condo.app.helper.AppHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class WelcomeActivity extends BaseActivity {

    /**
     * Set in setupFragments. It is read by back navigation and by swipeRight, so setupFragments
     * must run in onCreate before either can be used.
     */
    private ViewPager mViewPager;
    private static final String TAG = "welcome_permission";
    /**
     * The fragments start ChangeLanguageActivity through the activity with this code. The result
     * therefore arrives in this activity's onActivityResult, which forwards it.
     */
    private static final int LANGUAGE_ACTIVITY = 1;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wellcome);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AppHelper.changeStatusBarColor(this, R.color.grayColor);

        setupFragments();

    }

    private void setupFragments(){
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    public void onBackPressed() {
        // When this activity is hosted inside a parent, the parent handles back and is finished.
        // The step-back logic below still runs afterwards.
        if (getParent() != null) {
            getParent().onBackPressed();
            getParent().finish();
        }

        // Go to the previous step in the wizard. On the first step, send the task to the background.
        int position = mViewPager.getCurrentItem();
        if (position > 0)
            mViewPager.setCurrentItem(position -1);
        else
            moveTaskToBack(true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // recreate only schedules the rebuild, so the loop below still runs and each current
        // fragment refreshes its language label.
        if (requestCode == LANGUAGE_ACTIVITY)
            this.recreate();

        // The result is forwarded to every attached fragment. The fragments launched the language
        // screen through the activity, so the result would not otherwise reach them.
        for (Fragment currentFragment : getSupportFragmentManager().getFragments())
            currentFragment.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * One welcome page per position, 1 to 4. The position selects its resources, its button
     * behaviour and the page that skip moves to.
     */
    public static class WelcomeFragmentBase extends Fragment {
        public int position;
        private TextView mLanguage;
        private ImageView mFlag;

        static WelcomeFragmentBase newInstance(int pos) {
            WelcomeFragmentBase f = new WelcomeFragmentBase();
            Bundle args = new Bundle();
            args.putInt("position", pos);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment created without arguments falls back to position 1.
            position = (getArguments() != null) ? getArguments().getInt("position") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_welcome, container, false);

            Button skip = view.findViewById(R.id.next_id);
            Button notificationBtn = view.findViewById(R.id.notification_id);

            TextView title = view.findViewById(R.id.welcome_title);
            TextView detail = view.findViewById(R.id.welcome_detail);
            View background = view.findViewById(R.id.welcome_background);

            // Resource names are built from the position. For example, position 3 gives
            // "welcome03" for the title string and mipmap, and "welcomeDet03" for the detail. The
            // fixed "0" assumes a single-digit position, and each name must exist as a resource
            // under the package named below.
            String sTitle = "welcome" +"0" + position;
            String sDetail = "welcomeDet" +"0" + position;
            String sImage = "welcome" +"0" + position;

            int idTitle = getResources().getIdentifier(sTitle , "string", "imox.condo.app");
            int idDetail = getResources().getIdentifier(sDetail,"string", "imox.condo.app");
            int idimage = getResources().getIdentifier(sImage,"mipmap","imox.condo.app");

            title.setText(idTitle);
            detail.setText(idDetail);

            background.setBackgroundResource(idimage);

            mFlag = view.findViewById(R.id.flag_id);
            mLanguage = view.findViewById(R.id.language_name);
            ImageView edit = view.findViewById(R.id.edit_id);
            // The intent is started from the hosting activity, so the result goes through
            // WelcomeActivity.onActivityResult.
            edit.setOnClickListener(v -> {
                Intent i = new Intent(getActivity(), ChangeLanguageActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getActivity().startActivityForResult(i, LANGUAGE_ACTIVITY);
            });

            // Page four is the notifications step: its extra button asks for the permission, and
            // the skip button is relabelled to decline.
            if (position == 4) {
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.setText(R.string.enable_notifications);
                notificationBtn.setOnClickListener(v ->
                    ((WelcomeActivity) getActivity()).Notifications(position)
                );
                skip.setText(R.string.no_thanks);
            }

            // The pager index is position minus one, so swipeRight(position) moves to the next
            // page. For example, page 2 sits at index 1, and tapping skip moves to index 2.
            skip.setOnClickListener(v ->
                    ((WelcomeActivity) getActivity()).swipeRight(position)
            );

            // Called after mFlag and mLanguage are found, because showLanguage writes to them.
            setLanguage();
            return view;

        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-applied on every resume, so a page shows the current language even if it changed
            // while another page was visible.
            setLanguage();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == LANGUAGE_ACTIVITY)
                setLanguage();
        }

        /**
         * Reads "default_language", falling back to the current default Locale's language. It
         * stores the Locale in the global holder and the JVM default, updates the flag and label,
         * and pushes a Configuration with that locale into the activity's base resources. Any
         * exception is shown to the user as a message.
         */
        private void setLanguage(){

            try {
                Configuration config = new Configuration();
                Locale myLocale;
                String lan = getActivity().getSharedPreferences("InsiderPrefsFile", Context.MODE_PRIVATE)
                        .getString("default_language", Locale.getDefault().getLanguage());
                myLocale = new Locale(lan);
                GB.getIns().defLocale = myLocale;
                Locale.setDefault(myLocale);
                config.locale = myLocale;
                showLanguage(myLocale);
                ((WelcomeActivity) getActivity()).setLanguageActivity(config);
            }catch (Exception ex){
                AppHelper.notifyUser(getActivity(), ex.getMessage());
            }
        }

        private void showLanguage(Locale myLocale) {
            // Only "en" and "es" have a flag and label. Any other language leaves both views as
            // they were.
            switch (myLocale.getLanguage()){
                case "en":
                    mFlag.setImageResource(R.drawable.ic_united_kingdom);
                    mLanguage.setText(R.string.english_label);
                    break;
                case "es":
                    mFlag.setImageResource(R.drawable.ic_spain);
                    mLanguage.setText(R.string.spanish_label);
                    break;
            }
        }

    }

    /**
     * Maps pager indices 0 to 3 to welcome pages 1 to 4 and index 4 to the terms page. getCount
     * must stay at 5 for this mapping to cover every page.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            if (i < 4)
                return WelcomeFragmentBase.newInstance(i + 1);

            return TermsFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 5;
        }

    }

    /**
     * The final page: it shows the terms text and closes the wizard only when the checkbox is
     * ticked.
     */
    public static class TermsFragment extends Fragment {

        private TextView mTerms;

        static TermsFragment newInstance() {
            return new TermsFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.terms_fragment, container, false);

            mTerms = view.findViewById(R.id.term_id);
            readFile();

            CheckBox checkBox = view.findViewById(R.id.checkbox_id);
            Button next = view.findViewById(R.id.next_id);
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Without the tick, a dialog that cannot be cancelled explains the terms must
                    // be accepted. Its close button only dismisses it, leaving the user on this
                    // page.
                    if(checkBox.isChecked()) {
                        updateFirstTimeControl();
                        getActivity().finish();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.warning_message)
                                .setMessage(getActivity().getResources().getString(R.string.must_accept_terms))
                                .setCancelable(false)
                                .setPositiveButton(R.string.close_label, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            });

            return view;
        }

        /**
         * Stores the current build's version code in the same preferences file the language is
         * read from. apply writes it asynchronously.
         */
        private void updateFirstTimeControl(){
            getActivity().getSharedPreferences("InsiderPrefsFile", Context.MODE_PRIVATE).edit()
                    .putInt("app_condo_version_code", BuildConfig.VERSION_CODE).apply();
        }

        private void readFile() {
            // The terms file is chosen from the system locale, not from the language saved in
            // preferences: "en" picks terms_en and any other language picks terms_es.
            String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            InputStream is = getResources().openRawResource("en".equals(lang) ? R.raw.terms_en : R.raw.terms_es);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            try {
                String line = reader.readLine();
                // readLine strips line endings, so a newline is re-appended to each line to keep
                // the text's line breaks.
                while (line != null) {
                    sb.append(line + "\n");
                    line = reader.readLine();
                }

                mTerms.setText(sb);

            } catch (Exception ex) {

            }
        }

    }

    /**
     * Jumps directly to the given pager index. Because a page's index is its position minus one,
     * passing a page's position moves one page forward.
     */
    private void swipeRight(int position){
        mViewPager.setCurrentItem(position);
    }

    /**
     * Updates the base context's resources so later resource lookups in this activity use the new
     * locale.
     */
    private void setLanguageActivity(Configuration config) {
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Notifications need POST_NOTIFICATIONS from Android 13 on; before that they need no
     * permission. If it is granted, advance with a confirmation. If the user already declined it
     * (a rationale is to be shown), advance without asking again. Otherwise request it, and
     * advancing happens in onRequestPermissionsResult.
     */
    private void Notifications(int position) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            // Called from page four, so position 4 moves to index 4, the terms page.
            swipeRight(position);
            Toast.makeText(getBaseContext(), R.string.notifications_available, Toast.LENGTH_SHORT).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            swipeRight(position);
            Toast.makeText(getBaseContext(), R.string.notifications_disabled, Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult: is granted");
                    // ViewPager clamps an index past the last page to the last page, so 5 lands on
                    // the terms page at index 4. The wizard moves forward whether or not the
                    // permission was granted, and only the toast differs.
                    swipeRight(5);
                    Toast.makeText(getBaseContext(), R.string.notifications_available, Toast.LENGTH_SHORT).show();
                }
                else {
                    Log.d(TAG, "onRequestPermissionsResult: is not granted");
                    swipeRight(5);
                    Toast.makeText(getBaseContext(), R.string.notifications_disabled, Toast.LENGTH_SHORT).show();
                }
        }
    }

}
