/*
 * Creates or edits a visitor access record for one of the user's condos, stores it in the
 * Firestore "security" collection, and can share a QR code of the record's id. onCreate reads the
 * "securityId" and "notif" extras. A missing id starts a new record with a generated id; an id
 * loads the stored record through editSecurity and showData. The condo list and the chosen condo's
 * real estate load asynchronously; the real estate supplies the delivery service labels. The save
 * menu runs saveData, validData and updateFireStore, and a successful save can offer sharing
 * through showAlertDialog and doShare, which coordinate through the saved and shared flags.
 */
package imox.condo.app.security

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.RealEstate
import imox.condo.app.entity.Security
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn

import java.util.Date

import syntepro.util.PickerEditText

class SecurityDetailActivity : BaseActivity() {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * 1 while creating a new visit and 2 while editing a stored one; only mode 1 writes the
     * created_* fields in updateFireStore, and only mode 1 makes doShare save before sharing.
     */
    private var editMode = 1
    /**
     * Taken from the intent or generated in onCreate before anything is saved. It serves as both
     * the Firestore document id and the only content of the QR code.
     */
    private var securityId: String? = null
    private lateinit var mHeader: LinearLayout
    private lateinit var mIsDelivery: CheckBox
    private lateinit var mDaysLayout: LinearLayout
    private lateinit var mWalking: RadioButton
    private lateinit var mByCar: RadioButton
    private lateinit var mSunday: CheckBox
    private lateinit var mMonday: CheckBox
    private lateinit var mTuesday: CheckBox
    private lateinit var mWednesday: CheckBox
    private lateinit var mThursday: CheckBox
    private lateinit var mFriday: CheckBox
    private lateinit var mSaturday: CheckBox
    private lateinit var mUber: RadioButton
    private lateinit var mRappi: RadioButton
    private lateinit var mGlovo: RadioButton
    private lateinit var mNames: EditText
    private lateinit var mLastName: EditText
    private lateinit var mIds: EditText
    private lateinit var mPhones: EditText
    private lateinit var mComments: EditText
    private lateinit var mIsRecurrent: CheckBox
    private lateinit var mImageQRId: ImageView
    /**
     * In edit mode this stays null until editSecurity's read succeeds, and saveData refuses to
     * save while it is null.
     */
    private var theSecurity: Security? = null
    private lateinit var condoList: PickerEditText<Condo>
    /**
     * Empty until the condo list arrives; showData searches it to match the visit's condo.
     */
    private var condos: List<Condo> = listOf()
    /**
     * Set when the user accepts the share prompt, so a later successful save finishes the activity
     * instead of asking again.
     */
    private var shared = false
    /**
     * Set by a successful Firestore write; doShare checks it so a new visit is not written a
     * second time before sharing.
     */
    private var saved = false
    /**
     * Assigned only when the menu is inflated, so it is null in notification mode and before the
     * menu is created.
     */
    private var saveItem: MenuItem? = null
    private lateinit var mOtherLayout: LinearLayout
    private lateinit var mOther: RadioButton
    private lateinit var mOtherName: EditText
    private lateinit var mCarPlateId: EditText
    /**
     * Loaded by setRealEstate for the selected condo and read only by setDeliveryName.
     */
    private var real_estate: RealEstate? = null
    /**
     * True when the screen was opened with the "notif" extra; it removes the menu and makes
     * showData lock every field.
     */
    private var notif = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_detail)
        val toolbar = findViewById<Toolbar>(R.id.back_toolbar)
        setSupportActionBar(toolbar)

        // Enable back button
        supportActionBar!!.title = resources.getString(R.string.security_detail_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        mNames = findViewById(R.id.namesId)
        mLastName = findViewById(R.id.lastNameId)
        mIds = findViewById(R.id.documentsId)
        mPhones = findViewById(R.id.phoneId)
        mComments = findViewById(R.id.reasonId)
        mWalking = findViewById(R.id.walkingId)
        mByCar = findViewById(R.id.byCarId)
        mHeader = findViewById(R.id.headerId)
        mIsDelivery = findViewById(R.id.isDeliveryId)
        mIsRecurrent = findViewById(R.id.isRecurrentId)
        mUber = findViewById(R.id.uberEatsId)
        mRappi = findViewById(R.id.rappiId)
        mGlovo = findViewById(R.id.glovoId)
        mOther = findViewById(R.id.otherId)
        mOtherLayout = findViewById(R.id.otherLayout)
        mOtherName = findViewById(R.id.otherLabel)
        mSunday = findViewById(R.id.daySundayId)
        mMonday = findViewById(R.id.dayMondayId)
        mTuesday = findViewById(R.id.dayTuesdayId)
        mWednesday = findViewById(R.id.dayWednesdayId)
        mThursday = findViewById(R.id.dayThursdayId)
        mFriday = findViewById(R.id.dayFridayId)
        mSaturday = findViewById(R.id.daySaturdayId)
        mDaysLayout = findViewById(R.id.weekDaysId)
        mImageQRId = findViewById(R.id.imageQRId)
        mCarPlateId = findViewById(R.id.carPlateId)
        val navData = intent.extras
        if (navData != null) {
            securityId = navData.getString("securityId")
            if (navData.containsKey("notif")) {
                notif = navData.getBoolean("notif", false)
            }
        }
        // A new visit gets its id now, not at save time, so the record that is later written and
        // any QR code built from it use the same id.
        if (securityId == null) {
            setTitle(R.string.activity_new_security_title)
            editMode = 1
            theSecurity = Security()
            securityId = AppHelper.getUniqueId()
        } else {
            // The read is asynchronous, so the form fields stay empty and theSecurity stays null
            // until showData runs.
            editMode = 2
            editSecurity()
        }
        // Delivery and recurrent are mutually exclusive: checking either one disables the other,
        // and unchecking it enables the other again. Because showData sets isChecked, loaded
        // values pass through these listeners too.
        mIsDelivery.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<RadioGroup>(R.id.firstGroup).visibility = View.VISIBLE
                mIsRecurrent.isEnabled = false
            } else {
                findViewById<RadioGroup>(R.id.firstGroup).visibility = View.GONE
                mIsRecurrent.isEnabled = true
            }
        }
        mIsRecurrent.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mDaysLayout.visibility = View.VISIBLE
                mIsDelivery.isEnabled = false
            } else {
                mDaysLayout.visibility = View.GONE
                mIsDelivery.isEnabled = true
            }
        }
        // The car plate row is the field's grandparent view. It is shown only while "by car" is
        // checked, and showData selecting "by car" shows it as well.
        mByCar.setOnCheckedChangeListener { buttonView, isChecked ->
            (mCarPlateId.parent.parent as View).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
        // Clearing the name when "other" is unchecked keeps updateFireStore from storing a name
        // for a service that is no longer selected.
        mOther.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                mOtherLayout.visibility = View.VISIBLE
            } else {
                mOtherLayout.visibility = View.GONE
                mOtherName.setText("")
            }
        }
        condoList = findViewById(R.id.condoId)
        // On failure the user is notified and condoList.item stays null, so validData blocks any
        // save.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage)
                return@addOnCompleteListener
            }
            // With no condos the dialog only informs the user; the picker stays empty, so saving
            // fails validation with the mandatory-field error.
            if (task.result.isNullOrEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_message_title))
                    .setMessage(R.string.no_condos_found_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_label) { dialog: DialogInterface?, which: Int -> }
                    .show()
            } else {
                condos = task.result
                // The first condo is the default until the match below or a later pick replaces
                // it.
                val condo = task.result[0]
                condoList.item = condo
                condoList.setText(condo.description + " - " + condo.real_estate_name)
                // In edit mode the match works only if the visit has already loaded. If the list
                // arrives first, showData later matches against condos instead, so either order
                // ends on the visit's condo.
                if (securityId != null) {
                    for (listed in task.result) {
                        if (theSecurity?.condo == listed.condoId) {
                            condoList.item = listed
                            condoList.setText(listed.description + " - " + listed.real_estate_name)
                            break
                        }
                    }
                }
                // Relabels the delivery options for the condo now shown.
                setRealEstate()
                // The picker header appears only with two or more condos; with exactly one, the
                // default can't be changed.
                if (task.result.size > 1) {
                    mHeader.setVisibility(View.VISIBLE)
                    showPicker(task.result)
                } else {
                    mHeader.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Needs a selected condo with a real_estate id, because both are unwrapped with !!. A failed
     * read is ignored and the delivery labels keep their current text.
     */
    fun setRealEstate() {
        db.collection("RealEstates").document(condoList.item?.real_estate!!).get()
            .addOnSuccessListener { documentSnapshot ->
                real_estate = documentSnapshot.toObject(RealEstate::class.java)
                // When the document is missing, toObject yields null and setDeliveryName falls
                // back to the string resources.
                setDeliveryName()
            }
            .addOnFailureListener { }

    }

    /**
     * Each label uses the real estate's own name when it is set. For example, a null delivery2
     * leaves the second button reading the rappi string resource.
     */
    private fun setDeliveryName() {
        mUber.text = real_estate?.delivery1 ?: getString(R.string.uber_eats)
        mRappi.text = real_estate?.delivery2 ?: getString(R.string.rappi)
        mGlovo.text = real_estate?.delivery3 ?: getString(R.string.glovo)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves exactly like the back key.
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // In notification mode no menu is inflated, so the record can be neither saved nor shared
        // from this screen.
        if (!notif) {
            val inflater = menuInflater
            inflater.inflate(R.menu.menu_security, menu)
            saveItem = menu.getItem(0)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            // The progress dialog opens before validation, which is why every failing check in
            // validData hides it again.
            showProgressDialog()
            saveData()
        }
        // Share is checked independently of save and runs its own validation in doShare.
        if (item.itemId == R.id.action_share) {
            doShare()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveData() {
        // In edit mode there is nothing to save until the visit has loaded.
        if (theSecurity == null) {
            hideProgressDialog()
            AppHelper.notifyUser(this, resources.getString(R.string.edit_security_error))
        } else if (validData()) updateFireStore()
    }

    /**
     * A condo must be picked. First and last name are required unless it is a delivery. A delivery
     * needs a chosen service, Other needs a name, and a recurrent visit needs at least one weekday.
     */
    private fun validData(): Boolean {
        // Checks run in order and stop at the first failure: condo, first name, last name,
        // delivery service, then weekdays.
        if (condoList.item == null) {
            condoList.error = getString(R.string.mandatory_field)
            hideProgressDialog()
            return false
        }
        condoList.error = null
        // Names may be empty only for deliveries; the error is cleared either way once this check
        // passes.
        if (mNames.text == null || mNames.text.length == 0) {
            if (!mIsDelivery.isChecked) {
                mNames.requestFocus()
                mNames.error = getString(R.string.mandatory_field)
                hideProgressDialog()
                return false
            }
        }
        mNames.error = null
        if (mLastName.text == null || mLastName.text.length == 0) {
            if (!mIsDelivery.isChecked) {
                mLastName.requestFocus()
                mLastName.error = getString(R.string.mandatory_field)
                hideProgressDialog()
                return false
            }
        }
        mLastName.error = null
        // Because && binds tighter than ||, this reads as (delivery with no service) OR (other
        // checked with an empty name). For example, delivery unchecked with "other" checked and no
        // name still fails.
        if (mIsDelivery.isChecked &&
            (!mUber.isChecked && !mRappi.isChecked && !mGlovo.isChecked && !mOther.isChecked)
            || (mOther.isChecked && (mOtherName.text == null || mOtherName.text.length == 0))
        ) {
            mIsDelivery.requestFocus()
            hideProgressDialog()
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_message_title))
                .setMessage(R.string.choose_service_message)
                .setCancelable(false)
                .setPositiveButton(R.string.close_label) { dialog: DialogInterface?, which: Int -> }
                .show()
            return false
        }
        // Needs at least one weekday for a recurrent visit; for example, recurrent with all seven
        // boxes unchecked fails.
        if (mIsRecurrent.isChecked &&
            (!mSunday.isChecked && !mMonday.isChecked && !mTuesday.isChecked && !mWednesday.isChecked
                    && !mThursday.isChecked && !mFriday.isChecked && !mSaturday.isChecked)
        ) {
            mIsRecurrent.requestFocus()
            hideProgressDialog()
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_message_title))
                .setMessage(R.string.choose_days_message)
                .setCancelable(false)
                .setPositiveButton(R.string.close_label) { dialog: DialogInterface?, which: Int -> }
                .show()
            return false
        }
        return true
    }

    // Lets the user pick the condo when there is more than one
    private fun showPicker(condos: List<Condo>) {
        // The picker is fed the list loaded in onCreate; the meaning of the third argument is set
        // by PickerEditText.
        val title = resources.getString(R.string.activity_edit_condo_title)
        condoList.with(condos.toMutableList(), title, 2)
        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            // Choosing a condo also refetches its real estate, so the delivery labels follow the
            // new condo.
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item
                condoList.setText(item.description + " - " + item.real_estate_name)
                setRealEstate()
            }

            // A reset clears the selection, so a save attempted afterwards stops at the condo
            // check in validData.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.item = null
            }
        })
    }

    private fun updateFireStore() {
        // Copies every form value into theSecurity and then replaces the whole document with set.
        // The !! unwraps require the id, a selected condo with its real estate fields, a signed-in
        // user with an email and Global.profileId.
        theSecurity?.securityId = securityId!!
        theSecurity?.condo = condoList.item?.condoId!!
        theSecurity?.condo_number = condoList.item?.number_id ?: ""
        theSecurity?.condo_description = condoList.item?.description ?: ""
        theSecurity?.real_estate_name = condoList.item?.real_estate_name!!
        theSecurity?.real_estate_thumbnail = condoList.item?.real_estate_thumbnail!!
        // The issue date is reset to now on every save, edits included.
        theSecurity?.issue_date = Date()
        theSecurity?.first_name = mNames.text.toString()
        theSecurity?.last_name = mLastName.text.toString()
        theSecurity?.id_number = mIds.text.toString()
        theSecurity?.phone_number = mPhones.text.toString()
        theSecurity?.comments = mComments.text.toString()
        // Any state other than "walking", including neither button checked, is stored as 2.
        theSecurity?.transportation_mode = if (mWalking.isChecked) 1 else 2
        theSecurity?.user_email = mAuth.currentUser?.email!!
        theSecurity?.owner = Global.profileId!!
        theSecurity?.real_estate_id = condoList.item?.real_estate!!
        // Weekdays are stored as the seven day_* booleans below, not in this field.
        theSecurity?.weekdays = null
        theSecurity?.visit_type = 1
        // Every save sets status back to 1, whatever status the loaded record had.
        theSecurity?.status = 1
        theSecurity?.is_delivery = mIsDelivery.isChecked
        // Overrides the 1 written above: 2 for recurrent visits, 1 otherwise.
        theSecurity?.visit_type = if (mIsRecurrent.isChecked) 2 else 1
        theSecurity?.day_sunday = mSunday.isChecked
        theSecurity?.day_monday = mMonday.isChecked
        theSecurity?.day_tuesday = mTuesday.isChecked
        theSecurity?.day_wednesday = mWednesday.isChecked
        theSecurity?.day_thursday = mThursday.isChecked
        theSecurity?.day_friday = mFriday.isChecked
        theSecurity?.day_saturday = mSaturday.isChecked
        theSecurity?.uber_service = mUber.isChecked
        theSecurity?.rappi_service = mRappi.isChecked
        theSecurity?.glovo_service = mGlovo.isChecked
        theSecurity?.other_service = mOther.isChecked
        theSecurity?.other_service_name = mOtherName.text.toString()
        theSecurity?.carPlate = mCarPlateId.text.toString()
        theSecurity?.updated_for_id = GB.getIns().userProfile.profileId
        theSecurity?.updated_for_name = GB.getIns().userProfile.name
        theSecurity?.updated_on = Date()
        // Define creator
        if (editMode == 1) {
            theSecurity?.created_for_id = GB.getIns().userProfile.profileId
            theSecurity?.created_for_name = GB.getIns().userProfile.name
            theSecurity?.created_on = Date()
        }
        // Store the visit in Firestore
        db.collection("security").document(securityId!!)
            .set(theSecurity!!)
            .addOnSuccessListener { aVoid: Void? ->
                saved = true
                // After a successful write there are three outcomes. A new save that was not
                // shared and is not a delivery opens the share prompt, a delivery finishes, and a
                // save made after the user accepted sharing finishes.
                hideProgressDialog()
                if (!shared) {
                    if (!mIsDelivery.isChecked)
                        showAlertDialog()
                    else {
                        finish()
                    }
                } else {
                    finish()
                }
            }
            .addOnFailureListener { e: Exception ->
                hideProgressDialog()
                // On failure saved stays false, so a new visit will be written again on the next
                // save or share.
                AppHelper.notifyUser(this, e.message)
            }
    }

    private fun editSecurity() {
        // If the document does not exist, theSecurity stays null and saveData later refuses to
        // save.
        db.collection("security").document(securityId!!).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.exists()) {
                    theSecurity = documentSnapshot.toObject(Security::class.java)
                    showData(theSecurity!!)
                } else {
                    AppHelper.notifyUser(this, resources.getString(R.string.edit_security_error))
                }
            }
            .addOnFailureListener { e ->
                AppHelper.notifyUser(this, e.message)
            }
    }

    private fun showData(security: Security) {
        // Reads as (status 2 AND one-time visit) OR opened from a notification. For example,
        // status 2 with visit_type 2 stays editable unless notif is true.
        if (security.status == 2 && (security.visit_type == 1) || notif == true) {
            // Does nothing while saveItem is null, that is, before the menu exists or in
            // notification mode.
            saveItem?.isVisible = false
            mNames.isEnabled = false
            mLastName.isEnabled = false
            mIds.isEnabled = false
            mPhones.isEnabled = false
            mComments.isEnabled = false
            mIsDelivery.isEnabled = false
            mSunday.isEnabled = false
            mMonday.isEnabled = false
            mTuesday.isEnabled = false
            mWednesday.isEnabled = false
            mThursday.isEnabled = false
            mFriday.isEnabled = false
            mSaturday.isEnabled = false
            mIsRecurrent.isEnabled = false
            mWalking.isEnabled = false
            mByCar.isEnabled = false
            mUber.isEnabled = false
            mRappi.isEnabled = false
            mGlovo.isEnabled = false
            mOther.isEnabled = false
            mOtherName.isEnabled = false
        }
        mCarPlateId.setText(security.carPlate)
        // The visit's condo is matched by id; until the condo list is loaded the current item stays.
        val condoItem = condos.find { it.condoId == security.condo } ?: condoList.item
        condoList.item = condoItem
        condoList.setText(condoItem?.description + " - " + condoItem?.real_estate_name)
        mNames.setText(security.first_name)
        mLastName.setText(security.last_name)
        mIds.setText(security.id_number)
        mPhones.setText(security.phone_number)
        mComments.setText(security.comments)
        // Any transportation mode other than 1 selects "by car", whose listener reveals the plate
        // row.
        if (security.transportation_mode == 1) {
            mWalking.isChecked = true
        } else {
            mByCar.isChecked = true
        }
        if (security.visit_type == 2) {
            // This is the same view as mIsRecurrent, so its listener also shows the days and
            // disables delivery.
            findViewById<CheckBox>(R.id.isRecurrentId).isChecked = true
            mDaysLayout.visibility = View.VISIBLE
        }
        // These assignments fire the listeners set in onCreate, which adjust visibility and
        // enabling to match the stored values.
        mIsDelivery.isChecked = security.is_delivery
        mSunday.isChecked = security.day_sunday
        mMonday.isChecked = security.day_monday
        mTuesday.isChecked = security.day_tuesday
        mWednesday.isChecked = security.day_wednesday
        mThursday.isChecked = security.day_thursday
        mFriday.isChecked = security.day_friday
        mSaturday.isChecked = security.day_saturday
        mUber.isChecked = security.uber_service
        mRappi.isChecked = security.rappi_service
        mGlovo.isChecked = security.glovo_service
        mOther.isChecked = security.other_service
        mOtherName.setText(security.other_service_name)
    }

    private fun doShare() {
        // Deliveries pass validation but get no QR code and no share intent.
        if (validData()) {
            if (!mIsDelivery.isChecked) {
                // A new visit is saved first, so the code names a stored visit; the save then
                // offers to share it.
                if (editMode == 1 && !saved) {
                    showProgressDialog()
                    updateFireStore()
                    return
                }
                // The QR code encodes only securityId, drawn at 300 by 300.
                val multiFormatWriter = MultiFormatWriter()
                try {
                    val bitMatrix = multiFormatWriter.encode(
                        securityId,
                        BarcodeFormat.QR_CODE, 300, 300
                    )
                    val barcodeEncoder = BarcodeEncoder()
                    val bitmap = barcodeEncoder.createBitmap(bitMatrix)
                    mImageQRId.setImageBitmap(bitmap)
                } catch (e: WriterException) {
                    e.printStackTrace()
                }
                val shareIntent = Intent()
                // Installs an empty VM policy with no detections, which also turns off
                // StrictMode's check on handing file URIs to other apps.
                val builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())
                // When no URI is returned, only the text is shared, as text/plain.
                val imageToShare = Fn.getLocalBitmapUri(mImageQRId, this)
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                // The message fills the access label with the condo's real estate name and appends
                // the app name and URL between << and >>.
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT, String.format(
                        getString(
                            R.string.access_tocondo_label),
                            condoList.item!!.real_estate_name) + "\n\n<< "
                            + getString(R.string.app_name) + "\n" + getString(R.string.app_url) + ">>"
                )
                if (imageToShare != null) {
                    // The image URI is attached as the stream, with read and write permission
                    // granted to the receiving app.
                    shareIntent.data = imageToShare
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageToShare)
                    shareIntent.type = "image/jpg"
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                } else {
                    shareIntent.type = "text/plain"
                }
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        resources.getString(R.string.sendto)
                    )
                )
            }
        }
    }

    private fun showAlertDialog() {
        // Shown only after a successful save of a non-delivery visit. "Yes" marks the visit as
        // shared and shares it; saved is already true there, so doShare builds the QR code at
        // once. "No" closes the screen.
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_info)
        builder.setTitle(getString(R.string.title_share_label))
        builder.setMessage(getString(R.string.like_toshare_label))
        builder.setPositiveButton(getString(R.string.yes_label)) { dialog, which ->
            shared = true
            if (!saved) {
                showProgressDialog()
                saveData()
            }
            doShare()
        }
        builder.setNegativeButton(getString(R.string.no_label)) { dialog, which -> finish() }
        builder.show()
    }
}
