/*
 * Shows a paged, newest-first list of documents stored under a condo's real estate in Firestore,
 * with a picker to switch between condos. onCreate fetches the condo list from
 * Global.getCondoList, preselects the first condo and calls getData, which builds a fresh
 * PoliticsAdapter over that real estate's Documents collection. Picking another condo or pulling
 * to refresh rebuilds the adapter from mCurrentRealEstate, the one piece of state those paths
 * share. As pages load, the adapter calls back into stopRefreshing and showEmptyLayout.
 */
package imox.condo.app.politics

import android.content.DialogInterface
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
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Document
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

import syntepro.util.PickerEditText

class PoliticsActivity : BaseActivity() {
    private lateinit var mList: RecyclerView
    private lateinit var mRefreshLayout: SwipeRefreshLayout
    private lateinit var mEmptytId: LinearLayout
    private lateinit var mHeader: LinearLayout
    private lateinit var condoList: PickerEditText<Condo>
    private lateinit var adapter: PoliticsAdapter
    /**
     * Real estate id of the selected condo, read by the refresh listener; it stays null until the
     * condo list loads with at least one entry.
     */
    private var mCurrentRealEstate: String? = null
    companion object {
        /**
         * Used only as the initial load size hint in getData; later pages use the builder's page
         * size of 20.
         */
        private const val PAGE_SIZE = 10
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_politics)
        val toolbar: Toolbar = findViewById(R.id.back_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(resources.getString(R.string.politics_activity_title));
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);
        mList = findViewById(R.id.mainList)
        mList.setHasFixedSize(true)
        mList.setItemViewCacheSize(20)
        mList.setDrawingCacheEnabled(true)
        mList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mList.setLayoutManager(layoutManager)
        mList.setItemAnimator((DefaultItemAnimator()))
        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mEmptytId = findViewById(R.id.emptytId)
        mHeader = findViewById(R.id.headerId)
        condoList = findViewById(R.id.condoId)

        // Until a condo has been selected, as when the condo list failed or was empty, a pull
        // loads nothing.
        mRefreshLayout.setOnRefreshListener {
            if (!mCurrentRealEstate.isNullOrEmpty()) {
                getData(mCurrentRealEstate!!);
            }
        }
        // Loading waits for the condo list because the query path needs a real estate id.
        Global.getCondoList(this).addOnCompleteListener(OnCompleteListener {
            if (!it.isSuccessful) {
                AppHelper.notifyUser(this, it.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                return@OnCompleteListener
            }
            val list = it.result
            // With no condos there is nothing to query, so the list stays empty and the dialog's
            // close button only dismisses it.
            if (list.isEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_message_title))
                    .setMessage(R.string.no_condos_found_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_label) { _: DialogInterface?, _: Int -> }
                    .show()
            } else {
                // The first condo is selected by default; for example, description A and
                // real_estate_name B show as "A - B". Its real estate is stored before loading so
                // that a later refresh reloads the same one.
                val c = list[0]
                condoList.setItem(c)
                condoList.setText("" + c.description + " - " + c.real_estate_name)
                mCurrentRealEstate = c.real_estate
                getData(c.real_estate)
                // The header holding the picker is shown only when there is more than one condo to
                // choose from.
                if (list.size > 1) {
                    findViewById<LinearLayout>(R.id.headerId).visibility = View.VISIBLE
                    showPicker(list)
                } else {
                    findViewById<LinearLayout>(R.id.headerId).visibility = View.GONE
                }
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Each call builds a new query, paging config and adapter and swaps them into mList, so
     * switching condos or refreshing starts paging again from the first page. Documents come
     * ordered by issue_date, newest first.
     */
    private fun getData(realEstate: String) {
        val db = FirebaseFirestore.getInstance()
        val query = db
            .collection("RealEstates").document(realEstate)
            .collection("Documents").orderBy("issue_date", Query.Direction.DESCENDING)
        // No placeholders, up to 20 documents per page, a first load hinted at PAGE_SIZE, and the
        // next page requested once scrolling comes within 10 rows of the end.
        val config =
            PagedList.Config.Builder().setEnablePlaceholders(false).setPrefetchDistance(10)
                .setPageSize(20).setInitialLoadSizeHint(PAGE_SIZE).build()
        val options = FirestorePagingOptions.Builder<Document>().setLifecycleOwner(this)
            .setQuery(query, config, Document::class.java)
            .build()
        adapter = PoliticsAdapter(options, this)
        mList.adapter = adapter
        adapter.startListening()
    }

    private fun showPicker(list: List<Condo>) {
        val firestoreDB = FirebaseFirestore.getInstance()
        val realEstates = list.toMutableList()
        condoList.with(
            realEstates,
            resources.getString(R.string.activity_edit_condo_title),
            2
        )
        condoList.setOnItemSelectedListener(object :
            PickerEditText.OnItemSelectedListener<Condo> {
            // Same steps as the default selection in onCreate: set the picker's item and text,
            // remember the real estate, then reload.
            override fun onItemSelectedListener(value: Condo) {
                condoList.setItem(value)
                condoList.setText("" + value.description + " - " + value.real_estate_name)
                mCurrentRealEstate =  value.real_estate
                getData(value.real_estate)
            }

            // Clearing the picker leaves mCurrentRealEstate and the shown list unchanged, so a
            // refresh still reloads the last chosen real estate.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.setItem(null)
            }
        })
    }

    /**
     * PoliticsAdapter calls this when a page brings rows, or when loading finishes online, with
     * true only if no rows arrived.
     */
    public fun showEmptyLayout(value: Boolean) {
        mEmptytId.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * PoliticsAdapter calls this on each loaded page, on an error and on finish, which ends the
     * pull-to-refresh spinner.
     */
    public fun stopRefreshing() {
        mRefreshLayout.isRefreshing=false
    }
}
