/*
 * Lets the signed-in user edit their profile (name, email, phone and picture) together with the
 * invoicing and household data of one condo, then writes both to Firestore. onCreate wires the
 * views, fills the profile fields from GB.getIns().userProfile and loads the user's condos; the
 * selected condo in condoList.item is the shared object that setData, setAdapter and the set*
 * methods read and change in place. A picture goes through the chooser, then the crop screen, and
 * ends up in mImageUri. Saving runs validateData, then saveData, which may upload the image and a
 * thumbnail, then updateFireStore. updateFireStore writes the profile and the condo and closes the
 * screen only after both writes succeed.
 */
package imox.condo.app.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import id.zelory.compressor.Compressor
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Car
import imox.condo.app.entity.Condo
import imox.condo.app.entity.CondoInfoCollapse
import imox.condo.app.entity.ContactEmergency
import imox.condo.app.entity.Name
import imox.condo.app.entity.Residents
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Date
import syntepro.util.PickerEditText

class ProfileActivity : BaseActivity() {
    private lateinit var mRecycler: RecyclerView
    private lateinit var email_invoice: RecyclerView
    private lateinit var mSelectImage: ImageButton
    private lateinit var mProfileEmail: EditText
    private lateinit var mProfileName: EditText
    private lateinit var mProfilePhone: EditText
    private lateinit var copropiedad: EditText
    private lateinit var phone_invoice: EditText
    private lateinit var name_invoice: EditText
    private lateinit var address_invoice: EditText
    private lateinit var document_number: EditText
    private lateinit var mAdapter: EditProfileAdapter
    private lateinit var document_type: TextView
    /**
     * Picker whose item is the condo being edited; null means no condo is selected, which
     * validateData reports as an error.
     */
    private lateinit var condoList: PickerEditText<Condo>
    private lateinit var mHeader: LinearLayout
    private lateinit var mBtnImg: Button
    private lateinit var mImage: ImageView
    /**
     * Set only by a successful crop result and cleared by the delete menu item; when it is
     * non-null, saveData uploads a new picture.
     */
    private var mImageUri: Uri? = null
    private lateinit var mStorage: StorageReference
    /**
     * Set by the delete menu item and never reset here; saveData reads it only when no new image
     * was cropped, and then removes the stored picture.
     */
    private var isDeleted: Boolean = false
    private lateinit var emailAdapter: emailAdapter


