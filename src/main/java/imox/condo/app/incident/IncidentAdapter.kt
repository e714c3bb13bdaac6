/*
 * Shows a paged list of incidents from Firestore in a RecyclerView, one row_incident layout per
 * item. The paging adapter turns query snapshots into ticketIncidents models and passes each to
 * IncidentViewHolder.bind. bind fills in the type, date, description, real-estate name and
 * thumbnail, the first picture, a colored status label and a comment counter. The adapter requires
 * its context to be an IncidentsActivity, which it casts to in order to stop the refresh
 * indicator, toggle the empty layout and launch CommentActivity for a result. As pages load, each
 * item's first picture is fetched into Picasso's cache so the cache-only load in setImage can find
 * it.
 */
package imox.condo.app.incident

import android.content.Context
import android.content.Intent
import android.text.TextUtils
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
import imox.condo.app.entity.Incident
import imox.condo.app.entity.PostImage
import imox.condo.app.entity.ticketIncidents
import imox.condo.app.global.Global
import imox.condo.app.helper.Fn
import imox.condo.app.util.ProportionalImageView

class IncidentAdapter(options: FirestorePagingOptions<ticketIncidents>, val ctx: Context) : FirestorePagingAdapter<ticketIncidents, IncidentAdapter.IncidentViewHolder>(options) {
    /**
     * Start index of the preload loop in onLoadingStateChanged; with 0, every loaded item is
     * walked on each LOADED state.
     */
    private var lastIndex: Int = 0

