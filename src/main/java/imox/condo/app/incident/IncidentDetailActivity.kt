/*
 * Creates or edits an incident ticket kept as a document in the Firestore "Tickets" collection.
 * onCreate wires the views and starts async loads that fill the incident type and condo pickers.
 * When an "incidentId" extra is given, it also loads that ticket and shows its description and
 * first picture. A picked image goes through a chooser and then a cropper, and the cropped URI
 * waits in mImageUri until save. Saving validates the form, uploads any pending image to Firebase
 * Storage, fills theIncident from the pickers and the user profile, and writes it with set.
 * editMode decides whether the id, status and comment count are created or kept.
 */
package imox.condo.app.incident

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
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
import android.widget.PopupMenu
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper

import com.google.firebase.auth.FirebaseAuth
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
import imox.condo.app.entity.Incident
import imox.condo.app.entity.IncidentType
import imox.condo.app.entity.PostImage
import imox.condo.app.entity.ticketIncidents
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.UUID

import syntepro.util.PickerEditText

class IncidentDetailActivity : BaseActivity() {

    /**
     * Storage file name of the current image. When it is set in edit mode, saveData uploads under
     * this name instead of a new one. It is also passed as the file name when saving without a new
     * image, and the delete menu clears it.
     */
    private var imageBucket: String? = null
    /**
     * The object written to Firestore: a fresh ticketIncidents in insert mode, or the loaded
     * document in edit mode. In edit mode it stays null until editIncident's read succeeds.
     */
    private var theIncident: ticketIncidents? = null
    /**
     * Set in onCreate from whether an incidentId extra was passed. Several steps in saveData and
     * updateFireStore branch on it.
     */
    private var editMode = MODE_INSERT
    private lateinit var mDescription: EditText
    private lateinit var condoList: PickerEditText<Condo>
    /**
     * URI of a cropped image that has not been uploaded yet. When it is non-null, saveData uploads
     * it before writing the ticket.
     */
    private var mImageUri: Uri? = null
    private var mStorage: StorageReference? = null
    private var mAuth: FirebaseAuth
    /**
     * Firestore document id of the ticket. It comes from the extra in edit mode and is generated
     * in updateFireStore on insert.
     */
    private var incidentId: String? = null
    internal lateinit var mIncidentType: PickerEditText<IncidentType>
    internal var mSelectedIncidentType: IncidentType? = null
    private lateinit var mImage: ImageView
    private lateinit var mButtonAddImage: Button
    private lateinit var mHeader: LinearLayout
    private lateinit var mEdit: ImageButton
    private val db: FirebaseFirestore
    /**
     * Both Firebase handles are taken at construction, so they are ready before onCreate runs.
     */
    init {
        db = FirebaseFirestore.getInstance()
        mAuth = FirebaseAuth.getInstance()
    }

    companion object {
        private const val MODE_INSERT: Int = 1
        private const val MODE_EDIT: Int = 2
        /**
         * Passed to the cropper as its requested output size, so the cropped image is asked for at
         * 750 by 750.
         */
        private const val MIN_IMAGE_WIDTH = 750
        private const val MIN_IMAGE_HEIGHT = 750
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident_detail)

        setSupportActionBar(this.findViewById(R.id.back_toolbar))
        supportActionBar!!.setTitle(resources.getString(R.string.incidents_title))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        mIncidentType= findViewById(R.id.incident_type_id)
        mDescription = findViewById(R.id.description_id)
        mButtonAddImage = findViewById(R.id.button_id)
        mEdit = findViewById(R.id.editbutton_id)
        // The edit button opens a popup to replace or delete the chosen image.
        mEdit.setOnClickListener { v ->  showPostMenu(v) }
        mImage = findViewById(R.id.image_id)
        mImage.setOnClickListener {
            // IMAGE_REQUEST must match the check in onActivityResult.
            startActivityForResult(AppHelper.getPickImageChooserIntent(this@IncidentDetailActivity.getPackageManager(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), this@IncidentDetailActivity), GB.getIns().IMAGE_REQUEST)
        }

