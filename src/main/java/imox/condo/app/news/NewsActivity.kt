/*
 * Shows a paged list of news for one condo's real estate, read from Firestore. onCreate builds the
 * views, then loads the user's condos asynchronously. It selects the first condo and loads its
 * news, and it offers a picker only when there are several condos. Each load, whether from the
 * first condo, a picker choice or a swipe refresh, goes through getData, which builds a fresh
 * query and paging adapter. mCurrentRealEstate holds the selected real estate id and must be set
 * before getRealEstate or a refresh can use it.
 */
package imox.condo.app.news

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.News
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import syntepro.util.PickerEditText
import syntepro.util.SwipeHelper

class NewsActivity : BaseActivity() {

    private lateinit var mNews : RecyclerView
    private lateinit var mRefreshLayout : SwipeRefreshLayout
    private lateinit var mEmptytId : LinearLayout
    private lateinit var mHeader : LinearLayout
    private lateinit var condoList : PickerEditText<Condo>
    private lateinit var adapter : NewsAdapter
    /**
     * Stays null until the condo list arrives, so a refresh before then does nothing and
     * getRealEstate would throw.
     */
    private var mCurrentRealEstate : String? = null
    /**
     * Taken from the "news" intent extra; when non-empty, getQuery narrows the list to the one
     * document with this id.
     */
    private var newsId : String? = null

    companion object {
        /**
         * Used only as the initial load size hint; the page size itself is set separately to 20 in
         * getData.
         */
        private const val PAGE_SIZE = 10
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_news)

        setSupportActionBar(findViewById(R.id.back_toolbar) as Toolbar)
        supportActionBar!!.title = resources.getString(R.string.news_activity_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val bundle : Bundle? = intent.extras

        if (bundle != null) {
            newsId = bundle.getString("news")
        }

        mNews = findViewById(R.id.incidentList)
        mNews.setHasFixedSize(true)
        mNews.setItemViewCacheSize(20)
        mNews.setDrawingCacheEnabled(true)
        mNews.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

        mNews.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        mNews.itemAnimator = DefaultItemAnimator()

        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        mEmptytId = findViewById(R.id.emptytId)

        mHeader = findViewById(R.id.headerId)

        condoList = findViewById(R.id.condoId)

        // A refresh rebuilds the adapter for the current real estate; with no real estate
        // selected, the indicator is not reset here.
        mRefreshLayout.setOnRefreshListener {
            mCurrentRealEstate?.let {
                if (it.isNotEmpty())
                    getData(it)
            }
        }

        // The condo list comes back asynchronously, so the header, the picker and the first load
        // are all set up inside this callback.
        Global.getCondoList(this).addOnCompleteListener(object : OnCompleteListener<List<Condo>> {

            override fun onComplete(task: Task<List<Condo>>) {

                // On failure the user only sees a message, no real estate is selected, and the
                // list stays without an adapter.
                if (!task.isSuccessful) {
                    AppHelper.notifyUser(this@NewsActivity, task.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                    return
                }

                val result = task.result

                if (!result.isEmpty()) {

                    // The first condo is the default selection, so with exactly one condo its news
                    // loads without any user choice.
                    val condo = result[0]

                    condoList.setItem(condo)

                    condoList.setText("${condo.description} - ${condo.real_estate_name}")

                    mCurrentRealEstate = condo.real_estate

                    getData(condo.real_estate)

                    // The condo picker is only offered when there is more than one condo
                    if (result.size > 1) {

                        mHeader.visibility = View.VISIBLE

                        showPicker(result)

                    } else mHeader.visibility = View.GONE

                } else {
                    // With no condos, a non-cancelable dialog is shown; its close button only
                    // dismisses it and the activity stays open.
                    AlertDialog.Builder(this@NewsActivity)
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) { _, _ -> }
                        .show()
                }
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Each call replaces the adapter on mNews with a new one, so switching condos or refreshing
     * restarts paging from the first page.
     */
    private fun getData(realEstate : String) {

        val query : Query = getQuery(realEstate)

        // No placeholders; with 20 items per page, loading starts when the user scrolls within 10
        // items of the end, and the first load asks for 10.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(10)
            .setPageSize(20)
            .setInitialLoadSizeHint(PAGE_SIZE)
            .build()

        // Binding the options to this activity ties the adapter's listening to the activity
        // lifecycle, in addition to the explicit startListening below.
        val options = FirestorePagingOptions.Builder<News>()
            .setLifecycleOwner(this)
            .setQuery(query, config, News::class.java)
            .build()

        adapter = NewsAdapter(options, this)
        mNews.adapter = adapter

        adapter.startListening()
    }

    private fun getQuery(realEstate: String): Query {

        val database = FirebaseFirestore.getInstance()

        var query : Query? = null

        // A specific news id shows only that document, otherwise all news newest first
        if (newsId != null && newsId!!.isNotEmpty())
            // News lives under RealEstates/{realEstate}/News; filtering on the document id yields
            // at most one item, with no ordering.
            query = database.collection("RealEstates").document(realEstate).collection("News").whereEqualTo(FieldPath.documentId(), newsId)
        else
            query = database.collection("RealEstates").document(realEstate).collection("News").orderBy("issue_date", Query.Direction.DESCENDING)

        return query
    }

    fun swipeDelete() {

        // The helper is given mNews and is not kept in a field, so each call builds another one
        // with a single delete button per swiped row.
        object : SwipeHelper(this, mNews) {

            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>) {
                underlayButtons.add(
                    UnderlayButton(
                        resources.getString(R.string.delete_label),
                        ContextCompat.getColor(
                            this@NewsActivity,
                            R.color.swipe_delete_color
                        ),
                        object : UnderlayButtonClickListener {
                            override fun onClick(pos: Int) {
                                // The adapter position of the swiped row is passed through
                                // unchanged.
                                deleteRecord(pos)
                            }
                        }
                    )
                )
            }
        }
    }

    internal fun deleteRecord(pos: Int) {

    }

    private fun showPicker(condos : List<Condo>) {

        val database = FirebaseFirestore.getInstance()

        condoList.with(condos.toMutableList(), resources.getString(R.string.activity_edit_condo_title), 2)

        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {

            // A picked condo goes through the same steps as the default one: it updates the field
            // text, sets the real estate and reloads the list.
            override fun onItemSelectedListener(item: Condo) {

                condoList.setItem(item)

                condoList.setText("${item.description} - ${item.real_estate_name}")

                mCurrentRealEstate = item.real_estate

                getData(item.real_estate)
            }

            // Reset clears only the picker's text and item; mCurrentRealEstate and the shown list
            // keep the previous condo, so a refresh still reloads it.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.setItem(null)
            }
        })
    }

    /**
     * Toggles between the empty-state view and nothing, leaving the list's own visibility
     * unchanged.
     */
    fun showEmptyLayout(show : Boolean) {

        mEmptytId.visibility = if (show) View.VISIBLE else View.GONE

    }

    /**
     * Only clears the swipe indicator; nothing in this class calls it after a load.
     */
    fun stopRefreshing() {

        mRefreshLayout.isRefreshing = false

    }

    /**
     * Throws if called before a condo has been selected.
     */
    fun getRealEstate(): String = mCurrentRealEstate!!
}
