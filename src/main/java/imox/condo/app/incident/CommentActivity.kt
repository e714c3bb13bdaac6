/*
 * Shows and posts comments for one incident document kept under the Firestore "Tickets"
 * collection. The incident id arrives as an intent extra in onCreate, and onStart binds a live
 * adapter to that incident's "comments" subcollection, which onStop detaches. Sending a comment
 * can first upload a cropped picture to Firebase Storage and then writes a Comment document on the
 * same path the adapter listens to. An image is picked through a chooser, then possibly a
 * permission request, then the crop screen, with each result arriving in onActivityResult. Going
 * back returns the incident id and the last known comment count to the caller.
 */
package imox.condo.app.incident

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Comment
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

class CommentActivity : BaseActivity() {

    // Recycler Views
    private var mCommentList: RecyclerView? = null
    /**
     * Stacks rows from the end so the latest comment sits at the bottom, and is reused by the
     * insert observer to scroll.
     */
    private var llm: LinearLayoutManager? = null

    /**
     * Firestore document id of the incident; the query, adapter, view holders and writes all read
     * it with !!, so the "incidentId" extra must be present.
     */
    private var mIncident: String? = null
    private var mComment: EditText? = null
    private var mCommentImage: ImageView? = null
    /**
     * Holds this activity so each CommentViewHolder gets a reference to it.
     */
    private var mActivity: CommentActivity? = null
    /**
     * Uri of the cropped picture waiting to be sent; null means the next comment is text only.
     */
    private var mImageUri: Uri? = null

    // Firestore
    private var fbAdapter: FirestoreRecyclerAdapter<Comment, RecyclerView.ViewHolder>? = null
    private var query: Query? = null

    /**
     * Updated only when a row binds, so it stays 0 until at least one comment is shown.
     */
    private var totalComments: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        title = getString(R.string.comments_label)
        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        mActivity = this
        // Without extras mIncident stays null and the later !! reads throw.
        intent.extras?.apply {
            mIncident = getString("incidentId")
        }

        mCommentList = findViewById(R.id.comment_list)
        // Having no item animator makes live updates redraw rows without change animations.
        mCommentList!!.itemAnimator = null
        llm = LinearLayoutManager(this)
        llm!!.stackFromEnd = true
        mCommentList!!.layoutManager = llm

        mComment = findViewById(R.id.comment_text_id)
        val send: ImageView = findViewById(R.id.send_id)
        val addImage: ImageView = findViewById(R.id.add_image_id)
        mCommentImage = findViewById(R.id.comment_image_id)
        // The preview stays hidden until a crop succeeds.
        mCommentImage!!.visibility = View.GONE

        send.setOnClickListener {
            val comment = mComment!!.text.toString()
            // A comment needs text or an image, so an image alone is sent with empty text.
            if (TextUtils.isEmpty(comment) && mImageUri == null) return@setOnClickListener
            // The uri is copied first because clearFields sets mImageUri to null.
            val backImage: Uri? = mImageUri
            clearFields()
            saveComment(backImage, comment, this@CommentActivity.mIncident!!, this@CommentActivity)
        }

