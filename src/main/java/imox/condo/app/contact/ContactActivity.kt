/*
 * Shows the contact details of the real estate linked to one of the user's condos, and lets the
 * user act on some of them. On creation it asks Global for the condo list, preselects the first
 * condo, and getData reads that condo's RealEstates document from Firestore to fill the text
 * views. When there is more than one condo, a header with a picker appears, and each pick reloads
 * the details through the same getData path. Tapping the email or website opens another app, while
 * tapping the Waze link or the payment info copies text to the clipboard.
 */
package imox.condo.app.contact

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.google.firebase.firestore.FirebaseFirestore

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.RealEstate
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

import syntepro.util.PickerEditText

class ContactActivity : BaseActivity() {
    private lateinit var condoNameId:TextView
    private lateinit var phoneId:TextView
    private lateinit var phoneSecurityId:TextView
    private lateinit var emailId:TextView
    private lateinit var websiteId:TextView
    private lateinit var serviceId:TextView
    private lateinit var addessId:TextView
    private lateinit var paymentInfoId:TextView
    private lateinit var wazeUrlId:TextView
    private lateinit var scrollId:ScrollView
    private lateinit var mHeader : LinearLayout
    /**
     * Holds the selected Condo in item and shows it as "description - real_estate_name", the same
     * format in onCreate and in the picker listener.
     */
    private lateinit var condoList:PickerEditText<Condo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        val toolbar = findViewById<Toolbar>(R.id.back_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = resources.getString(R.string.contact_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        condoNameId = findViewById(R.id.condoNameId)
        addessId = findViewById(R.id.addressId)
        phoneId = findViewById(R.id.phoneId)
        phoneSecurityId = findViewById(R.id.phoneSecurityId)
        websiteId = findViewById(R.id.websiteId)
        emailId = findViewById(R.id.emailId)
        serviceId = findViewById(R.id.serviceId)
        paymentInfoId = findViewById(R.id.paymentInfoId)
        wazeUrlId = findViewById(R.id.wazeUrlId)
        scrollId = findViewById(R.id.scrollId)
        mHeader = findViewById(R.id.headerId)
        condoList = findViewById(R.id.condoId)

        // The list arrives asynchronously, so every field stays blank until this listener and then
        // getData complete; on failure the user is only notified and nothing is loaded.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                return@addOnCompleteListener
            }
            val list = task.result!!
            if (list.isEmpty()) {
                // With no condos, only a non-cancelable dialog is shown; its close button has no
                // action of its own, and the fields stay empty.
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) { _, _ -> }.show()
            } else {
                // The first condo is always shown by default; with three condos, list[0] is loaded
                // and the header with a picker over all three is made visible.
                val condo = list[0]
                condoList.item = condo
                condoList.setText(condo.description + " - " + condo.real_estate_name)
                getData(condo.real_estate)

                if (list.size > 1) {
                    findViewById<LinearLayout>(R.id.headerId).visibility = View.VISIBLE
                    showPicker(list)
                } else
                    findViewById<LinearLayout>(R.id.headerId).visibility = View.GONE
            }
        }

        // OR-ing the flag adds an underline while keeping the paint flags already set.
        emailId.paintFlags = emailId.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        wazeUrlId.paintFlags = wazeUrlId.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // enable clickable for email and website
        emailId.setOnClickListener { OpenEmail(emailId.text.toString()) }
        websiteId.setOnClickListener { OpenWebsite(websiteId.text.toString()) }

        // The link is kept in the tag, not the text, so getData must set or clear the tag for this
        // copy to match the selected condo.
        wazeUrlId.setOnClickListener {
            // No link is kept for a community without one; then there is nothing to copy.
            val wazeURL = wazeUrlId.tag?.toString() ?: return@setOnClickListener
            CopyToClipboard(wazeURL)
        }

        // copy payment info to clipboard
        paymentInfoId.setOnClickListener {
            // Copies whatever is displayed, so after a missing document this copies an empty
            // string.
            val strPayment = paymentInfoId.text.toString()
            CopyToClipboard(strPayment)
        }
    }

    /**
     * The toolbar's up arrow acts like the back button and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Looks up the document whose id is the condo's real_estate value. Only a success listener is
     * attached, so a failed read leaves the previously shown details in place.
     */
    private fun getData(realEstate: String) {
        FirebaseFirestore.getInstance().collection("RealEstates")
                .document(realEstate)
                .get()
                .addOnSuccessListener {
                    if (it.exists()) {
                        // The !! asserts that an existing document always maps to a RealEstate.
                        val realEstate = it.toObject(RealEstate::class.java)!!

                        condoNameId.text = realEstate.name
                        phoneId.text = realEstate.phone_number
                        phoneSecurityId.text = realEstate.security_phone
                        emailId.text = realEstate.email
                        websiteId.text = realEstate.website
                        serviceId.text = realEstate.service_schedule
                        addessId.text = realEstate.address
                        // An empty or null payment_info clears the text, as a missing document
                        // does below.
                        paymentInfoId.text = realEstate.payment_info

                        wazeUrlId.tag = realEstate.waze_url
                    } else {
                        // Clearing every field and the Waze tag keeps the previous condo's details
                        // from staying on screen.
                        condoNameId.text = null
                        phoneId.text = null
                        phoneSecurityId.text = null
                        emailId.text = null
                        websiteId.text = null
                        serviceId.text = null
                        addessId.text = null
                        paymentInfoId.text = null
                        wazeUrlId.tag = null
                    }
                }
    }


    private fun showPicker(list:List<Condo>) {
        // The picker gets a separate mutable copy, so it never holds the caller's list.
        val copy_list = list.toMutableList()
        val title = resources.getString(R.string.activity_edit_condo_title)
        condoList.with(copy_list, title, 2)
        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            // Repeats what onCreate does for the default condo: it stores the item, shows the same
            // label, and reloads the contact data.
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item
                condoList.setText(item.description + " - " + item.real_estate_name)
                getData(item.real_estate)
            }

            // A reset clears only the picker, while the contact details of the last condo stay
            // displayed.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.item = null
            }
        })
    }

    // intent to dial a phone number
    private fun OpenCall(number: String) {
        if (number.isEmpty()) return

        // A "+" is put before the number, so "50212345678" dials "tel:+50212345678".
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$number"))
        startActivity(intent)
    }

    private fun OpenEmail(email: String) {
        if (TextUtils.isEmpty(email)) return

        // ACTION_SENDTO with a mailto URI shows only apps that can send email, offered through a
        // chooser.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        startActivity(Intent.createChooser(intent, "Send email..."))
    }

    private fun OpenWebsite(url: String) {
        if (url.isEmpty()) return

        // The text is parsed as it is shown; no scheme is added.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    // helper functions
    private fun CopyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has an empty label, and the toast is the only confirmation the user sees.
        val clip = ClipData.newPlainText("", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_LONG).show()
    }
}
