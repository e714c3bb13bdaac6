/*
 * Shows the current profile's messages from Firestore as a paged, newest-first list with
 * pull-to-refresh. onCreate sets up the toolbar and views, restores the profile id if it is empty,
 * and clears all of the app's notifications, such as those posted by the push service. It then
 * calls getData, which builds the query and the paging options and attaches a new MessageAdapter.
 * The adapter receives this activity, and showEmptyLayout and stopRefreshing are public so outside
 * callers can toggle the empty view and the refresh spinner.
 */
package imox.condo.app.message

import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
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
import imox.condo.app.entity.Message
import imox.condo.app.global.GB
import imox.condo.app.global.Global

class MessageActivity : BaseActivity() {
    companion object {
        /**
         * Caps the total number of messages the query can return, which is separate from the
         * paging page size of 20.
         */
        private const val PAGE_SIZE = 25
    }

    private lateinit var mMessageList: RecyclerView
    private var adapter: MessageAdapter? = null
    private lateinit var mEmptytId: LinearLayout
    private lateinit var mRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_message)
        setTitle(R.string.message_list_title)

        val toolbar: Toolbar = findViewById(R.id.back_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        mEmptytId = findViewById(R.id.emptytId)
        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mMessageList = findViewById(R.id.message_list)
        mMessageList.setHasFixedSize(true)
        mMessageList.setItemViewCacheSize(50)
        mMessageList.setDrawingCacheEnabled(true)
        mMessageList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

        // getData dereferences Global.profileId with !!, so it must be restored from persistent
        // data before the first load.
        if (Global.profileId.isNullOrEmpty()) {
            GB.getIns().retrievePersistentData(this)
        }

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Clears every notification the app has posted, because opening the list counts as having
        // seen them.
        notificationManager.cancelAll()

        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mMessageList.layoutManager = linearLayoutManager
        mMessageList.itemAnimator =
            DefaultItemAnimator()
        // Each pull-to-refresh builds a fresh query and adapter and replaces the current one.
        mRefreshLayout.setOnRefreshListener { getData() }
        getData()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun getData() {
        // Firestore applies the limit after the ordering whatever the builder order, so only the
        // newest 25 messages are ever shown. With the config below, 10 load first and the
        // remaining 15 come as the next page.
        val query = FirebaseFirestore.getInstance()
            .collection(GB.getIns().PROFILE_COLLECTION)
            .document(Global.profileId!!)
            .collection(GB.getIns().PROFILE_MESSAGE_COLLECTION)
            .limit(PAGE_SIZE.toLong())
            .orderBy("created_on", Query.Direction.DESCENDING)

        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(10)
            .setPageSize(20)
            .setInitialLoadSizeHint(10)
            .build()

        // Binding to this lifecycle makes the adapter stop listening when the activity is
        // destroyed.
        val options = FirestorePagingOptions.Builder<Message>()
            .setLifecycleOwner(this)
            .setQuery(query, config, Message::class.java)
            .build()

        adapter = MessageAdapter(options, this)
        mMessageList.adapter = adapter
        // Starts loading right away, including for adapters created later by a refresh.
        adapter?.startListening()
    }

    fun showEmptyLayout(show: Boolean) {
        mEmptytId.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun stopRefreshing() {
        mRefreshLayout.isRefreshing = false
    }
}
