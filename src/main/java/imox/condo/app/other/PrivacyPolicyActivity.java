/*
 * Lists three legal documents as a menu and opens the chosen one in WebViewActivity. createMenu
 * builds MenuOptions rows, each with an icon, a title, a description and a menu id. MenuAdapter
 * inflates those rows and caches their child views in a view holder. The item click handler maps a
 * row's menu id to a URL and a title, and showWebView passes both as intent extras.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;
import imox.condo.app.entity.MenuOptions;

import java.util.ArrayList;

public class PrivacyPolicyActivity extends BaseActivity {

    private ProgressBar mProgressBar;

    /**
     * These menu ids link the rows built in createMenu to the click switch. They must stay
     * distinct, and a row carrying any other id does nothing when clicked.
     */
    private final int MENU_RESPONSABILITY = 1;
    private final int MENU_PRIVACY_POLICY = 2;
    private final int MENU_COMMUNITY_RULES = 3;

    /**
     * All three constants hold the same address, so each row opens the same page under a different
     * title.
     */
    private final String URL_RESPONSABILITY = "https://www.legalsite.example/info-legal/";
    private final String URL_PRIVACY_POLICY = "https://www.legalsite.example/info-legal/";
    private final String URL_COMMUNITY_RULES = "https://www.legalsite.example/info-legal/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setTitle(R.string.privacy_policy_title);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mProgressBar = findViewById(R.id.progressBar);

        final ListView lv = findViewById(R.id.listview_options_id);

        lv.setAdapter(new MenuAdapter(this, R.layout.menu_row, createMenu()));

        lv.setOnItemClickListener((adapter, view, pos, id) -> {
            // Reads the id from the MenuOptions at the clicked position, so the switch depends on
            // the data rather than the row's place; reordering createMenu does not change which
            // page a row opens.
            int menuID = ((MenuOptions) adapter.getItemAtPosition(pos)).getMenuID();
            switch (menuID) {
                case MENU_RESPONSABILITY:
                    showWebView(URL_RESPONSABILITY, getResources().getString(R.string.user_responsability));
                    break;
                case MENU_PRIVACY_POLICY:
                    showWebView(URL_PRIVACY_POLICY, getResources().getString(R.string.data_policy_title));
                    break;
                case MENU_COMMUNITY_RULES:
                    showWebView(URL_COMMUNITY_RULES, getResources().getString(R.string.community_rules));
                    break;
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    static class MenuAdapter extends ArrayAdapter<MenuOptions> {


        /**
         * resource is handed to ArrayAdapter, but getView inflates R.layout.menu_row directly, so
         * passing a different layout here has no effect on the rows.
         */
        public MenuAdapter(@NonNull Context context, int resource, @NonNull ArrayList<MenuOptions> items) {
            super(context, resource, items);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag. A new row is inflated with
            // attachToRoot false because the ListView adds the row to itself.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.menu_row, parent, false);
                holder = new ViewHolder();
                holder.mIcon = rowView.findViewById(R.id.icon_id);
                holder.mTitle = rowView.findViewById(R.id.title_id);
                holder.mDesc = rowView.findViewById(R.id.desc_id);
                // store the holder with the view.
                rowView.setTag(holder);
            } else {
                // avoid findViewById() on resource every time.
                holder = (ViewHolder)rowView.getTag();
            }
            // assign values
            MenuOptions item = getItem(position);
            // getItem returns null only when the list holds a null entry; in that case a recycled
            // row keeps its previous contents.
            if (item != null) {
                holder.mIcon.setImageResource(item.getIconResource());
                holder.mTitle.setText(item.getTitle());
                holder.mDesc.setText(item.getDescription());
            }
            return rowView;
        }

        // this holder class is used to implement View Holder pattern which caches the ui elements.
        private static class ViewHolder {

            private ImageView mIcon;
            private TextView mTitle;
            private TextView mDesc;

        }
    }

    /**
     * Rows appear in insertion order: user responsibility, data policy, then community rules.
     * Titles and descriptions come from resources, so they follow the locale active when the
     * activity was created.
     */
    private ArrayList<MenuOptions> createMenu() {

        ArrayList<MenuOptions> items = new ArrayList<>();

        MenuOptions item2 = new MenuOptions();
        item2.setIconResource(R.drawable.ic_user_rights);
        item2.setMenuID(MENU_RESPONSABILITY);
        item2.setTitle(getResources().getString(R.string.user_responsability));
        item2.setDescription(getResources().getString(R.string.user_responsability_desc));
        items.add(item2);

        MenuOptions item3 = new MenuOptions();
        item3.setMenuID(MENU_PRIVACY_POLICY);
        item3.setIconResource(R.drawable.ic_data_policy);
        item3.setTitle(getResources().getString(R.string.data_policy_title));
        item3.setDescription(getResources().getString(R.string.data_policy_desc));
        items.add(item3);

        MenuOptions item5 = new MenuOptions();
        item5.setMenuID(MENU_COMMUNITY_RULES);
        item5.setIconResource(R.drawable.ic_community_rules);
        item5.setTitle(getResources().getString(R.string.community_rules));
        item5.setDescription(getResources().getString(R.string.community_rules_desc));
        items.add(item5);

        return items;
    }
    private void showWebView(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // With REORDER_TO_FRONT, a WebViewActivity already in the task is brought to the front
        // rather than started a second time, and it receives the new url and title as a new
        // intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // WebViewActivity receives the address under the key url and the heading under the key
        // title.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
