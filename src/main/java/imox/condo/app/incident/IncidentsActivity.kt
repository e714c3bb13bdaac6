/*
 * Shows incident tickets from the Firestore "Tickets" collection in a paged RecyclerView, either
 * all of the current profile's tickets or a single ticket when the launching intent carries an
 * "incident" id. onCreate wires the views, reads that id, installs swipe-to-delete and then calls
 * getData, which builds the query through getQuery and puts a new adapter on the list. getData
 * runs again on pull-to-refresh. The lateinit adapter field is shared by the result callback and
 * deleteRecord, so both rely on getData having run first. showEmptyLayout and stopRefreshing are
 * public, so code holding this activity can update the empty view and the refresh spinner.
 */
package imox.condo.app.incident

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.ticketIncidents
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

import syntepro.util.SwipeHelper

class IncidentsActivity : BaseActivity() {
    private lateinit var mRefreshLayout: SwipeRefreshLayout
    private lateinit var mEmptytId: LinearLayout
    private lateinit var mIncidents: RecyclerView
    private lateinit var addIncident: FloatingActionButton
    private lateinit var fabOpen: Animation
    private lateinit var fabClose: Animation

    private lateinit var adapter: IncidentAdapter
    /**
     * Taken from the "incident" extra; when it is non-empty, getQuery loads only that document
     * instead of the profile's list.
     */
    private var incidentId: String? = null

    companion object {
        const val NEW_INCIDENT_ACTIVITY = 453

        /**
         * Only used as the initial load size hint; getData sets the page size itself to 20.
         */
        private const val PAGE_SIZE = 10
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incidents)
        setSupportActionBar(findViewById<Toolbar>(R.id.back_toolbar))
        supportActionBar!!.title = resources.getString(R.string.incidents_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        fabOpen = AnimationUtils.loadAnimation(this, R.anim.fab_open)
        fabClose = AnimationUtils.loadAnimation(this, R.anim.fab_close)

        mIncidents = findViewById(R.id.incidentList)
        mIncidents.setHasFixedSize(true)
        mIncidents.setItemViewCacheSize(20)
        mIncidents.isDrawingCacheEnabled = true
        mIncidents.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        val linearLayoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mIncidents.layoutManager = linearLayoutManager
        val defaultItemAnimator = DefaultItemAnimator()
        mIncidents.itemAnimator = defaultItemAnimator

        addIncident = findViewById(R.id.addIncident)
        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mEmptytId = findViewById(R.id.emptytId)

        addIncident.setOnClickListener {
            openDetail()
        }

        // The list query dereferences Global.profileId with !!, so a refresh rebuilds the adapter
        // only when a profile id is present.
        mRefreshLayout.setOnRefreshListener {
            if (!Global.profileId.isNullOrEmpty()) {
                getData()
            }
        }

        // The extras are read before the getData call at the end of onCreate, so getQuery already
        // sees the id.
        val bundle = intent.extras
        if (bundle != null) {
            incidentId = bundle.getString("incident")
        }

        // The FAB hides while the user drags the list and comes back when scrolling goes idle; the
        // settling state leaves it unchanged.
        mIncidents.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        animateFab(true)
                        addIncident.visibility = View.GONE
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        addIncident.visibility = View.VISIBLE
                        animateFab(false)
                    }
                }
            }
        })

        // swipeDelete needs mIncidents assigned, so it comes after the findViewById calls.
        swipeDelete()
        getData()
    }

    /**
     * true plays the closing animation as the button is hidden, and false plays the opening one as
     * it reappears.
     */
    fun animateFab(isOpen: Boolean) {
        if (isOpen) {
            addIncident.startAnimation(fabClose)
        } else {
            addIncident.startAnimation(fabOpen)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun openDetail() {
        val intent = Intent(this, IncidentDetailActivity::class.java)
        // REORDER_TO_FRONT brings an existing detail activity forward instead of stacking a second
        // one.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startForResult.launch(intent)
    }

    /**
     * Each call creates a new lifecycle-bound adapter, replaces the previous one on the
     * RecyclerView and starts listening. With placeholders off, pages of 20 and prefetch 10, the
     * next page is requested once the user is within 10 items of the end.
     */
    private fun getData() {
        val query: Query = getQuery()
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(10)
            .setPageSize(20)
            .setInitialLoadSizeHint(PAGE_SIZE)
            .build()

        val options: FirestorePagingOptions<ticketIncidents> =
            FirestorePagingOptions.Builder<ticketIncidents>()
                .setLifecycleOwner(this)
                .setQuery(query, config, ticketIncidents::class.java)
                .build()

        adapter = IncidentAdapter(options, this)
        mIncidents.setAdapter(adapter)
        adapter.startListening()
    }

    /**
     * With no id, it returns the profile's tickets of type "INC", newest first. With an id, it
     * matches on the document id, so the list holds at most one ticket.
     */
    private fun getQuery(): Query {
        return if (incidentId.isNullOrEmpty()) {
            return FirebaseFirestore.getInstance().collection("Tickets")
                .whereEqualTo("profile_id", Global.profileId!!)
                .whereEqualTo("ticket_type", "INC")
                .orderBy("created_on", Query.Direction.DESCENDING)
        } else {
            FirebaseFirestore.getInstance().collection("Tickets")
                .whereEqualTo(FieldPath.documentId(), incidentId)
        }
    }

    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. Every result, cancelled ones included, refreshes the
     * current adapter.
     */
    val startForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            adapter.refreshList()
        }

    /**
     * The anonymous SwipeHelper is not stored; it receives the RecyclerView and gives each swiped
     * row one delete button, whose click passes the row position to deleteRecord.
     */
    fun swipeDelete() {
        object : SwipeHelper(this, mIncidents) {
            override fun instantiateUnderlayButton(
                viewHolder: RecyclerView.ViewHolder,
                underlayButtons: MutableList<UnderlayButton>
            ) {
                underlayButtons.add(UnderlayButton(
                    resources.getString(R.string.delete_label),
                    ContextCompat.getColor(this@IncidentsActivity, R.color.swipe_delete_color),
                    object : UnderlayButtonClickListener {
                        override fun onClick(pos: Int) {
                            deleteRecord(pos)
                        }
                    }
                ))
            }
        }
    }

    /**
     * Reads the snapshot at pos from the adapter's current paged list and deletes it only when its
     * profile_id equals Global.profileId. Otherwise the user is told the item cannot be deleted. A
     * successful delete refreshes the list, and a failed one shows an error message.
     */
    internal fun deleteRecord(pos: Int) {
        val incident = adapter.currentList?.get(pos)?.toObject(
            ticketIncidents::class.java
        )!!
        if (incident.profile_id == Global.profileId) {
            adapter.currentList?.get(pos)?.id?.let {
                FirebaseFirestore.getInstance().collection("Tickets")
                    .document(it)
                    .delete()
                    .addOnSuccessListener { adapter.refreshList() }
                    .addOnFailureListener {
                        AppHelper.notifyUser(
                            this,
                            getString(R.string.error_savinda_data)
                        )
                    }
            }

        } else {
            AppHelper.notifyUser(this, getString(R.string.cannot_delete_item))
        }
    }

    /**
     * Toggles between VISIBLE and GONE, so a hidden empty view takes no layout space.
     */
    fun showEmptyLayout(show: Boolean) {
        mEmptytId.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Ends the pull-to-refresh spinner, which getData itself never stops.
     */
    fun stopRefreshing() {
        mRefreshLayout.isRefreshing = false
    }

}
