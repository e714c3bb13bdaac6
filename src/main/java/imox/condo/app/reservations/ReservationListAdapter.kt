/*
 * Shows a paged, Firestore-backed list of reservable common spaces, each row with name, location,
 * description, price, hours and an optional picture. FirestorePagingAdapter loads pages from the
 * given options. onBindViewHolder copies the snapshot's document id into the model before
 * ViewHolder.bind fills the row. onLoadingStateChanged toggles the host activity's empty layout
 * and prefetches pictures into Picasso's cache. Tapping a row either opens the space's redirect
 * link or starts ReservationCalendarActivity, passing the space's data both as intent extras and
 * through Global fields.
 */
package imox.condo.app.reservations

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Reservation
import imox.condo.app.global.Global

/**
 * ctx both starts activities and is cast to ReservationListActivity when loading finishes, so it
 * must be one; realEstate and condo go unchanged into every calendar intent.
 */
class ReservationListAdapter(options: FirestorePagingOptions<Reservation>,
                           val ctx: Context,
                           val realEstate: String,
                            val condo: Condo): FirestorePagingAdapter<Reservation, ReservationListAdapter.ViewHolder>(options) {
    /**
     * Start of the index range whose pictures are prefetched on LOADED; items from here up to
     * itemCount - 1 are walked.
     */
    private var lastIndex: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_reservation_list, parent, false)
        return ViewHolder(view, ctx)
    }

    /**
     * The snapshot's document id is written into the model so openCalendar can send it as
     * commonSpaceId; the !! throws if no snapshot exists at that position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, model: Reservation) {
        if (currentList != null) {
            model.id = getItem(position)?.id!!
        }
        holder.bind(model)
    }

    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            LoadingState.LOADING_INITIAL -> {
                // The adapter has started to load an initial batch of snapshots.
            }
            LoadingState.LOADING_MORE -> {
                // The adapter has started to load an additional batch of snapshots.
            }
            // The empty layout is shown only when the finished load yielded no rows, e.g.
            // itemCount 0 gives showEmptyLayout(true).
            LoadingState.FINISHED -> {
                if(itemCount > 0) {
                    (ctx as ReservationListActivity).showEmptyLayout(false)
                }else{
                    (ctx as ReservationListActivity).showEmptyLayout(true)
                }
                // The adapter has finished loading all snapshots from the database.
            }
            LoadingState.LOADED -> {
                // The adapter has loaded an additional batch of snapshots; prefetch their pictures.
                var count = itemCount
                // Each snapshot in the range is converted again and any non-empty picture is
                // fetched with no target, warming the cache for the OFFLINE load in setImage; e.g.
                // lastIndex 0 and 10 items walks indices 0 to 9.
                if(lastIndex < count) {
                    for (i in lastIndex until count) {
                        val commonArea = getItem(i)!!.toObject(Reservation::class.java)!!
                        if (!commonArea.picture.isNullOrEmpty())
                            Picasso.get().load(commonArea.picture).fetch()
                    }
                }
            }
            LoadingState.ERROR -> {
                // An error occurred while loading snapshots.
            }
        }
    }

    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {
        val imageId: ImageView = view.findViewById(R.id.imageId)
        val titleId: TextView = view.findViewById(R.id.titleId)
        val descriptionId: TextView = view.findViewById(R.id.descriptionId)
        val locationId: TextView = view.findViewById(R.id.locationId)
        val simbolId: TextView = view.findViewById(R.id.simbolId)
        val priceId: TextView = view.findViewById(R.id.priceId)
        val rowId: LinearLayout = view.findViewById(R.id.rowId)
        val scheduleId: TextView = view.findViewById(R.id.scheduleId)

        fun bind(model: Reservation) {
            titleId.text = model.name
            locationId.text = model.location
            descriptionId.text = model.description

            // A null or empty currency falls back to a dollar sign.
            if(!model.currency_type.isNullOrEmpty()){
                simbolId.text = model.currency_type
            }else{
                simbolId.text = "$"
            }

            // Two decimals in the default locale, e.g. 12.5 is shown as 12.50.
            priceId.text = String.format("%.2f", model.price)
            scheduleId.text = "${model.opening_time} - ${model.closing_time}"
            if(!model.picture.isNullOrEmpty()){
                setImage(model.picture!!)
            } else {
                // A recycled row must not keep the previous space's picture or spinner.
                imageId.visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
            // The listener is replaced on every bind, so a recycled row opens the space it
            // currently shows.
            rowId.setOnClickListener(View.OnClickListener {
                openCalendar(model)
            })
        }

        /**
         * The image and spinner are made visible first because an earlier bind of this recycled
         * row may have hidden them.
         */
        fun setImage(images: String) {
            val bar = view.findViewById<ProgressBar>(R.id.progressBar)
            imageId.visibility = View.VISIBLE
                bar.visibility = View.VISIBLE
            // OFFLINE skips the network and serves only cached images. A picture not cached yet is
            // loaded from the network instead.
            Picasso.get().load(images).noFade().networkPolicy(NetworkPolicy.OFFLINE)
                .into(imageId, object : Callback {
                    override fun onSuccess() {
                        bar.visibility = View.GONE
                    }

                    // On the retry the spinner is hidden on both outcomes, so a picture that can't
                    // be loaded leaves no spinning bar.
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
                })
        }

        /**
         * A non-empty redirect takes precedence: the link is opened with ACTION_VIEW, and no
         * Global field is written.
         */
        private fun openCalendar(commonArea: Reservation) {
            if (!commonArea.redirect.isNullOrEmpty()) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(commonArea.redirect))
                ctx.startActivity(browserIntent)
            } else {
                // SINGLE_TOP and REORDER_TO_FRONT bring a running calendar activity forward
                // instead of stacking another one.
                val intent = Intent(ctx, ReservationCalendarActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                intent.putExtra("realEstateId", realEstate)
                intent.putExtra("commonSpaceId", commonArea.id)
                intent.putExtra("commonSpaceName", commonArea.name)
                intent.putExtra("opening_time", commonArea.opening_time)
                intent.putExtra("closing_time", commonArea.closing_time)
                intent.putExtra("condo", condo)
                intent.putExtra("reservationLimit", commonArea.reservationLimit)
                intent.putExtra("reservationTerm", commonArea.reservationTerm)
                intent.putExtra("reservationTermUp", commonArea.reservationTermUp)
                // These Global fields are overwritten with the tapped space's values just before
                // the calendar starts, so they hold the latest non-redirect tap from this adapter.
                Global.commonAreaAutoAuthorization = commonArea.automatic_authorization
                Global.special_opening_time = commonArea.special_opening_time
                Global.special_closing_time = commonArea.special_closing_time
                Global.special_reservationLimit = commonArea.special_reservationLimit
                Global.common_space_selected = commonArea
                ctx.startActivity(intent)
            }
        }
    }
}