        addImage.setOnClickListener {
            // The chooser result comes back to onActivityResult under IMAGE_REQUEST.
            startActivityForResult(
                AppHelper.getPickImageChooserIntent(
                    packageManager,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    this@CommentActivity
                ), GB.getIns().IMAGE_REQUEST
            )
        }
    }

    override fun onStart() {
        super.onStart()
        setQuery()
        val opts = FirestoreRecyclerOptions.Builder<Comment>()
                .setQuery(query!!, Comment::class.java)
                .build()

        // A new adapter is built on every start and replaces the one from the previous start.
        fbAdapter = object : FirestoreRecyclerAdapter<Comment, RecyclerView.ViewHolder>(opts) {

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, model: Comment) {
                (holder as CommentViewHolder).also { vh ->
                    val docId: String? = snapshots.getSnapshot(position).id
                    vh.setId(docId!!)

                    // Comments with this userId are shown with the app name, and no image or user
                    // details are set for them.
                    if (model.userId == "CONDOAPP") {
                        vh.setAppInfo(getString(R.string.app_name))
                    } else {
                        vh.setImage(model.image, model.imageBucket)
                        vh.setUserInfo(model.userImage, model.userName ?: "")
                    }
                    // userId and comment must be present in every document, or binding throws.
                    vh.setUser(model.userId!!)
                    vh.setComment(model.comment!!)
                    // When createdOn is null, the row shows the current time.
                    vh.setDateDiff(model.createdOn?.toDate() ?: Timestamp.now().toDate())

                    // Records the snapshot count as of this bind, e.g. 12 once any of 12 loaded
                    // rows binds.
                    totalComments = snapshots.size

                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.comment_row, parent, false)
                return CommentViewHolder(itemView, this@CommentActivity.applicationContext, mIncident!!, mActivity!!)
            }
        }
        mCommentList!!.adapter = fbAdapter
        fbAdapter!!.startListening()
        fbAdapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Scrolls toward position itemCount, one past the last index, e.g. 5 for five
                // rows, whenever new comments arrive.
                llm!!.smoothScrollToPosition(mCommentList, null, fbAdapter!!.itemCount)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Pairs with startListening in onStart so no listener stays attached while the activity is
        // stopped.
        fbAdapter!!.stopListening()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val intent = Intent()
        // The caller reads these two extras to learn which incident was viewed and how many
        // comments it has.
        intent.putExtra("mIncident", mIncident)
        intent.putExtra("comments_counter", totalComments)
        setResult(Activity.RESULT_OK, intent)
        finish()
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GB.getIns().IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            val imageUri = AppHelper.getPickImageResultUri(
                data,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)!!
            )

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            val requirePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    AppHelper.isUriRequiresPermissions(imageUri!!, contentResolver)
            // When permission is requested, no crop is started here, so the user must pick the
            // image again.
            if (requirePermissions) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
            } else {
                // Asks the crop screen for a 400 by 400 result, which comes back under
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
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Storing the uri here is what makes the next send upload an image.
                    mImageUri = result.uri
                    mCommentImage!!.setImageURI(mImageUri)
                    mCommentImage!!.visibility = View.VISIBLE
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val error = result.error
                }
            }
        }

    }

    /**
     * Resets the input and preview after a send; the three image calls clear a uri, drawable or
     * resource, whichever was set.
     */
    fun clearFields() {
        mComment!!.setText("")
        mCommentImage!!.setImageURI(null)
        mCommentImage!!.setImageDrawable(null)
        mCommentImage!!.setImageResource(0)
        mCommentImage!!.visibility = View.GONE
        mImageUri = null
        // With no focused view, the keyboard is left as it is.
        currentFocus?.apply {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * Reads at most MAX_COMMENTS documents, ordered oldest first by createdOn.
     */
    private fun setQuery() {
        query = FirebaseFirestore.getInstance()
                .collection("Tickets")
                .document(mIncident!!)
                .collection("comments")
                .limit(MAX_COMMENTS.toLong())
                .orderBy("createdOn", Query.Direction.ASCENDING)
    }

    /**
     * With an image, two async steps run before the write: upload under comment_images, then fetch
     * the download URL. If either step fails, an error is shown and no comment is written.
     */
    private fun saveComment(imageUri: Uri?, text: String, postId: String, ctx: Context) {
        val fsStorageRef = FirebaseStorage.getInstance().reference
        if (imageUri != null) {
            // This id names the stored file and is also saved as the comment's imageBucket.
            val imageId = AppHelper.getUniqueId()
            val imageReference = fsStorageRef.child("comment_images")
                .child(imageId)
            imageReference.putFile(imageUri)
                .addOnSuccessListener {
                    imageReference.downloadUrl
                        .addOnSuccessListener { uri ->
                            addComment(text, uri.toString(), imageId)
                        }//getUri call
                        .addOnFailureListener { e ->
                            AppHelper.notifyUser(ctx, e.message)
                        }
                } //taskSnapshot result
                .addOnFailureListener { e ->
                    AlertDialog.Builder(ctx)
                        .setTitle("Error savind data")
                        .setMessage(e.message)
                        .setCancelable(false)
                        .setPositiveButton("Close") { dialog, id -> }
                        .show()
                } //fail
        } else {
            // Text-only comments are written at once without touching Storage.
            addComment(text, null, null)
        }
    }

    /**
     * Builds the comment from the current profile; userImage and userName become null when no
     * profile is loaded.
     */
    private fun addComment(text: String, imagePath: String?, imageBucket: String?) {
        val fsDB = FirebaseFirestore.getInstance()
        val comment = Comment()
        comment.userId = Global.profileId
        comment.userImage = GB.getIns().userProfile?.thumb_1
        comment.userName = GB.getIns().userProfile?.name
        comment.comment = text
        comment.image = imagePath
        comment.imageBucket = imageBucket

        // Writing on the path the adapter queries makes the new row appear through the live
        // listener, which also triggers the scroll.
        fsDB.collection("Tickets")
            .document(mIncident!!)
            .collection("comments")
            .document(AppHelper.getUniqueId())
            .set(comment)
            .addOnSuccessListener {  }
            .addOnFailureListener { e ->
                AppHelper.notifyUser(this, e.message!!)
            }
    }

    companion object {
        /**
         * Caps how many comments the query loads.
         */
        private const val MAX_COMMENTS = 500
        private const val MIN_IMAGE_WIDTH = 400
        private const val MIN_IMAGE_HEIGHT = 400

        init {
            // Runs once when the class loads, before any instance inflates vector resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
