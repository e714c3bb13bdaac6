/*
 * Lists the user's credit cards from a paged Firestore query and, depending on selected, either
 * opens a card's detail screen or returns the tapped card as the activity result. Rows are
 * inflated from row_credit_card and bound by CreditCardViewHolder, which derives the brand shown
 * from the card number. Loading-state callbacks drive the hosting activity's refresh indicator and
 * empty layout, so ctx must be a CreditCardListActivity. refreshList invalidates the data source
 * so the query is paged again.
 */
package imox.condo.app.creditcard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState

import imox.condo.app.R
import imox.condo.app.entity.CreditCard
import imox.condo.app.global.Global

import java.util.Locale

/**
 * selected false (the default) makes a row tap open the card's details; true makes it pick the
 * card for the activity's caller.
 */
class CreditCardAdapter(
    val options: FirestorePagingOptions<CreditCard>,
    val ctx: Context,
    val selected: Boolean = false):
    FirestorePagingAdapter<CreditCard, CreditCardAdapter.CreditCardViewHolder>(options) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreditCardViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_credit_card, parent, false)
        return CreditCardViewHolder(view, ctx)
    }

    override fun onBindViewHolder(holder: CreditCardViewHolder, position: Int, model: CreditCard) {
        holder.bind(model)
    }

    /**
     * The paging library replaces an invalidated data source and reloads; before any list exists
     * the null checks make this a no-op.
     */
    fun refreshList() {
        this.currentList?.dataSource?.invalidate()
    }


    /**
     * LOADED stops the refresh indicator; FINISHED, reached when no further pages remain, shows
     * the empty layout only when no items were loaded.
     */
    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            LoadingState.LOADED -> {
                (ctx as CreditCardListActivity).stopRefreshing()
            }

            LoadingState.FINISHED -> {
                if (itemCount > 0)
                    (ctx as CreditCardListActivity).showEmptyLayout(false)
                else
                    (ctx as CreditCardListActivity).showEmptyLayout(true)
            }

            LoadingState.ERROR -> {
                Log.e("CreditCard", "error")
            }

            else -> {
            }
        }
    }

    inner class CreditCardViewHolder(view: View, ctx: Context): RecyclerView.ViewHolder(view) {

        val view: View = view
        val cardNumber: TextView = view.findViewById(R.id.cardNumber_id)
        val providerId: TextView = view.findViewById(R.id.providerId)
        val recurrentId: ImageView = view.findViewById(R.id.recurrent_pay_id)
        val mainMethodId: ImageView = view.findViewById(R.id.main_method_id)
        val row: LinearLayout = view.findViewById(R.id.rowId)

        fun bind(model: CreditCard) {
            cardNumber.text = Global.ofuscar(model.cardNumber)

            // The brand comes from the first digit: 4 VISA, 5 MASTERCARD, 6 DISCOVER, otherwise
            // the localized other label in upper case.
            val firstDigit = model.cardNumber[0].toString()
            var cardType: String = when(firstDigit) {
                "4" -> "VISA"
                "5" -> "MASTERCARD"
                "6" -> "DISCOVER"
                else -> ctx.getString(R.string.other_label).uppercase(Locale.ROOT)
            }
            // Length wins over the first digit, e.g. a 15-character number starting with 4 is
            // shown as AMERICAN EXPRESS.
            if(model.cardNumber.length == 15)
                cardType = "American Express".uppercase(Locale.ROOT)
            providerId.text = cardType
            // Both icons are set each bind in both directions so a recycled row never keeps a
            // previous card's state.
            recurrentId.visibility = if(model.recurrentPay) View.VISIBLE else View.GONE
            mainMethodId.visibility = if(model.mainMethod) View.VISIBLE else View.GONE

            row.setOnClickListener {
                if(!selected)
                    openDetail(model)
                else cardSelected(model)
            }

        }

        /**
         * The detail screen gets the tapped card plus the id of the card marked mainMethod, and
         * its result returns to CreditCardListActivity under NEW_CREDIT_CARD.
         */
        fun openDetail(model: CreditCard) {
            val intent = Intent(ctx, CreditCardDetailActivity::class.java)
            intent.putExtra("creditCard", model)

            /** find main card id */
            var idMainCard = ""
            // Only pages loaded so far are searched; the first card with mainMethod wins, and
            // idMainCard stays empty if none is found.
            for (snapshot in this@CreditCardAdapter.currentList!!) {
                val card = snapshot.toObject(CreditCard::class.java)
                if (card != null && card.mainMethod) {
                    idMainCard = card.id
                    break
                }
            }

            intent.putExtra("mainCard", idMainCard)
            (ctx as CreditCardListActivity).startActivityForResult(intent, CreditCardListActivity.NEW_CREDIT_CARD)
        }

        /**
         * Returns the tapped card under "cardSelect" with RESULT_OK and closes the list, handing
         * the choice back to the activity that started it for a result.
         */
        private fun cardSelected(model: CreditCard) {
            val intent = Intent()
            intent.putExtra("cardSelect", model)
            (ctx as CreditCardListActivity).setResult(Activity.RESULT_OK, intent)
            (ctx as CreditCardListActivity).finish()
        }

    }
}
