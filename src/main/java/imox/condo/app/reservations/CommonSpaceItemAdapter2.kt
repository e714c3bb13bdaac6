/*
 * Shows an in-memory list of ticketReservacion items for one common space, one row per item with
 * its title, start and end time and a status icon. The MutableList passed in as options sets the
 * row count, and delete edits it in place. When the current profile taps a row it owns, the row
 * opens EditEventActivity for a result through the hosting ReservationCalendarActivity, passing
 * the constructor's space settings as extras.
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

import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.ReservationItem
import imox.condo.app.entity.ticketReservacion
import imox.condo.app.global.Global

import java.text.SimpleDateFormat

/**
 * options holds the caller's list by reference, so delete removes the item from that list as well.
 */
class CommonSpaceItemAdapter2(val options: MutableList<ticketReservacion>,
                             val ctx: Context, val realEstate: String,
                             val commonSpace: String,
                             val commonSpaceName: String,
                             val condo: Condo,
                             val opening_time: String?,
                             val closing_time: String?,
                             val reservationLimit: Int,
                             val reservationTerm: Int,
                             val reservationTermUp: Int) :
    RecyclerView.Adapter<CommonSpaceItemAdapter2.ViewHolder>() {

    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view){
        val titleId: TextView = view.findViewById(R.id.titleId)
        val durationId: TextView = view.findViewById(R.id.durationId)
        val rowId: LinearLayout = view.findViewById(R.id.rowId)
        val statusId: ImageView = view.findViewById(R.id.statuId)


        fun bind(model: ticketReservacion) {
            // An empty title falls back to the common space's name.
            titleId.text = if (model.title.isNotEmpty()) model.title else commonSpaceName
            // Both ends use 24-hour HH:mm in the device's default time zone, e.g. 09:00 - 10:30.
            durationId.text = "${SimpleDateFormat("HH:mm").format(model.start_date)} - ${SimpleDateFormat("HH:mm").format(model.end_date)}"
            // Set on Click Listener
            rowId.setOnClickListener {
                // For rows owned by other profiles the click does nothing.
                if (model.owner == Global.profileId)
                    openCalendar(model.id, model.owner, model.status)
            }

            // New, pending and in-progress items share the pending icon. A status outside these
            // five constants keeps the recycled row's previous image.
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
            // A null status, or one of zero or less, leaves out viewOnly. Any positive status
            // opens the editor read-only.
            status?.let {
                if (it > 0)
                    intent.putExtra("viewOnly", true)
            }
            (ctx as ReservationCalendarActivity).startActivityForResult(intent, ReservationCalendarActivity.EVENT_DETAIL_ACTIVITY)
        }
    }

    override fun getItemCount(): Int {
        return options.size
    }

    /**
     * position must lie in 0 until options.size, or removeAt throws IndexOutOfBoundsException.
     * notifyDataSetChanged then rebinds every visible row.
     */
    fun delete(position: Int){
        options.removeAt(position)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_common_space_item, parent, false)
        return ViewHolder(view, ctx)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows bind straight from the list by index. Any change to options needs a notify call, or
        // the rows and getItemCount fall out of step.
        holder.bind(options.get(position))
    }

}
