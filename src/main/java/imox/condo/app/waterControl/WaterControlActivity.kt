/*
 * Shows one water meter reading in a read-only form, opened from the list with the reading and its
 * condo passed as intent extras. The condo picker and both reading fields are disabled, and both
 * image buttons start hidden. onCreate wires the views and switches to edit mode when extras are
 * present. It then calls startPickers and editInfo, which copies the reading into the fields and
 * loads its image through setImage. The image load decides the buttons: once Picasso succeeds, the
 * add-image button stays hidden and the edit button appears.
 */
package imox.condo.app.waterControl

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Users
import imox.condo.app.entity.WaterReadingControl
import java.util.Calendar
import syntepro.util.PickerEditText

class WaterControlActivity : BaseActivity() {
    private lateinit var mStorage: StorageReference
    private var selectImgage = false
    /**
     * Holds the stored image name, copied from waterReadingControl.imageName by editInfo.
     */
    private var imageBucket: String? = null
    private lateinit var mImage: ImageView
    /**
     * Starts as an empty reading and is replaced by the intent extra in edit mode; editInfo reads
     * from whichever one is present.
     */
    private var waterReadingControl = WaterReadingControl()
    private var condo: Condo? = null
    private lateinit var condoList: PickerEditText<Condo>
    /**
     * Becomes MODE_EDIT only when the intent carries extras.
     */
    private var editMode = MODE_INSERT
    var user: Users? = null
    private lateinit var oldReadId: EditText
    private lateinit var newReadId: EditText
    private lateinit var mEdit: ImageButton
    private var mCurrentYear: Int = 0
    private var mCurrentMonth: Int = 0
    private lateinit var mButtonAddImage: Button

    companion object {
        private const val MODE_INSERT = 1
        private const val MODE_EDIT = 2
        private const val MIN_IMAGE_HEIGHT = 750
        private const val MIN_IMAGE_WIDTH = 750
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_control)

        val toolbar = findViewById<View>(R.id.back_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.title = resources.getString(R.string.water_control)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mStorage = FirebaseStorage.getInstance().reference

        oldReadId = findViewById(R.id.oldReadId)
        newReadId = findViewById(R.id.newReadId)

        // Both reading fields are shown but cannot be typed into.
        oldReadId.isEnabled = false
        newReadId.isEnabled = false

        mButtonAddImage = findViewById<Button>(R.id.button_id)
        mImage = findViewById<ImageView>(R.id.image_id)

        // Hidden at start; setImage only hides this button again and reveals mEdit once an image
        // has loaded.
        mButtonAddImage.visibility = View.GONE

        mEdit = findViewById<ImageButton>(R.id.editbutton_id)
        mEdit.visibility = View.GONE

        condoList = findViewById(R.id.condoId)

        val extras: Bundle? = intent.extras
        if (extras != null) {
            // When any extras exist, both keys must be present with these types, because a missing
            // key makes the non-null cast throw.
            waterReadingControl = extras.get("WaterReadingControl") as WaterReadingControl
            condo = extras.get("condo") as Condo
            editMode = MODE_EDIT
        }

        condoList.item = condo
        // With no extras, condo is null and the string template produces "null - null".
        condoList.setText("${condo?.description} - ${condo?.real_estate_name}")

        startPickers()
        // Runs in both modes; without extras it fills the fields from the default
        // WaterReadingControl.
        editInfo()

    }

    fun editInfo() {

        setImage(waterReadingControl.image)
        oldReadId.setText(waterReadingControl.oldRead.toString())
        newReadId.setText(waterReadingControl.newRead.toString())
        // The condo cannot be changed once a reading is shown.
        condoList.isEnabled = false
        imageBucket = waterReadingControl.imageName
        selectImgage = true
    }

    fun setImage(images: String?) {
        // A null or empty URL loads nothing, so both image buttons stay hidden.
        if ((images != null) && (!TextUtils.isEmpty(images))) {
            // OFFLINE makes Picasso read only from its cache; an image not fetched earlier is
            // loaded from the network instead.
            Picasso.get().load(images).noFade().networkPolicy(NetworkPolicy.OFFLINE).into(
                mImage,
                object : Callback {
                    override fun onSuccess() {
                        mButtonAddImage.visibility = View.GONE
                        mEdit.visibility = View.VISIBLE
                    }

                    // On a cache miss or cache error, the same URL is loaded again from the
                    // network with the same button handling.
                    override fun onError(e: Exception) {
                        Picasso.get().load(images).noFade().into(mImage, object : Callback {
                            override fun onSuccess() {
                                mButtonAddImage.visibility = View.GONE
                                mEdit.visibility = View.VISIBLE
                            }

                            // If the network load also fails nothing changes, so the add button
                            // and the edit button both stay hidden.
                            override fun onError(e: Exception) {}
                        })
                    }
                }
            )
        }
    }

    private fun startPickers() {
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so March is stored as 2.
        mCurrentMonth = Calendar.getInstance().get(Calendar.MONTH)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves the same as the back button.
        onBackPressed()
        return true
    }
}
