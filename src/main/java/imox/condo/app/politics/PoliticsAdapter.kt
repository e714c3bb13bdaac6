/*
 * Binds paged Firestore documents to rows that show a name and a description, and opens a
 * document's url as a PDF when its row is tapped. Loading-state callbacks drive the hosting
 * screen. The adapter's ctx must be an AccountsActivity or a PoliticsActivity, whose
 * stopRefreshing and showEmptyLayout it calls, and also a BaseActivity for the no-internet dialog.
 */
package imox.condo.app.politics

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.accounts.AccountsActivity
import imox.condo.app.entity.Document
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn

import syntepro.util.PDFTools

class PoliticsAdapter(options: FirestorePagingOptions<Document>,val ctx: Context)
    :   FirestorePagingAdapter<Document, PoliticsAdapter.ViewHolder>(options) {
    private var lastIndex = 0
    private var itemRemoved = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoliticsAdapter.ViewHolder {
        // The holder receives the adapter's ctx, which the row click passes on to the PDF viewer.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_politics, parent, false), ctx)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, model: Document) {
        holder.bind(model)
    }

    /**
     * Every loaded page, an error and FINISHED stop the refresh spinner, whether or not the device
     * is online. Loaded rows hide the empty state at once; FINISHED, which comes only after the
     * last page, also shows it.
     */
    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            LoadingState.LOADED, LoadingState.ERROR -> {
                // Either the is check's smart cast or the explicit cast lets the same calls reach
                // either screen; any other context type fails the cast.
                if (ctx is AccountsActivity) {
                    ctx.stopRefreshing()
                    // itemCount counts the rows loaded so far, so the first page with rows hides
                    // the empty layout before the last page arrives.
                    if (itemCount > 0) ctx.showEmptyLayout(false)
                } else {
                    (ctx as PoliticsActivity).stopRefreshing()
                    if (itemCount > 0) ctx.showEmptyLayout(false)
                }
            }
            LoadingState.FINISHED -> {
                if (ctx is AccountsActivity) {
                    ctx.stopRefreshing()
                } else {
                    (ctx as PoliticsActivity).stopRefreshing()
                }
                // When the device is offline at the end of loading, the no-internet dialog
                // replaces the empty-state update, and the empty layout keeps its previous
                // visibility.
                if (!Fn.isInternetAvailable(ctx)) {
                    (ctx as BaseActivity).showNoInternetDialog()
                } else {
                    // For example, a real estate with no documents finishes with itemCount 0, and
                    // the empty layout is shown.
                    if (itemCount > 0) {
                        if (ctx is AccountsActivity) {
                            ctx.showEmptyLayout(false)
                        } else {
                            (ctx as PoliticsActivity).showEmptyLayout(false)
                        }
                    } else {
                        if (ctx is AccountsActivity) {
                            ctx.showEmptyLayout(true)
                        } else {
                            (ctx as PoliticsActivity).showEmptyLayout(true)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * A failed page load is shown; pulling to refresh loads it again.
     */
    override fun onError(e: Exception) {
        AppHelper.notifyUser(ctx, e.localizedMessage)
    }

    /**
     * The ctx parameter shadows the adapter's ctx; both are the same object, because
     * onCreateViewHolder passes the adapter's ctx.
     */
    inner class ViewHolder(val view: View, ctx: Context) : RecyclerView.ViewHolder(view) {
        val nameId: TextView = view.findViewById(R.id.titleId)
        val descriptionId: TextView = view.findViewById(R.id.descriptionId)
        val rowId: LinearLayout = view.findViewById(R.id.rowId)

        fun bind(model: Document) {
            nameId.text = model.name
            descriptionId.text = model.description
            // A new listener is set on every bind, so a recycled row opens the document it
            // currently shows.
            rowId.setOnClickListener {
                downloadFile(ctx, model.url!!, model.name)
            }
        }

        private fun downloadFile(ctx: Context, url: String, fileName: String) {
            PDFTools.showPDFUrl(ctx, url, fileName)
        }
    }
}
