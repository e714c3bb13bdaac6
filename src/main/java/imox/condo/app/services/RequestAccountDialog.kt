/*
 * Builds and stores a request record for one condo and one month of the last three years. onCreate
 * loads the user's condos asynchronously to fill the condo field and calls startPickers right
 * away, so the year and month fields hold values before any save. Saving runs through
 * onOptionsItemSelected, validateData and sendData, which writes one Firestore document. Each
 * rejection or write failure hides the progress dialog shown at the start, and a successful write
 * closes the screen.
 */
package imox.condo.app.services

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.firebase.firestore.FirebaseFirestore
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.ticketEstadoCuenta
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import syntepro.util.PickerEditText

class RequestAccountDialog : BaseActivity() {

    /**
     * Condo passed in through the "condo" extra; when present it is preselected instead of the
     * first condo of the loaded list.
     */
    private var mCondo: Condo? = null
    private lateinit var mYear: NumberPicker
    private lateinit var mMonth: NumberPicker

    /**
     * Index into mMonth, 0 to 11, the same base as Calendar.MONTH; sendData adds 1 before storing
     * it.
     */
    private var mCurrentMonth: Int = 0
    /**
     * Index into the year picker's displayed values (0 to 2), not a year; index 2 is the current
     * year.
     */
    private var mCurrentYear: Int = 0

    private lateinit var mHeader: LinearLayout
    /**
     * Holds the chosen Condo as its item; a null item makes validateData refuse the save.
     */
    private lateinit var condoList: PickerEditText<Condo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_account_dialog)
        setSupportActionBar(findViewById<View>(R.id.back_toolbar) as Toolbar)

        supportActionBar!!.setTitle(resources.getString(R.string.request_acc_stat_title))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mYear = findViewById(R.id.yearId)
        mMonth = findViewById(R.id.monthId)
        mHeader = findViewById(R.id.headerId)
        condoList = findViewById(R.id.condoId)

        if (intent.extras != null) {
            mCondo = intent.extras!!.get("condo") as Condo?
        }

        // The list arrives later, so until it does the condo field has no item and a save attempt
        // is refused.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                return@addOnCompleteListener
            }
            if (task.result.isEmpty()) {
                // Advertir al usuario que no se encontro ninguna unidad residencial.
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) { _, _ ->

                        }.show()
            } else {

                var condo = task.result[0]
                if (mCondo != null) {
                    condo = mCondo!!
                }

                condoList.setItem(condo)
                condoList.setText("${condo.description} - ${condo.real_estate_name}")

                // With a single condo the header stays hidden and the preselected condo cannot be
                // changed; with two or more the picker is wired so the user can switch.
                if (task.result.size > 1) {
                    mHeader.visibility = View.VISIBLE


                    showCondoPicker(task.result)

                } else {
                    mHeader.visibility = View.GONE
                }

            }
        }

        startPickers()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.new_post_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The progress dialog is shown before validation, so validateData hides it on each rejection;
     * on success it stays up until sendData's write finishes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            showProgressDialog()

            if (validateData()) {
                sendData()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun validateData(): Boolean {
        // Without a condo (none found, or the picker cleared) there is nothing to request for.
        if (condoList.item == null) {
            condoList.error = getString(R.string.mandatory_field)
            hideProgressDialog()
            return false
        }

        // Turns the picker index back into a year: with current year Y the displayed values are
        // Y-2, Y-1 and Y, so index 1 gives Y-1.
        val yearPicked = mYear.displayedValues!![mCurrentYear].toInt()
        val monthPicked = mCurrentMonth

        // Only the current year limits the month: a month after the present one (index 5 while
        // Calendar.MONTH is 3) is refused, the present month passes, and any month of the two
        // earlier years passes.
        if (yearPicked == Calendar.getInstance().get(Calendar.YEAR)) {
            if (monthPicked > Calendar.getInstance().get(Calendar.MONTH)) {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.month_invalid)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) { _, _ ->

                        }.show()

                hideProgressDialog()

                return false
            }
        }


        return true
    }

    private fun showCondoPicker(condos: List<Condo>) {
        // The picker is given a mutable copy of the loaded list.
        val _condos = condos.toMutableList()

        val title = resources.getString(R.string.activity_edit_condo_title)
        condoList.with(_condos, title, 2)
        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.setItem(item)
                condoList.setText("${item.description} - ${item.real_estate_name}")
            }

            // After a reset the item is null, so validateData marks the field as mandatory.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.setItem(null)
            }
        })
    }

    private fun startPickers() {
        // Set the min and max values of the pickers.
        mYear.minValue = 0
        // Three year slots, indexes 0 to 2, one for each string in yearsDiff.
        mYear.maxValue = 2
        mMonth.minValue = 0
        mMonth.maxValue = 11

        // Set the arrays of values to the pickers.
        val months = DateFormatSymbols().months
        // Month labels come from the default locale's names, while the stored value remains the
        // picker index.
        mMonth.displayedValues = months

        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val yearsDiff = arrayOf((currentYear - 2).toString(),
                (currentYear - 1).toString(), currentYear.toString())

        mYear.displayedValues = yearsDiff
        mYear.setOnValueChangedListener { _, _, _ ->
            mCurrentYear = mYear.value
        }
        mMonth.setOnValueChangedListener { _, _, _ ->
            mCurrentMonth = mMonth.value
        }

        // Starts on the current year and month. The fields are assigned by hand because setting a
        // NumberPicker value in code does not fire its change listener.
        mYear.value = 2
        mCurrentYear = mYear.value

        mMonth.value = calendar.get(Calendar.MONTH)
        mCurrentMonth = mMonth.value
    }

    private fun sendData() {
        // The same id is stored in the record and used as the document id.
        val id = AppHelper.getUniqueId()
        val account = ticketEstadoCuenta()

        account.id = id

        account.profile_id = Global.profileId!!
        account.profile_name = GB.getIns().userProfile?.name!!
        account.profile_email = GB.getIns().userProfile?.email!!
        // Only the picture may be missing and falls back to an empty string; name, email and the
        // condo fields are required to be non-null.
        account.profile_url = GB.getIns().userProfile?.picture ?: ""

        account.condo_id = condoList.item!!.condoId!!
        account.condo_name = condoList.item!!.description!!

        account.real_estate_id = condoList.item!!.real_estate!!
        account.real_estate_name = condoList.item!!.real_estate_name!!
        account.real_estate_thumb = condoList.item!!.real_estate_thumbnail!!

        account.updated_on = Date()
        account.ticket_type = "EST"
        account.year = mYear.displayedValues!![mCurrentYear].toInt()
        // Stored month is 1-based: picker index 0 becomes 1 and index 11 becomes 12.
        account.month = mCurrentMonth + 1

        account.status = null

        val db = FirebaseFirestore.getInstance()
        // set writes the whole document under the new id. Success closes the screen; failure keeps
        // it open, hides the progress dialog and shows the message so the user can try again.
        db.collection("Tickets").document(id)
                .set(account).addOnSuccessListener {
                    finish()
                }
                .addOnFailureListener { exception ->
                    hideProgressDialog()
                    AppHelper.notifyUser(this, exception.message)
                }

    }
}
