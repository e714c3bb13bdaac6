/*
 * Lists the reservable common spaces of a condo's real estate, read from Firestore. onCreate reads
 * the real estate id, reservation type and condo from the intent extras. It then loads either a
 * paged, lifecycle-bound list when Global.parent_id is empty, or a merged list fed by two snapshot
 * listeners, one for the chosen real estate and one for the parent real estate. getQuery builds
 * every query for both paths. When the user's condos arrive, the first one is shown, and choosing
 * another condo swaps realEstateId and condo and reloads through the same branch.
 */
package imox.condo.app.reservations

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Reservation
import imox.condo.app.entity.ReservationParent
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import syntepro.util.PickerEditText

class ReservationListActivity : BaseActivity() {

    companion object {
        /**
         * Sets both the prefetch distance and the initial load hint, while each page holds twice
         * as much: 10 items prefetched, 20 per page.
         */
        private const val PAGE_SIZE = 10
    }

    private lateinit var mList: RecyclerView
    private lateinit var adapter: ReservationListAdapter
    private lateinit var mEmptyId: LinearLayout
    private lateinit var condoList: PickerEditText<Condo>
    /**
     * Document id under RealEstates whose CommonSpaces are queried; it is replaced when a condo is
     * picked.
     */
    private lateinit var realEstateId: String
    private lateinit var mHeader : LinearLayout
    private lateinit var condo: Condo

    /**
     * A negative value drops the type filter and keeps only enabled spaces; any other value must
     * equal the space's "type" field.
     */
    private var reservationTypeId : Int = 0

