/*
 * Shows the current profile's security records from Firestore as a paged, swipeable list, split
 * into two tabs by visit type. Each load builds a query for the current queryType, wraps it in a
 * new SecurityAdapter and attaches it to the RecyclerView. The two tab buttons change queryType
 * and reload, while swipe-to-refresh reloads only when a profile id is set. The floating button
 * opens SecurityDetailActivity for a result, which triggers a refresh of the current adapter. The
 * swipe delete button hands the row position to that same adapter.
 */
package imox.condo.app.security

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Security
import imox.condo.app.global.Global

import syntepro.util.SwipeHelper

class SecurityActivity : BaseActivity() {

    private lateinit var mSecurity: RecyclerView
    private lateinit var mRefreshLayout: SwipeRefreshLayout
    private lateinit var addIncident: FloatingActionButton

    private lateinit var mOnceId: Button
    private lateinit var mRecurrentId: Button

    private lateinit var mEmptyId: LinearLayout

    private var mSelected: String = ""
    /**
     * 1 or 2, sent as the visit_type filter; 1 matches the once button, which starts selected.
     */
    private var queryType: Int = 1

    /**
     * Replaced on every getData call; deleteRecord, onActivityResult and the swipe button always
     * act on the most recently built adapter.
     */
    private lateinit var adapter: SecurityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_security)

        setSupportActionBar(findViewById(R.id.back_toolbar))

        supportActionBar!!.title = resources.getString(R.string.security_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);

        //recyclerview config
        mSecurity = findViewById(R.id.incidentList)
        // The list's own size does not depend on its items, so item changes need no full relayout.
        mSecurity.setHasFixedSize(true)

        // Keeps 20 rows cached off screen, the same as one page.
        mSecurity.setItemViewCacheSize(20)
        mSecurity.setDrawingCacheEnabled(true);
        mSecurity.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mSecurity.setLayoutManager(manager)
        mSecurity.setItemAnimator(DefaultItemAnimator())

        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        mEmptyId = findViewById(R.id.emptytId)

        addIncident = findViewById(R.id.addIncident)
        addIncident.setOnClickListener { openDetail() }

        // When the profile id is null or empty, nothing is reloaded here.
        mRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            if(!Global.profileId.isNullOrEmpty()) {
                getData()
            }
        })

        mOnceId = findViewById(R.id.oneTimeId)
        mRecurrentId = findViewById(R.id.recurrentId)

        mOnceId.isSelected = true

        mOnceId.setOnClickListener {
            // mSelected starts empty, so the first tap passes this check even on the once tab
            // already shown. That tap reloads with queryType 1 again.
            if (mSelected != "mOnceId") {
                mOnceId.setTextColor(resources.getColor(R.color.colorPrimary))
                mRecurrentId.setTextColor(resources.getColor(R.color.grayLightColor))

                queryType = 1

                getData()

                mSelected = "mOnceId"

                mOnceId.isSelected = true
                mRecurrentId.isSelected = false
            }
        }

        mRecurrentId.setOnClickListener {
            if (mSelected != "mRecurrentId") {
                // Same as the once branch, but it sets queryType to 2 and marks the recurrent
                // button.
                mOnceId.setTextColor(ContextCompat.getColor(this, R.color.grayLightColor))
                mRecurrentId.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

                queryType = 2

                getData()

                mSelected = "mRecurrentId"

                mRecurrentId.isSelected = true
                mOnceId.isSelected = false
            }
        }

        // The helper is set up before getData, but its button reads adapter only when tapped,
        // after onCreate has built one.
        swipeDelete()

        getData()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun openDetail() {
        val securityIntent = Intent(this, SecurityDetailActivity::class.java)

        // If a SecurityDetailActivity is already in the task, it is moved to the front rather than
        // created again.
        securityIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivityForResult(securityIntent, NEW_SECURITY_ACTIVITY)
    }

    /**
     * Filters by owner, current visit type and status 1, newest issue_date first.
     */
    private fun getData() {
        //Query
        val baseQuery = FirebaseFirestore.getInstance()
            .collection(Global.PROFILE_SECURITY_COLLECTION)
            .whereEqualTo("owner", Global.profileId)
            .whereEqualTo("visit_type", queryType)
            .whereEqualTo("status", 1)
            .orderBy("issue_date", Query.Direction.DESCENDING)

        //Config
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(PAGE_SIZE)
            .setPageSize(20)
            .setInitialLoadSizeHint(PAGE_SIZE).build()

        //RecyclerOptions
        val options =
            FirestorePagingOptions.Builder<Security>().setLifecycleOwner(this).setQuery(
                baseQuery, config,
                Security::class.java
            ).build()

        // A new adapter per call. With this activity as lifecycle owner, its listening follows the
        // activity's lifecycle, and startListening begins it at once.
        adapter = SecurityAdapter(options, this)
        mSecurity.setAdapter(adapter)
        adapter.startListening()
    }

    private fun swipeDelete() {
        // The helper instance is not kept in a field.
        object : SwipeHelper(this, mSecurity) {
            override fun instantiateUnderlayButton(
                viewHolder: RecyclerView.ViewHolder,
                underlayButtons: MutableList<UnderlayButton>
            ) {
                // Each row gets one delete button, which passes the swiped position to
                // deleteRecord.
                underlayButtons.add(
                    UnderlayButton(
                        resources.getString(R.string.delete_label),
                        ContextCompat.getColor(this@SecurityActivity, R.color.swipe_delete_color),
                        UnderlayButtonClickListener { pos: Int ->
                            deleteRecord(
                                pos
                            )
                        }
                    )
                )
            }
        }
    }

    internal fun deleteRecord(pos: Int) {
        adapter.deleteRecord(pos)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Refreshes for this request code whatever the resultCode, including a cancelled
            // detail screen.
            NEW_SECURITY_ACTIVITY -> {
                adapter.refreshList() // Refresca al crear un visitante
            }
        }
    }

    /**
     * Not called within this class. It is public so other code, such as the adapter that receives
     * this activity, can toggle the empty view.
     */
    fun showEmptyLayout(show: Boolean) {
        mEmptyId.visibility = if(show) View.VISIBLE else View.GONE
    }

    fun stopRefreshing() {
        mRefreshLayout.isRefreshing = false
    }

    companion object {
        /**
         * Used for both the prefetch distance and the initial load hint. Each page itself is 20
         * items.
         */
        private const val PAGE_SIZE = 10
        /**
         * The request code openDetail sends and onActivityResult matches.
         */
        const val NEW_SECURITY_ACTIVITY = 459
    }
}