    /**
     * Profile fields are filled at once from the in-memory profile, while the condo fields wait
     * for the asynchronous condo list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        val toolbar = findViewById<Toolbar>(R.id.back_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = this.resources.getString(R.string.edit_profile_label)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        condoList = findViewById(R.id.condoId)
        mHeader = findViewById(R.id.headerId)
        mBtnImg = findViewById(R.id.button_id)
        mImage = findViewById(R.id.image_id)
        mSelectImage = findViewById(R.id.editbutton_id)
        mProfileName = findViewById(R.id.profile_nickname_id)
        mProfileEmail = findViewById(R.id.profile_email_id)
        mProfilePhone = findViewById(R.id.profile_phone_id)
        copropiedad = findViewById(R.id.copropiedad)
        name_invoice = findViewById(R.id.name_invoice)
        phone_invoice = findViewById(R.id.phone_invoice)
        address_invoice = findViewById(R.id.address_invoice)
        document_type = findViewById(R.id.document_type)
        document_number = findViewById(R.id.document_number)
        email_invoice = findViewById(R.id.email_recycler_id)
        mStorage = FirebaseStorage.getInstance().reference


        document_type.setOnClickListener {
            val items = arrayOf(
                getString(R.string.passport),
                getString(R.string.dui),
                getString(R.string.cedula)
            )

            val build = AlertDialog.Builder(this)
            build.setTitle(R.string.document_type)

            // -1 means no entry is preselected; picking one writes its label into document_type
            // and closes the dialog, and updateFireStore later copies that text onto the condo.
            build.setSingleChoiceItems(items, -1) { dialog, which ->
                document_type.setText(items[which])
                dialog.dismiss()
            }

            build.setNeutralButton(R.string.cancel_label) { dialog, _ ->
                dialog.cancel()
            }

            val alert = build.create()

            alert.show()
        }

        mRecycler = findViewById(R.id.recycler_id)

        // Both lists are set up the same way: vertical linear layout, default animator, nested
        // scrolling off and 20 cached item views.
        mRecycler.setHasFixedSize(false)
        mRecycler.setItemViewCacheSize(20)
        mRecycler.isDrawingCacheEnabled = true
        mRecycler.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        mRecycler.isNestedScrollingEnabled = false
        val linearLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false
        )
        mRecycler.layoutManager = linearLayoutManager
        mRecycler.itemAnimator = DefaultItemAnimator()

        email_invoice.setHasFixedSize(false)
        email_invoice.setItemViewCacheSize(20)
        email_invoice.isDrawingCacheEnabled = true
        email_invoice.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        email_invoice.isNestedScrollingEnabled = false
        val linearLayoutManager2 = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false
        )
        email_invoice.layoutManager = linearLayoutManager2
        email_invoice.itemAnimator = DefaultItemAnimator()

        // Opens a chooser that saves into the public Pictures directory; the result comes back to
        // onActivityResult under GB.getIns().IMAGE_REQUEST.
        mImage.setOnClickListener {
            val intent = AppHelper.getPickImageChooserIntent(
                packageManager,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), this
            )
            startActivityForResult(intent, GB.getIns().IMAGE_REQUEST)

        }

        // The add-photo button and the edit menu's edit item both forward to this image click, so
        // all three start the same chooser.
        mBtnImg.setOnClickListener {
            mImage.callOnClick()
        }
        mSelectImage.setOnClickListener {
            showEditImageMenu(it)
        }

        // On failure the error is shown and nothing is filled. An empty result shows a dialog the
        // user cannot dismiss by tapping outside it. Otherwise the first condo is selected, and
        // the picker header appears only when there are several: with 3 condos the header is
        // visible, with 1 it is hidden. In every successful case setData fills the condo fields.
        Global.getCondoList(this).addOnCompleteListener {
            if (!it.isSuccessful) {
                AppHelper.notifyUser(this, it.exception?.localizedMessage)
                return@addOnCompleteListener
            }
            if (it.result == null || it.result!!.isEmpty()) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.error_message_title))
                builder.setMessage(R.string.no_condos_found_message)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.close_label) { _, _ ->
                }
                builder.show()
            } else {
                condoList.item = it.result!![0]
                condoList.setText("${it.result!![0].description} - ${it.result!![0].real_estate_name}")
                if (it.result!!.size > 1) {
                    mHeader.visibility = View.VISIBLE
                    showPicker(it.result!!)
                } else {
                    mHeader.visibility = View.GONE
                }
                setData()
            }
        }

        val userProfile = GB.getIns().userProfile

        val value = userProfile.picture
        // The add-photo button is hidden only when the stored picture loads; on a load error it
        // stays visible.
        if (!value.isNullOrEmpty()) {
            Picasso.get().load(userProfile.picture).into(mImage, object : Callback {
                override fun onSuccess() {
                    mBtnImg.visibility = View.GONE
                }

                override fun onError(e: Exception) {
                }
            })
        }
        mProfileName.setText(userProfile.name)
        mProfileEmail.setText(userProfile.email)
        mProfilePhone.setText(userProfile.phone)

        swipeDelete()
    }

    /**
     * Attaches swipe-to-delete to both lists; the helper instances are created for their side
     * effects and not kept.
     */
    fun swipeDelete() {
        SwipeDeleteHelper(this, mRecycler)

        SwipeDeleteEmailHelper(this, email_invoice)
    }

    /**
     * Delegates to mAdapter, which is assigned only in setAdapter, so this must not run before the
     * condo list has loaded.
     */
    fun deleteRecord(position: Int) {
        mAdapter.delete(position)
    }

