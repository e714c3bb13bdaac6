/*
 * Binds paged Firestore Service documents to rows showing text fields and an optional picture, and
 * reacts to paging state changes. When a page loads, it prefetches the loaded items' pictures into
 * Picasso's cache so rows can try the cache first. When paging finishes, it tells the owning
 * ServiceDetailActivity whether to show its empty layout. Each ViewHolder fills its fields and
 * underlines the phone, Facebook and website fields, wiring clicks on them to Global helpers.
 */
package imox.condo.app.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import imox.condo.app.R
import imox.condo.app.entity.Service
import imox.condo.app.global.Global

class ServiceDetailAdapter(options: FirestorePagingOptions<Service>,
                           val ctx: Context) :
    FirestorePagingAdapter<Service, ServiceDetailAdapter.ViewHolder>(options) {

    /**
     * Start of the prefetch range in the LOADED branch, which covers indexes from here up to
     * itemCount.
     */
    private var lastIndex = 0
    private var itemRemoved = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_service_detail, parent, false)
        return ViewHolder(view,ctx)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, model: Service) = holder.bind(model)

    override fun onLoadingStateChanged(state: LoadingState) {

        when (state) {

            LoadingState.LOADED -> {
                // itemCount counts every item loaded so far. With lastIndex 0, after a first load
                // of 10 and one page of 20, the loop walks indexes 0 to 29.
                val curSize: Int = itemCount

                // Prefetch pictures of the loaded items into Picasso's cache
                for (i in lastIndex until curSize) {
                    // getItem returns the raw snapshot, which toObject converts. The !! assumes
                    // every index below itemCount holds a document that maps to a Service.
                    val document = getItem(i)!!
                    val service = document.toObject(Service::class.java)!!
                    if (!service.picture.isNullOrEmpty()) {
                        Picasso.get().load(service.picture).fetch()
                    }
                }
            }

            LoadingState.FINISHED -> {
                // FINISHED means the last page has been loaded, so itemCount is the final count
                // here.
                if (itemCount > 0) {
                    (ctx as ServiceDetailActivity).showEmptyLayout(false)
                }
                else {
                    (ctx as ServiceDetailActivity).showEmptyLayout(true)
                }
            }
            else -> {}
        }
    }

    /**
     * The constructor's ctx is not a property, so ctx inside bind resolves to the adapter's ctx.
     */
    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {

        val imageId: ImageView = view.findViewById(R.id.imageId)
        val titleId: TextView = view.findViewById(R.id.titleId)
        val descriptionId: TextView = view.findViewById(R.id.descriptionId)
        val phoneId: TextView = view.findViewById(R.id.phoneId)
        val facebookId: TextView = view.findViewById(R.id.facebookId)
        val websiteId: TextView = view.findViewById(R.id.websiteId)

        fun bind(item: Service) {

            titleId.text = item.name
            phoneId.text = item.phone_number
            descriptionId.text = item.description
            facebookId.text = item.facebook_page
            websiteId.text = item.website

            if (!item.picture.isNullOrEmpty()) {
                setImage(item.picture!!)
            } else {
                // A recycled row must not keep the previous service's picture or spinner.
                imageId.visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
            // The underline flag is ORed into the existing paint flags. Rebinding a recycled row
            // leaves it set once and keeps the other flags.
            phoneId.setPaintFlags(phoneId.getPaintFlags() or android.graphics.Paint.UNDERLINE_TEXT_FLAG)
            facebookId.setPaintFlags(facebookId.getPaintFlags() or android.graphics.Paint.UNDERLINE_TEXT_FLAG)
            websiteId.setPaintFlags(websiteId.getPaintFlags() or android.graphics.Paint.UNDERLINE_TEXT_FLAG)

            // Each listener reads the TextView's text at click time, so it uses whatever the
            // latest bind set. Each bind replaces the previous listener.
            phoneId.setOnClickListener {
                Global.OpenCall(ctx, phoneId.text.toString())
            }

            facebookId.setOnClickListener {
                Global.OpenWebsite(ctx, facebookId.text.toString())
            }

            websiteId.setOnClickListener {
                Global.OpenWebsite(ctx, websiteId.text.toString())
            }
        }

        fun setImage(images: String) {
            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

            // Both views are shown on every call because a recycled row may have had them hidden
            // by bind's no-picture branch.
            imageId.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE

            // OFFLINE serves the image only from Picasso's memory or disk cache, which the fetch()
            // calls in onLoadingStateChanged fill. An image not cached yet is loaded from the
            // network instead.
            Picasso.get().load(images).noFade().networkPolicy(NetworkPolicy.OFFLINE).into(imageId, object : Callback {
                override fun onSuccess() {
                    progressBar.visibility = View.GONE
                }

                // On a cache miss or cache error, the second load uses Picasso's default network
                // policy. The spinner is hidden whatever the outcome.
                override fun onError(e: Exception) {
                    Picasso.get().load(images).noFade().into(imageId, object : Callback {
                        override fun onSuccess() {
                            progressBar.visibility = View.GONE
                        }

                        override fun onError(e: Exception) {
                            progressBar.visibility = View.GONE
                        }
                    })
                }
            })
        }
    }
}
