/*
 * Feeds a paged RecyclerView of water meter readings from a Firestore query. Each row shows a
 * reading's date, period, condo, profile and meter figures, and its photo is loaded with Picasso.
 * The hosting context must be a WaterControlListActivity, because row clicks, stopRefreshing and
 * showEmptyLayout all cast ctx to it. Paging state changes drive that screen, and on LOADED every
 * row image is prefetched into Picasso's cache so the cache-only first attempt in
 * ViewHolder.setImage can succeed. Only readings whose invoice_status is 0 can be opened for
 * editing or deleted, and deleting one also removes its stored image.
 */
package imox.condo.app.waterControl

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import androidx.recyclerview.widget.RecyclerView
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.WaterReadingControl
import imox.condo.app.helper.AppHelper
import imox.condo.app.util.ProportionalImageView

class WaterControlAdapter (options: FirestorePagingOptions<WaterReadingControl>, val ctx: Context, val condo: Condo) :
    FirestorePagingAdapter<WaterReadingControl, WaterControlAdapter.ViewHolder>(options) {

    /**
     * The first position precached on LOADED; the prefetch loop runs from here up to itemCount.
     */
    private var lastIndex = 0  //Start index for precaching

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.payment_proof_row, parent, false)
        return ViewHolder(itemView, ctx)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, model: WaterReadingControl) {
        // Takes the Firestore document id from the paged snapshot at this position and writes it
        // into the model, so the object passed to the edit screen carries its id; a null id fails
        // at the !! below.
        val id = currentList!![position]?.getId()
        model.id = id!!
        holder.bind(model)
    }

    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {

        val imageId: ProportionalImageView = view.findViewById<ProportionalImageView>(R.id.imageId)
        val descriptionId: TextView = view.findViewById<TextView>(R.id.descriptionId)
        val statusId: TextView = view.findViewById<TextView>(R.id.statusId)
        val rsImage: ImageView = view.findViewById<ImageView>(R.id.imageRealEstateId)
        val rsName: TextView = view.findViewById<TextView>(R.id.realEstateId)
        val dateId: TextView = view.findViewById<TextView>(R.id.dateId)
        val profile: TextView = view.findViewById<TextView>(R.id.profileId)
        /**
         * Runs on every bind, so each recycled row has all its fields overwritten with the current
         * model.
         */
        fun bind(model: WaterReadingControl) {

            dateId.setText(model.created_on.toString())
            descriptionId.setText("${model.month} - ${model.year}")
            AppHelper.setRoundedImage(rsImage, ctx, model.real_estate_thumbnail )
            rsName.setText(model.real_estate_name + " / " + model.condoName)
            profile.setText(model.profileName)
            setImage(model.image)
            // Example: oldRead 120, newRead 135 and totalMeters 15 give three lines, each with its
            // localized label followed by ": 120", ": 135" and ": 15".
            statusId.setText(ctx.getString(R.string.oldReadLabel) + ": " + model.oldRead + "\n" + ctx.getString(R.string.newReadLabel) + ": " + model.newRead + "\n" + ctx.getString(R.string.total) + ": " + model.totalMeters)

            view.setOnClickListener {
                // Only readings with invoice_status exactly 0 open; a null or any other value
                // makes the click do nothing. The result returns to the list activity under
                // request code 201.
                if (model.invoice_status != null && model.invoice_status == 0) {
                    val intent = Intent(ctx as WaterControlListActivity, WaterControlActivity::class.java)
                    intent.putExtra("WaterReadingControl", model)
                    intent.putExtra("condo", condo)
                    ctx.startActivityForResult(intent, 201)
                }
            }
        }

        /**
         * The progress bar stays visible until Picasso is done. With the OFFLINE policy only
         * cached images load, which the precaching on LOADED provides; an image not cached yet is
         * loaded from the network instead.
         */
        fun setImage(images: String?) {
            // Looked up on every call, because the holder keeps no field for the progress bar.
            val bar = view.findViewById<ProgressBar>(R.id.progressBar)
            if ((images != null) && (!TextUtils.isEmpty(images))) {
                imageId.visibility = View.VISIBLE
                bar.visibility = View.VISIBLE
                Picasso.get().load(images).noFade().networkPolicy(NetworkPolicy.OFFLINE).into(
                    imageId,
                    object : Callback {
                        override fun onSuccess() {
                            bar.visibility = View.GONE
                        }

                        override fun onError(e: Exception) {
                            Picasso.get().load(images).noFade().into(imageId, object : Callback {
                                override fun onSuccess() {
                                    bar.visibility = View.GONE
                                }

                                override fun onError(e: Exception) {
                                    bar.visibility = View.GONE
                                }
                            })
                        }
                    }
                )
            } else {
                // Rows without an image collapse the picture and hide the progress bar.
                imageId.visibility = View.GONE
                bar.visibility = View.GONE
            }
        }
    }

    fun refreshList() {
        // Invalidating the data source makes the paged list reload from the query; nothing happens
        // when no list has been loaded yet.
        currentList?.dataSource?.invalidate()
    }

    public fun deleteRecord(position: Int){
        val waterReadingControl = getItem(position)!!.toObject(WaterReadingControl::class.java)
        // Only readings with invoice_status 0 are removed; any other row is left untouched.
        if ((waterReadingControl != null) && (waterReadingControl.invoice_status == 0)){
            FirebaseFirestore.getInstance().collection("waterReadingControl").document(waterReadingControl.id!!).delete().
            addOnCompleteListener(OnCompleteListener<Void> {
                // The complete listener fires on success and on failure, so the list reloads
                // either way; a failure also shows its message to the user.
                currentList!!.dataSource.invalidate()
            }).
            addOnFailureListener(OnFailureListener {
                AppHelper.notifyUser(ctx, it.message)
            })
            // The image deletion starts at once and does not wait for the outcome of the document
            // deletion.
            deleteImage(waterReadingControl.image)
        }
    }

    public fun deleteImage(url: String?){
        // A null URL skips deletion, and the outcome of the storage delete is ignored either way.
        if (url != null) {
            val desertRef = FirebaseStorage.getInstance().getReferenceFromUrl(url)
            desertRef.delete().addOnSuccessListener(OnSuccessListener<Void> {
                // File deleted successfully
            }).addOnFailureListener(OnFailureListener {
                // Deletion failed; ignored
            })

        }
    }

    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            // Initial loading and errors change nothing on screen.
            LoadingState.LOADING_INITIAL -> {
            }

            // Both states call stopRefreshing and show the empty layout only when itemCount is 0.
            LoadingState.LOADING_MORE, LoadingState.FINISHED -> {
                (ctx as WaterControlListActivity).stopRefreshing()
                if (itemCount > 0)
                    (ctx).showEmptyLayout(false)
                else
                    (ctx).showEmptyLayout(true)
            }

            // LOADED calls stopRefreshing but leaves the empty layout as it was.
            LoadingState.LOADED -> {

                (ctx as WaterControlListActivity).stopRefreshing()

                //To get images cached and avoid lagginess on first load, force precaching of pictures

                val numItems = itemCount

                // Example: with lastIndex 0 and 20 loaded items, indices 0 through 19 are
                // prefetched; fetch only warms Picasso's cache and binds no view.
                for (index in lastIndex until numItems) {
                    try {
                        val reading = getItem(index)!!.toObject(WaterReadingControl::class.java)
                        if ((reading!!.image != null) && (!TextUtils.isEmpty(reading.image)))
                            Picasso.get().load(reading.image).fetch()
                    } catch (e: Exception) {
                        // A failing item is logged, and the loop moves on to the next index.
                        Log.e("PaymentProof Error", e.localizedMessage)
                    }
                }
            }

            LoadingState.ERROR -> {
            }
        }
    }
}
