/*
 * Account sign-up screen. The create button validates the form, creates a Firebase e-mail account,
 * stores the new uid as the global profile id and sends a verification e-mail. Once that mail is
 * sent, signOut resets the status text and leaves the screen through the default back handling.
 * Auth e-mails use the language saved under "default_language" at start, and the device default
 * language once the account exists. updateUI also hides the progress dialog, so every path that
 * reaches it stops the spinner.
 */
package imox.condo.app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;
import imox.condo.app.global.GB;
import imox.condo.app.global.Global;
import imox.condo.app.helper.AppHelper;

import java.util.Locale;
import java.util.Objects;

public class EmailPasswordActivity extends BaseActivity implements
        View.OnClickListener {

    static {
        // Runs once when the class loads and lets AppCompat views use vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = "EmailPasswordActivity";


    private TextView mStatusTextView;

    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mConfirmPassword;
    private EditText mConfirmEmail;


    private FirebaseAuth mAuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_password);

        // Views
        mStatusTextView = findViewById(R.id.status);


        mEmailField = findViewById(R.id.field_email);
        mPasswordField = findViewById(R.id.field_password);
        mConfirmPassword = findViewById(R.id.field_password_verify);
        mConfirmEmail = findViewById(R.id.confirm_field_email);

        // Buttons
        findViewById(R.id.email_create_account_button).setOnClickListener(this);

        // [START initialize_auth]
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // [END initialize_auth]

        SharedPreferences prefs = getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE);
        String savedLanguage = prefs.getString("default_language", Locale.getDefault().getLanguage());

        // This is the key GB saves the language under, with the same fallback to the device
        // language.
        mAuth.setLanguageCode(savedLanguage);
    }

    // [START on_start_check_user]
    @Override
    public void onStart() {
        super.onStart();

        // The global profile id is cleared each time the screen starts. It is set again only after
        // a successful sign-up.
        Global.Companion.setProfileId(null);

        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }
    // [END on_start_check_user]

    private void createAccount(String email, String password) {

        // validateForm reads the fields itself. The email and password arguments are used only for
        // the Firebase call.
        if (!validateForm()) {
            return;
        }

        showProgressDialog();

        // [START create_user_with_email]
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {

                    if (task.isSuccessful()) {
                        FirebaseUser user = Objects.requireNonNull(mAuth.getCurrentUser());

                        Log.i(TAG, user.getUid());
                        Log.i(TAG, mAuth.getUid());

                        FirebaseUser currentUser = mAuth.getCurrentUser();
                        // A successful creation leaves the new account signed in, so its uid
                        // becomes the app's profile id.
                        Global.Companion.setProfileId(mAuth.getCurrentUser().getUid());
                        updateUI(currentUser);

                        mAuth.setLanguageCode(Locale.getDefault().getLanguage());
                        // Sending the verification mail needs a signed-in user, which the
                        // successful creation provides.
                        sendEmailVerification();

                    }

                    // The complete listener runs on both success and failure, so the dialog is
                    // hidden either way. The failure listener below only reports the error.
                    hideProgressDialog();
                })
                .addOnFailureListener(ex -> {
                    AppHelper.firebaseAuthException(this, ex);

                });

        // [END create_user_with_email]
    }





    private void signOut() {
        updateUI(null);

        super.onBackPressed();
    }

    private void sendEmailVerification() {

        FirebaseUser user = Objects.requireNonNull(mAuth.getCurrentUser());

        user.sendEmailVerification()
                .addOnCompleteListener(this, task -> {

                    if (task.isSuccessful()) {
                        Toast.makeText(EmailPasswordActivity.this,
                                getString(R.string.email_sent_successful) + " " + user.getEmail(), Toast.LENGTH_SHORT).show();
                        // The screen closes only after the mail has been sent. If sending fails,
                        // it stays open with the status already updated.
                        signOut();
                    } else {
                        Toast.makeText(EmailPasswordActivity.this,
                                R.string.fail_verification_email,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private boolean validateForm() {
        boolean valid = true;

        String email = mEmailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            mEmailField.setError(getResources().getString(R.string.required_label));
            valid = false;
        } else {
            mEmailField.setError(null);
        }

        if (!email.equals(mConfirmEmail.getText().toString())) {
            mConfirmEmail.setError(getResources().getString(R.string.different_email));
            valid = false;
        } else {
            mConfirmEmail.setError(null);
        }

        String password = mPasswordField.getText().toString();
        String passwordConfirm = mConfirmPassword.getText().toString();

        if (TextUtils.isEmpty(password)) {
            mPasswordField.setError(getResources().getString(R.string.required_label));
            valid = false;
        } else {
            mPasswordField.setError(null);
        }

        if (!password.equals(passwordConfirm)) {
            mConfirmPassword.setError(getResources().getString(R.string.different_password));
            valid = false;
        } else {
            mConfirmPassword.setError(null);
        }

        return valid;
    }

    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
        if (user != null) {
            // The formatted string resource shows the e-mail and whether it is verified.
            mStatusTextView.setText(getString(R.string.emailpassword_status_fmt,
                    user.getEmail(), user.isEmailVerified()));
        } else {
            mStatusTextView.setText(R.string.signed_out);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.email_create_account_button) {
            createAccount(mEmailField.getText().toString(), mPasswordField.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
