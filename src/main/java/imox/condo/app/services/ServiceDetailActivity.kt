/*
 * Shows a paged list of one real estate's services of one service type, both taken from the
 * launching intent's extras. onCreate sets up the toolbar and RecyclerView and reads the extras
 * before calling getData, which needs realEstateId for its query. getData builds a Firestore query
 * and hands it to ServiceDetailAdapter. The adapter calls showEmptyLayout once paging finishes.
 */
package imox.condo.app.services

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.firebase.firestore.FirebaseFirestore
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Service

class ServiceDetailActivity: BaseActivity() {

    private lateinit var mList: RecyclerView
    private lateinit var mEmptytId: LinearLayout
    private lateinit var adapter: ServiceDetailAdapter
    private lateinit var realEstateId: String
    /**
     * Bundle.getInt returns 0 for a missing key, so the query then matches service_type 0.
     */
    private var serviceTypeId:Int = 0

    companion object {
        private const val PAGE_SIZE = 10
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_detail)

        val toolBar = findViewById(R.id.back_toolbar) as Toolbar
        setSupportActionBar(toolBar)
        supportActionBar!!.title =  resources.getString(R.string.service_detail_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mList = findViewById(R.id.listId)
        mList.setHasFixedSize(true)
        mList.setItemViewCacheSize(20)
        mList.isDrawingCacheEnabled = true
        mList.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mList.layoutManager = manager
        mList.itemAnimator = DefaultItemAnimator()

        mEmptytId = findViewById(R.id.emptytId)

        val intent = this.intent
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // The !! throws if the key is absent. With no intent or no extras, realEstateId
                // stays uninitialized and getData throws when it reads it.
                realEstateId = bundle.getString("realEstateId")!!
                serviceTypeId = bundle.getInt("serviceTypeId")
            }
        }

        getData()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun getData() {

        val query = FirebaseFirestore.getInstance().collection("RealEstates")
            .document(realEstateId)
            .collection("Services").whereEqualTo("service_type", serviceTypeId)

        // With PAGE_SIZE 10, the first load asks for about 10 documents and later pages for 20.
        // The next page is requested once the user scrolls within 10 items of the end of what is
        // loaded.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(PAGE_SIZE)
            .setPageSize(PAGE_SIZE * 2)
            .setInitialLoadSizeHint(PAGE_SIZE)
            .build()

        val options = FirestorePagingOptions.Builder<Service>()
            .setLifecycleOwner(this)
            .setQuery(query, config, Service::class.java)
            .build()

        // The activity is passed as the context because the adapter casts it back to
        // ServiceDetailActivity to toggle the empty layout.
        adapter = ServiceDetailAdapter(options, this)

        mList.adapter = adapter
        adapter.startListening()
    }

    fun showEmptyLayout(show: Boolean) {
        // The adapter passes true when the finished list has no items and false otherwise.
        mEmptytId.visibility = if (show == true) View.VISIBLE else View.GONE
    }
}
