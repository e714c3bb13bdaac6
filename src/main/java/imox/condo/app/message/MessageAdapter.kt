/*
 * Shows a profile's messages from a Firestore paging query as list rows, each styled by its
 * numeric type, and opens a matching screen when a row is tapped. The adapter passes each loaded
 * document to a view holder and first copies the document id onto the message so later writes can
 * address it. The holder parses the message's data text into key/value pairs, which the click
 * handlers read to fill intent extras. Taps and the row menu write status changes or deletions
 * through Firestore and AppHelper; deletions and bulk marking invalidate the paged data source so
 * the list reloads. Loading-state changes are reported back to the hosting activity, so the
 * adapter's context must be a MessageActivity.
 */
package imox.condo.app.message

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import imox.condo.app.R
import imox.condo.app.accounts.AccountsActivity
import imox.condo.app.entity.Condo
import imox.condo.app.entity.JSONKeyValue
import imox.condo.app.entity.Message
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn
import imox.condo.app.incident.CommentActivity
import imox.condo.app.incident.IncidentsActivity
import imox.condo.app.news.NewsActivity
import imox.condo.app.reservations.EditEventActivity
import imox.condo.app.reservations.ReservationsActivity
import imox.condo.app.security.SecurityDetailActivity
import imox.condo.app.services.ServiceRequestListActivity
import imox.condo.app.toPay.ToPayActivity

/**
 * The ctx is used for resources, dialogs and starting activities, and onLoadingStateChanged casts
 * it to MessageActivity, so any other context type throws ClassCastException there.
 */