    fun deleteEmailRecord(position: Int) {
        emailAdapter.delete(position)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.new_post_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Saving starts only when validation passes; the menu event is still passed on to the
     * superclass in every case.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        if (menuItem.itemId == R.id.action_save) {
            if (validateData()) {
                showProgressDialog()
                saveData()
            }
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Each check runs even after an earlier one fails, so every invalid field shows its error at
     * once. The method returns true only when the count stays 0.
     */
    private fun validateData(): Boolean {
        var error = 0
        if (mProfileName.text.isNullOrEmpty()) {
            error++
            mProfileName.error = getString(R.string.mandatory_field)
        } else {
            mProfileName.error = null
        }
        if (mProfileEmail.text.isNullOrEmpty()) {
            error++
            mProfileEmail.error = getString(R.string.mandatory_field)
        } else if (mProfileEmail.text.toString().contains("@") && mProfileEmail.text.toString().contains(".")) {
            mProfileEmail.error = null
        } else {
            error++
            mProfileEmail.error = getString(R.string.invalid_email)
        }
        if (mProfilePhone.text.isNullOrEmpty()) {
            error++
            mProfilePhone.error = getString(R.string.mandatory_field)
        } else {
            mProfilePhone.error = null
        }
        // A condo is required, since its data is saved together with the profile.
        if (condoList.item == null) {
            error++
            condoList.error = getString(R.string.mandatory_field)
        } else {
            condoList.error = null
        }
        // The document type is required only when a number is typed. Number "123" with an empty
        // type counts one error, while both empty counts none.
        if (document_number.text.length > 0) {
            if (document_type.text.isNullOrEmpty()) {
                document_type.error = getString(R.string.mandatory_field)
                error++
            } else {
                document_type.error = null
            }
        }
        return error == 0
    }


    /**
     * Resolves a storage reference from the stored picture URL and deletes it; both listeners are
     * empty, so the outcome changes nothing in the save.
     */
    private fun deleteImage(path: String) {
        val desertRef = FirebaseStorage.getInstance().getReferenceFromUrl(path)
        desertRef.delete().addOnSuccessListener {
            // File deleted successfully
        }.addOnFailureListener {
            // Uh-oh, an error occurred!
        }
    }

    /**
     * With a new image, the flow uploads the full file, builds and uploads a thumbnail, fetches
     * both download URLs, then calls updateFireStore. Without one, it passes on the profile's
     * current picture fields, which are cleared first if the delete menu was used. Each failure
     * hides the progress dialog and notifies the user.
     */
    private fun saveData() {
        showProgressDialog(resources.getString(R.string.saving_data))
        if (mImageUri != null) {
            val bucket = GB.getIns().userProfile.picture
            // The old picture is deleted once the new one and its thumbnail are stored. Its result
            // is not awaited and does not affect the save.
            val filePath = AppHelper.getUniqueId()
            val reference = mStorage.child(GB.getIns().PROFILE_IMAGES_PATH).child(filePath)
            reference.putFile(mImageUri!!).addOnSuccessListener { _ ->
                val thumb = File(mImageUri?.path!!)
                try {
                    // Scales the image to fit within 70 by 70 pixels, then re-encodes it as a JPEG
                    // at quality 100.
                    val thumbBitmap = Compressor(applicationContext)
                        .setMaxWidth(MAX_THUMB_WIDTH).setMaxHeight(MAX_THUMB_HEIGHT).compressToBitmap(thumb)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    val thumbByteArray = byteArrayOutputStream.toByteArray()

                    // Upload to firebase
                    val thumbRef = mStorage.child(GB.getIns().PROFILE_THUMBS_IMAGE_PATH).child(filePath)

                    // Continues on completion whether or not the thumbnail upload succeeded; the
                    // thumbnail's download URL request that follows has its own failure handling.
                    thumbRef.putBytes(thumbByteArray).addOnCompleteListener {
                        reference.downloadUrl.addOnSuccessListener { pictureUri ->
                            thumbRef.downloadUrl.addOnSuccessListener { thumbUri ->
                                if (!bucket.isNullOrBlank()) {
                                    deleteImage(bucket)
                                }
                                updateFireStore(pictureUri.toString(), thumbUri.toString(), filePath)
                            }.addOnFailureListener { exception ->
                                hideProgressDialog()
                                AppHelper.notifyUser(this, exception.message)
                            }
                        }.addOnFailureListener { exception ->
                            hideProgressDialog()
                            AppHelper.notifyUser(this, exception.message)
                        }
                    }
                } catch (exception: IOException) {
                    AppHelper.notifyUser(this, exception.message)
                    hideProgressDialog()
                }
            }.addOnFailureListener { exception ->
                hideProgressDialog()
                AppHelper.notifyUser(this, exception.message)
            }
        } else {
            // With no new image and no deletion, the current picture, thumb_1 and picture_bucket
            // are passed through unchanged. After a deletion, all three become empty strings.
            if (isDeleted) {
                val bucket = GB.getIns().userProfile.picture
                if (!bucket.isNullOrBlank()) {
                    deleteImage(bucket)
                }
                GB.getIns().userProfile.picture = ""
                GB.getIns().userProfile.thumb_1 = ""
                GB.getIns().userProfile.picture_bucket = ""
            }
            updateFireStore(
                GB.getIns().userProfile.picture,
                GB.getIns().userProfile.thumb_1,
                GB.getIns().userProfile.picture_bucket
            )

        }

    }

    /**
     * Copies the form into the shared userProfile object, then starts the profile write and the
     * condo write without waiting between them. Each success listener sets its own flag and checks
     * both, so whichever finishes second hides the progress dialog and leaves. For example, if the
     * profile finishes first the flags are true and false and nothing happens; the condo success
     * then makes both true. Firebase task listeners run on the main thread by default, so the two
     * flags are not updated at the same time.
     */
    private fun updateFireStore(filepath: String?, thumbnailPath: String?, bucket: String?) {
        var profile = GB.getIns().userProfile
        profile.name = mProfileName.text.toString()
        profile.phone = mProfilePhone.text.toString()
        profile.email = mProfileEmail.text.toString()
        profile.picture = filepath
        profile.thumb_1 = thumbnailPath
        profile.picture_bucket = bucket
        val db = FirebaseFirestore.getInstance()

        var mProfileSaved = false
        var mCondoSaved = false

        db.collection(GB.getIns().PROFILE_COLLECTION).document(profile.profileId!!).set(profile)
            .addOnSuccessListener {
                mProfileSaved = true
                // Local persistence happens only after the remote profile write succeeds.
                GB.getIns().savePersistentData(this)
                Global.savePersistentProfile(this)
                if (mProfileSaved && mCondoSaved) {
                    hideProgressDialog()
                    // The superclass back handling closes the screen without going through any
                    // override of onBackPressed.
                    super.onBackPressed()
                }
            }
            .addOnFailureListener {
                hideProgressDialog()
                AppHelper.notifyUser(this, it.message)
            }

        // Each invoice field is copied only when non-empty, so clearing a field in the form leaves
        // the condo's previous value in place.
        if (name_invoice.text.length > 0) {
            condoList.item?.name_invoice = name_invoice.text.toString()
        }
        if (phone_invoice.text.length > 0) {
            condoList.item?.phone_invoice = phone_invoice.text.toString()
        }
        if (address_invoice.text.length > 0) {
            condoList.item?.address_invoice = address_invoice.text.toString()
        }
        if (copropiedad.text.length > 0) {
            condoList.item?.copropiedad = copropiedad.text.toString().toDouble()
        }
        if (document_type.text.length > 0) {
            condoList.item?.document_type = document_type.text.toString()
        }
        if (document_number.text.length > 0) {
            condoList.item?.document_number = document_number.text.toString()
        }
        // Records who changed the condo and when, using the profile id and name just copied from
        // the form.
        condoList.item?.updated_for_id = (GB.getIns().userProfile.profileId ?: "")
        condoList.item?.updated_for_name = (GB.getIns().userProfile.name ?: "")
        condoList.item?.updated_on = Date()
        // The whole condo object replaces its document in the Condos collection. validateData has
        // already ensured that an item is selected; condoId itself must also be non-null.
        db.collection("Condos").document(condoList.item?.condoId!!).set(condoList.item!!).addOnSuccessListener {
            mCondoSaved = true
            if (mProfileSaved && mCondoSaved) {
                hideProgressDialog()
                super.onBackPressed()
            }
        }
            .addOnFailureListener {
                hideProgressDialog()
                AppHelper.notifyUser(this, it.message)
            }


    }

    /**
     * Handles two steps in turn: the chooser result starts the crop screen, and the crop result
     * sets mImageUri and the preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GB.getIns().IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                var imageUri = AppHelper.getPickImageResultUri(
                    data,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                )
                // For API >= 23 we need to check specifically that we have permissions to read external storage.
                var requirePermissions = false
                // From API 23 on, read permission is requested only when it is missing and the
                // chosen URI needs it. In that case the crop screen is not started for this
                // result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED &&
                    AppHelper.isUriRequiresPermissions(imageUri, contentResolver)
                ) {
                    // request permissions
                    requirePermissions = true
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
                }
                // The crop screen is fixed to a 1:1 ratio with guidelines and auto-zoom, and asks
                // for a 300 by 300 pixel output.
                if (!requirePermissions) {
                    //Pre-setting the Crop function
                    CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAutoZoomEnabled(true)
                        .setRequestedSize(IMAGE_PROFILE_SIZE, IMAGE_PROFILE_SIZE) //Describe quality of image
                        .setAspectRatio(1, 1)
                        //Setting the Aspect Ratio to 1:1
                        .start(this)
                    //Starting the Crop Image Function
                    Picasso.get().load(mImageUri).resize(NEW_IMAGE_SIZE, NEW_IMAGE_SIZE).centerCrop().into(mImage)
                }
            }
        }
        // Only RESULT_OK changes state: it hides the add-photo button, shows the edit button and
        // previews the cropped file. An error or a cancel leaves the earlier picture and mImageUri
        // as they were.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    mBtnImg.visibility = View.GONE
                    mSelectImage.visibility = View.VISIBLE
                    mImageUri = result.uri
                    mImage.setImageURI(mImageUri)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val error = result.error
                }
                else -> {
                }
            }
        }
    }

    /**
     * The menu is built through MenuBuilder and MenuPopupHelper so that item icons can be forced
     * to show.
     */
    private fun showEditImageMenu(v: View) {
        val menu = PopupMenu(this, v)
        val inflater = MenuInflater(this)
        val manubuilder = MenuBuilder(this)

        inflater.inflate(R.menu.menu_edit_image, manubuilder)
        val optionsMenu = MenuPopupHelper(this, manubuilder, v)
        optionsMenu.setForceShowIcon(true)
        optionsMenu.show()
        manubuilder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                when (item.itemId) {
                    // Delete only changes local state and sets isDeleted; the stored picture is
                    // removed when the user saves.
                    R.id.image_menu_delete -> {
                        mImageUri = null
                        mSelectImage.visibility = View.GONE
                        mImage.setImageURI(null)
                        mImage.setImageBitmap(null)
                        mBtnImg.visibility = View.VISIBLE
                        isDeleted = true
                        return true
                    }
                    R.id.image_menu_edit -> {
                        mImage.callOnClick()
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })


    }

    /**
     * Fills the invoice fields from the selected condo and gives email_invoice a list first, so
     * the email adapter gets the condo's own list object. The list adapter is rebuilt even when no
     * condo is selected, and in that case the text fields keep their old values.
     */
    fun setData() {
        condoList.item?.let { condo ->
            copropiedad.setText(condo.copropiedad?.toString() ?: "")
            name_invoice.setText(condo.name_invoice)
            phone_invoice.setText(condo.phone_invoice)
            address_invoice.setText(condo.address_invoice)
            document_type.setText(condo.document_type)
            document_number.setText(condo.document_number)
            if (condo.email_invoice == null) condo.email_invoice = mutableListOf()
            setEmailAdapter(condo.email_invoice)
        }
        setAdapter()
    }

    /**
     * Replaces the email adapter each time, and falls back to a fresh empty list when given null.
     */
    fun setEmailAdapter(emails: MutableList<String>?) {
        emailAdapter = emailAdapter(emails ?: mutableListOf(), this)
        email_invoice.adapter = emailAdapter
    }

    /**
     * Builds five sections in a fixed order: residents, vehicles, emergency contacts, personal
     * service and pets. Each section gets its items copied into objList, followed by one null
     * entry; with 2 residents the list is [r1, r2, null]. Any exception is logged under
     * "AdapterError", and mAdapter then stays as it was.
     */
    fun setAdapter() {
        try {
            val headerList = mutableListOf<CondoInfoCollapse>()
            val residents = CondoInfoCollapse()
            val vehicles = CondoInfoCollapse()
            val emergency = CondoInfoCollapse()
            val personal = CondoInfoCollapse()
            val animal = CondoInfoCollapse()
            residents.header = getString(R.string.residents)
            condoList.item?.residents?.let { items ->
                residents.objList = mutableListOf()
                items.forEach {
                    residents.objList.add(it)
                }
            }
            residents.objList.add(null)
            residents.type = EditProfileAdapter.HEADER
            residents.typeCondoInfo = EditProfileAdapter.RESIDENTS
            headerList.add(residents)
            vehicles.header = getString(R.string.vehicles)
            condoList.item?.cars?.let { items ->
                vehicles.objList = mutableListOf()
                items.forEach {
                    vehicles.objList.add(it)
                }
            }
            vehicles.objList.add(null)
            vehicles.type = EditProfileAdapter.HEADER
            vehicles.typeCondoInfo = EditProfileAdapter.VEHICLES
            headerList.add(vehicles)
            emergency.header = getString(R.string.emergency_contacts)
            condoList.item?.contacts_emergency?.let { items ->
                emergency.objList = mutableListOf()
                items.forEach {
                    emergency.objList.add(it)
                }
            }
            emergency.objList.add(null)
            emergency.type = EditProfileAdapter.HEADER
            emergency.typeCondoInfo = EditProfileAdapter.EMERGENCY
            headerList.add(emergency)
            personal.header = getString(R.string.service_personal)
            condoList.item?.personal_service?.let { items ->
                items.forEach {
                    personal.objList.add(it)
                }
            }
            personal.objList.add(null)
            personal.type = EditProfileAdapter.HEADER
            personal.typeCondoInfo = EditProfileAdapter.PERSONAL
            headerList.add(personal)
            animal.header = getString(R.string.pets)
            condoList.item?.pets_animals?.let { items ->
                items.forEach {
                    animal.objList.add(it)
                }
            }
            animal.objList.add(null)
            animal.type = EditProfileAdapter.HEADER
            animal.typeCondoInfo = EditProfileAdapter.PETS

            headerList.add(animal)
            mAdapter = EditProfileAdapter(headerList, this)
            mRecycler.adapter = mAdapter
        } catch (e: Exception) {
            Log.e("AdapterError", e.localizedMessage!!)
        }
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Selecting a condo replaces the item, relabels the field as "description - real_estate_name"
     * and refills every condo field. A reset clears the item, so a later save fails validation on
     * the condo.
     */
    private fun showPicker(condos: List<Condo>) {
        condoList.with(condos.toMutableList(), this.resources.getString(R.string.activity_edit_condo_title), 2)
        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item
                condoList.setText("${item.description} - ${item.real_estate_name}")
                setData()
            }

            override fun onResetListener() {
                condoList.setText(null)
                condoList.item = null
            }
        })

    }

