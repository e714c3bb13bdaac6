/*
 * Shows one notification, first from the title and message passed as intent extras and then, when
 * an "id" extra is present, from the matching document in the Firestore "Notifications"
 * collection. The load runs asynchronously: its success callback stores the entity in noti,
 * replaces the texts and picks whether the PDF button or the image is shown. The PDF button and
 * setImage both read noti, so they only have data after that callback has run.
 */
package imox.condo.app.message

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.Picasso

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Notifications

import syntepro.util.PDFTools

class NotificationActivity : BaseActivity() {
    /**
     * Stays null until the Firestore success callback fills it, including when no "id" extra was
     * passed.
     */
    private var noti: Notifications ?= null

    lateinit var titulo: TextView
    lateinit var mensaje: TextView
    lateinit var from: TextView
    lateinit var image: ImageView
    lateinit var verPDF: Button

    var mTitle: String ?= null
    var mMessage: String ?= null
    var mFrom: String ?= null
    var mId: String ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = resources.getString(R.string.notification_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        titulo = findViewById(R.id.mTitle)
        mensaje = findViewById(R.id.mMessage)
        from = findViewById(R.id.mFrom)
        image = findViewById(R.id.mImage)
        verPDF = findViewById(R.id.btnPdf)

        // Without extras, or without an "id" key, no lookup happens and only the extras' texts are
        // shown.
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            mTitle = bundle.getString("mTitle")
            mMessage = bundle.getString("mMessage")
            mFrom = bundle.getString("mFrom")

            if (bundle.containsKey("id")) {
                mId = bundle.getString("id")
            }
        }

        if (mTitle != null) {
            titulo.text = mTitle
        }

        if (mMessage != null) {
            mensaje.text = mMessage
        }

        // The sender line always comes from a fixed string resource, whatever the extras hold.
        from.text = getString(R.string.administration)

        if (mId != null) {
            val reference = FirebaseFirestore.getInstance().collection("Notifications")
            // The listeners run later, after onCreate has returned, so the extras' texts are
            // visible until then.
            reference.document(mId!!)
                .get()
                .addOnSuccessListener { snapshot ->
                    if (snapshot.exists()) {
                        // toObject can yield null, in which case the screen keeps the extras'
                        // values.
                        snapshot.toObject(Notifications::class.java)?.let {
                            noti = it

                            titulo.text = noti?.title
                            mensaje.text = noti?.message


                            // A null type_file compares unequal to "pdf"; for example type_file
                            // "png" with a non-empty file_url shows the image, and an empty
                            // file_url hides both views.
                            if (it.type_file.equals("pdf")) {
                                verPDF.visibility = View.VISIBLE
                            } else {
                                if (!it.file_url.isNullOrEmpty()) {
                                    image.visibility = View.VISIBLE
                                    // Called only after noti is assigned above, since setImage
                                    // reads the URL from it.
                                    setImage()
                                } else {
                                    verPDF.visibility = View.GONE
                                    image.visibility = View.GONE
                                }
                            }
                        }
                    }
                }
                .addOnFailureListener {
                    // Load failures are ignored; the values from the extras stay shown
                }
        }

        verPDF.setOnClickListener {
            // Both arguments are null if the document never loaded.
            PDFTools.showPDFUrl(this, noti?.file_url, noti?.id)
        }
    }

    private fun setImage() {
        val url = noti?.file_url
        if (url != null) {
            Picasso.get().load(url).into(image)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's Up arrow acts like Back; returning true marks it handled.
        onBackPressed()
        return true
    }

}