    /**
     * Views are looked up once in init and reused on every bind, because a recycled holder is
     * bound again for other models.
     */
    inner class IncidentViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {
        val typeId: TextView
        val dateId: TextView
        val descriptionId: TextView
        val imageId: ProportionalImageView
        val rsImage: ImageView
        val rsName: TextView
        val statusId: TextView
        var mComments: ImageView
        private val mTotalComments: TextView

        fun bind(model: ticketIncidents) {
            // The lowercased, cleaned type name names a string resource. getIdentifier returns 0
            // when none matches, for example a type added later on the server; the stored name is
            // shown then.
            typeId.text = ctx.resources.getIdentifier(Global.cleanString(model.incident_type_name.lowercase()), "string", ctx.packageName)
                .let { if (it != 0) ctx.getString(it) else model.incident_type_name }
            // Shown as its toString() text, with no date formatting applied.
            dateId.text = model.created_on.toString()
            //Get Incident Description
            descriptionId.text = model.description
            // Both overloads are used: the String one loads the real-estate thumbnail into
            // rsImage, and the list one loads the incident's first picture into imageId.
            setImage(model.real_estate_thumb)
            rsName.text = model.real_estate_name
            setImage(model.pictures)
            // incident_status is a format string that takes a color and a label and is rendered as
            // HTML; an unknown status yields empty strings for both, so the label comes out blank.
            statusId.text = Fn.fromHtml(String.format(ctx.getString(R.string.incident_status), getIncidentColor(model.status), getIncidentStatus(model.status)))
            // Reset to the no-comments icon first, because the holder may be recycled from a row
            // that had comments.
            mComments.setImageResource(R.drawable.ic_comment_no)
            //Get Total of the Comments
            if (model.total_comments > 0) {
                mTotalComments.text = model.total_comments.toString()
                //Add The Image for the comment
                if (model.total_comments > 0) {
                    mComments.setImageResource(R.drawable.ic_comment_yes)
                }
                mTotalComments.visibility = View.VISIBLE
            } else {
                mTotalComments.visibility = View.GONE
                mTotalComments.text = ""
            }
            // The listener captures this model's id and is replaced on every bind, so a recycled
            // row opens the comments of the incident it currently shows.
            mComments.setOnClickListener { showComments(model.id) }
        }

        fun setImage(images: List<PostImage>?) {
            //Set Image
            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
            // Only the first picture is shown; a list that is null, empty, or whose first URL is
            // empty hides the image and its progress bar.
            if (images != null && images.isNotEmpty() && !TextUtils.isEmpty(images[0].url)) {
                imageId.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                // OFFLINE makes Picasso skip the network and use its cache only. The fetch()
                // preload in onLoadingStateChanged fills that cache; a picture not cached yet is
                // loaded from the network instead.
                Picasso.get().load(images[0].url).noFade().networkPolicy(NetworkPolicy.OFFLINE).into(imageId, object : Callback {
                    override fun onSuccess() {
                        progressBar.visibility = View.GONE
                    }

                    // Cache miss: retry the same URL with the default network policy, and hide the
                    // progress bar whether the retry succeeds or fails.
                    override fun onError(e: Exception) {
                        Picasso.get().load(images[0].url).noFade().into(imageId, object : Callback {
                            override fun onSuccess() {
                                progressBar.visibility = View.GONE
                            }

                            override fun onError(e: Exception) {
                                progressBar.visibility = View.GONE
                            }
                        })
                    }
                })
            } else {
                imageId.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
        }

        /**
         * Loads the real-estate thumbnail with the app icon as both placeholder and error image,
         * so a failed load still shows an icon.
         */
        fun setImage(image: String) {
            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
            if (image.isNotEmpty()) {
                imageId.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                Picasso.get()
                        .load(image)
                        .placeholder(R.drawable.ic_icono_app)
                        .error(R.drawable.ic_icono_app)
                        .into(rsImage)
            } else {
                imageId.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
        }

        /**
         * Maps a status code to its localized label; a null or unrecognized code gives an empty
         * string.
         */
        private fun getIncidentStatus(status: Int?): String {
            return if (status == Incident.STATUS_NEW) {
                ctx.getString(R.string.status_new)
            } else {
                when (status) {
                    Incident.STATUS_PENDING -> {
                        ctx.getString(R.string.status_pending)
                    }
                    Incident.STATUS_INPROGRESS -> {
                        ctx.getString(R.string.status_in_progress)
                    }
                    Incident.STATUS_SOLVED -> {
                        ctx.getString(R.string.status_solved)
                    }
                    Incident.STATUS_CANCELED -> {
                        ctx.getString(R.string.status_canceled)
                    }
                    else -> {
                        ""
                    }
                }
            }
        }

        /**
         * Parallels getIncidentStatus but returns the color string inserted into the status HTML;
         * both mappings need the same set of status cases.
         */
        private fun getIncidentColor(status: Int?): String {
            return if (status == Incident.STATUS_NEW) {
                ctx.getString(R.string.color_status_new)
            } else {
                when (status) {
                    Incident.STATUS_PENDING -> {
                        ctx.getString(R.string.color_status_pending)
                    }
                    Incident.STATUS_INPROGRESS -> {
                        ctx.getString(R.string.color_status_inprogress)
                    }
                    Incident.STATUS_SOLVED -> {
                        ctx.getString(R.string.color_status_solved)
                    }
                    Incident.STATUS_CANCELED -> {
                        ctx.getString(R.string.color_status_canceled)
                    }
                    else -> {
                        ""
                    }
                }
            }
        }

        /**
         * REORDER_TO_FRONT brings an existing CommentActivity forward instead of stacking a new
         * one, and the result returns through IncidentsActivity's startForResult launcher, so ctx
         * must be that activity.
         */
        private fun showComments(incidentId: String?) {
            val intent = Intent(ctx, CommentActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("incidentId", incidentId)
            (ctx as IncidentsActivity).startForResult.launch(intent)
        }

        init {
            typeId = view.findViewById(R.id.typeId)
            dateId = view.findViewById(R.id.dateId)
            descriptionId = view.findViewById(R.id.descriptionId)
            imageId = view.findViewById(R.id.imageId)
            rsImage = view.findViewById(R.id.imageRealEstateId)
            rsName = view.findViewById(R.id.realEstateId)
            statusId = view.findViewById(R.id.statusId)
            mComments = view.findViewById(R.id.comment_id)
            mTotalComments = view.findViewById(R.id.total_comments_id)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IncidentViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so row_incident's layout params apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_incident, parent, false)

        return IncidentViewHolder(view, ctx)
    }

    override fun onBindViewHolder(holder: IncidentViewHolder, position: Int, model: ticketIncidents) {
        holder.bind(model)
    }

    fun refreshList() {
        // Invalidating the data source makes the paging library build a new one and query
        // Firestore again from the first page; before the first load currentList is null and
        // nothing happens.
        currentList?.dataSource?.invalidate()
    }

    override fun onLoadingStateChanged(state: LoadingState) {
        // LOADED follows each page load and ends the refresh indicator; FINISHED follows when no
        // pages remain and picks the list or the empty layout from the final item count.
        when (state) {
            LoadingState.LOADED -> {
                (ctx as IncidentsActivity).stopRefreshing()
                // Example: once a page brings itemCount to 20, indexes 0 to 19 are converted back
                // from snapshots, and each first picture URL is queued with fetch(), which
                // downloads into Picasso's cache without a target view.
                var i = lastIndex
                val dataLoaded = itemCount
                while (i < dataLoaded) {
                    val incident = getItem(i)!!.toObject(ticketIncidents::class.java)
                    if (incident!!.pictures != null && incident.pictures?.size!! > 0 && !TextUtils.isEmpty(incident.pictures?.get(0)?.url)) {
                        //Preload Image
                        Picasso.get().load(incident.pictures?.get(0)?.url).fetch()
                    }
                    i += 1
                }
            }
            LoadingState.FINISHED -> {
                if (itemCount > 0) {
                    (ctx as IncidentsActivity).showEmptyLayout(false)
                } else {
                    (ctx as IncidentsActivity).showEmptyLayout(true)
                }
            }
            else -> {
            }
        }
    }
}
