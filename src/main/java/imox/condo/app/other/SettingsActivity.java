/*
 * Shows a settings screen: a list of three rows (font size, notifications, language) built from
 * string and drawable resources and drawn by a view-holder adapter. Tapping a row switches on the
 * row's stored menu ID and opens the matching screen. The font and language screens are started
 * for a result. When they return, the activity recreates itself so its resources are reloaded with
 * the new settings. The notifications screen is started without a result.
 */
package imox.condo.app.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;
import imox.condo.app.entity.MenuOptions;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {

    /**
     * Row IDs that createMenu stores on each MenuOptions and the click switch matches. Both places
     * must use the same constants. A row whose ID has no case does nothing when tapped.
     */
    private final int MENU_FONT_SIZE = 1;
    private final int MENU_NOTIFICATION = 2;
    private final int MENU_LANGUAGE = 3;

    /**
     * Request codes for the screens started for a result. Both equal 1, so onActivityResult cannot
     * tell them apart, and each of its branches recreates the activity.
     */
    private final int FONT_ACTIVITY = 1;
    private final int LANGUAGE_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);

        Toolbar toolbar = findViewById(R.id.back_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above. These calls show
        // the Up arrow that onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ListView listView = findViewById(R.id.listview_options_id);
        ArrayList<MenuOptions> mOptions = createMenu();
        listView.setAdapter(new MenuAdapter(this, R.layout.menu_row, mOptions));
        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Rows are dispatched by their stored menu ID rather than by list position, so
            // reordering createMenu does not change what each row opens.
            MenuOptions menuOptions  = (MenuOptions) adapterView.getItemAtPosition(i);
            int id = menuOptions.getMenuID();

            switch (id) {
                case MENU_FONT_SIZE:
                    showFontActivity();
                    break;
                case MENU_NOTIFICATION:
                    showNotificationsActivity();
                    break;
                case MENU_LANGUAGE:
                    showLanguageActivity();
                    break;
            }

        });

    }

    /**
     * The Up arrow behaves exactly like the system back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Builds the three rows in display order. Titles and descriptions are read from string
     * resources, so they follow the current locale each time the activity is created or recreated.
     */
    private ArrayList<MenuOptions> createMenu() {
        ArrayList<MenuOptions> mOptions = new ArrayList<>();

        MenuOptions mOption = new MenuOptions();
        mOption.setIconResource(R.drawable.ic_font_size);
        mOption.setMenuID(MENU_FONT_SIZE);
        mOption.setTitle(getResources().getString(R.string.font_size_title));
        mOption.setDescription(getResources().getString(R.string.font_size_desc));
        mOptions.add(mOption);

        mOption = new MenuOptions();
        mOption.setMenuID(MENU_NOTIFICATION);
        mOption.setIconResource(R.drawable.ic_notifications);
        mOption.setTitle(getResources().getString(R.string.notifications_title));
        mOption.setDescription(getResources().getString(R.string.notifications_desc));
        mOptions.add(mOption);

        mOption = new MenuOptions();
        mOption.setMenuID(MENU_LANGUAGE);
        mOption.setIconResource(R.drawable.ic_language);
        mOption.setTitle(getResources().getString(R.string.language_title));
        mOption.setDescription(getResources().getString(R.string.language_desc));
        mOptions.add(mOption);

        return mOptions;
    }

    private void showFontActivity(){
        Intent i  = new Intent(this, FontActivity.class);
        // REORDER_TO_FRONT brings an existing FontActivity instance forward instead of stacking a
        // second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(i, FONT_ACTIVITY);
    }

    /**
     * Started without a request code, so returning from the notifications screen never triggers
     * onActivityResult here and does not recreate this screen.
     */
    private void showNotificationsActivity() {
        Intent i  = new Intent(this, NotificationsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    private void showLanguageActivity() {
        Intent i = new Intent(this, ChangeLanguageActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(i, LANGUAGE_ACTIVITY);
    }

    /**
     * Binds each MenuOptions to a menu_row view. A newly inflated row keeps its icon, title and
     * description views in its tag, and a recycled row is refilled from that tag.
     */
    static class MenuAdapter extends ArrayAdapter<MenuOptions> {

        public MenuAdapter(Context context, int resource, ArrayList<MenuOptions> options) {
            super(context, resource, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A null convertView means no recycled row is available, so a new row is inflated and
            // its child views are cached. Otherwise the cached lookups are reused.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_row, parent, false);

                holder = new ViewHolder();
                holder.mIcon = convertView.findViewById(R.id.icon_id);
                holder.mTitle = convertView.findViewById(R.id.title_id);
                holder.mDesc = convertView.findViewById(R.id.desc_id);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MenuOptions mOption = getItem(position);
            // If getItem returns null, the row keeps whatever the recycled view showed before.
            if (mOption != null) {
                holder.mIcon.setImageResource(mOption.getIconResource());
                holder.mTitle.setText(mOption.getTitle());
                holder.mDesc.setText(mOption.getDescription());
            }

            return convertView;
        }

        private static class ViewHolder {
            private ImageView mIcon;
            private TextView mTitle;
            private TextView mDesc;
        }
    }

    /**
     * Any return from the font or language screen, whatever its result code, rebuilds this
     * activity so its resources and text pick up the new font or language.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {

        if (requestCode == LANGUAGE_ACTIVITY)
            recreate();

        else if (requestCode == FONT_ACTIVITY)
            recreate();

    }

}
