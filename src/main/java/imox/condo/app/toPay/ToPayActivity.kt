/*
 * Lists a profile's unpaid charges in a swipe-to-refresh list. onCreate reads the optional "condo"
 * extra and wires the refresh gesture to getData. getData queries Firestore's toPay collection and
 * regroups the results into one header row per charge type, followed by a single summary row. It
 * hands those rows, along with a currency map, to a fresh ToPayAdapter. Every query ends by
 * clearing the refresh spinner, and a card picked on another screen comes back through
 * onActivityResult to the current adapter.
 */
package imox.condo.app.toPay

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.FirebaseFirestore
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.CreditCard
import imox.condo.app.entity.ToPay
import imox.condo.app.entity.ToPayCollapse
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

class ToPayActivity : BaseActivity() {

    private lateinit var mRefreshLayout: SwipeRefreshLayout
    private lateinit var mToPay: RecyclerView
    val db = FirebaseFirestore.getInstance()
    /**
     * Replaced wholesale by the query result on each load.
     */
    var toPayList: MutableList<ToPay> = mutableListOf()
    /**
     * Cleared and rebuilt on each load, and given to the adapter as its row list.
     */
    var toPayCollapseList: MutableList<ToPayCollapse> = mutableListOf()
    private lateinit var adapter: ToPayAdapter
    /**
     * Empty means no condo filter is applied in getData.
     */
    var condo=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_to_pay)

        setSupportActionBar(findViewById<View>(R.id.back_toolbar) as Toolbar)
        supportActionBar!!.setTitle( resources.getString(R.string.to_pay))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mToPay = findViewById(R.id.toPayList)
        mToPay.setHasFixedSize(true)
        mToPay.setItemViewCacheSize(20)
        mToPay.setDrawingCacheEnabled(true)
        mToPay.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)
        val bundle = intent.extras
        if(bundle!=null){
            // A missing bundle or missing key leaves condo empty, so getData then queries every
            // condo of the profile.
            condo=bundle.getString("condo") ?: ""

        }
        val llm: RecyclerView.LayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mToPay.setLayoutManager(llm)
        mToPay.setItemAnimator(DefaultItemAnimator())

        // Pulling down re-runs the whole query and builds a new adapter rather than updating the
        // old one.
        mRefreshLayout.setOnRefreshListener { getData() }
        getData()
    }

    // Loads the unpaid charges of this profile and condo (all condos without one), grouped by charge type
    fun getData() {
        Log.i("condo",condo)
        var query = db.collection("toPay").whereEqualTo("profile", Global.profileId)
        if (condo.isNotEmpty()) query = query.whereEqualTo("condo",condo)
        // Ordering by type puts equal types next to each other, which the single-pass grouping
        // loop below depends on.
        query.whereEqualTo("status",ToPay.STATUS_NEW)
                .orderBy("type").get().addOnSuccessListener { documents ->
                    toPayList=documents.toObjects<ToPay>(ToPay::class.java)
                    toPayCollapseList.clear()
                    // type holds the charge type of the group being filled, and a change starts a
                    // new header row. For sorted types 1, 1, 2 the rows become header 1 with two
                    // charges, header 2 with one charge, then the summary row.
                    var type=0
                    var m= mutableMapOf<String,Double>()
                    for(to in toPayList){
                        var cs=to.currency_symbol
                        if(cs==null){cs="$"}
                        // Each distinct currency symbol is stored once with 0.0; a null symbol is
                        // counted under "$".
                        m[cs]=0.0
                        if(type!=to.type) {
                            type=to.type
                            toPayCollapseList.add(ToPayCollapse().apply {
                                this.typeToPay=type
                                this.type=ToPayAdapter.HEADER
                                header=setHeader(type)
                                // Inside apply this adds to the new header's own toPayList, not
                                // the activity's field, so each header starts out holding its
                                // first charge.
                                toPayList.add(to)
                            })
                        }else{
                            toPayCollapseList.last().toPayList.add(to)
                        }
                    }
                    // The summary row is added even when the query returns no documents.
                    toPayCollapseList.add(ToPayCollapse().apply { this.type=ToPayAdapter.SUMMARY })
                    // A new adapter is created on every load, so onActivityResult's setCard
                    // reaches whichever adapter was set last.
                    adapter= ToPayAdapter(toPayCollapseList,this)
                    adapter.m=m
                    mToPay.setAdapter(adapter)
                    stopRefreshing()
                }
                .addOnFailureListener{
                    // Both outcomes stop the spinner, so a failed refresh also leaves the list
                    // idle, with the message logged and shown to the user.
                    Log.i("Error toPay",it.localizedMessage)
                    stopRefreshing()
                    AppHelper.notifyUser(this, it.localizedMessage)
                }
    }

    /**
     * Maps a charge type code to its header label; any unknown code falls back to the other-fee
     * label.
     */
    private fun setHeader(type: Int): String {
        return when (type) {
            ToPay.MAINTENANCE_FEE -> getString(R.string.maintenance_fee)
            ToPay.WATER -> getString(R.string.water)
            ToPay.PENALTY_FEE -> getString(R.string.penalty_fee)
            ToPay.OTHER_FEE -> getString(R.string.other_fee)
            else -> getString(R.string.other_fee)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A card only replaces the adapter's card when CREDIT_CARD_SELECT returns OK with a "cardSelect"
        // extra.
        if (resultCode == RESULT_OK && requestCode == ToPayAdapter.CREDIT_CARD_SELECT) {
            val card=data?.extras?.get("cardSelect") as CreditCard?
            if(card!=null){
                adapter.setCard(card)
            }

        }
    }


    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button and closes this screen.
        onBackPressed()
        return true
    }

    fun stopRefreshing() {
        mRefreshLayout.isRefreshing = false
    }
}
