/*
 * Shows a paged, newest-first list of account documents for one condo's real estate, read from
 * Firestore. On create, initData loads the user's condos and selects the first one. It shows a
 * picker only when there is more than one condo. getData then builds a new paging adapter for that
 * real estate. mCurrentRealEstate holds the selected real estate for swipe-to-refresh. Picking
 * another condo, refreshing, or retrying from the base error dialog all rebuild the adapter from
 * scratch rather than updating the existing one.
 */
package imox.condo.app.accounts

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Document
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.politics.PoliticsAdapter

import syntepro.util.PickerEditText

class AccountsActivity : BaseActivity() {

    /* Data */
    private var mList: RecyclerView? = null
    /**
     * Empty-state and header containers; the header holds the condo picker and is shown only when
     * several condos exist.
     */
    private var mEmptytId: LinearLayout? = null
    private var mHeaderId: LinearLayout? = null
    private var mRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Picker field that holds the chosen Condo and shows it as "description - real_estate_name".
     */
    private var condoList: PickerEditText<Condo>? = null

    /* State */
    private var mCurrentRealEstate: String? = null

    /* Adapter */
    private var adapter: PoliticsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accounts)

        setSupportActionBar(findViewById(R.id.back_toolbar))
        supportActionBar!!.apply {
            title = resources.getString(R.string.accounts_activity_title)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        mList = findViewById(R.id.mainList)
        mList!!.run {
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            isDrawingCacheEnabled = true
            drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
            layoutManager = LinearLayoutManager(this@AccountsActivity,
                    LinearLayoutManager.VERTICAL, false)
            itemAnimator = DefaultItemAnimator()
        }

        mEmptytId = findViewById(R.id.emptytId)
        mHeaderId = findViewById(R.id.headerId)
        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        condoList = findViewById(R.id.condoId)

        // Refresh does nothing while no real estate has been chosen, whether it is null or empty.
        // Otherwise it rebuilds the adapter for the current real estate.
        mRefreshLayout!!.setOnRefreshListener {
            mCurrentRealEstate?.let {
                if (it.isEmpty())
                    return@setOnRefreshListener
                getData(mCurrentRealEstate!!)
            }
        }

        initData()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Called when the up button is pressed; just go back.
        onBackPressed()
        return true
    }

    private fun initData() {

        // A successful result with no condos opens a blocking dialog and loads nothing. A failure
        // passes the exception's message, which may be null, to AppHelper.notifyUser.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (task.isSuccessful) {

                if (task.result!!.isEmpty()) {
                    AlertDialog.Builder(this@AccountsActivity)
                            .setTitle(getString(R.string.error_message_title))
                            .setMessage(R.string.no_condos_found_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.close_label) { _, _ -> }
                            .show()
                } else {
                    // The first condo is selected and loaded at once, even when a picker is
                    // offered. For example, with three condos the first one's accounts appear and
                    // the header with the picker becomes visible.
                    val cond = task.result!![0]
                    condoList!!.setItem(cond)
                    condoList!!.setText(cond.description + " - " + cond.real_estate_name)
                    mCurrentRealEstate = cond.real_estate
                    getData(cond.real_estate)

                    if (task.result!!.size > 1) {
                        findViewById<LinearLayout>(R.id.headerId).visibility = View.VISIBLE
                        showPicker(task.result)
                    } else
                        findViewById<LinearLayout>(R.id.headerId).visibility = View.GONE
                }

            } else {
                val errorMessage = task.exception
                AppHelper.notifyUser(this@AccountsActivity,
                        errorMessage?.message)
            }
        }
    }

    /**
     * Each call creates a new adapter and replaces the list's adapter. The query reads
     * RealEstates/{realEstate}/Accounts ordered by issue_date, newest first.
     */
    private fun getData(realEstate: String) {
        val baseQuery: Query = FirebaseFirestore.getInstance().collection("RealEstates")
                .document(realEstate).collection("Accounts").orderBy("issue_date", Query.Direction.DESCENDING)
        // PAGE_SIZE (10) sets both the prefetch distance and the initial load hint, while pages
        // hold 20. So the first load asks for 10 items, later loads take 20, and the next page is
        // fetched once the user scrolls within 10 items of the end.
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPrefetchDistance(PAGE_SIZE)
                .setPageSize(20)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .build()
        // Binding to this activity's lifecycle lets FirebaseUI start and stop the adapter with the
        // activity, in addition to the explicit startListening call below.
        val options = FirestorePagingOptions.Builder<Document>()
                .setLifecycleOwner(this)
                .setQuery(baseQuery, config, Document::class.java)
                .build()
        adapter = PoliticsAdapter(options, this)
        mList!!.adapter = adapter
        adapter!!.startListening()
    }

    /**
     * Selecting a condo repeats initData's steps for the chosen item: the picker text, the current
     * real estate and a fresh query are all updated.
     */
    private fun showPicker(condos: List<Condo>) {
        condoList!!.with(condos.toMutableList(),
                resources.getString(R.string.activity_edit_condo_title),
                2)

        condoList!!.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {

            override fun onItemSelectedListener(item: Condo) {
                condoList!!.setItem(item)
                condoList!!.setText(item.description + " - " + item.real_estate_name)
                mCurrentRealEstate = item.real_estate
                getData(item.real_estate)
            }

            // Reset clears only the picker. mCurrentRealEstate and the loaded list keep the
            // previous condo, so a later refresh reloads that condo.
            override fun onResetListener() {
                condoList!!.setText(null)
                condoList!!.setItem(null)
            }
        })
    }

    /**
     * These two are public because the adapter receives this activity and can toggle the empty
     * view or end the refresh spinner.
     */
    fun showEmptyLayout(show: Boolean) {
        mEmptytId!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun stopRefreshing() {
        mRefreshLayout!!.isRefreshing = false
    }

    /**
     * Retry from the base error dialog restarts the whole flow, including fetching the condo list
     * again.
     */
    override fun retryError() {
        super.retryError()
        initData()
    }

    companion object {
        private const val PAGE_SIZE = 10
    }
}
