/*
 * Asks the user for an email address. The "no now" link goes back, and the save menu action
 * validates the field and, if it is valid, shows a progress dialog; the address is not stored or
 * sent anywhere from this screen.
 */
package imox.condo.app.creditcard

import android.graphics.Paint
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import imox.condo.app.BaseActivity
import imox.condo.app.R

class CreditCardRecurrentActivity : BaseActivity() {

    lateinit var noNow : TextView
    lateinit var emailId : EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card_recurrent)
        //backToolbar invoking
        setSupportActionBar(findViewById<View>(R.id.back_toolbar) as Toolbar)
        supportActionBar!!.title = resources.getString(R.string.activate_email)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        //Invoking UI elements
        noNow = findViewById(R.id.noNowId)
        noNow.paintFlags = noNow.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        noNow.setOnClickListener { onBackPressed() }
        emailId = findViewById(R.id.emailId)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The new_post_menu layout supplies the action_save item that onOptionsItemSelected checks
        // for.
        menuInflater.inflate(R.menu.new_post_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other menu items, including a tap on the save action that fails validation, fall through
        // to the superclass handler.
        if(item.itemId == R.id.action_save )
            if (validateData()) {
                showProgressDialog()
            }

       return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true only when the field is valid. An empty field gets the mandatory_field error,
     * non-empty text that fails validateEmail gets invalid_email, and a valid address clears any
     * earlier error.
     */
    private fun validateData(): Boolean {
        var error = false

        when {
            emailId.text.isNotEmpty() -> {

                when {
                    validateEmail(emailId.text.toString()) -> emailId.error = null
                    else -> {
                        error = true
                        emailId.error = getString(R.string.invalid_email)
                    }
                }

            }

            else -> {
                error = true
                emailId.error = getString(R.string.mandatory_field)
            }
        }

        return !error
    }

    private fun validateEmail(email: String): Boolean {
        // This only tests that "@" and "." both appear somewhere in the text, in any order. For
        // example, "a@b." passes and "ab.c" fails.
        return email.contains("@") && email.contains(".")
    }
}