class MessageAdapter(options: FirestorePagingOptions<Message>, val ctx: Context): FirestorePagingAdapter<Message, MessageAdapter.MessageViewHolder>(options)
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder
    {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the layout params of message_row are resolved.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.message_row, parent, false)

        return MessageViewHolder(view, ctx)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int, model: Message)
    {
        // currentList holds the snapshots of the loaded pages, so position indexes the same
        // document the model was built from. Both !! throw if no list is loaded or the item is
        // still a placeholder.
        val snapshot = this.currentList!![position]!!

        // The id is copied onto the model because every later write (status update, delete, mark
        // as read) addresses the document by messageId.
        model.messageId = snapshot.id

        holder.bind(model)
    }

    public fun refreshList()
    {
        // Invalidating makes the paging library build a new data source and reload from the first
        // page; the safe calls do nothing before a first list exists.
        this.currentList?.dataSource?.invalidate();
    }

    override fun onLoadingStateChanged(state: LoadingState)
    {
        when(state)
        {
            // A loaded page, the last page or an error stops the refresh indicator and toggles the
            // empty layout. The loading states change nothing here.
            LoadingState.LOADED, LoadingState.FINISHED, LoadingState.ERROR ->
            {
                (ctx as MessageActivity).stopRefreshing()

                // itemCount counts only loaded items, so an ERROR on the very first page leaves it
                // at 0 and the empty layout is shown.
                if(itemCount > 0)
                {
                    (ctx as MessageActivity).showEmptyLayout(false)
                }
                else
                {
                    (ctx as MessageActivity).showEmptyLayout(true)
                }
            }
            else ->
            {
            }
        }
    }

    /**
     * Inner so it can reach the adapter's ctx and currentList; its methods use the adapter's ctx.
     */
    inner class MessageViewHolder: RecyclerView.ViewHolder
    {
        // Row root; its background marks the message status and is repainted both by bind and by
        // updateMessageStatus.
        public val view: View
        private val mTitle: TextView
        private var mHeader: TextView
        private val mMenu: ImageView
        private val mImage: ImageView
        private val mDate: TextView

        @SuppressLint("RestrictedApi")
        constructor(view: View, ctx: Context):super(view)
        {
            this.view = view
            mTitle = view.findViewById(R.id.title_id)
            mHeader = view.findViewById(R.id.header_id)
            mMenu = view.findViewById(R.id.actions_menu_id)
            mImage = view.findViewById(R.id.image_id)
            mDate = view.findViewById(R.id.messa_date_id)
        }

        // Key/value pairs of the bound message, read by the click handlers and by
        // viewNotification. bind clears them and refills them only when the new message carries
        // a JSON list.
        var data: List<JSONKeyValue> = arrayListOf()

        public fun bind(model: Message)
        {
            // Reset before parsing because holders are recycled; without it a row whose data is
            // not a list would keep the pairs of the message it showed before.
            data = arrayListOf()
            // Data counts as a JSON key/value list only when it contains "[" and parses as one.
            // Otherwise it is left unparsed and may be shown as plain text by the fallback branch.
            if(model.data != null && model.data!!.isNotEmpty())
            {
                if(model.data!!.contains("["))
                {
                    data = getData(model.data!!)
                }
            }

            // Types 1 to 13 each get a fixed icon and resource texts, with the header wrapped in
            // bold markup; type 9 alone shows the message's own reference and message text. Any
            // other type uses the fallback below.
            when(model.type)
            {
                1 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_security))
                    // Types 1 to 3 call the platform Html.fromHtml directly while the later types
                    // go through Fn.fromHtml.
                    mHeader.setText(Html.fromHtml("<b> " + ctx.resources.getString(R.string.push_security_title) + "</b>"))
                    mTitle.setText(ctx.resources.getString(R.string.push_security_message))
                    mTitle.visibility = View.VISIBLE
                }
                2 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_news))
                    mHeader.setText(Html.fromHtml("<b> " + ctx.resources.getString(R.string.push_news_title) + "</b>"))
                    mTitle.setText(ctx.resources.getString(R.string.push_news_message))
                    mTitle.visibility = View.VISIBLE
                }
                3 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_reservation))
                    mHeader.setText(Html.fromHtml("<b> " + ctx.resources.getString(R.string.push_reservation_title) + "</b>"))
                    mTitle.setText(ctx.resources.getString(R.string.push_reservation_message))
                    mTitle.visibility = View.VISIBLE
                }
                4 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_comment_notif))
                    mHeader.setText(Fn.fromHtml( "<b> " +  ctx.resources.getString(R.string.comment_notif_header) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.comment_notif_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                5 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_incident))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.resources.getString(R.string.incident_status_notif_header) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.incident_status_notif_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                6 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_reservations_notif))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.resources.getString(R.string.reservation_status_notif_header) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.reservation_status_notif_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                7 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_payment_notif))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.resources.getString(R.string.payment_received_notif_header) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.payment_received_notif_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                8 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_account_notif))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.resources.getString(R.string.account_request_notif_header) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.account_request_notif_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                9 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_notif))
                    // String concatenation turns a null reference into the text "null" inside the
                    // bold header.
                    mHeader.setText(Fn.fromHtml("<b> " + model.reference + "</b>"))
                    // A null message sets null text, which leaves the title empty rather than
                    // keeping the previous row's text.
                    mTitle.setText(if(model.message != null) Fn.fromHtml(model.message!!) else null)
                    mTitle.visibility = View.VISIBLE
                }
                10 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_account_notif))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.resources.getString(R.string.solvency_payment) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.sent_certificate)))
                    mTitle.visibility = View.VISIBLE
                }
                11 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_account_notif))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.getString(R.string.new_account) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.new_account_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                12 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_account_notif))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.getString(R.string.debit_to_pay) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.debit_to_pay_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                13 ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_icono_app))
                    mHeader.setText(Fn.fromHtml("<b> " + ctx.getString(R.string.welcome) + "</b>"))
                    mTitle.setText(Fn.fromHtml(ctx.resources.getString(R.string.welcome_desc)))
                    mTitle.visibility = View.VISIBLE
                }
                else ->
                {
                    mImage.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_notif))
                    mHeader.setText(ctx.getString(R.string.notification_title))
                    // Parsed pairs mean data was structured, so the message text is shown;
                    // otherwise the raw data is the text. For example, data "hello" (no "[") shows
                    // "hello", while data that parses to one pair shows model.message.
                    mTitle.setText(if(data.isNotEmpty()) model.message else model.data)
                    mTitle.visibility = View.VISIBLE
                }
            }

            // created_on is formatted with the app-wide default locale and the pattern from the
            // long_date_format resource.
            mDate.setText(AppHelper.getLongDateString(model.created_on, GB.getIns().defLocale,ctx.resources.getString(R.string.long_date_format)))
            
            // Status "P" is shaded light gray and any other value, null included, is white; the
            // explicit else matters because a recycled row keeps the previous background.
            if(model.status == "P")
            {
                view.setBackgroundColor(ctx.resources.getColor(R.color.grayLightColor))
            }
            else
            {
                view.setBackgroundColor(ctx.resources.getColor(R.color.colorWhite))
            }
            
            //Listeners
            view.setOnClickListener {
                // data here is the holder property read at click time, so it holds the pairs of
                // the latest bind.
                readMessage(model, data)
            }
            mMenu.setOnClickListener {
                // status!! throws on tap if the message has no status.
                showMenu(it, model.messageId, model.status!!)
            }
        }
        
        // Marks a "P" message as "R" in Firestore and through AppHelper, then opens the screen for
        // its type. Types 3 and 6 both open the reservation view; types without a branch, such as
        // 7 and 13, open nothing and only the status change runs.
        private fun readMessage(model: Message, data: List<JSONKeyValue>)
        {
            if(model.status == "P")
            {
                // On success updateMessageStatus whitens the row; the bound model is not changed,
                // so model.status stays "P" until the row is bound again.
                updateMessageStatus(model.messageId, "R")
                AppHelper.markMessageAsRead(Global.profileId, model.messageId)
            }

            when(model.type)
            {
                //Security
                1 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewSecurity(data)
                }
                //News
                2 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewNews(data)
                }
                //Reservation
                3 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewReservation(data)
                }
                //Comment
                4 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewComment(data)
                }
                //Incident
                5 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewIncident(data)
                }
                //Reservation state
                6 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewReservation(data)
                }
                //Request Account
                8 ->
                {
                    if (model.status == "P")
                    {
                        updateMessageStatus(model.messageId,"R")
                    }

                    viewAccauntRequest(data)
                }
                // General Notification
                9 ->
                {
                    if (model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewNotification(model)
                }
                // Solvency payment
                10 ->
                {
                    if (model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewProofUpToDate(data)
                }
                // Account association
                11 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewAccount(data)
                }
                // To pay
                12 ->
                {
                    if(model.status == "P")
                    {
                        updateMessageStatus(model.messageId, "R")
                    }

                    viewToPay(data)
                }
            }
        }
        
        @SuppressLint("RestrictedApi")
        private fun showMenu(v: View, messageId: String, status: String)
        {
            // The popup is anchored on the tapped menu icon; the messageId and status were
            // captured at bind time.
            val menu = PopupMenu(ctx, v)
            
            val menuInflater = menu.menuInflater

            menu.setOnMenuItemClickListener {
                val alert = AlertDialog.Builder(ctx)

                // Handled items return true to consume the click; unknown ids return false.
                when(it.itemId)
                {
                    //To delete One message
                    R.id.menu_delete_one_id ->
                    {
                        // The dialog cannot be dismissed by back or outside taps, so only the two
                        // buttons close it. The negative button does nothing but close.
                        alert.setTitle(R.string.delete_message_title)
                            .setMessage(R.string.delete_message_message)
                            .setCancelable(false)
                            .setNegativeButton(R.string.close_label) {_,_ -> }
                            .setPositiveButton(R.string.delete_label) {_,_ ->
                                AppHelper.deleteMessage(Global.profileId, messageId, status).addOnCompleteListener {
                                    // addOnCompleteListener runs on failure too, so the list
                                    // reloads whether or not the delete succeeded.
                                    this@MessageAdapter.currentList!!.dataSource.invalidate()
                                }
                            }.show()

                        true
                    }
                    //To delete all messages
                    R.id.menu_delete_all_id ->
                    {
                        alert.setTitle(R.string.delete_message_title)
                            .setMessage(R.string.delete_allmessage_message)
                            .setCancelable(false)
                            .setNegativeButton(R.string.close_label) {_,_ -> }
                            .setPositiveButton(R.string.delete_label) {_,_ ->
                                AppHelper.deleteAllMessages(Global.profileId).addOnCompleteListener {
                                    this@MessageAdapter.currentList!!.dataSource.invalidate()
                                }
                            }.show()

                        true
                    }
                    //Read one message
                    R.id.menu_mark_read_one_id ->
                    {
                        // Only this row is repainted white on success; the paged list is not
                        // reloaded, so rows keep their place.
                        updateMessageStatus(messageId, "R")

                        AppHelper.markMessageAsRead(Global.profileId, messageId)

                        true
                    }
                    //Read all messages
                    R.id.menu_mark_read_all_id ->
                    {
                        // Unlike the deletions, the list reloads only when marking all messages
                        // succeeds.
                        AppHelper.markAllMessagesAsRead(Global.profileId).addOnSuccessListener {
                            this@MessageAdapter.currentList!!.dataSource.invalidate()
                        }

                        true
                    }
                    else ->
                    {
                        false
                    }
                }
            }
            
            // The menu must be inflated before show; the click listener can be set before or
            // after.
            menuInflater.inflate(R.menu.menu_message, menu.menu)
            
            menu.show()
        }

        private fun getData(data: String): List<JSONKeyValue>
        {
            // The anonymous TypeToken subclass keeps the generic element type at runtime. Without
            // it Gson would build plain maps instead of JSONKeyValue items. Text that is not such a
            // list (a "[" does not prove it is) gives an empty list.
            val listType = object: TypeToken<ArrayList<JSONKeyValue>>(){}.type

            // JsonSyntaxException is a subclass of JsonParseException, so malformed text is caught
            // here too and yields an empty list.
            return try { Gson().fromJson(data, listType) } catch (e: JsonParseException) { arrayListOf() }
        }

        private fun viewNews(data: List<JSONKeyValue>)
        {
            val goTo = Intent(ctx, NewsActivity::class.java)

            // NEW_TASK allows starting from any context, and REORDER_TO_FRONT brings an existing
            // instance forward instead of stacking a new one. The "news" extra is null when the
            // key is absent.
            goTo.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

            goTo.putExtra("news", getValue(data, "news"))

            ctx.startActivity(goTo)
        }

        private fun viewSecurity(data: List<JSONKeyValue>)
        {
            val goTo = Intent(ctx, SecurityDetailActivity::class.java)

            goTo.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            // "newVisit" wins when present; otherwise "securityId" is used. Data holding only
            // securityId "abc" sends "abc", and data with neither key sends null.
            goTo.putExtra("securityId", getValue(data, "newVisit") ?: getValue(data, "securityId"))
            goTo.putExtra("notif", true)

            ctx.startActivity(goTo)
        }

        // Builds a view-only event intent first, then starts it only after the condo document
        // loads; if the document is missing or the read fails, the reservations list opens
        // instead.
        private fun viewReservation(data: List<JSONKeyValue>)
        {
            val goTo = Intent(ctx, EditEventActivity::class.java)

            goTo.putExtra("realEstateId", getValue(data, "realEstate"))
            goTo.putExtra("commonSpaceId", getValue(data, "commonSpace"))
            goTo.putExtra("itemId", getValue(data, "item"))
            goTo.putExtra("owner", Global.profileId)
            goTo.putExtra("viewOnly", true)

            try
            {
                // A null profileId or a missing "condo" key throws here; the catch below only logs
                // it, so the tap opens nothing. The path uses literal collection names rather than
                // the GB constants that updateMessageStatus uses.
                val condoRef = FirebaseFirestore.getInstance().collection("profiles").document(Global.profileId!!).collection("Condos").document(getValue(data, "condo")!!)

                condoRef.get().addOnSuccessListener {
                    // toObject returns null when the document does not exist, which takes the
                    // fallback branch.
                    val condo = it.toObject(Condo::class.java)

                    if(condo != null)
                    {
                        goTo.putExtra("condo", condo)

                        ctx.startActivity(goTo)
                    }
                    else
                    {
                        val goToList = Intent(ctx, ReservationsActivity::class.java)

                        // Both fallbacks use the same flags so an existing ReservationsActivity is
                        // brought forward.
                        goToList.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                        ctx.startActivity(goToList)
                    }
                }.addOnFailureListener {
                    val goToList = Intent(ctx, ReservationsActivity::class.java)

                    goToList.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                    ctx.startActivity(goToList)
                }
            }
            catch(e: Exception)
            {
                Log.i("ReservacionesError:", e.localizedMessage)
            }
        }

        private fun viewIncident(data: List<JSONKeyValue>)
        {
            val goTo = Intent(ctx, IncidentsActivity::class.java)

            // The incident id travels under the extra "incident" here but under "incidentId" for
            // comments.
            goTo.putExtra("incident", getValue(data, "incident"))

            ctx.startActivity(goTo)
        }

        private fun viewNotification(model: Message)
        {
            val i = Intent(ctx, NotificationActivity::class.java)

            // Reads the title, text and sender straight from the model; only the "noti_id" extra
            // comes from the parsed pairs, taken from the holder's data property.
            i.putExtra("mTitle", model.reference)
            i.putExtra("mMessage", model.message)
            i.putExtra("mFrom", model.from)
            i.putExtra("id",getValue(data, "noti_id") )

            ctx.startActivity(i)
        }

        private fun viewAccauntRequest(data: List<JSONKeyValue>)
        {
            val i = Intent(ctx, ServiceRequestListActivity::class.java)

            i.putExtra("requestId", getValue(data, "accountStates"))
            // Same list screen as viewProofUpToDate, told apart only by the type value (1 here, 3
            // there) and the data key used for requestId.
            i.putExtra("type",1)

            ctx.startActivity(i)
        }

        private fun viewProofUpToDate(data: List<JSONKeyValue>)
        {
            val i = Intent(ctx, ServiceRequestListActivity::class.java)

            i.putExtra("requestId", getValue(data, "proofUpToDate"))
            i.putExtra("type",3)

            ctx.startActivity(i)
        }

        private fun viewComment(data: List<JSONKeyValue>)
        {
            val i = Intent(ctx, CommentActivity::class.java)

            // Comment messages carry the incident id under the same "incident" key that
            // viewIncident reads.
            i.putExtra("incidentId", getValue(data, "incident"))

            ctx.startActivity(i)
        }
        
        private fun viewAccount(data: List<JSONKeyValue>)
        {
            // Opens the accounts screen with no extras, so the parsed pairs play no part.
            val i = Intent(ctx, AccountsActivity::class.java)
            
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            
            ctx.startActivity(i)
        }
        
        private fun viewToPay(data: List<JSONKeyValue>)
        {
            // Opens the payments screen with no extras, as viewAccount does.
            val i = Intent(ctx, ToPayActivity::class.java)
            
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            
            ctx.startActivity(i)
        }

        // Linear scan where the first matching key wins and later duplicates are ignored. For
        // pairs (a,1),(a,2) and key "a" the result is "1"; an empty list or an absent key gives
        // null.
        private fun getValue(data: List<JSONKeyValue>, key: String): String?
        {
            var rValue: JSONKeyValue? = null

            for(i in data)
            {
                if(i.key == key)
                {
                    rValue = i
                    break
                }
            }

            return rValue?.value
        }

        // Writes only the status field of the message document under the current profile; a null
        // profileId throws. Success whitens the row whatever status was written, and failure shows
        // the error text to the user. The paged list is not reloaded.
        fun updateMessageStatus(messageId: String, status: String)
        {
            FirebaseFirestore.getInstance()
                .collection(GB.getIns().PROFILE_COLLECTION)
                .document(Global.profileId!!)
                .collection(GB.getIns().PROFILE_MESSAGE_COLLECTION)
                .document(messageId)
                .update("status", status)
                .addOnSuccessListener {
                    view.setBackgroundColor(ctx.resources.getColor(R.color.colorWhite))
                }
                .addOnFailureListener {
                    AppHelper.notifyUser(ctx, it.message)
                }
        }
    }
}
