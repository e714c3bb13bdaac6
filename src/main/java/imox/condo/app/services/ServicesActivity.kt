/*
 * Shows a services menu for one of the user's condos and opens the screen for the service the user
 * taps. onCreate loads the condo list through Global.getCondoList. It preselects the first condo
 * in the PickerEditText and shows the picker header only when there is more than one condo. The
 * menu is rebuilt and rebound each time a condo is picked. A row tap passes that row's menuID to
 * openDetail, which reads the picker's current item and copies it, or its real_estate and condoId,
 * into the Intent extras. The list gets an adapter only after a condo has been stored in the
 * picker, so taps normally carry a condo.
 */
package imox.condo.app.services

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.creditcard.CreditCardListActivity
import imox.condo.app.entity.Condo
import imox.condo.app.entity.MenuOptions
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.toPay.ToPayActivity
import imox.condo.app.waterControl.WaterControlListActivity
import syntepro.util.PickerEditText

class ServicesActivity : BaseActivity() {

    private lateinit var listView: ListView
    private lateinit var adapter: MenuAdapter
    private lateinit var mEmptyId: LinearLayout
    private lateinit var mHeader: LinearLayout
    /**
     * Written twice per rebuild: createMenu assigns a new list to this field and also returns it,
     * and callers then assign the returned list to this field again.
     */
    private lateinit var menu: ArrayList<MenuOptions>
    /**
     * Besides showing the condo, this view's item holds the selected Condo, which openDetail and
     * getServiceTypes read.
     */
    private lateinit var condoList: PickerEditText<Condo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_services)

        val myToolbar = findViewById<View>(R.id.back_toolbar) as Toolbar
        setSupportActionBar(myToolbar)
        supportActionBar!!.title = resources.getString(R.string.services_activity_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        listView = findViewById(R.id.listview_options_id)
        mEmptyId = findViewById(R.id.emptytId)

        // The tapped row's menuID, not its position, picks the destination, so reordering rows in
        // createMenu does not change where each row leads.
        listView.setOnItemClickListener { parent, _, position, _ ->
            val option = parent.getItemAtPosition(position) as MenuOptions
            openDetail(option.menuID)
        }

        condoList = findViewById(R.id.condoId)
        mHeader = findViewById(R.id.headerId)

        // The list arrives asynchronously. If the load fails, the user is told why and no adapter
        // is ever set, so the list stays blank.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                return@addOnCompleteListener
            }
            // With zero condos, a dialog the user cannot cancel is shown. Its close button only
            // dismisses it, and the menu is never bound.
            if (task.result!!.isEmpty()) {
                AlertDialog.Builder(this).setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message).setCancelable(false)
                        .setPositiveButton(R.string.close_label) { _: DialogInterface, _: Int -> }
                        .show()
            } else {
                // The first condo is preselected. With two condos, for example, the first one's
                // "description - real_estate_name" is shown and the header holding the picker
                // becomes visible.
                val item = task.result!![0]
                condoList.item = item
                condoList.setText(item.description + " - " + item.real_estate_name)
                // Both branches bind the same menu. The condo count only decides whether the
                // picker header is shown and wired.
                if (task.result!!.size > 1) {
                    mHeader.visibility = View.VISIBLE
                    showPicker(task.result!!)
                    menu = createMenu()
                    adapter = MenuAdapter(this, 0, menu)
                    listView.adapter = adapter
                } else {
                    mHeader.visibility = View.GONE
                    menu = createMenu()
                    adapter = MenuAdapter(this, 0, menu)
                    listView.adapter = adapter
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun showPicker(list: List<Condo>) {
        val items = list.toMutableList()
        val title = resources.getString(R.string.activity_edit_condo_title)
        // The picker gets a mutable copy of the loaded list, so its changes do not touch the task
        // result.
        condoList.with(items, title, 2)
        // Choosing a condo stores it and rebinds a freshly built menu. The menu content does not
        // depend on the condo; only the condo that later taps send changes.
        condoList.onItemSelectedListener = object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item
                condoList.setText(item.description + " - " + item.real_estate_name)
                menu = createMenu()
                adapter = MenuAdapter(this@ServicesActivity, 0, menu)
                listView.adapter = adapter
            }

            // Reset clears both the text and the stored condo while the menu stays bound, so a
            // later tap puts a null condo, or null ids, in the extras.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.item = null
            }
        }
    }

    /**
     * Builds five rows with IDs 1, 2, 3, 5 and 6, in that display order. These IDs are the keys
     * openDetail switches on, and the water-control row is given an empty description.
     */
    private fun createMenu(): ArrayList<MenuOptions> {
        menu = ArrayList()
        var options = MenuOptions()
        options.iconResource = R.drawable.ic_stament_request
        options.menuID = 1
        options.title = resources.getString(R.string.request_account_label)
        options.description = resources.getString(R.string.request_accounts_desc_label)
        menu.add(options)
        options = MenuOptions()
        options.menuID = 2
        options.iconResource = R.drawable.ic_payment_report
        options.title = resources.getString(R.string.upload_payment_label)
        options.description = resources.getString(R.string.upload_payment_desc_label)
        menu.add(options)
        options = MenuOptions()
        options.menuID = 3
        options.iconResource = R.drawable.ic_payment_solvency
        options.title = resources.getString(R.string.solvency_payment)
        options.description = resources.getString(R.string.request_desc_proof)
        menu.add(options)
        options = MenuOptions()
        options.menuID = 5
        options.iconResource = R.drawable.ic_pagar
        options.title = resources.getString(R.string.pay)
        options.description = getString(R.string.to_pay_detail)
        menu.add(options)
        options = MenuOptions()
        options.menuID = 6
        options.iconResource = R.drawable.ic_menu_lectura_agua
        options.title = resources.getString(R.string.water_control)
        options.description = ""
        menu.add(options)
        return menu
    }

    /**
     * IDs 1 and 3 open the same request list and differ only in the "type" extra. IDs 2 and 6 pass
     * the whole Condo under "condo". ID 5 passes realEstate and condoId as separate extras. Any
     * other ID does nothing.
     */
    private fun openDetail(serviceType: Int) {
        when (serviceType) {
            1 -> {
                val intent = Intent(this, ServiceRequestListActivity::class.java)
                intent.putExtra("condo", condoList.item)
                intent.putExtra("type", 1)
                startActivity(intent)
            }
            2 -> {
                val intent = Intent(this, UploadPaymentProof::class.java)
                intent.putExtra("condo", condoList.item)
                startActivity(intent)
            }
            3 -> {
                val intent = Intent(this, ServiceRequestListActivity::class.java)
                intent.putExtra("condo", condoList.item)
                intent.putExtra("type", 3)
                startActivity(intent)
            }
            4 -> {
                val intent = Intent(this, CreditCardListActivity::class.java)
                intent.putExtra("realEstate", condoList.item?.real_estate)
                intent.putExtra("condo", condoList.item?.condoId)
                startActivity(intent)
            }
            5 -> {
                val intent = Intent(this, ToPayActivity::class.java)
                intent.putExtra("realEstate", condoList.item?.real_estate)
                intent.putExtra("condo", condoList.item?.condoId)
                startActivity(intent)
            }
            6 -> {
                val intent = Intent(this, WaterControlListActivity::class.java)
                intent.putExtra("condo", condoList.item)
                startActivity(intent)
            }
        }
    }

    /**
     * This needs a selected condo, because the !! throws when condoList.item is null. The result
     * holds each service type once, in first-seen order, so documents with types 1, 3, 1 yield [1,
     * 3]. A failed read fails the task.
     */
    fun getServiceTypes(): Task<List<Int>> {
        val source = TaskCompletionSource<List<Int>>()
        val serviceTypes: MutableList<Int> = ArrayList()
        // Reads every document under RealEstates/{real_estate}/Services for the selected condo's
        // real estate in a single get.
        FirebaseFirestore.getInstance().collection("RealEstates").document(condoList.item!!.real_estate)
                .collection("Services").get().addOnSuccessListener { query ->
                    for (item in query) {
                        // The field is turned into text and then parsed, so a stored number 3
                        // becomes "3" and then 3. A missing field becomes "null", and toInt throws
                        // on it.
                        val type = "${item.get("service_type")}".toInt()
                        // This linear membership check keeps the list in first-seen order. Each
                        // check scans the list gathered so far.
                        if (serviceTypes.indexOf(type) < 0) serviceTypes.add(type)
                    }
                    source.setResult(serviceTypes)
                }
                .addOnFailureListener { source.setException(it) }
        return source.task
    }

    /**
     * Toggles the empty-state view. GONE also removes the view from the layout rather than just
     * hiding it.
     */
    fun showEmptyLayout(show: Boolean) {
        mEmptyId.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A resource id of 0 is passed because getView inflates menu_row itself and never uses the
     * base class's row layout.
     */
    class MenuAdapter(context: Context, textViewResourceId: Int, items: ArrayList<MenuOptions>) : ArrayAdapter<MenuOptions>(context, textViewResourceId, items) {
        private class ViewHolder internal constructor() {
            var mIcon: ImageView? = null
            var mTitle: TextView? = null
            var mDesc: TextView? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val viewHolder: ViewHolder
            // A new row is inflated and its three views are cached in the tag only when no
            // recycled row is offered. Recycled rows reuse the cached views instead of looking
            // them up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.menu_row, parent, false)
                viewHolder = ViewHolder()
                viewHolder.mIcon = convertView.findViewById(R.id.icon_id)
                viewHolder.mTitle = convertView.findViewById(R.id.title_id)
                viewHolder.mDesc = convertView.findViewById(R.id.desc_id)
                convertView.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }
            val options = getItem(position)
            // If the item is null, a recycled row keeps showing the previous row's icon and text.
            if (options != null) {
                viewHolder.mIcon!!.setImageResource(options.iconResource)
                viewHolder.mTitle!!.text = options.title
                viewHolder.mDesc!!.text = options.description
            }
            return convertView!!
        }
    }
}