        // Starts the async read of incident types; the type picker is filled only when that read
        // completes.
        showPicker()
        // Delegates to the image view's click, so both controls start the same chooser.
        this.mButtonAddImage.setOnClickListener { v -> mImage.callOnClick() }
        mStorage = FirebaseStorage.getInstance().getReference()
        val bundle = intent.extras
        if (bundle != null) {
            incidentId = bundle.getString("incidentId")
        }
        // No id means a new ticket: an empty object is created and the image edit button is
        // hidden. Otherwise the ticket is loaded asynchronously, and theIncident stays null until
        // it arrives.
        if (incidentId == null) {
            this.setTitle(R.string.activity_new_incident_title)
            editMode = MODE_INSERT
            mEdit.setVisibility(View.GONE)
            theIncident = ticketIncidents()
        } else {
            this.setTitle(R.string.activity_edit_incident_title)
            editMode = MODE_EDIT
            editIncident()
        }


        // Found before the condo load is registered, because that load's completion callback
        // toggles this header.
        mHeader = findViewById(R.id.headerId)

        // Runtime permissions exist only from API 23, so older devices skip these requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppHelper.requestPermission(this, Manifest.permission.CAMERA, 2)
            AppHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 1)
            AppHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3)
        }

        condoList = findViewById(R.id.condoId)

        // On failure the user is notified and the condo picker stays empty, so validateData will
        // then mark the condo as required.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage)
                return@addOnCompleteListener
            }
            val list: MutableList<Condo> = task.result!!.toMutableList()

            // With no condos, a dialog that cannot be cancelled is shown and the picker keeps no
            // item.
            if (list.isEmpty()) {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) { dialog, which -> /*Do Nothing*/ }
                        .show()
            } else {

                // The first condo is preselected. For example, with three condos the header
                // becomes visible and the picker lets the user change it; with one condo the
                // header is hidden and that condo is used.
                val condo = list[0]
                condoList.setItem(condo)
                condoList.setText(condo.description + " - " + condo.real_estate_name)
                if (list.size > 1) {
                    mHeader.visibility = (View.VISIBLE)
                    showCondoPicker(list)
                }else  mHeader.visibility = (View.GONE)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // First stage: the chooser returned an image, and the URI is resolved from the result or
        // from the pictures directory.
        if (requestCode == GB.getIns().IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            val imageUri = AppHelper.getPickImageResultUri(data, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))

            var permissionRequired = false///requires permissions
            // Permissions are requested again only when read storage and camera are both denied
            // and the URI needs them. In that case cropping is skipped and the image must be
            // picked again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && AppHelper.isUriRequiresPermissions(imageUri, contentResolver)) {
                permissionRequired = true
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), 0)
            }
            if (!permissionRequired) {
                // The cropper's result comes back to this method under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(imageUri)
                        .setAutoZoomEnabled(true)
                        .setRequestedSize(MIN_IMAGE_WIDTH, MIN_IMAGE_HEIGHT)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this)
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // On a successful crop the add button is hidden and the edit button shown. The local
            // file is previewed, and mImageUri marks it as pending upload.
            if (resultCode == Activity.RESULT_OK) {
                mButtonAddImage.visibility = View.GONE
                mEdit.setVisibility(View.VISIBLE)
                mImageUri = result.uri
                mImage.setImageURI(mImageUri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    private fun showPostMenu(v: View) {

        // The displayed menu is built with MenuBuilder and MenuPopupHelper so that item icons can
        // be forced to show.
        val popup = PopupMenu(applicationContext, v)
        val mMenuInflater = MenuInflater(this)
        val mMenuBuilder = MenuBuilder(this)
        mMenuInflater.inflate(R.menu.menu_edit_image, mMenuBuilder)
        val mMenuPopupHelper = MenuPopupHelper(this, mMenuBuilder, v)
        mMenuPopupHelper.setForceShowIcon(true)
        mMenuPopupHelper.show()
        /*MenuPopup Item Listener*/
        mMenuBuilder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {

                when (item.itemId) {

                    R.id.image_menu_edit -> {
                        // Replace runs the same chooser and crop path as adding an image.
                        mButtonAddImage.callOnClick()
                        return true
                    }

                    R.id.image_menu_delete -> {
                        // Delete clears both the pending image and the saved picture list. A later
                        // save in edit mode therefore writes the ticket with no pictures.
                        mImageUri = null
                        mEdit.setVisibility(View.GONE)
                        mImage.setImageURI(null)
                        mImage.setImageBitmap(null)
                        mImage.setImageResource(0)
                        mButtonAddImage.setVisibility(View.VISIBLE)
                        imageBucket = null
                        theIncident?.pictures = null
                        return true
                    }

                    else -> return false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {

            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.new_post_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.action_save) {
            // In edit mode there is nothing to save until the incident has loaded.
            if (theIncident == null) AppHelper.notifyUser(this, resources.getString(R.string.edit_incident_error))
            else if (validateData()) {
                // The progress dialog is hidden by saveData and updateFireStore on upload or write
                // failures. On success the activity finishes.
                showProgressDialog()///*Lets start Saving the incident*
                saveData()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Saving process*
     */

    private fun validateData(): Boolean {
        var bolResult = false
        // With no incident type, the result is false and no error is shown. Only the description
        // and the condo get an inline error.
        if (mIncidentType.isNotEmpty()) {
            var bolTitle = true
            val resources = mDescription.getResources()
            var strError = resources.getString(R.string.required_label)

            // TextUtils.isEmpty only tests length, so a description of only spaces passes here;
            // updateFireStore then saves it trimmed to an empty string.
            if (!TextUtils.isEmpty(mDescription.getText())) {
                bolTitle = true
                mDescription.setError(null)
            } else {
                bolTitle = false
                mDescription.setError(strError)
                mDescription.requestFocus()
            }
            bolResult = bolTitle
        }
        // With no condos, or a cleared picker, there is no condo to file the incident under.
        if (condoList.getItem() == null) {
            condoList.setError(resources.getString(R.string.required_label))
            bolResult = false
        } else condoList.setError(null)
        return bolResult
    }

    private fun saveData() {
        if (mImageUri != null) {
            val fileName: String
            // A new UUID name is used on insert or when there is no imageBucket; otherwise
            // imageBucket is reused and the upload replaces that storage object.
            if (editMode == MODE_INSERT || AppHelper.isNULL(imageBucket)) {
                fileName = getUniqueFileName()
            } else
                fileName = imageBucket!!///keep file name

            // Images are stored at incident_images/<fileName> under the storage root.
            val incidentStorage = mStorage!!.child("incident_images")
            val filepath = incidentStorage.child(fileName)

            ///*Saving incident with image*
            filepath.putFile(mImageUri!!)
                    .addOnSuccessListener {
                        filepath.downloadUrl
                                .addOnSuccessListener { uri -> updateFireStore(uri.toString(), fileName) }.addOnFailureListener { e -> AppHelper.notifyUser(this@IncidentDetailActivity, e.message) }

                    }.addOnFailureListener { e ->
                        hideProgressDialog()
                        AlertDialog.Builder(this@IncidentDetailActivity)
                                .setTitle(resources.getString(R.string.error_savinda_data))
                                .setMessage(e.message)
                                .setCancelable(false)
                                .setPositiveButton("Close") { dialog, which -> }.show()
                    }
        } else
            updateFireStore(null, imageBucket)

    }

    ///**Save OnFireStore*/
    private fun updateFireStore(pictureName: String?, fileName: String?) {


        // Profile fields come from the global profile, and the stored URL is empty when the
        // profile has no picture.
        theIncident?.profile_id = Global.profileId!!
        theIncident?.profile_name = GB.getIns().userProfile.name!!
        theIncident?.profile_email = GB.getIns().userProfile.email!!
        theIncident?.profile_url = if(GB.getIns().userProfile.picture!=null)  GB.getIns().userProfile.picture!! else ""
        // These non-null assertions rely on a type and a condo having been chosen, which
        // validateData checks.
        theIncident?.incident_type = mSelectedIncidentType?.id!!
        theIncident?.incident_type_name = mSelectedIncidentType?.name!!

        // The trim drops leading and trailing characters at or below a space, which covers
        // whitespace and control characters.
        theIncident?.description = mDescription.text.toString().trim { it <= ' ' }
        // Set on every save, insert or edit.
        theIncident?.updated_on = Date(System.currentTimeMillis())
        theIncident?.real_estate_id = condoList.getItem()?.real_estate!!
        theIncident?.real_estate_name = condoList.getItem()?.real_estate_name!!
        theIncident?.real_estate_thumb = condoList.getItem()?.real_estate_thumbnail!!
        theIncident?.condo_id = condoList.getItem()?.condoId!!
        theIncident?.condo_name = condoList.getItem()?.number_id!!
        // This assignment comes after the earlier profile_email one, so the signed-in Firebase
        // user's email is the value saved.
        theIncident?.profile_email = mAuth.getCurrentUser()?.getEmail()!!
        // The comment count and status are set only on insert, so an edit keeps the loaded values.
        if (editMode == MODE_INSERT) theIncident?.total_comments = 0//init total comments
        theIncident?.ticket_type = "INC"
        if (editMode == MODE_INSERT) theIncident?.status = Incident.STATUS_NEW
        if (editMode == MODE_INSERT) {
            val pictureList = ArrayList<PostImage>()
            // On insert, the picture list is set only when an uploaded URL exists.
            if (!TextUtils.isEmpty(pictureName)) {
                pictureList.add(PostImage(pictureName, fileName, 1))
                theIncident?.pictures = pictureList
            }
        } else {
            // On edit, pictures change here only when a new image was uploaded (the delete menu
            // already cleared them). The new entry replaces the first picture, and any later
            // entries stay as they are.
            if (pictureName != null && fileName != null) {
                // Example: a loaded ticket with pictures [A, B] and a new upload becomes [new, B];
                // a ticket with null pictures becomes [new].
                var pictureList = theIncident?.pictures
                if (pictureList == null) {
                    pictureList = ArrayList()
                    pictureList.add(PostImage(pictureName, fileName, 1))
                } else
                    pictureList.set(0, PostImage(pictureName, fileName, 1))

                theIncident?.pictures = pictureList
            }
        }

        //** check if data is inserting *//
        if (editMode == MODE_INSERT) {
            // Insert creates the document id here. Edit keeps the id from the extra, so set
            // overwrites the same document.
            incidentId = AppHelper.getUniqueId()
        }


        theIncident?.id = this.incidentId!!
        //**Ticket Collection**
        val mCollection = db.collection("Tickets")
        val mTicketRef = mCollection.document(incidentId!!)
        // set replaces the whole document with theIncident. On success the screen closes; on
        // failure the dialog is hidden and the error shown.
        mTicketRef.set(theIncident!!).addOnSuccessListener { task ->
            finish()
        }.addOnFailureListener { e ->
            hideProgressDialog()
            AppHelper.notifyUser(this@IncidentDetailActivity, e.message)
        }

    }

    //**************** Extra Methods
    private fun getUniqueFileName(): String {
        // A random UUID string, so each new upload gets its own storage name.
        return UUID.randomUUID().toString()
    }

    /**
     * Reads Tickets/<incidentId>. A missing document or a failed read only notifies the user, and
     * theIncident stays null, so saving then reports an error.
     */
    private fun editIncident() {

        val mCollection = db.collection("Tickets")
        mCollection.document(incidentId!!).get().addOnSuccessListener { task ->

            if (task.exists()) {
                val incident=task.toObject(ticketIncidents::class.java)
                theIncident=incident
                showData(incident!!)
            } else {
                //*** post not Exist anymore!***
                AppHelper.notifyUser(this@IncidentDetailActivity, resources.getString(R.string.edit_incident_error))
            }
        }.addOnFailureListener { e ->
            //*** Server Error***
            AppHelper.notifyUser(this@IncidentDetailActivity, e.message)
        }
    }

    /**
     * Fills the form from a loaded ticket. Only the first picture is shown, with a spinner that is
     * hidden when Picasso finishes loading it.
     */
    private fun showData(incident: ticketIncidents) {
        mDescription.setText(incident.description)
        val incidentPics = incident.pictures
        if (incidentPics != null) {
            val url = incidentPics[0]?.url
            if (!TextUtils.isEmpty(url)) {
                mButtonAddImage.setVisibility(View.GONE)
                mEdit.setVisibility(View.VISIBLE)
                val pb = findViewById<ProgressBar>(R.id.progressBar)
                pb.visibility = View.VISIBLE

                Picasso.get().load(url).into(mImage, object : Callback {
                    override fun onSuccess() {
                        pb.visibility = View.GONE
                    }

                    override fun onError(e: Exception) {

                    }
                })
            } else {
                // A first picture with an empty URL counts as no picture, so the add button is
                // shown.
                mButtonAddImage.setVisibility(View.VISIBLE)
                mEdit.setVisibility(View.GONE)
            }
        } else {
            mButtonAddImage.setVisibility(View.VISIBLE)
            mEdit.setVisibility(View.GONE)
        }
    }

    private fun showPicker() {

        // Reads every IncidentType document and uses each document id as the type's id.
        db.collection("IncidentType").get().addOnCompleteListener {

            var types: MutableList<IncidentType> = mutableListOf()
            // A failed read is reported and leaves the picker without types.
            if (!it.isSuccessful) AppHelper.notifyUser(this, it.exception?.localizedMessage)
            val task = if (it.isSuccessful) it.result else null

            if(task != null){
                for (document in task.getDocuments()) {
                    var type = document.toObject(IncidentType::class.java)
                    type!!.id = document.getId()
                    getString(R.string.averia)
                    // the translated label is the string resource named after the cleaned type name,
                    // or the name itself when there is none (a type added later on the server)
                    type.nameTranslate = getResources().getIdentifier(Global.cleanString(type.name!!.lowercase(Locale.ROOT)), "string", getPackageName())
                        .let { id -> if (id != 0) getString(id) else type.name!! }
                    types.add(type)
                }
            }
            //Sort
            types = types.sortedBy { it.code }.toMutableList()

            val title = getResources().getString(R.string.activity_edit_incident_title)
            // The picker is given the sorted list and a dialog title.
            mIncidentType.with(types, title, 2)
            mIncidentType.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<IncidentType> {
                override fun onItemSelectedListener(item: IncidentType) {
                    // The selected type is kept separately, because saving reads mSelectedIncidentType
                    // rather than the picker's item.
                    mSelectedIncidentType = item
                    mIncidentType.setText( item.nameTranslate)
                }

                // Reset clears the stored type together with the picker's text and item.
                override fun onResetListener() {
                    mSelectedIncidentType = null
                    mIncidentType.setText(null)
                    mIncidentType.setItem(null)
                }
            })

        }
    }

    /**
     * Called only when there is more than one condo. The chosen condo is kept as the picker's
     * item, which validateData and updateFireStore read through getItem.
     */
    private fun showCondoPicker(list:List<Condo>) {

        var condos:MutableList<Condo> = list.toMutableList()
        val title = getResources().getString(R.string.activity_edit_condo_title)
        condoList.with(condos, title, 2)
        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.setItem(item)
                condoList.setText(item.description + " - " + item.real_estate_name)
            }

            // After a reset getItem returns null, so validateData marks the condo as required
            // until another is picked.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.setItem(null)
            }
        })



    }

}
