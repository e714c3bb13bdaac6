/*
 * Loads the user's condos with Global.getCondoList, preselects the first, and shows the
 * PickerEditText header only when there are several. Each selection calls getTypes, which fetches
 * the reservation type numbers for the condo's real_estate, sorts them, and shows them as
 * MenuOptions rows through ServicesActivity.MenuAdapter, showing the empty layout when none come
 * back. The picker's item is the shared state. getTypes compares against it to drop stale results,
 * and the click listener reads it to pass the condo, its real_estate and the tapped type to
 * ReservationListActivity.
 */
package imox.condo.app.reservations

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.MenuOptions
import imox.condo.app.entity.Reservation
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.services.ServicesActivity
import syntepro.util.PickerEditText

/**
 * Lists the reservation types of the selected condo's real estate (and of its parent). A tap opens
 * the common spaces of that type.
 */
class ReservationsActivity : BaseActivity() {

    private lateinit var listView: ListView
    private lateinit var mEmptyId: LinearLayout
    private lateinit var mHeader: LinearLayout
    private lateinit var condoList: PickerEditText<Condo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The services layout is reused; it provides the list, the empty view, the condo picker
        // and its header.
        setContentView(R.layout.activity_services)

        setSupportActionBar(findViewById<View>(R.id.back_toolbar) as Toolbar)
        supportActionBar!!.title = resources.getString(R.string.reservations_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        listView = findViewById(R.id.listview_options_id)
        mEmptyId = findViewById(R.id.emptytId)
        condoList = findViewById(R.id.condoId)
        mHeader = findViewById(R.id.headerId)

        // The row's menuID is the reservation type.
        listView.setOnItemClickListener { parent, _, position, _ ->
            val option = parent.getItemAtPosition(position) as MenuOptions
            // Taps while no condo is chosen, for example after the picker was reset, do nothing.
            val condo = condoList.item ?: return@setOnItemClickListener
            val intent = Intent(this, ReservationListActivity::class.java)
            intent.putExtra("realEstateId", condo.real_estate)
            intent.putExtra("reservationTypeId", option.menuID)
            intent.putExtra("condo", condo)
            startActivity(intent)
        }

        // On failure the error message, or a generic one, is shown and the list stays empty.
        Global.getCondoList(this).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppHelper.notifyUser(this, task.exception?.localizedMessage ?: getString(R.string.error_msg_unknown))
                return@addOnCompleteListener
            }
            // A successful task is assumed to carry a non-null list.
            val condos = task.result!!
            if (condos.isEmpty()) {
                AlertDialog.Builder(this).setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message).setCancelable(false)
                        .setPositiveButton(R.string.close_label) { _: DialogInterface, _: Int -> }
                        .show()
            } else {
                // The first condo is preselected; the picker header shows only with more than one.
                val item = condos[0]
                condoList.item = item
                // The field shows description and real estate name joined by " - ", for example
                // "A-101 - North Tower".
                condoList.setText(item.description + " - " + item.real_estate_name)
                if (condos.size > 1) {
                    mHeader.visibility = View.VISIBLE
                    showPicker(condos)
                } else {
                    mHeader.visibility = View.GONE
                }
                // Types are fetched for the preselected condo whether or not the picker is shown.
                getTypes(item)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun showPicker(list: List<Condo>) {
        condoList.with(list.toMutableList(), resources.getString(R.string.activity_edit_condo_title), 2)
        condoList.onItemSelectedListener = object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item
                condoList.setText(item.description + " - " + item.real_estate_name)
                getTypes(item)
            }

            // Reset clears the choice and the list but leaves the empty layout's visibility
            // unchanged.
            override fun onResetListener() {
                condoList.setText(null)
                condoList.item = null
                listView.adapter = null
            }
        }
    }

    /**
     * getReservationTypes also sets Global.parent_id, which ReservationListActivity reads. A result
     * that arrives after another condo was picked is dropped.
     */
    private fun getTypes(condo: Condo) {
        // Only success is handled, so a failed fetch leaves the previous list on screen.
        Global.getReservationTypes(condo.real_estate).addOnSuccessListener { types ->
            if (condoList.item !== condo) return@addOnSuccessListener
            val menu = ArrayList<MenuOptions>()
            // Types are shown in ascending order; for example [5, 1, 3] becomes 1, 3, 5.
            for (type in types.sorted()) {
                val option = MenuOptions()
                option.menuID = type
                option.iconResource = R.drawable.ic_reservation
                option.title = getString(typeLabel(type))
                // An empty description keeps each row to its icon and title.
                option.description = ""
                menu.add(option)
            }
            listView.adapter = ServicesActivity.MenuAdapter(this, 0, menu)
            showEmptyLayout(menu.isEmpty())
        }
    }

    /**
     * Types outside Reservation.SERVICE_MOVIE_ROOM..SERVICE_CLUB are labelled "other".
     */
    private fun typeLabel(type: Int): Int {
        // For example, an unknown type 9 gets reservation_type_6, while SERVICE_CLUB gets
        // reservation_type_7.
        return when (type) {
            Reservation.SERVICE_MOVIE_ROOM -> R.string.reservation_type_1
            Reservation.SERVICE_BARBECUE_ZONE -> R.string.reservation_type_2
            Reservation.SERVICE_POOL -> R.string.reservation_type_3
            Reservation.SERVICE_GAME_ZONE -> R.string.reservation_type_4
            Reservation.SERVICE_GYM -> R.string.reservation_type_5
            Reservation.SERVICE_CLUB -> R.string.reservation_type_7
            else -> R.string.reservation_type_6
        }
    }

    /**
     * Only toggles the empty view; the list's adapter is left as it is.
     */
    fun showEmptyLayout(show: Boolean) {
        mEmptyId.visibility = if (show) View.VISIBLE else View.GONE
    }
}
