/*
 * Sign-in screen. The login button swaps itself for a progress bar and calls checkLogin, which
 * clears the saved session state and signs in with Firebase e-mail and password. The result either
 * finishes this activity or, for an unverified e-mail, offers to resend the verification mail. The
 * forgot-password link opens ForgotPasswordDialog, and back moves the task to the background
 * instead of closing the screen. Every path that does not finish the activity calls
 * showProgress(false), so the button comes back.
 */
package imox.condo.app.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.hanks.htextview.typer.TyperTextView;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;
import imox.condo.app.global.GB;
import imox.condo.app.global.Global;
import imox.condo.app.helper.AppHelper;
import imox.condo.app.listeners.FirestoreReadDataListener;

import java.util.Locale;

public class LoginFirebaseActivity extends BaseActivity {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // [START declare_auth]
    private FirebaseAuth mAuth;
    // [END declare_auth]
    private TyperTextView mAnimationText;

    private EditText mEmail;
    private EditText mPassword;

    private Button mLoginBtn;
    private ProgressBar pg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_firebase);

        // [START initialize_auth]
        mAuth = FirebaseAuth.getInstance();
        // [END initialize_auth]


        mAuth.setLanguageCode(Locale.getDefault().getLanguage());

        DatabaseReference mDatabaseUsers = FirebaseDatabase
                .getInstance()
                .getReference().child("Users");

        // Keeps a local copy of the realtime database "Users" node in sync.
        mDatabaseUsers.keepSynced(true);


        mEmail = findViewById(R.id.loginEmailField);
        mPassword = findViewById(R.id.loginPassField);
        mLoginBtn = findViewById(R.id.loginBtn);



        mAnimationText = findViewById(R.id.textAnimationId);
        // Tapping the text replays the typing animation, and the next line plays it once when the
        // screen is created.
        mAnimationText.setOnClickListener(v -> mAnimationText.animateText(getString(R.string.animated_text)));

        mAnimationText.animateText(getString(R.string.animated_text));



        TextView tvForgotPassword = findViewById(R.id.forgot_password_id);

        pg = findViewById(R.id.progressBar);

        mLoginBtn.setOnClickListener(v -> {
            showProgress(true);
            checkLogin();
        });

        tvForgotPassword.setOnClickListener(v -> showForgotPassDialog());


        // Resets the global profile id and the device token fields so nothing from an earlier
        // session remains. checkLogin resets them again before each attempt.
        Global.Companion.setProfileId(null);
        GB.getIns().deviceTokenID = "NULL";
        GB.getIns().deviceToken = null;


    }


    private void checkLogin() {

        Global.Companion.setProfileId(null);
        GB.getIns().deviceTokenID = "NULL";
        GB.getIns().deviceToken = null;

        // GB.savePersistentData writes the current locale's language. Global.savePersistentProfile
        // runs right after the profile id was cleared.
        GB.getIns().savePersistentData(this);
        Global.Companion.savePersistentProfile(this);

        // The e-mail is trimmed, so whitespace-only input counts as empty. The password is sent as
        // typed, as sign-up stores it.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        // Empty input makes no Firebase call and shows no field error. It only brings the login
        // button back.
        if ((!TextUtils.isEmpty(email)) && (!TextUtils.isEmpty(password))) {
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {

                            mAuth.getCurrentUser().reload();

                            // An unverified account is not let through, and the user is not signed
                            // out. The dialog cannot be dismissed by back or outside taps, so the
                            // user must choose send or close.
                            if (!mAuth.getCurrentUser().isEmailVerified()){
                                showProgress(false);

                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.email_not_verified)
                                        .setMessage(R.string.email_not_verified_message)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.send_label, (dialog, which) -> sendVerificationEmail())
                                        .setNegativeButton(R.string.close_label, (dialog, which) ->
                                        {
                                        })
                                        .show();

                            }
                            else {

                                // Both branches of this check end by finishing this activity.
                                if (Global.Companion.getProfileId() != null) {
                                    finish();


                                   new FirestoreReadDataListener(){
                                        @Override
                                        public void onSuccess(DocumentSnapshot profileDocument) {
                                            finish();

                                        }



                                        @Override
                                        public void onError(Exception e) {

                                            AppHelper.notifyUser(LoginFirebaseActivity.this, e.getMessage());
                                        }

                                        @Override
                                        public void onNotFound() {
                                        }


                                    };




                                } else finish();

                            }

                        }
                    })

                    .addOnFailureListener(ex -> {
                                // A failed sign-in is handled here, not in the complete listener,
                                // which acts only on success. Restoring the button lets the user
                                // try again.
                                showProgress(false);

                                AppHelper.firebaseAuthException(LoginFirebaseActivity.this, ex);
                            }
                    );
        } else
            showProgress(false);


    }

    /**
     * The button is hidden while the progress bar shows, so a second tap cannot start another
     * sign-in during the first.
     */
    private void showProgress(boolean show) {
        if (show) {
            pg.setVisibility(View.VISIBLE);
            mLoginBtn.setVisibility(View.GONE);
        } else {
            pg.setVisibility(View.GONE);
            mLoginBtn.setVisibility(View.VISIBLE);
        }


    }

    private void sendVerificationEmail() {


        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assert user != null;
        user.sendEmailVerification()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {


                        Toast.makeText(LoginFirebaseActivity.this,
                                getString(R.string.email_sent_successful),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // When the send fails, this toast and the failure listener's report both
                        // run.
                        Toast.makeText(LoginFirebaseActivity.this,
                                task.getException().getLocalizedMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                })

                .addOnFailureListener(ex -> {

                    AppHelper.firebaseAuthException(LoginFirebaseActivity.this, ex);

                });

    }



    @Override
    public void onBackPressed() {


        // When this activity is embedded in a parent, back is passed on to the parent and the
        // parent is finished.
        if (getParent() != null) {
            getParent().onBackPressed();
            getParent().finish();

        }

        // Back does not finish this activity. The whole task goes to the background instead.
        moveTaskToBack(true);
    }



    private void showForgotPassDialog()
    {
        ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog();
        forgotPasswordDialog.show(getSupportFragmentManager(), "ForgotPasswordDialog");
    }

}
