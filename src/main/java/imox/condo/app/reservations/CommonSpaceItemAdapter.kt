/*
 * Shows the Firestore reservation items of one common space as a paged list, one row per item with
 * its title, start and end time and a status icon. FirestorePagingAdapter loads pages from the
 * query in options and calls onCreateViewHolder and onBindViewHolder, which passes each item to
 * ViewHolder.bind. When the current profile taps a row it owns, the row builds an Intent from the
 * space settings given to the constructor. It then opens EditEventActivity for a result through
 * the hosting ReservationCalendarActivity.
 */
package imox.condo.app.reservations

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState

import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.ReservationItem
import imox.condo.app.global.Global

import java.text.SimpleDateFormat

/**
 * The list never reads realEstate, commonSpace, condo, the opening and closing times or the three
 * reservation numbers; openCalendar only copies them into Intent extras.
 */
class CommonSpaceItemAdapter(options: FirestorePagingOptions<ReservationItem>,
                             val ctx: Context, val realEstate: String,
                             val commonSpace: String,
                             val commonSpaceName: String,
                             val condo: Condo,
                             val opening_time: String?,
                             val closing_time: String?,
                             val reservationLimit: Int,
                             val reservationTerm: Int,
                             val reservationTermUp: Int) :
    FirestorePagingAdapter<ReservationItem, CommonSpaceItemAdapter.ViewHolder>(options) {

    /**
     * The ctx parameter is not kept as a property, so openCalendar reads the adapter's ctx
     * instead.
     */
    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view){
        val titleId: TextView = view.findViewById(R.id.titleId)
        val durationId: TextView = view.findViewById(R.id.durationId)
        val rowId: LinearLayout = view.findViewById(R.id.rowId)
        val statusId: ImageView = view.findViewById(R.id.statuId)


        fun bind(model: ReservationItem) {
            // An empty title falls back to the common space's name, so every row shows a label.
            titleId.text = if (model.title.isNotEmpty()) model.title else commonSpaceName
            // Both ends use 24-hour HH:mm in the device's default time zone, e.g. 09:00 - 10:30.
            durationId.text = "${SimpleDateFormat("HH:mm").format(model.start_date)} - ${SimpleDateFormat("HH:mm").format(model.end_date)}"
            // Set on Click Listener
            rowId.setOnClickListener {
                // For rows owned by other profiles the listener does nothing, so users open only
                // their own reservations.
                if (model.owner == Global.profileId)
                    openCalendar(model.id, model.owner, model.status)
            }

            // New, pending and in-progress items share the pending icon. A status that matches
            // none of these five constants keeps the image the recycled row last showed.
            when (model.status) {
                ReservationItem.STATUS_NEW -> {
                    statusId.setImageResource(R.drawable.ic_pending)
                }
                ReservationItem.STATUS_PENDING -> {
                    statusId.setImageResource(R.drawable.ic_pending)
                }
                ReservationItem.STATUS_INPROGRESS -> {
                    statusId.setImageResource(R.drawable.ic_pending)
                }
                ReservationItem.STATUS_SOLVED -> {
                    statusId.setImageResource(R.drawable.ic_solved)
                }
                ReservationItem.STATUS_CANCELED -> {
                    statusId.setImageResource(R.drawable.ic_canceled)
                }
            }
        }

        private fun openCalendar(itemId: String?, owner: String, status: Int?) {
            val intent = Intent(ctx, EditEventActivity::class.java)
            intent.putExtra("realEstateId", realEstate)
            intent.putExtra("commonSpaceId", commonSpace)
            intent.putExtra("itemId", itemId)
            intent.putExtra("owner", owner)
            intent.putExtra("condo", condo)
            intent.putExtra("opening_time", opening_time)
            intent.putExtra("closing_time", closing_time)
            intent.putExtra("reservationLimit",reservationLimit)
            intent.putExtra("reservationTerm",reservationTerm)
            intent.putExtra("reservationTermUp",reservationTermUp)
            // A null status, or one of zero or less, adds no viewOnly extra. Any positive status
            // opens the editor with viewOnly set to true.
            status?.let {
                if (it > 0)
                    intent.putExtra("viewOnly", true)
            }
            (ctx as ReservationCalendarActivity).startActivityForResult(intent, ReservationCalendarActivity.EVENT_DETAIL_ACTIVITY)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_common_space_item, parent, false)
        return ViewHolder(view, ctx)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, model: ReservationItem) {
        holder.bind(model)
    }

    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            LoadingState.LOADED -> {

            }

            LoadingState.ERROR -> {

            }

            LoadingState.FINISHED -> {

            }

            else -> {

            }
        }
    }
}
