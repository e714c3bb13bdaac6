/*
 * Shows a payment list in a RecyclerView whose rows are of three kinds: group headers, selectable
 * child payments, and a final summary row that must be the last item of options. Tapping a header
 * folds its child rows into its toPayList or expands them back into options. Toggling a child or
 * the summary's select-all checkbox updates selection flags, then suma rebuilds the summary's list
 * and recomputes per-currency totals. The summary row also launches card selection, and setCard
 * stores the chosen card and refreshes the list.
 */
package imox.condo.app.toPay

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import imox.condo.app.R
import imox.condo.app.creditcard.CreditCardListActivity
import imox.condo.app.entity.CreditCard
import imox.condo.app.entity.ToPay
import imox.condo.app.entity.ToPayCollapse
import imox.condo.app.global.Global

import java.text.DecimalFormat
import java.text.NumberFormat

class ToPayAdapter(val options : MutableList<ToPayCollapse>, val ctx : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shown masked in the summary row; null leaves the card number text empty.
     */
    var cardSelected : CreditCard? = null
    /**
     * Drives the summary checkbox; it is kept in step by validateSelectAllToPay and by the
     * checkbox's own click handler.
     */
    var selectAllToPayList = false
    var m : MutableMap<String, Double> = mutableMapOf()
    /**
     * Per-currency figures keyed by currency symbol; suma fills them and the summary row reads
     * them, defaulting to 0.0 for a missing key.
     */
    var subTotalM : MutableMap<String, Double> = mutableMapOf()
    var costM : MutableMap<String, Double> = mutableMapOf()
    var totalM : MutableMap<String, Double> = mutableMapOf()
    /**
     * Two decimals with grouping, e.g. 1234.5 shows as "1,234.50" in an English locale.
     */
    val formatter : NumberFormat = DecimalFormat("#,##0.00")

    companion object {
        const val HEADER = 0
        const val CHILD = 1
        const val SUMMARY = 2
        // Request code used when starting the card list for a result.
        const val CREDIT_CARD_SELECT = 523
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val result: RecyclerView.ViewHolder

        Log.i("Type", viewType.toString())
        // Any type other than HEADER or CHILD, SUMMARY included, gets the summary layout; the
        // casts in onBindViewHolder rely on getItemViewType returning the same type.
        when(viewType) {
            HEADER -> {
                val view = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.row_to_pay_header,parent,false)
                result = ViewHolder(view, ctx)
            }
            CHILD -> {
                val view = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.row_to_pay_child,parent,false)
                result = ViewHolderDetail(view, ctx)
            }
            else -> {
                val view = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.row_to_pay_summary,parent,false)
                result = ViewHolderSummary(view, ctx)
            }
        }

        return result
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(options[position].type) {
            HEADER -> { (holder as ViewHolder).bind(options[position], position) }
            CHILD -> { (holder as ViewHolderDetail).bind(options[position]) }
            else -> { (holder as ViewHolderSummary).bind(options[position]) }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return options[position].type
    }

    override fun getItemCount(): Int {
        return options.size
    }

    fun setCard(card : CreditCard) {
        cardSelected = card

        notifyDataSetChanged()
    }

    // The last item (the summary) collects the selected payments; totals are recomputed per currency
    private fun suma(model : ToPayCollapse) {
        // Assumes the summary is the last item; options.last() throws NoSuchElementException on an
        // empty list.
        val collapse = options.last()

        // A child row carries a single toPay, while a header that is collapsed carries its items
        // in toPayList, so both shapes are handled.
        if (model.toPayList.isEmpty()) {
            if (model.toPay != null && model.toPay!!.selected) {
                collapse.toPayList.add(model.toPay!!)
            }
            else {
                collapse.toPayList.remove((model.toPay))
            }
        }
        else {
            model.toPayList.forEach {
                if (it.selected) {
                    collapse.toPayList.add(it)
                }
                else {
                    collapse.toPayList.remove(it)
                }
            }
        }

        // Figures are reset only for keys of m before summing, so every recomputation starts from
        // zero for those currencies.
        for ((key, _) in m) {
            subTotalM[key] = 0.0
            costM[key] = 0.0
            totalM[key] = 0.0
        }

        collapse.toPayList.forEach {
            // A null currency symbol counts as "$". For example, selected items of 100 and 50 in
            // "$" leave subTotalM["$"] at 150 after the two passes.
            val p = subTotalM[it.currency_symbol ?: "$"]?:0.0
            subTotalM[it.currency_symbol ?: "$"] = p + it.amount
            // Cost is the running subtotal times 0.0, so it stays 0.0 and the total equals the
            // subtotal.
            costM[it.currency_symbol ?: "$"] = (p + it.amount) * 0.0
            totalM[it.currency_symbol ?: "$"] = (p + it.amount) + ((p + it.amount) * 0.0)
        }

        notifyDataSetChanged()
    }

    private fun selectAllToPay(value : Boolean) {
        // Cleared first because suma only adds or removes per item, so the summary is rebuilt from
        // scratch for the new selection.
        options.last().toPayList.clear()
        options.forEach { x ->
            if (x.type == HEADER && x.toPayList.isNotEmpty()) {
                x.toPayList.forEach {
                    it.selected = value
                }

                suma(x)
            }
            else if (x.type == CHILD) {
                x.toPay?.selected = value
                suma(x)
            }
        }
    }

    private fun validateSelectAllToPay() {
        var res = true
        options.forEach {
            if (it.type == HEADER && it.toPayList.isNotEmpty()) {
                it.toPayList.forEach { option ->
                    if (!option.selected) {
                        selectAllToPayList = false
                        // Any unselected item ends the scan early with false; if every item is
                        // selected, or there are none, the flag becomes true.
                        return
                    }
                }
            }
            else if (it.type == CHILD) {
                if (it.toPay != null && !it.toPay!!.selected) {
                    selectAllToPayList = false
                    return
                }
            }
        }

        selectAllToPayList = res
    }

    inner class ViewHolder(val view : View, ctx : Context) : RecyclerView.ViewHolder(view) {

        val title : TextView = view.findViewById(R.id.to_pay_header_id)
        val icon : ImageView = view.findViewById(R.id.imageId)

        fun bind (model: ToPayCollapse, position: Int) {

            setIcon(model.typeToPay)
            title.text = model.header

            // Tapping a header folds its child rows into it, or expands them again
            view.setOnClickListener {
                if (model.toPayList.isEmpty()) {
                    // Collapse: every consecutive CHILD row after the header moves into its
                    // toPayList. For a header at 3 with children at 4 and 5, both are removed and
                    // notifyItemRangeRemoved(4, 2) is sent.
                    val p = position + 1

                    var delete = 0
                    // The loop stops at the next non-child row, such as another header or the
                    // summary, so only this header's group is taken.
                    while (options.size > p && options[p].type == CHILD) {
                        if (options[p].toPay != null) {
                            model.toPayList.add(options[p].toPay!!)
                        }
                        options.removeAt(p)
                        delete++
                    }

                    notifyItemRangeRemoved(p, delete)
                    notifyDataSetChanged()
                }
                else {
                    // Expand: items are inserted back as CHILD rows right after the header, in
                    // list order. Two items under a header at 3 go to 4 and 5, so the count is 6 -
                    // 3 - 1 = 2.
                    var p = position + 1
                    model.toPayList.forEach {
                        val child = ToPayCollapse()
                        child.type = CHILD
                        child.typeToPay = it.type
                        child.toPay = it

                        options.add(p++, child)
                    }

                    notifyItemRangeInserted(position + 1, p - position - 1)
                    // Cleared after reinsertion so the header reads as expanded on its next click.
                    model.toPayList.clear()
                    notifyDataSetChanged()
                }
            }
        }

        private fun setIcon (type : Int) {
            when(type) {
                ToPay.MAINTENANCE_FEE -> icon.setImageResource(R.drawable.ic_pagar)
                ToPay.WATER -> icon.setImageResource(R.drawable.ic_water)
                ToPay.PENALTY_FEE -> icon.setImageResource(R.drawable.ic_multas)
                ToPay.OTHER_FEE -> icon.setImageResource(R.drawable.ic_otros_servicios)
                else -> icon.setImageResource(R.drawable.ic_otros_servicios)
            }
        }
    }

    inner class ViewHolderDetail(val view : View, ctx : Context) : RecyclerView.ViewHolder(view) {

        var selected : AppCompatCheckBox = view.findViewById(R.id.selected_id)
        var detail : TextView = view.findViewById(R.id.detail_id)
        var amount : TextView = view.findViewById(R.id.amount_id)

        fun bind(model: ToPayCollapse) {

            // A missing toPay shows as unchecked.
            selected.isChecked = (model.toPay != null && model.toPay!!.selected)
            detail.text = model.toPay?.description

            amount.text = "${model.toPay?.currency_symbol} ${formatter.format(model.toPay?.amount)}"

            view.setOnClickListener {
                // The checkbox is flipped by the row's click, and its new state is copied into the
                // model before totals are recomputed.
                selected.isChecked = !selected.isChecked

                if (model.toPay != null) {
                    model.toPay!!.selected = selected.isChecked
                }

                // The select-all flag is updated first so the notifyDataSetChanged inside suma
                // redraws the summary checkbox with it.
                validateSelectAllToPay()
                suma(model)
            }

        }
    }

    inner class ViewHolderSummary(val view : View, ctx : Context) : RecyclerView.ViewHolder(view) {
        private val selectAll : CheckBox = view.findViewById(R.id.select_all)
        private val subtotal : TextView = view.findViewById(R.id.sub_total_id)
        private val cost : TextView = view.findViewById(R.id.transaction_cost)
        private val total : TextView = view.findViewById(R.id.total_id)
        private val biMonedaId : View = view.findViewById<LinearLayout>(R.id.biMonedaId)
        private val subtotal2 : TextView = view.findViewById(R.id.sub_total_id2)
        private val cost2 : TextView = view.findViewById(R.id.transaction_cost2)
        private val total2 : TextView = view.findViewById(R.id.total_id2)
        val selectCard : TextView = view.findViewById(R.id.select_card_id)
        val cardNumber : TextView = view.findViewById(R.id.card_number_id)

        fun bind(model: ToPayCollapse) {
            var cs1 = ""
            var cs2 = ""

            // With more than one currency, the second one is shown in its own block
            if (m.size > 1) {
                // cs1 and cs2 take the first two keys in m's iteration order; mutableMapOf keeps
                // insertion order.
                for ((key) in m) {

                    if (cs1 == "")
                        cs1 = key
                    else if (cs2 == "" && cs1 != key) {
                        cs2 = key
                    }
                }

                // The second currency block is filled only when two or more currencies exist;
                // otherwise it is hidden.
                subtotal2.text = "$cs2 ${formatter.format(subTotalM[cs2]?:0.0)}"
                cost2.text = "$cs2 ${formatter.format(costM[cs2]?:0.0)}"
                total2.text = "$cs2 ${formatter.format(totalM[cs2]?:0.0)}"

                biMonedaId.visibility = View.VISIBLE
            }
            else {
                for ((key) in m) {
                    if (cs1 == "")
                        cs1 = key
                }

                biMonedaId.visibility = View.GONE
            }

            // With m empty, cs1 stays empty and all three figures show 0.00.
            subtotal.text = "$cs1 ${formatter.format(subTotalM[cs1]?:0.0)}"
            cost.text = "$cs1 ${formatter.format(costM[cs1]?:0.0)}"
            total.text = "$cs1 ${formatter.format(totalM[cs1] ?: 0.0)}"

            selectAll.isChecked = selectAllToPayList

            // Only a non-null card number is passed to Global.ofuscar; otherwise the text is set
            // to null.
            cardNumber.text = cardSelected?.cardNumber?.let {
                Global.ofuscar(it)
            }

            selectAll.setOnClickListener {
                selectAll.isChecked = selectAll.isChecked
                selectAllToPayList = selectAll.isChecked
                // Changes every payment's flag and rebuilds the summary list through suma, one row
                // at a time.
                selectAllToPay(selectAll.isChecked)
                notifyDataSetChanged()
            }

            selectCard.setOnClickListener {
                // The card list is opened with the "Selected" extra set to true.
                val intent = Intent(ctx, CreditCardListActivity::class.java)
                intent.putExtra("Selected", true)
                (ctx as ToPayActivity).startActivityForResult(intent, CREDIT_CARD_SELECT)
            }
        }
    }
}
