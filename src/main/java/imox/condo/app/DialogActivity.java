/*
 * Dialog-style activity that shows the text of the "message" extra under an application-error
 * title. Its window is sized to its content, and it closes on its button or on a touch outside.
 */
package imox.condo.app;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        setFinishOnTouchOutside(true);

        Button close_button = findViewById(R.id.close_id);
        TextView message    = findViewById(R.id.message_id);

        Bundle extras   = getIntent().getExtras();

        // Without extras, the message view keeps its layout text.
        if (extras != null)
            message.setText(extras.getString("message"));

        setTitle(getResources().getString(R.string.application_error));
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        close_button.setOnClickListener(view -> finish());
    }
}
