/*
 * Lets a user attach a cropped image as proof of a payment, pick a condo and a month and year, and
 * save it as a document in the Firestore "Tickets" collection. It either creates a new document or
 * edits the one named by the "proofId" intent extra. The image path runs from the chooser (request
 * 200) through onActivityResult into the crop screen, whose result sets mImageUri. Saving runs
 * validateData, then saveData: it uploads any new image to Firebase Storage and passes the
 * download URL to updateFireStore, which fills theProof and writes it. In edit mode,
 * editPaymentProof and showData fill the form asynchronously, sharing theProof, condos and the
 * picker indices with the save path.
 */
package imox.condo.app.services

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Toast
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.Toolbar
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.ticketCompPago
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.UUID
import syntepro.util.PickerEditText

class UploadPaymentProof : BaseActivity() {

    private lateinit var mImage: ImageView
    /**
     * URI of a cropped image not yet uploaded. It is null when no new image was picked or after
     * the delete menu item; saveData uploads only when it is set.
     */
    private var mImageUri: Uri? = null
    private lateinit var mDescription: EditText
    private lateinit var mButtonAddImage: Button
    private lateinit var mStorageRef: StorageReference
    private lateinit var mEdit: ImageButton
    private lateinit var mHeader:LinearLayout

    /**
     * Object name under payment_proof_images. In insert mode, or when AppHelper.isNULL reports it
     * empty, saveData generates a fresh UUID name instead.
     */
    private var imageBucket: String? = null
    private val db = FirebaseFirestore.getInstance()

    /**
     * Tickets document id from the "proofId" extra; null selects insert mode, where
     * updateFireStore assigns a new id.
     */
    private var proofId: String? = null
    /**
     * Entity being written. It is a fresh instance in insert mode, but in edit mode it stays null
     * until editPaymentProof's load succeeds, and saveData refuses to run while it is null.
     */
    private var theProof: ticketCompPago? = null

    private lateinit var mYear: NumberPicker
    private lateinit var mMonth: NumberPicker
    private lateinit var condoList: PickerEditText<Condo>
    private var condos: List<Condo> = ArrayList()
    /**
     * Index 0..2 into mYear.displayedValues, not a year; index 2 is the current year.
     */
    private var mCurrentYear: Int = 0
    /**
     * Zero-based month index from the month picker, 0 for the first month; it is stored as one
     * more.
     */
    private var mCurrentMonth: Int = 0
    private var editMode = MODE_INSERT

    companion object {
        /**
         * The mode values are only compared with editMode; the minimum sizes are passed to the
         * crop screen's setRequestedSize.
         */
        private val MODE_INSERT = 1
        private val MODE_EDIT = 2
        private val MIN_IMAGE_WIDTH = 750
        private val MIN_IMAGE_HEIGHT = 750
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_proof)
        val mToolbar = findViewById<View>(R.id.back_toolbar) as Toolbar
        setSupportActionBar(mToolbar)

        // Non-null here because setSupportActionBar was just called with the toolbar.
        supportActionBar!!.title = this.resources.getString(R.string.upload_payment_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mDescription = findViewById(R.id.description_id)
        mButtonAddImage = findViewById(R.id.button_id)
        mEdit = findViewById(R.id.editbutton_id)
        mEdit.setOnClickListener{ view-> showPostMenu(view) }

        mImage = findViewById(R.id.image_id)



        // The chooser result comes back with request code 200, which onActivityResult matches;
        // both helper calls use the same public pictures directory.
        mImage.setOnClickListener {
            startActivityForResult(AppHelper.getPickImageChooserIntent(
                packageManager, Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES),this), 200)
        }

        mYear =  findViewById<NumberPicker>(R.id.yearId)
        mMonth = findViewById<NumberPicker>(R.id.monthId)

        // The add button forwards to the image click, so both start the same pick-and-crop flow.
        mButtonAddImage.setOnClickListener { mImage.callOnClick() }

