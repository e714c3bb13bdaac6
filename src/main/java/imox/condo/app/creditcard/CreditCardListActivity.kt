/*
 * Shows the signed-in profile's credit cards as a paged list built from the Firestore "creditCard"
 * collection, filtered to documents whose owner equals Global.profileId. onCreate wires the views,
 * reads the optional "Selected" extra, attaches swipe-to-delete and finally calls getData, which
 * creates the paging adapter. The order matters because the floating button, pull-to-refresh and
 * delete paths all use the adapter field, which is only assigned in getData. Adding a card opens
 * CreditCardDetailActivity for a result, and the list is reloaded when that screen returns or
 * after a delete succeeds.
 */
package imox.condo.app.creditcard

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.CreditCard
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

import syntepro.util.SwipeHelper

/**
 * Selected is read from the launching intent and passed to the adapter, and it switches the
 * toolbar title to the card-selection wording.
 */
class CreditCardListActivity : BaseActivity() {

	private var Selected = false
    private lateinit var mEmptytId:LinearLayout
    private lateinit var mRemember:TextView
    private lateinit var addCreditCard: Button
	private lateinit var mRefreshLayout: SwipeRefreshLayout
	private lateinit var mCreditCardList: RecyclerView
	private lateinit var addCreditCardFloating: FloatingActionButton
	private lateinit var adapter: CreditCardAdapter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_credit_card_list)

		setSupportActionBar(findViewById<View>(R.id.back_toolbar) as Toolbar)
		supportActionBar!!.title = resources.getString(R.string.credit_card)
		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		supportActionBar!!.setDisplayShowHomeEnabled(true)

		//invoking UI elements
		mRefreshLayout = findViewById(R.id.swipeRefreshLayout)
		mEmptytId = findViewById(R.id.emptytId)
		mCreditCardList = findViewById(R.id.credit_card_recycler_id)
		mCreditCardList.setHasFixedSize(true)
		mCreditCardList.setItemViewCacheSize(20)
		mCreditCardList.isDrawingCacheEnabled = true
		mCreditCardList.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

		val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
		mCreditCardList.layoutManager = linearLayoutManager
		mCreditCardList.itemAnimator = DefaultItemAnimator()

		mRemember = findViewById(R.id.rememberId)
		mRemember.paintFlags = mRemember.paintFlags or Paint.UNDERLINE_TEXT_FLAG
		mRemember.setOnClickListener { onBackPressed() }

		addCreditCard = findViewById(R.id.addCardId)
		addCreditCard.setOnClickListener { addCard("") }

		addCreditCardFloating = findViewById(R.id.addCreditCard)
		// The floating button passes the id of the first loaded card whose mainMethod is true.
		// When no loaded card is marked, main stays empty, which is the same value the empty-state
		// button sends.
		addCreditCardFloating.setOnClickListener {
		    var main = ""
            // pass the id of the first card marked as main method, if any
            for (snapshot in adapter.currentList!!) {
                val card = snapshot.toObject(CreditCard::class.java)
                if (card != null && card.mainMethod) {
                    main = card.id
                    break
                }
            }
            addCard(main) }

		//initializing pulling refreshing layout
		mRefreshLayout.setOnRefreshListener {
			// A reload is only requested when a profile id is set, because the query in getQuery
			// filters on that id.
			if (!Global.profileId.isNullOrEmpty()) {
				adapter.refreshList()
			}
		}

		val bundle = intent.extras
		if (bundle != null) {
			Selected = bundle.getBoolean("Selected",false)
		}
		// This runs after the default title was set above, so in selection mode the credit-card
		// title is replaced.
		if(Selected) supportActionBar!!.title = resources.getString(R.string.select_card)

		swipeDelete()
		getData()

	}

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}

	fun addCard(mainCard : String) {
		val intent = Intent(this, CreditCardDetailActivity::class.java).apply {
			putExtra("mainCard",mainCard)
			}
		startActivityForResult(intent, NEW_CREDIT_CARD)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only the request code is checked, so the list reloads whenever the detail screen
		// returns, whatever its resultCode, including a cancel.
		if(requestCode == NEW_CREDIT_CARD) {
			adapter.refreshList()
		}
	}

	//Retriving data
	private fun getData() {
		val query = getQuery()

		// With PAGE_SIZE = 10, about 10 items load first, later pages hold 20 items, and a new
		// page is fetched when the user scrolls to within 10 items of the loaded end.
		val config = PagedList.Config.Builder()
			.setEnablePlaceholders(false)
			.setPrefetchDistance(PAGE_SIZE)
			.setPageSize(PAGE_SIZE*2)
			.setInitialLoadSizeHint(PAGE_SIZE)
			.build()

		val options = FirestorePagingOptions.Builder<CreditCard>()
			.setLifecycleOwner(this)
			.setQuery(query, config, CreditCard::class.java)
			.build()

		// The adapter receives this activity and the Selected flag, so it is rebuilt with the same
		// query on every onCreate.
		adapter = CreditCardAdapter(options, this, Selected)
		mCreditCardList.adapter = adapter

		adapter.startListening()

	}

	//Performing query on database filtered by owner
	private fun getQuery(): Query {
		var query: Query = FirebaseFirestore.getInstance().collection("creditCard") //table name
		// Global.profileId must be non-null here, because getData runs unconditionally from
		// onCreate.
		query = query.whereEqualTo("owner", Global.profileId!!)

		return query
	}

	//Delete list item by swiping
	fun swipeDelete() {
		// The SwipeHelper object is not kept in a field. Each swiped row gets a single delete
		// button, and clicking it passes the row's position to deleteRecord.
		object : SwipeHelper(this, mCreditCardList) {
			override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>) {
				val labelDelete = this@CreditCardListActivity.resources.getString(R.string.delete_label)
				val deleteColor = ContextCompat.getColor(this@CreditCardListActivity, R.color.swipe_delete_color)

				underlayButtons.add(UnderlayButton(
						labelDelete,
						deleteColor,
						UnderlayButtonClickListener { pos: Int ->
							//Deletes the swiped record
							this@CreditCardListActivity.deleteRecord(pos)
						}
				))
			}
		}
	}

	fun deleteRecord(pos : Int) {
		// The position indexes the adapter's currently loaded snapshot list, and the card is read
		// back from that snapshot before deletion.
		val card = adapter.currentList?.get(pos)?.toObject(CreditCard::class.java)!!

		// A card is deleted only when its owner matches the current profile. A successful delete
		// reloads the list; a failure, or a card owned by someone else, only shows a message.
		if(card.owner == Global.profileId) {
			FirebaseFirestore.getInstance().collection("creditCard")
				.document(card.id)
				.delete()
				.addOnSuccessListener { adapter.refreshList() }
				.addOnFailureListener { AppHelper.notifyUser(this, getString(R.string.error_savinda_data)) }
		} else {
			AppHelper.notifyUser(this, getString(R.string.cannot_delete_item))
		}
	}

    fun showEmptyLayout(show: Boolean)
    {
        mEmptytId.setVisibility(if (show) View.VISIBLE else View.GONE)
		// The floating add button is always the opposite of the empty layout: it is hidden while
		// the empty state is visible and shown otherwise.
		addCreditCardFloating.visibility =if (mEmptytId.getVisibility() == View.VISIBLE) View.GONE else View.VISIBLE
    }

	/**
	 * Neither this method nor showEmptyLayout is called from this activity's own code.
	 */
	fun stopRefreshing() {
		mRefreshLayout.isRefreshing = false
	}

	companion object {
		const val PAGE_SIZE = 10
		const val NEW_CREDIT_CARD = 201
	}
}
