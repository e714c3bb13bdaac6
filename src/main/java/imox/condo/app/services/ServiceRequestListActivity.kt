/*
 * Shows the current profile's tickets from the Firestore "Tickets" collection in a paged list and
 * lets the user file a new one. onCreate sets up the views, reads the condo, type and requestId
 * extras, then calls getData. getData builds paging options from getQuery and hands them to
 * ServiceRequestListAdapter. mType chooses both the ticket_type filter and what the add button
 * does: type 1 opens RequestAccountDialog for a result, and any other type asks for confirmation
 * and writes a "CON" ticket directly. Both paths end in adapter.refreshList, and showEmptyLayout
 * and stopRefreshing are public so other code can drive the empty view and the spinner.
 */
package imox.condo.app.services

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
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
import imox.condo.app.entity.Condo
import imox.condo.app.entity.ticketEstadoCuenta
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

import java.util.Date

class ServiceRequestListActivity : BaseActivity() {

    private lateinit var addRequest : FloatingActionButton
    private lateinit var adapter : ServiceRequestListAdapter
    private lateinit var mEmptyId : LinearLayout
    private lateinit var mRefreshLayout : SwipeRefreshLayout
    private lateinit var mRequest : RecyclerView
    /**
     * Stays null when no "condo" extra arrives, and then the add button is hidden.
     */
    private var mCondo : Condo? = null
    /**
     * Defaults to 0. Types 0 and 1 list "EST" tickets and any other value lists "CON". Only 1
     * opens the account dialog, and only 3 changes the list header.
     */
    private var mType : Int = 0
    /**
     * When non-empty, the list narrows to this one document and skips the profile and type
     * filters.
     */
    private var requestId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_request_list)

        val toolbar = findViewById<Toolbar>(R.id.back_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = resources.getString(R.string.requests_label)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mRequest = findViewById<RecyclerView>(R.id.requestListId)
        mRequest.setHasFixedSize(true)
        mRequest.setItemViewCacheSize(20)
        mRequest.setDrawingCacheEnabled(true)
        mRequest.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRequest.setLayoutManager(layoutManager)
        mRequest.setItemAnimator(DefaultItemAnimator())

        addRequest = findViewById<FloatingActionButton>(R.id.addService)
        mRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        mEmptyId = findViewById<LinearLayout>(R.id.emptytId)

        addRequest.setOnClickListener {
            openDetail()
        }

        // adapter is lateinit and only assigned in getData at the end of onCreate, so this
        // listener must not fire before then.
        mRefreshLayout.setOnRefreshListener {
            adapter.refreshList()
        }

        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("condo")) {
                mCondo = extras.get("condo") as Condo?
            }
            if (extras.containsKey("type")) {
                mType = extras.getInt("type", 0)
            }
            if (extras.containsKey("requestId")) {
                requestId = extras.getString("requestId")
            }
        }
        // Without a condo (from a message, or a cleared hub picker) no request can be made.
        if (mCondo == null) addRequest.visibility = View.GONE

        // The spinner is shown before the first load and stays on until stopRefreshing is called.
        mRefreshLayout.setRefreshing(true)
        getData()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun openDetail() {
        // Only type 1 goes to the account dialog; every other type gets the confirmation dialog
        // below.
        if (mType == 1) {
            val intent = Intent(this, RequestAccountDialog::class.java)
            intent.putExtra("condo", mCondo)
            startActivityForResult(intent, NEW_SERVICE_REQUEST)
        } else {
            AlertDialog.Builder(this).setTitle(getString(R.string.solvency_payment))
                .setMessage(R.string.solvency_payment_message)
                .setCancelable(false)
                .setPositiveButton(R.string.request_label) { _, _ ->
                    requestSolvencyPayment()
                }
                .setNegativeButton(R.string.cancel_label) { _, _ ->

                }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes for this request code whatever the result code is, so a cancelled dialog also
        // reloads the list.
        if (requestCode == NEW_SERVICE_REQUEST) {
            adapter.refreshList()
        }
    }

    /**
     * Each !! throws a NullPointerException if its value is missing. The write therefore needs the
     * profile id, name and email and all five condo fields, while the picture falls back to "". It
     * is only reachable from the add button, which is hidden when mCondo is null.
     */
    private fun requestSolvencyPayment(){
        val db = FirebaseFirestore.getInstance()
        val ticketId = AppHelper.getUniqueId()

        val ticketEstadoCuenta = ticketEstadoCuenta()
        ticketEstadoCuenta.id = ticketId
        ticketEstadoCuenta.profile_id = Global.profileId!!
        ticketEstadoCuenta.profile_name = GB.getIns().userProfile?.name!!
        ticketEstadoCuenta.profile_email = GB.getIns().userProfile?.email!!
        ticketEstadoCuenta.profile_url = GB.getIns().userProfile?.picture ?: ""
        ticketEstadoCuenta.condo_id = mCondo?.condoId!!
        ticketEstadoCuenta.condo_name = mCondo?.description!!
        ticketEstadoCuenta.real_estate_id = mCondo?.real_estate!!
        ticketEstadoCuenta.real_estate_name = mCondo?.real_estate_name!!
        ticketEstadoCuenta.real_estate_thumb = mCondo?.real_estate_thumbnail!!
        ticketEstadoCuenta.ticket_type = "CON"
        ticketEstadoCuenta.updated_on = Date()
        ticketEstadoCuenta.status = null

        // The document id is the generated ticketId, so set writes exactly that one document.
        db.collection("Tickets").document(ticketId)
            .set(ticketEstadoCuenta)
            .addOnSuccessListener {
                // The list reloads only after the user closes this dialog, not as soon as the
                // write succeeds.
                AlertDialog.Builder(this).setTitle(getString(R.string.saved))
                    .setMessage(R.string.request_proof_layout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_label) { _, _ ->
                        adapter.refreshList()
                    }.show()
            }
            .addOnFailureListener { e ->
                hideProgressDialog()
                AppHelper.notifyUser(this, e.message)
            }
    }

    /**
     * With PAGE_SIZE 10, the first load hints 10 items, later pages fetch 20, and the next page is
     * requested once the user scrolls within 10 items of the end.
     */
    private fun getData() {
        val query = getQuery()

        /* Pager Configuration */
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false) // no placeholders for past items
                .setPrefetchDistance(PAGE_SIZE)
                .setPageSize(PAGE_SIZE * 2)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .build()

        // Binding the lifecycle owner ties the adapter's listening to this activity's lifecycle.
        val options = FirestorePagingOptions.Builder<ticketEstadoCuenta>()
            .setLifecycleOwner(this)
            .setQuery(query, config, ticketEstadoCuenta::class.java)
            .build()

        // The header defaults to the accounts label; only mType 3 switches it.
        var header = getString(R.string.request_accounts)

        if(mType == 3){
            header = getString(R.string.solvency_payment)
        }

        adapter = ServiceRequestListAdapter(options, this, header)
        mRequest.adapter = adapter
        adapter.startListening()
    }

    private fun getQuery():Query {
        val ticketType: String
        if (mType == 0 || mType == 1)
            ticketType = "EST"
        else
            ticketType = "CON"

        // For example, mType 2 with no requestId lists this profile's "CON" tickets, newest
        // created_on first.
        return if (requestId.isNullOrEmpty()) {
            FirebaseFirestore.getInstance().collection("Tickets").whereEqualTo("profile_id", Global.profileId!!).whereEqualTo("ticket_type", ticketType).orderBy("created_on", Query.Direction.DESCENDING)
        } else {
            // The lookup is by document id, with no ordering or ownership filter.
            FirebaseFirestore.getInstance().collection("Tickets").whereEqualTo(FieldPath.documentId(), requestId)
        }
    }

    /**
     * Shows or hides the placeholder layout for an empty list.
     */
    fun showEmptyLayout(show: Boolean) {
        if (show) {
            mEmptyId.visibility = View.VISIBLE
        } else {
            mEmptyId.visibility = View.GONE
        }
    }

    fun stopRefreshing() {
        mRefreshLayout.isRefreshing = false
    }

    companion object {
        /**
         * Request code matched in onActivityResult to reload after RequestAccountDialog returns.
         */
        private const val NEW_SERVICE_REQUEST = 412
        /**
         * The base size for the pager configuration in getData.
         */
        private const val PAGE_SIZE = 10
    }
}