    /**
     * Mode 1 inserts at position, mode 2 replaces, mode 3 removes, and any other mode changes
     * nothing but still refreshes. A null or empty list is replaced by a new list before
     * inserting, so position must then be 0; inserting at 0 into an empty list gives [ec]. Changes
     * stay on condoList.item until the user saves.
     */
    fun setEmergencyContact(ec: ContactEmergency, position: Int, mode: Int) {
        when (mode) {
            1 -> {
                if (condoList.item?.contacts_emergency != null && condoList.item?.contacts_emergency?.isEmpty() != true) {
                    condoList.item?.contacts_emergency?.add(position, ec)
                } else {
                    this.condoList.item?.contacts_emergency = mutableListOf()
                    this.condoList.item?.contacts_emergency?.add(position, ec)
                }
            }
            2 -> {
                condoList.item?.contacts_emergency?.set(position, ec)
            }
            3 -> {
                condoList.item?.contacts_emergency?.removeAt(position)

            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Uses the same modes and empty-list handling as setEmergencyContact, applied to the condo's
     * residents.
     */
    fun setResidents(resident: Residents, position: Int, mode: Int) {
        when (mode) {
            1 -> {
                if (condoList.item?.residents != null && condoList.item?.residents?.isEmpty() != true) {
                    condoList.item?.residents?.add(position, resident)
                } else {
                    this.condoList.item?.residents = mutableListOf()
                    this.condoList.item?.residents?.add(position, resident)
                }
            }
            2 -> {
                condoList.item?.residents?.set(position, resident)
            }
            3 -> {
                condoList.item?.residents?.removeAt(position)

            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Uses the same modes and empty-list handling as setEmergencyContact, applied to the condo's
     * cars.
     */
    fun setCars(car: Car, position: Int, mode: Int) {
        when (mode) {
            1 -> {
                if (condoList.item?.cars != null && condoList.item?.cars?.isEmpty() != true) {
                    condoList.item?.cars?.add(position, car)
                } else {
                    this.condoList.item?.cars = mutableListOf()
                    this.condoList.item?.cars?.add(position, car)
                }
            }
            2 -> {
                condoList.item?.cars?.set(position, car)
            }
            3 -> {
                condoList.item?.cars?.removeAt(position)

            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Kind 1 selects personal_service and any other kind selects pets_animals. The modes are the
     * same as in setEmergencyContact: in mode 1 the list is assigned back, and a null or empty
     * list becomes a new list. Mode 2 does nothing when the list is null.
     */
    fun setName(name: Name, position: Int, mode: Int, kind: Int) {
        var list = when (kind) {
            1 -> {
                condoList.item?.personal_service
            }
            else -> {
                condoList.item?.pets_animals
            }
        }

        when (mode) {
            1 -> {
                if (list != null && list.isNotEmpty()) {
                    list.add(position, name)
                    when (kind) {
                        1 -> {
                            condoList.item?.personal_service = list
                        }
                        else -> {
                            condoList.item?.pets_animals = list
                        }
                    }
                } else {
                    list = mutableListOf()
                    list.add(position, name)
                    when (kind) {
                        1 -> {
                            this.condoList.item?.personal_service = list
                        }
                        else -> {
                            this.condoList.item?.pets_animals = list
                        }
                    }
                }
            }
            2 -> {
                list?.set(position, name)
                when (kind) {
                    1 -> {
                        this.condoList.item?.personal_service = list
                    }
                    else -> {
                        this.condoList.item?.pets_animals = list
                    }
                }
            }
            3 -> {
                when (kind) {
                    1 -> {
                        condoList.item?.personal_service?.removeAt(position)
                    }
                    else -> {
                        condoList.item?.pets_animals?.removeAt(position)
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Sizes are in pixels: 300 is the crop output, 70 is the largest thumbnail side, and 50 is the
     * Picasso resize after picking.
     */
    companion object {
        private const val IMAGE_PROFILE_SIZE = 300
        private const val MAX_THUMB_HEIGHT = 70
        private const val MAX_THUMB_WIDTH = 70
        private const val NEW_IMAGE_SIZE = 50
        private const val PAGE_SIZE = 10
    }

}
