/*
 * Dialog that asks for an e-mail and has Firebase send a password-reset mail to it. The positive
 * button's real handler is attached in onStart, not in the builder, so a click does not dismiss
 * the dialog automatically. An empty field shows an error and keeps the dialog open, and only a
 * successful send closes it.
 */
package imox.condo.app.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;

import imox.condo.app.R;
import imox.condo.app.helper.AppHelper;

public class ForgotPasswordDialog extends DialogFragment
{

    /**
     * The inflated layout is kept so the handler set in onStart can find the e-mail field.
     */
    private View view;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(getResources().getString(R.string.reset_password_dialog));

        view = inflater.inflate(R.layout.forgot_password_layout, null);
        builder.setView(view)

                // Add action buttons
                .setPositiveButton(R.string.reset_password_label, (dialog, id) -> {

                })
                .setNegativeButton(R.string.cancel_label, (dialog, id) ->
                {

                    ForgotPasswordDialog.this.getDialog().cancel();
                });

        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

        AlertDialog d = (AlertDialog) getDialog();

        if(d != null)
        {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                Boolean wantToCloseDialog = false;

                if (wantToCloseDialog)
                    dismiss();
                else
                {
                    EditText emailField = view.findViewById(R.id.loginEmailField);

                    // When nothing is typed, the required error is shown and the method returns
                    // without calling Firebase.
                    if(TextUtils.isEmpty(emailField.getText()))
                    {
                        emailField.setError(getResources().getString(R.string.required_label));

                        return;
                    }
                    else
                    {
                        emailField.setError(null);
                    }

                    // The complete listener dismisses only on success. On failure the failure
                    // listener shows the message and the dialog stays open for another try.
                    FirebaseAuth.getInstance().sendPasswordResetEmail(emailField.getText().toString()).addOnCompleteListener(task -> {
                        if(task.isSuccessful())
                            dismiss();

                    }).addOnFailureListener(ex -> {
                        AppHelper.notifyUser(getActivity(), ex.getMessage());
                    });
                }
            });
        }
    }
}
