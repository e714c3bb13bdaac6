/*
 * Shows a paged list of Firestore security records, binding each to a row with the real estate
 * name, condo number, issue date, names, an optional icon and a coloured status label. The adapter
 * reports each load result back to the hosting SecurityActivity, which stops its refresh indicator
 * and toggles its empty layout. A record is soft-deleted by rewriting its document and
 * invalidating the paged data source so the list reloads. Clicking a row opens
 * SecurityDetailActivity for a result. The ctx given to the adapter must be a SecurityActivity,
 * because several methods cast it to that type.
 */
package imox.condo.app.security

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
import com.google.firebase.firestore.FirebaseFirestore

import imox.condo.app.R
import imox.condo.app.entity.Security
import imox.condo.app.global.GB
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn

import java.util.Date

class SecurityAdapter(options: FirestorePagingOptions<Security>, val ctx: Context) :
    FirestorePagingAdapter<Security, SecurityAdapter.SecurityViewHolder>(options) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SecurityViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_security, parent, false)

        return SecurityViewHolder(view, ctx)
    }

    override fun onBindViewHolder(
        holder: SecurityViewHolder,
        position: Int,
        model: Security
    ) {
        // securityId is filled from the snapshot's document id at this position so that the row
        // click can pass it on; the !! calls throw if the list or the snapshot is null.
        model.securityId = currentList!![position]?.id!!

        holder.bind(model)
    }

    fun refreshList() {
        // Invalidating the data source makes the paging library reload pages from the query;
        // nothing happens if no list has been loaded yet.
        currentList?.dataSource?.invalidate()
    }

    /**
     * LOADING_INITIAL and LOADING_MORE fall into the empty branch, so the refresh indicator and
     * empty layout are left unchanged while a page loads.
     */
    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            LoadingState.LOADED, LoadingState.FINISHED, LoadingState.ERROR -> {
                (ctx as SecurityActivity).stopRefreshing()
                // The empty layout is decided after each loaded page, the last one or an error,
                // using the item count at that moment.
                if (itemCount > 0) {
                    (ctx as SecurityActivity).showEmptyLayout(false)
                } else {
                    (ctx as SecurityActivity).showEmptyLayout(true)
                }
            }
            else -> {

            }
        }
    }

    /**
     * The snapshot at this position is read twice, once mapped to Security and once for its id;
     * set then replaces the whole document with the mapped object plus the deletion fields.
     */
    fun deleteRecord(position: Int) {
        val security = currentList!![position]!!.toObject(Security::class.java)!!
        val securityId = currentList!![position]?.id!!

        // The document is kept and only marked as deleted
        security.status = 3
        security.deleted_for_id = GB.getIns().userProfile.profileId
        security.deleted_for_name = GB.getIns().userProfile.name
        security.deleted_on = Date()

        FirebaseFirestore
            .getInstance()
            .collection("security")
            .document(securityId)
            .set(security)
            .addOnCompleteListener {
                // The complete listener runs on success and on failure, so the list reloads in
                // both cases, and the failure listener also shows the error message.
                currentList!!.dataSource.invalidate()
            }
            .addOnFailureListener { e ->
                AppHelper.notifyUser(ctx, e.message)
            }
    }

    /**
     * The ctx parameter is not stored as a property, so the methods below use the adapter's ctx
     * through the inner class.
     */
    inner class SecurityViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {
        val imageId: ImageView = view.findViewById(R.id.imageRealEstateId)
        val realEstateId: TextView = view.findViewById(R.id.realEstateId)
        val condoId: TextView = view.findViewById(R.id.condoId)
        val dateId: TextView = view.findViewById(R.id.issueDateId)
        val namesId: TextView = view.findViewById(R.id.namesId)
        val recurrentId: ImageView = view.findViewById(R.id.recurrentId)
        val status: TextView = view.findViewById(R.id.statusId)
        val rowId: LinearLayout = view.findViewById(R.id.rowId)

        fun bind(model: Security) {
            AppHelper.setRoundedImage(imageId, ctx, model.real_estate_thumbnail)

            realEstateId.text = model.real_estate_name
            condoId.text = "Condo: ${model.condo_number}"
            dateId.text = model.issue_date.toString()
            namesId.text = "${model.first_name} ${model.last_name}"

            // visit_type 2 is checked first, so a recurrent visit with status 1 shows the
            // recurrent icon rather than the pending one. The else branch hides the icon, which a
            // recycled row may still show from earlier data.
            when {
                model.visit_type == 2 -> {
                    recurrentId.setImageResource(R.drawable.ic_recurrent)
                    recurrentId.visibility = View.VISIBLE
                }
                model.status == 1 -> {
                    recurrentId.setImageResource(R.drawable.ic_pending)
                    recurrentId.visibility = View.VISIBLE
                }
                else -> { recurrentId.visibility = View.GONE }
            }

            // The incident_status format receives the colour and then the label before Fn.fromHtml
            // renders it. For example, status 2 with check_out set gives the solved colour and
            // finalized label, while any status other than 1 or 2 gives two empty strings.
            val s = String.format(
                ctx.getString(R.string.incident_status),
                getColor(statusId = model.status, checkout = model.check_out),
                getStatus(statusId = model.status, checkout = model.check_out)
            )
            status.text = Fn.fromHtml(s)

            rowId.setOnClickListener {
                openDetail(model.securityId)
            }
        }

        private fun openDetail(id: String) {
            val intent = Intent(ctx, SecurityDetailActivity::class.java)
            intent.putExtra("securityId", id)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            (ctx as SecurityActivity).startActivityForResult(intent, SecurityActivity.NEW_SECURITY_ACTIVITY)
        }

        /**
         * Status 2 is split by check_out: a null value means in progress, and a date means
         * finalized.
         */
        private fun getStatus(statusId: Int, checkout: Date?): String {
            return when (statusId) {
                1 -> {
                    ctx.getString(R.string.status_new)
                }

                2 -> {
                    if (checkout != null)
                        ctx.getString(R.string.status_finalized)
                    else
                        ctx.getString(R.string.status_in_progress)
                }

                else -> ""
            }
        }

        /**
         * Follows getStatus case by case so that each label keeps its colour, so both need
         * updating together when a status is added.
         */
        private fun getColor(statusId: Int, checkout: Date?) : String {
            return when (statusId) {
                1 -> {
                    ctx.getString(R.string.color_status_new)
                }

                2 -> {
                    if (checkout != null)
                        ctx.getString(R.string.color_status_solved)
                    else
                        ctx.getString(R.string.color_status_inprogress)
                }

                else -> ""
            }
        }
    }
}
