/*
 * Shows a profile editor as one flat RecyclerView list in which each section header row is
 * followed by the rows of its section, with an add row at the end of the section. Clicking a
 * header moves the rows below it into the header's objList, or moves them back into the list.
 * Clicking a section row or an add row opens a dialog. The dialog builds a new entity and writes
 * it into options through setData, then reports it to ProfileActivity. delete follows the same
 * path in mode 3, and every holder, the dialog and setData share the options list.
 */
package imox.condo.app.profile

import android.content.Context
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import imox.condo.app.R
import imox.condo.app.entity.Car
import imox.condo.app.entity.CondoInfoCollapse
import imox.condo.app.entity.ContactEmergency
import imox.condo.app.entity.Name
import imox.condo.app.entity.Residents

/**
 * options holds headers and section rows in display order and is changed in place by the holders,
 * alert, delete and setData. alert and delete cast ctx to ProfileActivity, so any other Context
 * makes them throw.
 */
class EditProfileAdapter(val options : MutableList<CondoInfoCollapse>, val ctx: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are section kinds, compared only against typeCondoInfo. ADD is instead a row kind
     * stored in type, so its value 3 matching RESIDENTS never collides.
     */
    companion object {
        const val EMERGENCY = 0
        const val PERSONAL = 1
        const val PETS = 2
        const val ADD = 3
        const val RESIDENTS = 3
        const val VEHICLES = 4

        /**
         * Row kinds stored in type and returned as view types: CHILD is emergency, CHILD3
         * residents, CHILD4 vehicles and CHILD2 every other section. The values skip 3, which ADD
         * holds.
         */
        const val HEADER = 0
        const val CHILD = 1
        const val CHILD2 = 2
        const val CHILD3 = 4
        const val CHILD4 = 5

    }

    /**
     * Header row. Its model's objList is empty while the section is expanded and holds the
     * section's objects while collapsed.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view        = v
        val title       = v.findViewById<TextView>(R.id.to_pay_header_id)
        val cv          = v.findViewById<CardView>(R.id.container_card_view)
        val icon        = v.findViewById<ImageView>(R.id.imageId)


        fun bind(model: CondoInfoCollapse, position: Int) {
            val adapter = this@EditProfileAdapter
            // The elevation property only exists from API 21 on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cv.elevation = 0.0f
            }
            icon.visibility = View.GONE
            title.text = model.header

            // An empty objList means the section is shown, so a click collapses it; otherwise the
            // click expands it.
            view.setOnClickListener {
                if(model.objList.isEmpty()) {

                    // Obtain options from between one header and another
                    var count = 0
                    // Rows are removed at the same index until a HEADER or the list end is
                    // reached. Example: H0, A, B, ADD, H1 gives objList [A.obj, B.obj, null] and
                    // count 3, and the local position stays 1.
                    var position = position+1
                    while(adapter.options.size > position && (adapter.options[position].type == CHILD || adapter.options[position].type == CHILD2 || adapter.options[position].type == CHILD3 || adapter.options[position].type == CHILD4 || adapter.options[position].type == ADD )){
                        model.objList.add(adapter.options[position].obj)
                        adapter.options.removeAt(position)
                        count++
                    }
                    adapter.notifyItemRangeRemoved(position,count)
                    // The full refresh rebinds every row, so the positions captured in click
                    // listeners match the shifted list again.
                    adapter.notifyDataSetChanged()
                } else {

                    // Expand
                    var count = 0
                    var position = position+1
                    // A null entry becomes the ADD row. Every other entry gets the row kind of its
                    // section and its index within the section, so [A, B, null] yields rows with
                    // positions 0, 1 and 2.
                    model.objList.forEach {

                        val opt = CondoInfoCollapse()
                        opt.type = if(it==null) {
                            ADD
                        } else if(model.typeCondoInfo == EMERGENCY) {
                            CHILD
                        } else if(model.typeCondoInfo == RESIDENTS) {
                            CHILD3
                        } else if(model.typeCondoInfo == VEHICLES){
                            CHILD4
                        } else {
                            CHILD2
                        }
                        opt.typeCondoInfo = model.typeCondoInfo
                        opt.obj = it
                        opt.position = count

                        adapter.options.add(position, opt)
                        position++
                        count++
                    }
                    // This restores the index of the first inserted row, one below the header.
                    position -= count
                    adapter.notifyItemRangeInserted(position,count)
                    // Clearing objList marks the section as expanded for the next click.
                    model.objList.clear()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * name1 looks up the same id as name. It is used with the single field layout that CHILD2 rows
     * get.
     */
    inner class ViewHolderDetail(val view: View) : RecyclerView.ViewHolder(view) {
        val name           = view.findViewById<EditText>(R.id.name_id)
        val phone          = view.findViewById<EditText>(R.id.phone_id)
        val relationShip   = view.findViewById<EditText>(R.id.relationship_id)

        val name1          = view.findViewById<EditText>(R.id.name_id)

        fun bind(model: CondoInfoCollapse, position: Int) {
            // Opens the edit dialog (mode 2) for this row, using the adapter position captured at
            // bind time.
            view.setOnClickListener {
                view.requestFocus()
                alert(2, model, ctx, position)
            }

            if(model.obj is ContactEmergency) {

                val obj = model.obj as ContactEmergency

                name.setText(obj.name)
                phone.setText(obj.phone)
                relationShip.setText(obj.relationship)

                setProperties(name, view)
                setProperties(phone, view)
                setProperties(relationShip, view)
            } else if(model.obj is Residents) {

                val obj = model.obj as Residents

                name.setText(obj.name)
                phone.setText(obj.phone)
                // For residents, the third field shows the cedula instead of a relationship.
                relationShip.setText(obj.cedula)

                (relationShip.parent.parent as TextInputLayout).hint = ctx.getString(R.string.cedula)

                setProperties(name, view)
                setProperties(phone, view)
                setProperties(relationShip, view)
            } else if(model.obj is Car) {
                val obj = model.obj as Car

                // For cars, the first two fields are relabelled as plate and sticker, and the
                // third field is emptied and hidden.
                name.setText(obj.placas)
                (name.parent.parent as TextInputLayout).hint = ctx.getString(R.string.carPlate)

                phone.setText(obj.stickerIngreso)
                (phone.parent.parent as TextInputLayout).hint = ctx.getString(R.string.sticker)

                relationShip.setText("")
                (relationShip.parent.parent as TextInputLayout).hint = ""
                relationShip.visibility = View.GONE

                setProperties(name, view)
                setProperties(phone, view)
                setProperties(relationShip, view)
            } else {

                // Any object other than the three classes above is expected to be a Name. A null
                // obj would fail this cast.
                val obj = model.obj as Name

                name1.setText(obj.name)

                setProperties(name1, view)
            }

        }
    }

    /**
     * The add row only opens the dialog in add mode (mode 1). Its position is the index that the
     * new entry will take.
     */
    inner class ViewHolderAdd(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(model: CondoInfoCollapse, position: Int) {
            view.setOnClickListener {
                view.requestFocus()
                alert(1, model, ctx, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        Log.i("Type", "$viewType")

        return when (viewType) {
            HEADER -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_to_pay_header, parent, false)
                return ViewHolder(view)
            }
            CHILD2 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_name_edit, parent, false)
                return ViewHolderDetail(view)
            }
            // These three kinds share the three-field layout, and bind picks the content by the
            // object's class.
            CHILD, CHILD3, CHILD4 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_emergency_contact_edit, parent, false)
                return ViewHolderDetail(view)
            }
            else -> {
                // Any other view type, in practice ADD, gets the add row layout.
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_add, parent, false)
                return ViewHolderAdd(view)
            }
        }
    }

    /**
     * The holder cast relies on onCreateViewHolder having picked the holder class from the same
     * type value.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = options[position]

        when(item.type) {
            HEADER -> {
                val viewHolder = holder as ViewHolder
                viewHolder.bind(options[position], position)
            }

            CHILD, CHILD2, CHILD3, CHILD4 -> {
                val viewHolder = holder as ViewHolderDetail
                viewHolder.bind(options[position], position)
            }

            else -> {
                val viewHolder = holder as ViewHolderAdd
                viewHolder.bind(options[position], position)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return options[position].type
    }

    override fun getItemCount(): Int {
        return options.size
    }

    /**
     * mode 1 adds and mode 2 edits. The same value is passed on to setData and to ProfileActivity.
     * The dialog starts with empty fields in both modes.
     */
    fun alert(mode: Int, model: CondoInfoCollapse, ctx: Context, position: Int) {
        val alertDialog = AlertDialog.Builder(ctx)
        val title = ctx.getString(if(mode==1) R.string.add else R.string.edit)
        val res = if(model.typeCondoInfo == EMERGENCY || model.typeCondoInfo == RESIDENTS || model.typeCondoInfo == VEHICLES ) {
            R.layout.row_emergency_contact_edit
        } else {
            R.layout.row_name_edit
        }
        // After this cast, Kotlin smart-casts ctx to ProfileActivity, which is what allows the set
        // calls in the button handler below.
        val inflater = (ctx as ProfileActivity).layoutInflater
        val view = inflater.inflate(res,null)
        // this is set the view from XML inside AlertDialog

        val name           = view.findViewById<EditText>(R.id.name_id)
        val phone          = view.findViewById<EditText>(R.id.phone_id)
        val relationShip   = view.findViewById<EditText>(R.id.relationship_id)

        if(model.typeCondoInfo == RESIDENTS) {
            (relationShip.parent.parent as TextInputLayout).hint = ctx.getString(R.string.cedula)
            // A cedula is entered with the phone keypad.
            relationShip.inputType = InputType.TYPE_CLASS_PHONE
        }

        if(model.typeCondoInfo == VEHICLES) {
            (name.parent.parent as TextInputLayout).hint = ctx.getString(R.string.carPlate)
            (phone.parent.parent as TextInputLayout).hint = ctx.getString(R.string.sticker)
            // A sticker can contain letters, so the second field is switched to text input.
            phone.inputType = InputType.TYPE_CLASS_TEXT
            relationShip.visibility = View.GONE
            (relationShip.parent.parent as TextInputLayout).hint = ""
        }

        // The dialog cannot be dismissed from outside. The positive button still closes it after a
        // failed check, so only a toast is shown and nothing is stored.
        alertDialog.setTitle(title)
            .setCancelable(false)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                if(model.typeCondoInfo == EMERGENCY) {

                    val name           = view.findViewById<EditText>(R.id.name_id)
                    val phone          = view.findViewById<EditText>(R.id.phone_id)
                    val relationShip   = view.findViewById<EditText>(R.id.relationship_id)

                    if( !name.text.isNullOrEmpty() && !phone.text.isNullOrEmpty() && !relationShip.text.isNullOrEmpty()
                    ) {

                            Log.i("posicion", model.position.toString())
                            val emergencyContact = ContactEmergency()
                            emergencyContact.name = name.text.toString()
                            emergencyContact.phone = phone.text.toString()
                            emergencyContact.relationship = relationShip.text.toString()
                                                   // obj must be set before setData, which copies it
                                                   // into the new row and then clears it on model.
                                                   model.obj = emergencyContact

                            setData(model, position, mode)
                            // setData has already advanced model.position by one, so subtracting
                            // one passes the section index the entry had in the dialog. Example:
                            // an add row at index 2 stores the new contact at 2 and moves itself
                            // to 3.
                            ctx.setEmergencyContact(emergencyContact, model.position - 1, mode)

                    } else {
                        Toast.makeText(ctx, R.string.required_fields, Toast.LENGTH_LONG).show()
                    }

                } else if(model.typeCondoInfo == RESIDENTS) {

                    val name           = view.findViewById<EditText>(R.id.name_id)
                    val phone          = view.findViewById<EditText>(R.id.phone_id)
                    val relationShip   = view.findViewById<EditText>(R.id.relationship_id)

                    if( !name.text.isNullOrEmpty() && !phone.text.isNullOrEmpty() && !relationShip.text.isNullOrEmpty()) {

                            Log.i("posicion", model.position.toString())
                            val responsable = Residents()
                            responsable.name = name.text.toString()
                            responsable.phone = phone.text.toString()
                            responsable.cedula = relationShip.text.toString()
                            model.obj = responsable

                            setData(model, position, mode)
                            ctx.setResidents(responsable, model.position - 1, mode)

                    } else {
                        Toast.makeText(ctx, R.string.required_fields, Toast.LENGTH_LONG).show()
                    }

                } else if(model.typeCondoInfo == VEHICLES) {

                    val name           = view.findViewById<EditText>(R.id.name_id)
                    val phone          = view.findViewById<EditText>(R.id.phone_id)

                    // A vehicle only needs plate and sticker, since the third field is hidden.
                    if(!name.text.isNullOrEmpty() && !phone.text.isNullOrEmpty()) {

                        Log.i("posicion", model.position.toString())
                            val car = Car()
                            car.placas = name.text.toString()
                            car.stickerIngreso = phone.text.toString()
                            model.obj = car

                            setData(model, position, mode)
                            ctx.setCars(car, model.position - 1, mode)

                    } else {
                        Toast.makeText(ctx, R.string.required_fields, Toast.LENGTH_LONG).show()
                    }

                } else {

                    val name           = view.findViewById<EditText>(R.id.name_id)

                    if(name.text.isNullOrEmpty()) {
                        Toast.makeText(ctx, R.string.required_fields, Toast.LENGTH_LONG).show()

                    } else {

                            Log.i("posicion", model.position.toString())
                        val personName = Name()
                        personName.name = name.text.toString()
                        model.obj = personName

                        setData(model, position, mode)
                            // One setName serves every single-name section, so the section kind is
                            // passed along.
                            ctx.setName(personName, model.position - 1, mode, model.typeCondoInfo)
                    }
                }
            }
            .setNegativeButton(R.string.cancel_label) { _, _ -> }.show()

    }

    /**
     * Deletes the row at the given adapter position through ProfileActivity and setData, using
     * mode 3.
     */
    fun delete(position: Int) {
        val ctx = ctx as ProfileActivity
        val item = options[position]
        // Header and add rows cannot be deleted. The full refresh rebinds every row.
        if(item.type==HEADER || item.type==ADD) {
            Toast.makeText(ctx, R.string.invalid_action, Toast.LENGTH_LONG).show()
            notifyDataSetChanged()
        } else {
            when(item.type) {
                CHILD -> {
                    // The activity is told first, because setData clears item.obj and advances
                    // item.position. For the same reason the index is passed unadjusted here,
                    // unlike in alert.
                    ctx.setEmergencyContact(item.obj as ContactEmergency, item.position, 3)
                }
                CHILD2 -> {
                    ctx.setName(item.obj as Name, item.position, 3, item.typeCondoInfo)
                }
                CHILD3 -> {
                    ctx.setResidents(item.obj as Residents, item.position, 3)
                }
                CHILD4 -> {
                    ctx.setCars(item.obj as Car, item.position, 3)
                }
            }
            setData(item, position, 3)
        }
    }

    /**
     * Turns the field into a read-only display whose taps are forwarded to the row's own click
     * listener, so tapping the text opens the dialog too.
     */
    fun setProperties(et:EditText, view: View ) {
        et.isFocusable = false
        et.isCursorVisible = false
        et.isFocusableInTouchMode = false
        et.isClickable = false
        et.setOnClickListener {
            view.callOnClick()
        }
    }

    /**
     * This copies source's content and section index into a new row, then empties source and advances
     * its index. For add, source is the ADD row, which stays below the new row one index further on.
     * For edit, the new row replaces the one at position. For delete, source itself is found with
     * indexOf, so it must still be in options.
     */
    private fun setData(source: CondoInfoCollapse, position: Int, mode: Int) {
        val opt = CondoInfoCollapse()
        // Row kind follows the section kind, with the same mapping used when a header expands.
        opt.type = if(source.typeCondoInfo == EMERGENCY) CHILD else if(source.typeCondoInfo == RESIDENTS) CHILD3 else if(source.typeCondoInfo == VEHICLES) CHILD4 else CHILD2
        opt.typeCondoInfo = source.typeCondoInfo
        opt.obj = source.obj
        opt.position = source.position
        // Clearing obj keeps an add row empty for the next entry. Advancing position moves the add
        // row's section index past the row just inserted.
        source.obj = null
        source.position = source.position+1

        // mode: 1 add, 2 edit, 3 delete
        when(mode) {
            1 -> {
                options.add(position, opt)
            }
            2 -> {
                options[position] = opt
            }
            3 -> {
                // Example of a delete: with rows A(0), B(1) and ADD(2), deleting A leaves B(0) and
                // ADD(1), since every later row of the same section is shifted down by one.
                options.removeAt(options.indexOf(source))
                options.filter { it.typeCondoInfo == opt.typeCondoInfo && it.position > opt.position }.forEach { it.position-- }
            }
        }
    }
}
