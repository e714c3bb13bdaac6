/*
 * Lists reservable common spaces from an in-memory list of ReservationParent items, using the same
 * row layout and click behavior as the paged reservation list. getItemCount and onBindViewHolder
 * read the list that was passed in, so the caller must notify the adapter after changing it. Each
 * bind also tells the host ReservationListActivity to show or hide its empty layout. A row click
 * either opens the item's redirect link or starts ReservationCalendarActivity, with intent extras
 * and Global fields set from the item.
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

import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.ReservationParent
import imox.condo.app.global.Global

/**
 * condo is sent unchanged in every calendar intent, while the real-estate id comes from each item.
 */
class ReservationListForParentAdapter(private val data: MutableList<ReservationParent>,
                                      val ctx: Context,
                                      val condo: Condo):
    RecyclerView.Adapter<ReservationListForParentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_reservation_list, parent, false)
        return ViewHolder(view, ctx)
    }

    /**
     * This runs on every bind, not once per data change; the cast throws unless ctx is a
     * ReservationListActivity.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(itemCount > 0) {
            (ctx as ReservationListActivity).showEmptyLayout(false)
        }else{
            (ctx as ReservationListActivity).showEmptyLayout(true)
        }
        // position must be below data.size, which getItemCount reports to the RecyclerView.
        val item = data[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return data.size
    }
    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {
        val imageId: ImageView = view.findViewById(R.id.imageId)
        val titleId: TextView = view.findViewById(R.id.titleId)
        val descriptionId: TextView = view.findViewById(R.id.descriptionId)
        private val locationId: TextView = view.findViewById(R.id.locationId)
        val simbolId: TextView = view.findViewById(R.id.simbolId)
        private val priceId: TextView = view.findViewById(R.id.priceId)
        private val rowId: LinearLayout = view.findViewById(R.id.rowId)
        private val scheduleId: TextView = view.findViewById(R.id.scheduleId)

        fun bind(model: ReservationParent) {
            titleId.text = model.name
            locationId.text = model.location
            descriptionId.text = model.description

            // The same dollar-sign fallback as the paged list applies when currency_type is null
            // or empty.
            if(!model.currency_type.isNullOrEmpty()){
                simbolId.text = model.currency_type
            }else{
                simbolId.text = "$"
            }

            // 12.5 is shown as 12.50, formatted with the device's default locale.
            priceId.text = String.format("%.2f", model.price)
            scheduleId.text = "${model.opening_time} - ${model.closing_time}"
            if(!model.picture.isNullOrEmpty()){
                setImage(model.picture!!)
            } else {
                // A recycled row must not keep the previous space's picture or spinner.
                imageId.visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
            // Setting the listener on each bind keeps a recycled row tied to the item it now
            // displays.
            rowId.setOnClickListener(View.OnClickListener {
                openCalendar(model)
            })
        }

        /**
         * NO_STORE lets Picasso read from its cache or the network but keeps the downloaded
         * picture out of its disk cache; unlike the paged list, there is no OFFLINE-first attempt.
         */
        fun setImage(images: String) {
            val bar = view.findViewById<ProgressBar>(R.id.progressBar)
            imageId.visibility = View.VISIBLE
            bar.visibility = View.VISIBLE
            Picasso.get().load(images).noFade().networkPolicy(NetworkPolicy.NO_STORE)
                .into(imageId, object : Callback {
                    override fun onSuccess() {
                        bar.visibility = View.GONE
                    }

                    override fun onError(e: Exception) {
                    }
                })
        }

        /**
         * A non-empty redirect takes precedence: only the browser intent is started, and the
         * Global fields keep their previous values.
         */
        private fun openCalendar(commonArea: ReservationParent) {
            if (!commonArea.redirect.isNullOrEmpty()) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(commonArea.redirect))
                ctx.startActivity(browserIntent)
            } else {
                val intent = Intent(ctx, ReservationCalendarActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                // Each item supplies its own realEstateId rather than one adapter-wide value.
                intent.putExtra("realEstateId", commonArea.realEstate)
                intent.putExtra("commonSpaceId", commonArea.id)
                intent.putExtra("commonSpaceName", commonArea.name)
                intent.putExtra("opening_time", commonArea.opening_time)
                intent.putExtra("closing_time", commonArea.closing_time)
                intent.putExtra("condo", condo)
                intent.putExtra("reservationLimit", commonArea.reservationLimit)
                intent.putExtra("reservationTerm", commonArea.reservationTerm)
                intent.putExtra("reservationTermUp", commonArea.reservationTermUp)
                // The Global fields are overwritten on each non-redirect tap, right before the
                // calendar activity starts.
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
