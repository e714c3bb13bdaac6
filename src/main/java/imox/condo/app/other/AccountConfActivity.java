/*
 * Lets a signed-in user change their Firebase password using three fields: the current password,
 * the new one and a confirmation. Tapping the update button first runs validate, which checks the
 * fields in a fixed order and stops at the first error. changePassword then reauthenticates with
 * the current password before calling updatePassword. Every outcome ends in a non-cancelable
 * dialog from showMessage, and only a successful change closes the screen once the dialog's button
 * is pressed.
 */
package imox.condo.app.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;

public class AccountConfActivity extends BaseActivity {

    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private EditText mConfNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_conf);
        setTitle(R.string.account_configuration_title);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mCurrentPassword = findViewById(R.id.current_password);
        mNewPassword = findViewById(R.id.field_password);
        mConfNewPassword = findViewById(R.id.field_password_verify);

        Button updateButton = findViewById(R.id.update_password_button);
        updateButton.setOnClickListener(v -> {
            changePassword();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Precondition: a user is signed in with an email account, because the current user and their
     * email feed the credential directly. Reauthentication comes first because Firebase refuses
     * password changes when the last sign-in is too old.
     */
    private void changePassword() {
        if (!validate()) return;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String email = user.getEmail();
        AuthCredential credential = EmailAuthProvider.getCredential(email,
                mCurrentPassword.getText().toString());
        // Only a successful reauthentication reaches updatePassword; a wrong current password
        // lands in the failure listener, which shows Firebase's own message.
        user.reauthenticate(credential).
            addOnSuccessListener(unused -> {
                user.updatePassword(mNewPassword.getText().toString()).
                        addOnCompleteListener(c -> {
                            if (c.isSuccessful()) {
                                showMessage(getResources().getString(R.string.password_change_succed), true);
                            } else {
                                // The failed task carries its exception, whose message is shown as
                                // is, and the screen stays open for another try.
                                showMessage(c.getException().getMessage(), false);
                            }
                        });
            }).addOnFailureListener(e -> {
                showMessage(e.getMessage(), false);
            });
    }

    /**
     * Checks run in a fixed order and return at the first failure, clearing each field's error as
     * soon as it passes. Fields after the failing one keep whatever error an earlier call left on
     * them.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(mCurrentPassword.getText())) {
            mCurrentPassword.setError(getResources().getString(R.string.required_label));
            return false;
        }
        mCurrentPassword.setError(null);
        if (TextUtils.isEmpty(mNewPassword.getText())) {
            mNewPassword.setError(getResources().getString(R.string.required_label));
            return false;
        }
        mNewPassword.setError(null);
        if (TextUtils.isEmpty(mConfNewPassword.getText())) {
            mConfNewPassword.setError(getResources().getString(R.string.required_label));
            return false;
        }
        mConfNewPassword.setError(null);
        String curPassword = mCurrentPassword.getText().toString();
        String password = mNewPassword.getText().toString();
        String conPassword = mConfNewPassword.getText().toString();

        // Example: current password abc1 and new password abc1 fail here even when the
        // confirmation matches, because sameness with the current password is checked before the
        // confirmation.
        if (password.equals(curPassword)) {
            mNewPassword.setError(getResources().getString(R.string.password_shoulbe_diff));
            return false;
        }
        mNewPassword.setError(null);

        if (!password.equals(conPassword)) {
            mConfNewPassword.setError(getResources().getString(R.string.different_password));
            return false;
        }
        mConfNewPassword.setError(null);
        return true;
    }

    /**
     * When finishActy is true, pressing the dialog's button closes the activity through
     * super.onBackPressed. Because the dialog is not cancelable, the back key cannot dismiss it
     * without choosing.
     */
    private void showMessage(String message, boolean finishActy) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_configuration_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.close_label,
                        (dialogInterface, i) -> {
                            if (finishActy) {
                                super.onBackPressed();
                            }
                        }).show();
    }
}