        mStorageRef = FirebaseStorage.getInstance().reference

        //Get data from Intent
        val extras = intent.extras
        if (extras != null)  proofId = extras.getString("proofId")


        // Insert mode hides the image menu button and starts from an empty entity. Edit mode
        // starts an asynchronous load, so theProof is null until it finishes.
        if (proofId==null) {
            setTitle(R.string.activity_new_incident_title)
            editMode = MODE_INSERT
            mEdit.visibility = View.GONE
            theProof = ticketCompPago()
        } else {
            setTitle(R.string.activity_edit_incident_title)
            editMode = MODE_EDIT
            editPaymentProof()
        }

        // Looked up before the condo list listener below can run, since that listener shows or
        // hides it.
        mHeader = findViewById(R.id.headerId);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each permission is requested separately with its own request code (2, 1, 3) on API
            // 23 and later.
            AppHelper.requestPermission(this, Manifest.permission.CAMERA, 2)
            AppHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 1)
            AppHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3)
        }

        condoList = findViewById(R.id.condoId)

        // The condo list and the edited proof load independently, in either order. If the proof
        // arrives first, the find below uses its condo_id; if the list arrives first, showData
        // looks the condo up in condos. On failure nothing is selected, and validateData then
        // flags the condo field.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                return@addOnCompleteListener
            }
            // Kept so that showData can match the stored condo if the proof loads after this list.
            condos = task.result!!
            // With no condos, nothing is selected, so any save attempt fails validation on the
            // condo field.
            if (task.result!!.isEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.error_message_title))
                    .setMessage(R.string.no_condos_found_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_label) { dialog, which ->  }
                    .show()
            } else {
                // The edited proof's condo, else the one chosen in the hub, else the first one, is
                // preselected. The header and the picker appear only when there is more than one to
                // choose from.
                val condo = task.result!!.find { it.condoId == theProof?.condo_id }
                    ?: intent.extras?.get("condo") as Condo? ?: task.result!![0]
                condoList.item = condo
                condoList.setText(condo.description + " - " + condo.real_estate_name)

                if (task.result!!.size > 1) {
                    mHeader.visibility = View.VISIBLE
                    showCondoPicker( task.result!!)
                } else {
                    mHeader.visibility = View.GONE
                }

            }
        }

        // Runs synchronously, before either asynchronous callback, so showData always finds the
        // year labels already set when it matches the stored year.
        startPickers()

    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * The year picker offers three labels: two years back, last year and this year, at indices
     * 0..2. The month picker covers indices 0..11 with locale month names. Both default to today;
     * for example, when Calendar.MONTH is 2, the month index is 2.
     */
    private fun startPickers() {
        mYear.minValue = 0
        mYear.maxValue =  2
        mMonth.minValue = 0
        mMonth.maxValue = 11
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val symbols = DateFormatSymbols()
        // The returned array has more entries than the picker's 0..11 range shows, so only the
        // first twelve appear.
        val values = symbols.months
        mMonth.displayedValues = values

        val years =  arrayOf((currentYear -2).toString(), (currentYear-1).toString(), currentYear.toString())

        mYear.displayedValues = years


        // Keeps the stored indices in step with user scrolling. Setting a value in code does not
        // fire this listener, which is why the defaults below are copied by hand.
        mYear.setOnValueChangedListener { picker, oldVal, newVal ->
            mCurrentYear = picker.value
        }

        mMonth.setOnValueChangedListener { picker, oldVal, newVal ->
            mCurrentMonth = picker.value
        }

        mYear.value = 2
        mCurrentYear = mYear.getValue()

        mMonth.value = Calendar.getInstance().get(Calendar.MONTH)
        mCurrentMonth =  mMonth.getValue()

    }


    /**
     * Handles two stages of the image flow: the chooser result (code 200) starts the crop screen,
     * and the crop result stores and previews the image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val imageUri = AppHelper.getPickImageResultUri(
                data,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            )
            var requirePermissions = false
            // The crop screen starts only when this branch does not request permissions; a request
            // made here uses code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                AppHelper.isUriRequiresPermissions(
                    imageUri,
                    contentResolver
                )
            ) {
                requirePermissions = true
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ), 0
                )
            }

            if (!requirePermissions) {
                // Asks the crop screen for a 750 by 750 output with zoom and guidelines; its
                // result returns under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(imageUri)
                    .setAutoZoomEnabled(true)
                    .setRequestedSize(MIN_IMAGE_WIDTH, MIN_IMAGE_HEIGHT)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this)
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // A successful crop makes the new URI the pending upload and swaps the add button for
            // the image menu button.
            if (resultCode == Activity.RESULT_OK) {
                mButtonAddImage.visibility = View.GONE
                mEdit.visibility = View.VISIBLE
                mImageUri = result.uri
                mImage.setImageURI(mImageUri)

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    /**
     * Inflates menu_edit_image into a MenuBuilder and shows it through MenuPopupHelper so icons
     * are forced visible. Picking edit repeats the pick-and-crop flow; picking delete clears the
     * image state.
     */
    private fun showPostMenu(v: View) {
        val popup = PopupMenu(applicationContext, v)


        val inflater = MenuInflater(this)
        val menu = MenuBuilder(this)
        inflater.inflate(R.menu.menu_edit_image, menu)
        val menuPopupHelper = MenuPopupHelper(this, menu, v)

        menuPopupHelper.setForceShowIcon(true)
        menuPopupHelper.show()

        // Attached after show(); it only takes effect once an item is selected, which happens
        // later.
        menu.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {

                when (item.itemId) {
                    R.id.image_menu_edit -> {
                        mButtonAddImage.callOnClick()
                        return true
                    }
                    // Removing the image also drops the held storage name and the stored image, so
                    // the next save needs a new one.
                    R.id.image_menu_delete -> {
                        mImageUri = null
                        theProof?.image = ""
                        mEdit.visibility = View.GONE
                        // The preview is cleared by URI, by bitmap and by resource, since a
                        // cropped URI or a Picasso load may have filled it.
                        mImage.setImageURI(null)
                        mImage.setImageBitmap(null)
                        mImage.setImageResource(0)
                        mButtonAddImage.visibility = View.VISIBLE
                        imageBucket = null
                        return true
                    }
                }
                return false
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })


    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // The save item in new_post_menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.new_post_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_save -> {
                // The progress dialog is shown only once validation passes, and each failure path
                // after it hides it again.
                if (validateData()) {
                    showProgressDialog()
                    saveData()
                }
            }
        }

        return super.onOptionsItemSelected(item)

    }




    /**
     * Runs every check and counts the failures instead of stopping at the first, so all field
     * errors appear at once; it returns true only when the count is zero.
     */
    private fun validateData(): Boolean {

        // Turns the picker index into the year it shows, e.g. index 2 gives the current year's
        // label, parsed to an int.
        val y = mYear.displayedValues[mCurrentYear]

        val year = Integer.parseInt(y)

        var failed_validations = 0

        // An edited proof may keep the image it already has.
        if (mImageUri==null && theProof?.image.isNullOrEmpty()) {
            mButtonAddImage.error= getString(R.string.mandatory_field)
            failed_validations += 1
        } else {
            mButtonAddImage.error = null
        }

        val message = mDescription.resources.getString(R.string.required_label)
        val descriptionNotEmpty: Boolean
        // An empty description also takes focus so the user lands on it.
        if (TextUtils.isEmpty(mDescription.text)) {
            mDescription.setError(message)
            mDescription.requestFocus()
            descriptionNotEmpty = false
        } else {
            mDescription.setError(null)
            descriptionNotEmpty = true
        }

        if (!descriptionNotEmpty) {
            mDescription.error = getString(R.string.mandatory_field)
            failed_validations += 1
        } else {
            mDescription.error = null
        }

        // Null when the condo list failed, came back empty, or was reset in the picker.
        if (condoList.item == null) {
            condoList.error = getString(R.string.mandatory_field)
            failed_validations += 1
        } else {
            condoList.error = null
        }

        // Months after the current one are rejected only for the current year; for example, month
        // index 6 fails while Calendar.MONTH is 4. Earlier years accept any month.
        if (year == Calendar.getInstance().get(Calendar.YEAR)) {
            if (mCurrentMonth > Calendar.getInstance().get(Calendar.MONTH)) {
                    AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.error_message_title))
                    .setMessage(R.string.month_invalid)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_label) {dialog, which ->}
                    .show()
                hideProgressDialog()
                failed_validations += 1
            }
        }

        return (failed_validations==0)

    }



    /**
     * Either uploads the pending image and continues in updateFireStore with its download URL, or
     * goes straight to updateFireStore with the image already stored.
     */
    private fun saveData() {
        // An edited proof that did not load (missing, failed, or not there yet) is not saved.
        if (theProof == null) {
            hideProgressDialog()
            AppHelper.notifyUser(this, getString(R.string.edit_incident_error))
            return
        }
        // A picked image is uploaded first. Without one, validateData has made sure the edited
        // proof has a stored image, which is kept.
        if (mImageUri != null) {
            // A new UUID name is used in insert mode or when no name is held; otherwise the held
            // name is reused, so the upload goes to the same storage path.
            val imageBucket = if (editMode == MODE_INSERT || AppHelper.isNULL(this.imageBucket))
                getUniqueFileName()
            else
                this.imageBucket

            // The download URL, not the object name, ends up in the image field, and showData
            // later loads it with Picasso.
            val ref = mStorageRef.child("payment_proof_images").child(imageBucket!!)
            ref.putFile(mImageUri!!).addOnSuccessListener{
                ref.downloadUrl.addOnSuccessListener{
                    updateFireStore(it.toString(), imageBucket)
                }
                .addOnFailureListener{ exception ->
                    hideProgressDialog()
                    AppHelper.notifyUser(this, exception.message)
                }
            }.addOnFailureListener { exception ->
                val errormessage = exception.message
                hideProgressDialog()
                AlertDialog.Builder(this@UploadPaymentProof)
                    .setTitle(this.resources.getString(R.string.error_savinda_data))
                    .setMessage(errormessage)
                    .setCancelable(false)
                    .setPositiveButton("Close"){dialog,which ->}
                    .show()
            }
        } else updateFireStore(theProof?.image, imageBucket ?: "")
    }


    /**
     * Copies the profile, form, condo and period into theProof, then writes the whole object with
     * set, replacing any existing document with that id. The activity finishes only after the
     * write succeeds.
     */
    private fun updateFireStore( pictureName: String?,  imageBucket: String) {
        // These assertions throw when the profile id, the user profile, or its name or email is
        // missing; only the picture may be absent.
        theProof?.profile_id = Global.profileId!!
        theProof?.profile_name = GB.getIns().userProfile!!.name!!
        theProof?.profile_email = GB.getIns().userProfile!!.email!!
        theProof?.profile_url = GB.getIns().userProfile!!.picture ?: ""

        theProof?.ticket_type = "PAG"

        theProof?.description = mDescription.text.toString().trim { it <= ' ' }
        theProof?.updated_on = Date()


        // validateData has made sure a condo is selected.
        theProof?.real_estate_id = condoList.item?.real_estate!!
        theProof?.real_estate_name = condoList.item?.real_estate_name!!
        theProof?.real_estate_thumb = condoList.item?.real_estate_thumbnail!!
        theProof?.condo_id = condoList.item?.condoId!!
        theProof?.condo_name = condoList.item?.number_id!!

        // An empty string is stored when no URL is given.
        theProof?.image = pictureName ?: ""


        // Every save, edits included, clears the status.
        theProof?.status = null

        // The year label is stored as an int. The month goes from the picker's 0..11 to 1..12; for
        // example, index 0 is stored as 1, and showData subtracts the 1 again.
        theProof?.year  = mYear.displayedValues[mCurrentYear].toInt()
        theProof?.month =  mCurrentMonth + 1

        // Only inserts get a new id; edits overwrite the document they loaded.
        if (editMode == MODE_INSERT) {
            proofId = AppHelper.getUniqueId()
        }

        theProof?.id = proofId!!

        val docRef = db.collection("Tickets").document(proofId!!)
        docRef.set(theProof!!)
            .addOnSuccessListener {
                Toast.makeText(
                    this, R.string.saved,
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
            .addOnFailureListener { e ->
                hideProgressDialog()
                // On failure the form keeps its data, so the user can try saving again.
                AppHelper.notifyUser(this, e.message);
            }

    }


    private fun getUniqueFileName(): String {
        return UUID.randomUUID().toString()
    }



    /**
     * Loads the proof named by proofId and hands it to showData. When the document is missing or
     * the read fails, the user is notified and theProof stays null, so saveData refuses to save.
     */
    private  fun editPaymentProof() {

        val docRef = db.collection("Tickets")
        docRef.document(proofId!!).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.exists()) {
                    theProof = documentSnapshot.toObject(ticketCompPago::class.java)
                    showData(theProof!!)
                } else {
                    AppHelper.notifyUser(this, getResources().getString(R.string.edit_incident_error))
                }
            }
            .addOnFailureListener { e -> AppHelper.notifyUser(this, e.message) }

    }


    private fun showData(theProof: ticketCompPago) {
        mDescription.setText(theProof.description)

        // The stored period and condo are shown, so a save keeps them unless they are changed. A
        // year the picker does not offer leaves it as it is.
        val yearIndex = mYear.displayedValues.indexOf(theProof.year.toString())
        if (yearIndex >= 0) {
            mYear.value = yearIndex
            mCurrentYear = yearIndex
        }
        // Stored months run 1..12, so one is subtracted to get the picker index.
        mMonth.value = theProof.month - 1
        mCurrentMonth = mMonth.value
        condos.find { it.condoId == theProof.condo_id }?.let {
            condoList.item = it
            condoList.setText(it.description + " - " + it.real_estate_name)
        }

        val picture_url = theProof.image
        // With a stored image, the image menu replaces the add button, and the progress bar shows
        // until Picasso reports success.
        if (picture_url != null && !picture_url.isEmpty()) {
            mButtonAddImage.visibility = View.GONE
            mEdit.visibility = View.VISIBLE
            val pb = findViewById<ProgressBar>(R.id.progressBar)
            pb.visibility = View.VISIBLE
            Picasso.get().load(theProof.image!!).into(mImage, object : Callback {
                override fun onSuccess() {
                    pb.visibility = View.GONE
                }

                override fun onError(e: Exception) {
                }
            })

        } else {
            mButtonAddImage.visibility = View.VISIBLE
            mEdit.visibility = View.GONE
        }

    }


    /**
     * Feeds the condos and a title to the PickerEditText. A selection sets the item and its label,
     * and a reset clears both, so validateData then flags the field.
     */
    private fun showCondoPicker(list: List<Condo>) {
        val firestore = FirebaseFirestore.getInstance()
        val items = list.toMutableList()
        val title = resources.getString(R.string.activity_edit_condo_title)
        // picker shown as a dialog
        condoList.with(items, title, 2)

        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item
                condoList.setText(item.description + " - " + item.real_estate_name)
            }

            override fun onResetListener() {
                condoList.setText(null)
                condoList.item = null
            }
        })
    }



}
