/*
 * Shows a paged Firestore list of water readings for one condo and the current profile, limited to
 * a single month and year that the user steps through with two arrow buttons. onCreate reads the
 * condo from the intent, sets the filter to today's month and year, then calls updateFilter and
 * getData. Each month change calls that same pair, so the labels and the query stay in step.
 * Pull-to-refresh and an OK result for request 201 also reload the list.
 */
package imox.condo.app.waterControl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.firebase.firestore.FirebaseFirestore
import androidx.paging.PagedList
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.WaterReadingControl
import imox.condo.app.global.Global
import java.util.Calendar
import java.util.Locale

class WaterControlListActivity : BaseActivity() {
    private lateinit var mRefreshLayout: SwipeRefreshLayout
    private lateinit var mEmptytId: LinearLayout
    private lateinit var before: ImageView
    private lateinit var after: ImageView
    private lateinit var mMonth: Button
    private lateinit var mYear: Button
    /**
     * month uses Calendar's zero-based numbering (0 is January, 11 is December), and year is the
     * full year.
     */
    var month = 0
    var year = 0
    var txtMes = ""
    var condo: Condo? = null

    private lateinit var waterList: RecyclerView
    private lateinit var adapter: WaterControlAdapter




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_control_list)
        val toolbar = findViewById<View>(R.id.back_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.title = resources.getString(R.string.water_control)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        before = findViewById(R.id.before)
        after = findViewById(R.id.after)
        mMonth = findViewById(R.id.month)
        mYear = findViewById(R.id.year)
        waterList = findViewById(R.id.waterList)


        waterList.setHasFixedSize(true)
        waterList.setItemViewCacheSize(20)
        waterList.setDrawingCacheEnabled(true)
        waterList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

        waterList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        waterList.itemAnimator = DefaultItemAnimator()

        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mEmptytId = findViewById(R.id.emptytId)

        val extras = intent.extras
        if (extras != null) {
            // A missing or null "condo" leaves condo null, and getData then lists nothing.
            condo = extras["condo"] as Condo?
        }
        mRefreshLayout.setOnRefreshListener { getData() }

        before.setOnClickListener{previousMonth()}
        after.setOnClickListener {nextMonth()}
        month = Calendar.getInstance()[Calendar.MONTH]
        year = Calendar.getInstance()[Calendar.YEAR]
        updateFilter()
        getData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when the screen started with request code 201 ends with RESULT_OK, so the
        // list shows the changed data.
        if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            getData()
        }
    }

    private fun updateFilter() {
        val cal = Calendar.getInstance()
        // Kotlin turns this into cal.set(year, month, 1). Pinning the day to 1 stops a rollover:
        // on the 31st, choosing February would otherwise become March and show the wrong month
        // name.
        cal[year, month] = 1
        txtMes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())!!
        mMonth.text = txtMes
        mYear.text = year.toString()
    }

    /**
     * Joga o curso para o mês anterior
     */
    private fun previousMonth() {
        // Stepping back from January wraps to December of the previous year, so 0/2024 becomes
        // 11/2023.
        if (month == Calendar.JANUARY) {
            month = Calendar.DECEMBER
            year--
        } else {
            month--
        }
        updateFilter()
        getData()
    }

    /**
     * Joga o curso para o mês seguinte
     */
    private fun nextMonth() {
        // Stepping forward from December wraps to January of the next year, so 11/2023 becomes
        // 0/2024.
        if (month == Calendar.DECEMBER) {
            month = Calendar.JANUARY
            year++
        } else {
            month++
        }
        updateFilter()
        getData()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun getData() {
        val readings = FirebaseFirestore.getInstance().collection("waterReadingControl")
        // Stored months are matched as month + 1, so March (Calendar value 2) is queried as 3. A
        // null condo matches real_estate against null.
        val query = readings
                .whereEqualTo("real_estate", condo?.real_estate)
                .whereEqualTo("month", month + 1)
                .whereEqualTo("year", year)
                .whereEqualTo("profileId", Global.profileId)

        // Uses 20-item pages, a first load of 10, and fetches the next page when the user scrolls
        // within 10 items of the end.
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPrefetchDistance(PAGE_SIZE)
                .setPageSize(PAGE_SIZE * 2)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .build()

        val options: FirestorePagingOptions<WaterReadingControl> = FirestorePagingOptions.Builder<WaterReadingControl>()
                .setLifecycleOwner(this)
                .setQuery(query, config, WaterReadingControl::class.java)
                .build()

        // Without a condo, the method returns before the spinner starts or an adapter is set, so
        // the list keeps whatever it last showed.
        if (condo == null) return
        mRefreshLayout.isRefreshing = true
        // Each call builds a new adapter that replaces the
        // previous one, and its listening is tied to this activity's lifecycle.
        adapter = WaterControlAdapter(options, this, condo!!)
        waterList.adapter = adapter
        adapter.startListening()
    }

    /**
     * Public, so other code can show the empty-state layout in place of the list.
     */
    fun showEmptyLayout(show: Boolean) {
        mEmptytId.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Ends the spinner that getData turns on. Nothing in this class turns it off again.
     */
    fun stopRefreshing() {
        mRefreshLayout.isRefreshing = false
    }

    companion object {

        private const val PAGE_SIZE = 10
    }

}
