/*
 * Displays a paged list of RealEstate records from a Firestore query as contact rows.
 * FirestorePagingAdapter pages the query given in options, onCreateViewHolder inflates row_contact
 * for each new row, and onBindViewHolder hands each loaded model to ContactViewHolder.bind. bind
 * fills the text views and wires the email and phone lines to open a mail chooser or the dialer.
 * String lookups, image loading and the launched intents all go through the adapter's ctx.
 */
package imox.condo.app.contact

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState

import imox.condo.app.R
import imox.condo.app.entity.RealEstate
import imox.condo.app.helper.AppHelper

class ContactAdapter(options: FirestorePagingOptions<RealEstate>, val ctx: Context) :
    FirestorePagingAdapter<RealEstate, ContactAdapter.ContactViewHolder>(options) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_contact, parent, false)
        return ContactViewHolder(view, ctx)
    }

    /**
     * position is not needed because the paging library passes the already converted RealEstate
     * for that row.
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int, model: RealEstate) {
        holder.bind(model)
    }

    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            LoadingState.LOADED -> {

            }

            LoadingState.ERROR -> {
            }
            LoadingState.FINISHED -> {
            }
            else -> {
            }
        }
    }

    /**
     * The ctx argument is only a constructor parameter, not a property, so every ctx inside the
     * holder's methods resolves to the adapter's ctx property.
     */
    inner class ContactViewHolder(view: View, ctx: Context) : RecyclerView.ViewHolder(view) {

        val view: View = view
        val imageId: ImageView = view.findViewById(R.id.imageRealEstateId)
        val realEstateId: TextView = view.findViewById(R.id.realEstateId)
        val condoId: TextView = view.findViewById(R.id.condoId)
        val contactNameId: TextView = view.findViewById(R.id.contactNameId)
        val emailId: TextView = view.findViewById(R.id.emailId)
        val phoneNumberId: TextView = view.findViewById(R.id.phoneNumberId)
        val securityNumberId: TextView = view.findViewById(R.id.securityNumberId)
        val addressId: TextView = view.findViewById(R.id.addressId)

        fun bind(model: RealEstate) {
            AppHelper.setRoundedImage(
                imageId,
                this@ContactAdapter.ctx,
                model.thumbnail
            )
            realEstateId.text = model.name
            condoId.text = "Condo: 23-A" //TODO: Traer nombre de Condo
            // orEmpty turns a missing field into an empty bold part, so the label still shows
            // rather than the text "null" that string concatenation in getLine would produce.
            contactNameId.text = getLine(ctx.getString(R.string.re_contact_name), model.contact_name.orEmpty())
            emailId.text = getLine(ctx.getString(R.string.re_email), model.email.orEmpty())
            phoneNumberId.text = getLine(ctx.getString(R.string.re_phone_number), model.phone_number.orEmpty())
            securityNumberId.text = getLine(ctx.getString(R.string.re_security_phone_number), model.security_phone.orEmpty())
            addressId.text = getLine(ctx.getString(R.string.re_address), model.address.orEmpty())

            // Listeners are replaced on every bind, so a recycled row always acts on the model it
            // currently shows.
            emailId.setOnClickListener {
                sendEmail(ctx, email = model.email)
            }

            phoneNumberId.setOnClickListener {
                makeCall(model.phone_number)
            }

            securityNumberId.setOnClickListener {
                makeCall(model.security_phone)
            }

        }

        fun getLine(str: String, value: String): Spanned {
            return fromHtml(String.format(str, "<b>" + value + "</b>"))

        }

        /**
         * API 24 and above take the mode flag; older versions only have the single-argument
         * overload.
         */
        fun fromHtml(html: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(html)
            }
        }


        /**
         * Null or empty addresses do nothing; ACTION_SENDTO with a mailto URI limits the chooser
         * to apps that handle mailto, and Uri.fromParts puts the address in the scheme-specific
         * part.
         */
        private fun sendEmail(mContext: Context, email: String?) {
            if (email.isNullOrEmpty().not()) {
                val emailIntent = Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", email, null
                    )
                )
                mContext.startActivity(
                    Intent.createChooser(
                        emailIntent,
                        "Send email..."
                    )
                )
            }
        }

        /**
         * ACTION_DIAL only opens the dialer with the number filled in, so no call is placed; a "+"
         * is prefixed, e.g. "15551234" becomes "tel:+15551234", and null or empty numbers do
         * nothing.
         */
        private fun makeCall(number: String?) {

            if (number.isNullOrEmpty().not()) {
                val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${number}"))
                ctx.startActivity(i)
            }

        }
    }

}
