/*
 * A single-checkbox screen that stores whether push notifications are wanted under
 * RECEIVE_PUSH_NOTIFICATION in InsiderPrefsFile. The box starts from the stored value, which
 * defaults to true when nothing has been saved, and each click writes the box's new state back
 * with apply.
 */
package imox.condo.app.other;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;

public class NotificationsActivity extends BaseActivity {

    public static final String RECEIVE_PUSH_NOTIFICATION = "receive_push_notifications";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setTitle(R.string.notifications_title);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        CheckBox notifications = findViewById(R.id.turnoff_id);

        prefs = getSharedPreferences("InsiderPrefsFile", MODE_PRIVATE);
        boolean receiveNotifications = prefs.getBoolean(RECEIVE_PUSH_NOTIFICATION, true);

        notifications.setChecked(receiveNotifications);

        // A click listener rather than a change listener, so the setChecked call above writes
        // nothing to the preferences; isChecked already reflects the toggle by the time onClick
        // runs.
        notifications.setOnClickListener(v -> prefs.edit().putBoolean(RECEIVE_PUSH_NOTIFICATION, notifications.isChecked()).apply());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
