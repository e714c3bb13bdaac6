/*
 * Shows the user's service requests as a paged Firestore list, one row_incident row per
 * ticketEstadoCuenta. The paging library creates rows in onCreateViewHolder and fills them through
 * ViewHolder.bind, which sets the title, date, property and status texts. The status text combines
 * a color and a label, both picked from the request's status code. Loading state changes are
 * passed to the hosting screen, so ctx must be a ServiceRequestListActivity. refreshList forces a
 * reload, and tapping a row opens its PDF or shows a toast when there is no file.
 */
package imox.condo.app.services

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState

import imox.condo.app.R
import imox.condo.app.entity.Incident
import imox.condo.app.entity.ticketEstadoCuenta
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn
import imox.condo.app.util.ProportionalImageView

import syntepro.util.PDFTools

/**
 * Adapter de consulta de solicitudes de servicios hechas por el usuario.
 * Al tocar un elemento se abre su archivo PDF, si lo tiene.
 */
class ServiceRequestListAdapter(options: FirestorePagingOptions<ticketEstadoCuenta>, val ctx: Context, val tipo : String) : FirestorePagingAdapter<ticketEstadoCuenta, ServiceRequestListAdapter.ViewHolder>(options) {

    private var itemRemoved: Boolean = false
    private var lastIndex: Int = 0

     /**
      * The row is inflated without attaching it to parent, because RecyclerView attaches it
      * itself.
      */
     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_incident, parent, false), ctx)
     }

     override fun onBindViewHolder(holder: ViewHolder, position: Int, model: ticketEstadoCuenta) {
         holder.bind(model)
     }


     /**
      * @function Funcion refrescadora de la lista para dibujar la informacion consultada.
      */
    fun refreshList() {
        // Invalidating the current data source makes the paging library load again from the first
        // page; before the first load currentList is null and nothing happens.
        currentList?.dataSource?.invalidate()
    }

     /**
      * LOADED, FINISHED and ERROR each stop the activity's refresh indicator and show the empty
      * layout when itemCount is zero; every other state is ignored. A ctx of any other type throws
      * ClassCastException here.
      */
     override fun onLoadingStateChanged(state: LoadingState) {
         when (state) {
             LoadingState.LOADED -> {
                 (ctx as ServiceRequestListActivity).stopRefreshing()
                 (ctx as ServiceRequestListActivity).showEmptyLayout(itemCount <= 0)
             }

             LoadingState.FINISHED -> {
                 (ctx as ServiceRequestListActivity).stopRefreshing()
                 (ctx as ServiceRequestListActivity).showEmptyLayout(itemCount <= 0)
             }

             LoadingState.ERROR -> {
                 (ctx as ServiceRequestListActivity).stopRefreshing()
                 (ctx as ServiceRequestListActivity).showEmptyLayout(itemCount <= 0)
             }

             else -> {}
         }
     }

    /**
     * The ctx constructor parameter is not a property, so the methods below use the adapter's ctx.
     */
    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {

        val typeId = view.findViewById<TextView>(R.id.typeId)
        val dateId = view.findViewById<TextView>(R.id.dateId)
        val descriptionId = view.findViewById<TextView>(R.id.descriptionId)
        val imageId = view.findViewById<ProportionalImageView>(R.id.imageId)
        val rsImage = view.findViewById<ImageView>(R.id.imageRealEstateId)
        val rsName = view.findViewById<TextView>(R.id.realEstateId)
        val statusId = view.findViewById<TextView>(R.id.statusId)
        var mComments = view.findViewById<ImageView>(R.id.comment_id)
        val incidentDetailId = view.findViewById<LinearLayout>(R.id.incidentDetailId)
        private val mTotalComments = view.findViewById<TextView>(R.id.total_comments_id)


        @SuppressLint("SetTextI18n")
        fun bind(
            model: ticketEstadoCuenta
        ) {

            // created_on is shown through its toString form, with no date formatting.
            dateId.text = model.created_on.toString()

            // The period is appended only when tipo equals the request_accounts string; for
            // example, tipo "T" with month 3 and year 24 gives "T 3 - 24".
            if (ctx.getString(R.string.request_accounts) == tipo){
                typeId.text =  "$tipo ${model.month} - ${model.year}"
            } else {
                typeId.text =  tipo
            }


            AppHelper.setRoundedImage(rsImage, ctx, model.real_estate_thumb)
            rsName.text = model.real_estate_name

            // incident_status is a format string whose first placeholder takes the color and whose
            // second takes the label, and Fn.fromHtml renders the result. An unknown status fills
            // both with "".
            statusId.text =
                Fn.fromHtml(ctx.getString(R.string.incident_status).format(getIncidentColor(model.status), getIncidentStatus(model.status)))

            // The shared row layout's detail block is always hidden in this list.
            incidentDetailId.visibility = View.GONE



            // The listener is set again on every bind, so a recycled row acts on the model it
            // currently shows.
            view.setOnClickListener {

                if (model.file_url.isNullOrEmpty()){
                    Toast.makeText(ctx, "No "+ctx.getString(R.string.status_solved), Toast.LENGTH_LONG).show()
                } else {
                    // The row title built above is also passed to the PDF viewer as its title.
                    PDFTools.showPDFUrl(ctx, model.file_url, typeId.text.toString())
                }
                Log.d("Click", "Prueba")
            }

    }

    /**
     * @function Estado de la solicitud
     * @return Retorna el estado de la solicitud
     */
    private fun getIncidentStatus(statusId: Int?): String {
        // Maps the Incident status constants to localized labels; null or any other value gives
        // "".
        return when(statusId) {
            Incident.STATUS_NEW ->  ctx.getString(R.string.status_new)
            Incident.STATUS_PENDING -> ctx.getString(R.string.status_pending)
            Incident.STATUS_INPROGRESS -> ctx.getString(R.string.status_in_progress)
            Incident.STATUS_SOLVED -> ctx.getString(R.string.status_solved)
            Incident.STATUS_CANCELED -> ctx.getString(R.string.status_canceled)
            else -> ""
        }
    }


    /**
     * @function Color en relacion al estado de la solicitud
     * @return Retorna el color segun estado de la solicitud
     */
    private fun getIncidentColor(statusId: Int?): String {
        // Uses the same case order as getIncidentStatus, so each label is paired with its own
        // color string.
        return when(statusId) {
            Incident.STATUS_NEW ->  ctx.getString(R.string.color_status_new)
            Incident.STATUS_PENDING -> ctx.getString(R.string.color_status_pending)
            Incident.STATUS_INPROGRESS -> ctx.getString(R.string.color_status_inprogress)
            Incident.STATUS_SOLVED -> ctx.getString(R.string.color_status_solved)
            Incident.STATUS_CANCELED -> ctx.getString(R.string.color_status_canceled)
            else -> ""
        }
    }
}
}
