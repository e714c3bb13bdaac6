/*
 * Shows email addresses in a RecyclerView, with one extra "add" row after the last address.
 * Tapping the add row opens a dialog in mode 1 (add), and tapping an address row opens it in mode
 * 2 (edit). On OK, the dialog writes into the shared options list through setData and then rebinds
 * the whole list. The context must be a ProfileActivity, because alert casts it to get a layout
 * inflater.
 */
package imox.condo.app.profile

import android.content.Context
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import imox.condo.app.R

class emailAdapter(val options:MutableList<String>, val ctx: Context):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Of these, getItemViewType returns only CHILD and ADD. ADD has the value 3, the same as
     * RESIDENTS.
     */
    companion object {
        const val EMERGENCY = 0
        const val PERSONAL = 1
        const val PETS = 2
        const val RESIDENTS = 3
        const val VEHICLES = 4
        const val ADD = 3


        const val HEADER = 0
        const val CHILD = 1
        const val CHILD2 = 2
        const val CHILD3 = 4
        const val CHILD4 = 5



    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewRow: RecyclerView.ViewHolder?=null

        Log.i("Type",viewType.toString())

        // Any view type other than CHILD, which in practice is only ADD, gets the add-row layout.
        if (viewType== CHILD) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_name_edit, parent, false)
            viewRow = ViewHolderDetail(itemView)
        }else{
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_add, parent, false)
            viewRow = ViewHolderAdd(itemView)
        }

        return viewRow
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position equal to options.size is the trailing add row. For example, with 2 addresses,
        // positions 0 and 1 bind addresses and position 2 binds the add row.
        if (options.size==position){
            (holder as ViewHolderAdd).bind(ctx.getString(R.string.add),position)
        }else{
            (holder as ViewHolderDetail).bind(options[position], position)
        }
    }

    override fun getItemViewType(position: Int): Int {

        return  if (options.size==position) ADD else CHILD
    }

    /**
     * One more than the address count, so an empty list still shows the add row.
     */
    override fun getItemCount()= options.size+1

    /**
     * The add row's position is rejected with a toast; any other index is removed. The full list
     * is rebound in both cases.
     */
    fun delete(position: Int) {
        if (position==options.size)
            Toast.makeText(ctx, R.string.invalid_action, Toast.LENGTH_LONG).show()
        else
            options.removeAt(position)

        notifyDataSetChanged()
    }

    inner class ViewHolderAdd(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(model:String,position: Int) {
            view.setOnClickListener {
                view.requestFocus()
                // mode 1: add a new entry
                alert(1, model, ctx, position)
            }
        }
    }

    /**
     * Makes the text field display-only and forwards its taps to the row, so tapping the text
     * opens the same dialog as tapping elsewhere on the row.
     */
    fun setProperties(et: EditText, view: View){
        et.isFocusable = false
        et.isCursorVisible = false
        et.isFocusableInTouchMode = false
        et.isClickable = false

        et.setOnClickListener {
            view.callOnClick()
        }

    }

    inner class ViewHolderDetail(val view: View) : RecyclerView.ViewHolder(view) {
        val name1 = view.findViewById<EditText>(R.id.name_id)

        fun bind(model:String,position: Int) {
            view.setOnClickListener {
                view.requestFocus()
                // mode 2: edit the existing entry
                alert(2, model, ctx, position)
            }
            (name1.parent.parent as TextInputLayout).hint = ""
            name1.setText(model)
            setProperties(name1,view)
        }
    }

    /**
     * Mode 1 appends, so the new address lands just before the add row; any other mode replaces
     * the entry at position.
     */
    private fun setData(email:String, position: Int,mode:Int){
        if (mode==1){
            options.add(email)
        }else{
            options.set(position,email)
        }

        notifyDataSetChanged()


    }

    /**
     * Builds a non-cancelable dialog from a fresh row_name_edit view. Mode 1 titles it "add" and
     * starts empty; mode 2 titles it "edit" and pre-fills model.
     */
    fun alert(mode:Int,model:String,ctx: Context,position: Int){
        val builder = AlertDialog.Builder(ctx)
        val action_id = if (mode== 1) R.string.add else R.string.edit
        val message= ctx.getString(action_id)
        val inflater = (ctx as ProfileActivity).layoutInflater
        val view =inflater.inflate(R.layout.row_name_edit,null)

        val name_et = view.findViewById<EditText>(R.id.name_id)
        (name_et.parent.parent as TextInputLayout).hint = ctx.getString(R.string.email_label)
        name_et.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // An edit starts from the current address.
        if (mode == 2) name_et.setText(model)

        with(builder){
            setTitle(message)
            setCancelable(false)
            setView(view)
            setPositiveButton(R.string.ok) { dialogInterface, i ->
                val name_et = view.findViewById<EditText>(R.id.name_id)
                // For empty input, only a toast is shown; the dialog still closes and the list is
                // unchanged.
                if (name_et.text==null||name_et.text.isEmpty())
                    Toast.makeText(ctx, R.string.required_fields, Toast.LENGTH_LONG).show()
                else
                    setData(name_et.text.toString(),position,mode)
            }
            // Cancel only closes the dialog and leaves the list as it was.
            setNegativeButton(R.string.cancel_label){ dialogInterface, i ->
            }
            show()
        }
    }


}