    /**
     * Shared by both snapshot listeners; each item's realEstate tag lets a listener replace only
     * the entries it added.
     */
    var adapterData : MutableList<ReservationParent> = arrayListOf()
    private lateinit var adapterParent: ReservationListForParentAdapter
    /**
     * Kept so that a reload or onDestroy can detach the listeners; otherwise callbacks would keep
     * writing into adapterData.
     */
    private var childListener: ListenerRegistration? = null
    private var parentListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_list)
        setSupportActionBar(findViewById<View>(R.id.back_toolbar) as Toolbar)

        supportActionBar!!.title = resources.getString(R.string.reservation_list_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mList = findViewById(R.id.listId)
        mList.setHasFixedSize(true)
        mList.setItemViewCacheSize(20)
        mList.isDrawingCacheEnabled = true
        mList.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        val manager = LinearLayoutManager(this,  LinearLayoutManager.VERTICAL, false)
        mList.layoutManager = manager
        mList.itemAnimator = DefaultItemAnimator()

        mEmptyId = findViewById(R.id.emptytId)
        condoList = findViewById(R.id.condoId)
        mHeader = findViewById(R.id.headerId)

        val bundle = intent.extras
        if (bundle != null) {
            // The non-null assertion throws if the extras lack "realEstateId"; a missing
            // "reservationTypeId" reads as 0, which filters on type 0.
            realEstateId = bundle.getString("realEstateId")!!
            reservationTypeId = bundle.getInt("reservationTypeId")
            condo = bundle.get("condo") as Condo
        }

        // An empty parent id selects the paged path; any other value merges the child's and the
        // parent's spaces.
        if (Global.parent_id == "") {
            getData()
        } else {
            getDataForParent()
        }

        // The condo list arrives asynchronously, after a data load has already started from the
        // extras. On failure only a message is shown.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                return@addOnCompleteListener
            }
            val tCondos = task.result!!
            if (tCondos.isEmpty()) {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) {
                            // The empty handler only closes the dialog; the list stays as it is.
                            _, _ ->
                        }.show()
            } else {
                // The first condo fills the picker text only; realEstateId and condo keep their
                // values from the extras until a selection is made.
                val tempCondo = tCondos.elementAt(0)
                condoList.item = tempCondo

                condoList.setText("${tempCondo.description} - ${tempCondo.real_estate_name}")
                // The header holding the picker appears only when there is more than one condo to
                // choose from.
                if (tCondos.size > 1) {
                    mHeader.visibility = LinearLayout.VISIBLE
                    showPicker(tCondos)
                } else {
                    mHeader.visibility = LinearLayout.GONE
                }
            }
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // The snapshot listeners are not tied to the lifecycle, so they must be removed by hand;
        // the paging adapter stops through its lifecycle owner.
        childListener?.remove()
        parentListener?.remove()
        super.onDestroy()
    }

    private fun getData() {
        val query = getQuery()

        // Placeholders are off, so the list grows as pages arrive. A page is loaded once the user
        // scrolls within 10 items of the end.
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPrefetchDistance(PAGE_SIZE)
                .setPageSize(PAGE_SIZE * 2)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .build()

        val options = FirestorePagingOptions.Builder<Reservation>()
                .setLifecycleOwner(this)
                .setQuery(query, config, Reservation::class.java)
                .build()

        // The adapter receives realEstateId and condo at build time, so a new selection needs a
        // new adapter, which getData creates on every call.
        adapter = ReservationListAdapter(options, this, realEstateId, condo)
        mList.adapter = adapter
        adapter.startListening()
    }

    /**
     * Four cases: the flag picks the document (Global.parent_id or realEstateId), and the type
     * picks the filter. For example, a type of 3 gives whereEqualTo("type", 3) and ignores
     * "enabled", while -1 gives whereEqualTo("enabled", true).
     */
    private fun getQuery(parent : Boolean = false) : Query {
        return if (parent) { //If user is parent
            if (reservationTypeId < 0) {
                FirebaseFirestore.getInstance()
                        .collection("RealEstates")
                        .document(Global.parent_id)
                        .collection("CommonSpaces")
                        .whereEqualTo("enabled", true)
            } else {
                FirebaseFirestore.getInstance()
                        .collection("RealEstates")
                        .document(Global.parent_id)
                        .collection("CommonSpaces")
                        .whereEqualTo("type", reservationTypeId)
            }
        } else {
            if (reservationTypeId < 0) {
                FirebaseFirestore.getInstance()
                        .collection("RealEstates")
                        .document(realEstateId)
                        .collection("CommonSpaces")
                        .whereEqualTo("enabled", true)
            } else {
                FirebaseFirestore.getInstance()
                        .collection("RealEstates")
                        .document(realEstateId)
                        .collection("CommonSpaces")
                        .whereEqualTo("type", reservationTypeId)
            }
        }
    }

    /**
     * Builds a fresh adapter over the same adapterData list on every call, so each snapshot that
     * arrives after both listeners have fired replaces the adapter.
     */
    private fun setAdapterForParent() {
        try {
            adapterParent = ReservationListForParentAdapter(adapterData, this, condo)
            mList.adapter = adapterParent
        } catch (exe: Exception) {
            Log.e("AdapterError", exe.localizedMessage!!)
        }
    }

    /**
     * Two snapshot listeners fill the one adapterData list: the first with the selected real
     * estate's spaces, the second with the parent real estate's spaces. The adapter is built only
     * after each listener has fired at least once, so the list shows both sets together. A later
     * change replaces that listener's own items, and a reload first removes the old listeners.
     */
    private fun getDataForParent() {
        // These flags are local to each call, so a reload starts with both false. Once set, a flag
        // stays true for the life of its listeners.
        var cData = false
        var pData = false

        val query = getQuery()
        // Clearing and detaching before re-attaching keeps the callbacks of a previous selection
        // from adding stale entries.
        adapterData.clear()
        childListener?.remove()
        parentListener?.remove()
        childListener = query.addSnapshotListener { snapshot, firestoreException ->
            cData = true
            if (snapshot != null) {
                // Drops only the entries tagged with the current realEstateId and leaves the
                // parent's entries in place.
                adapterData.removeAll { it.realEstate == realEstateId }
                // Inserting at index i keeps the child's spaces ahead of the parent's. For
                // example, [P1, P2] plus child documents C1 and C2 becomes [C1, C2, P1, P2].
                for ((i, doc) in snapshot.documents.withIndex()) {
                    val item = doc.toObject(ReservationParent::class.java)!!
                    item.id = doc.id
                    item.realEstate = realEstateId
                    adapterData.add(i, item) //La lista para la real estate hija
                }
            }

            // The flag is already set on error, so the adapter can still be built from the other
            // listener's data.
            if (firestoreException != null) {
                Log.e("ChildData", firestoreException.localizedMessage!!)
            }

            if (cData && pData) {
                setAdapterForParent()
            }
        }

        parentListener = getQuery(true).addSnapshotListener { snapshot, firestoreException ->
            pData = true

            if (snapshot != null) {
                // The parent's entries are removed and then appended at the end. If a conversion
                // fails, the loop stops, and only the items added before the failure remain.
                adapterData.removeAll { it.realEstate == Global.parent_id }
                try {
                    for (doc in snapshot.documents) {
                        val item = doc.toObject(ReservationParent::class.java)!!
                        item.id = doc.id
                        item.realEstate = Global.parent_id
                        adapterData.add(item) //La lista para la real estate padre
                    }
                } catch (exe : Exception) {
                    Log.e("ParentData", exe.localizedMessage!!)
                }
            }

            if (firestoreException != null) {
                Log.e("ParentData", firestoreException.localizedMessage!!)
            }

            if (cData && pData) {
                setAdapterForParent()
            }
        }
    }

    /**
     * The list is copied into a mutable list before being given to the picker. A selection updates
     * realEstateId and condo before reloading, because both queries and adapters read those
     * fields.
     */
    private fun showPicker(condos : List<Condo>) {
        val tempCondos = condos.toMutableList()

        condoList.with(tempCondos, resources.getString(R.string.activity_edit_condo_title) , 2)

        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item

                condoList.setText("${item.description} - ${item.real_estate_name}")
                realEstateId = item.real_estate
                condo = item

                if (Global.parent_id == "") {
                    getData()
                } else {
                    getDataForParent()
                }
            }

            // A reset clears the picker only; the list keeps showing the last selection's data.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.item = null
            }
        })
    }

    /**
     * GONE removes the layout from measurement, so the empty view takes no space when it is
     * hidden.
     */
    fun showEmptyLayout(show : Boolean) {
        mEmptyId.visibility = if (show) {
            LinearLayout.VISIBLE
        } else {
            LinearLayout.GONE
        }
    }


}
