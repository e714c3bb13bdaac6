/*
 * Binds paged Firestore news documents to RecyclerView rows. Each row shows the estate, date and
 * HTML description, then either an image or a PDF button, and a vote section when the item has
 * one. FirestorePagingAdapter delivers the pages. After each load, onLoadingStateChanged
 * prefetches pictures with Picasso, and when paging finishes or fails it calls back into
 * NewsActivity, so the Context passed in must be that activity. Each NewsViewHolder builds a
 * nested AnswerAdapter for the questionnaire. Casting a vote runs a Firestore transaction and then
 * invalidates the paged data source so the rows reload with the new counts.
 */
package imox.condo.app.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.text.Html
import android.text.Layout
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import imox.condo.app.R
import imox.condo.app.entity.News
import imox.condo.app.entity.PostImage
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.other.WebViewActivity
import imox.condo.app.util.ProportionalImageView

import java.util.Date

import syntepro.util.PDFTools

/**
 * The lint suppression covers the string concatenation passed to setText for the vote end date;
 * ctx is cast to NewsActivity in several places, so any other Context throws ClassCastException.
 */
@SuppressLint("SetTextI18n")
class NewsAdapter(options: FirestorePagingOptions<News>, val ctx: Context) :
    FirestorePagingAdapter<News, NewsAdapter.NewsViewHolder>(options) {

    /**
     * Position where the LOADED branch starts prefetching; starting at 0, every item loaded so far
     * is walked.
     */
    private var lastIndex: Int = 0
    private var itemRemoved = false

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_news, parent, false)
        return NewsViewHolder(v, ctx)
    }

    /**
     * The paging adapter has already converted the snapshot to News before this call.
     */
    override fun onBindViewHolder(holder: NewsViewHolder, position: Int, model: News) {
        holder.bind(model)
    }

    override fun onLoadingStateChanged(state: LoadingState) {
        when (state) {
            // Nothing is done while a page is being fetched.
            LoadingState.LOADING_INITIAL, LoadingState.LOADING_MORE -> {
            }
            LoadingState.LOADED -> {

                // prefetch the first picture of each loaded news item
                try{
                    // itemCount covers all pages loaded so far, not only the newest page.
                    val size = itemCount
                    var i: Int = lastIndex
                    while (i < size) {
                        // The raw snapshot is read back and parsed again here, since only the
                        // position is known in this callback.
                        val snapshot = getItem(i) as DocumentSnapshot
                        val news: News? = snapshot.toObject(News::class.java)
                        // A null document body throws here. The catch then ends prefetching for
                        // the rest of the items. News without pictures are skipped.
                        if (!news!!.pictures.isNullOrEmpty()) {
                            if (!TextUtils.isEmpty(news.pictures?.get(0)?.url)) {
                                // fetch downloads into Picasso's cache without showing the image
                                // anywhere.
                                Picasso.get().load(news.pictures?.get(0)?.url).fetch()
                            }
                        }
                      i++
                    }
                }catch (e:Exception){
                    Log.i("NEWS ERROR:",e.localizedMessage)

                }


            }
            // FINISHED means no further pages exist; for example, with zero items the empty layout
            // is shown.
            LoadingState.FINISHED -> {

                (ctx as NewsActivity).stopRefreshing()

                // After the cast above, ctx is smart-cast to NewsActivity, so showEmptyLayout
                // resolves without a second cast.
                if (itemCount > 0) {
                    ctx.showEmptyLayout(false)
                } else {
                    ctx.showEmptyLayout(true)
                }

            }
            // Only the refresh indicator is stopped here; the message is shown by onError.
            LoadingState.ERROR -> {
                (ctx as NewsActivity).stopRefreshing()
            }
        }
    }

    /**
     * A failed page load is shown; pulling to refresh loads it again.
     */
    override fun onError(e: Exception) {
        AppHelper.notifyUser(ctx, e.localizedMessage)
    }


    /**
     * Views are looked up once when the holder is created and reused on every bind. Member
     * functions use the adapter's ctx property, because the plain constructor parameter is visible
     * only in initializers.
     */
    inner class NewsViewHolder internal constructor(val view: View, ctx: Context) :
        RecyclerView.ViewHolder(view) {
        val imageId: ImageView = view.findViewById(R.id.imageRealEstateId)
        val realEstateId: TextView = view.findViewById(R.id.realEstateId)
        val dateId: TextView = view.findViewById(R.id.dateId)
        val descriptionId: TextView = view.findViewById(R.id.descriptionId)
        val titleId: TextView = view.findViewById(R.id.titleId)
        val pictureId: ProportionalImageView = view.findViewById(R.id.imageId)

        val voteLayout: LinearLayout = view.findViewById(R.id.vote_layout_id)
        val question: TextView = view.findViewById(R.id.questionId)
        val answers: RecyclerView = view.findViewById(R.id.answersId)
        val endDateVote: TextView = view.findViewById(R.id.end_date_vote_id)
        val btnVote: Button = view.findViewById(R.id.btn_Vote)
        val btnPDF: Button = view.findViewById(R.id.btn_pdf)
        val voted: TextView = view.findViewById(R.id.votedId)
        /**
         * Assigned only in setCuestionario; the vote button's listener reads it when clicked.
         */
        lateinit var answerAdapter: AnswerAdapter

        fun bind(model: News) {
            AppHelper.setRoundedImage(imageId, ctx, model.real_estate_thumbnail)
            realEstateId.text = model.real_estate_name
            dateId.text = model.issue_date.toString()
            titleId.text = model.title

            // The web description wins unless it is null or blank.
            val desc = if (!model.description_web.isNullOrBlank()) model.description_web
            else model.description

            // The justify class name inside the HTML switches on inter-word justification, which
            // exists only from API 26.
            if (desc?.contains("ql-align-justify") == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                descriptionId.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
            }
            descriptionId.text = Html.fromHtml(desc)

            // Holders are recycled, so the vote layout is hidden first; otherwise a row without a
            // vote could keep the layout from an earlier item.
            voteLayout.visibility = View.GONE
            if (model.votacion) {
                voteLayout.visibility = View.VISIBLE
                setCuestionario(model)
            }

            setImage(model.pictures, model.id)
        }


        private fun setCuestionario(model: News) {
            // Only the first questionnaire entry is used for the question, the deadline and the
            // answers.
            val preg = model.cuestionario?.get(0)?.pregunta
            question.text = preg
            // The remaining time is computed between now and the entry's deadline, then appended
            // to the vote_date label.
            val date = AppHelper.dateDiffVote(
                ctx,
                Date(), model.cuestionario?.get(0)?.vencimiento
            )
            endDateVote.text = ctx.getString(R.string.vote_date) + date
            // Stays true only when this profile has already voted, in which case the answer list
            // shows results.
            var showResults = true

            answers.setHasFixedSize(true)
            answers.setItemViewCacheSize(20)
            answers.isDrawingCacheEnabled = true
            answers.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
            val layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
            answers.layoutManager = layoutManager
            answers.itemAnimator = DefaultItemAnimator()

            // True when the current profile id is in the questionnaire's profiles list. A null
            // list makes this null, and the following !! throws.
            val alreadyVoted = model.cuestionario?.get(0)?.profiles?.contains(Global.profileId!!)
            var totalVotes = 0
            if (alreadyVoted!!) {
                voted.visibility = View.VISIBLE
                btnVote.visibility = View.GONE
                // Adds up the votes of all answers and skips null counts; for example, counts 3,
                // null and 2 give 5.
                model.cuestionario?.get(0)?.respuesta!!.forEach {
                    it.votos?.let {voto->
                        totalVotes += voto
                    }
                }
            } else {
                voted.visibility = View.GONE
                btnVote.visibility = View.VISIBLE
                btnVote.setOnClickListener {
                    // The selected answer index comes from the nested adapter; a negative value
                    // means nothing is selected.
                    val respuesta = answerAdapter.respuesta
                    if (respuesta >= 0) {
                        // saves the updated questionnaire to Firestore
                        val db = FirebaseFirestore.getInstance()
                        // The path is RealEstates/{estate}/News/{id}. The id comes from the paged
                        // list at the holder's current position, not from the bound model.
                        val ref = db.collection("RealEstates").document((ctx as NewsActivity).getRealEstate())
                            .collection("News")
                            .document(currentList?.get(adapterPosition)?.id!!)
                        // The vote is added to the stored questionnaire inside a transaction and
                        // only that field is written, so votes cast meanwhile by others are kept.
                        db.runTransaction<Void> { t ->
                            val cuestionario = t.get(ref).toObject(News::class.java)?.cuestionario
                            // The increment happens only when the stored count is non-null; for
                            // example, 4 becomes 5 and the profile id is appended. With a null
                            // count, the questionnaire is still written back unchanged.
                            cuestionario?.get(0)?.respuesta?.get(respuesta)?.votos
                                ?.plus(1)?.also { vote ->
                                    cuestionario?.get(0)?.respuesta?.get(respuesta)?.votos =
                                        vote
                                    cuestionario?.get(0)?.profiles?.add(Global.profileId!!)
                                }
                            t.update(ref, "cuestionario", cuestionario)
                            // The transaction is typed Void, so the block returns null.
                            null
                        }
                            .addOnSuccessListener {
                                // Invalidating makes the paging adapter reload the query, so this
                                // row rebinds in its voted state.
                                currentList?.dataSource?.invalidate()
                            }
                            .addOnFailureListener { e ->
                                AppHelper.notifyUser(ctx, e.localizedMessage)
                            }

                    } else {
                        // A modal dialog asks the user to pick an answer before voting.
                        AlertDialog.Builder(ctx)
                            .setMessage(R.string.select_answer)
                            .setTitle(R.string.nodata_found)
                            .setCancelable(false)
                            .setIcon(R.drawable.ic_error_red)
                            .setNeutralButton(R.string.close_label) { _: DialogInterface?, _: Int -> }
                            .show()
                    }
                }
                // Results stay hidden until the profile has voted.
                showResults = false
            }

            // The adapter is created after the listener is set, which works because the listener
            // reads answerAdapter only at click time.
            answerAdapter = AnswerAdapter(
                model.cuestionario?.get(0)?.respuesta!!,
                ctx, showResults, totalVotes
            )
            answers.adapter = answerAdapter

        }

        private fun openImage(url: String) {
            val intent = Intent(ctx, WebViewActivity::class.java)
            // NEW_TASK allows the start from a general Context, and REORDER_TO_FRONT brings an
            // existing WebViewActivity forward instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("url", url)
            intent.putExtra("title", ctx.getString(R.string.news_activity_title))
            ctx.startActivity(intent)
        }

        private fun setImage(newsImage: List<PostImage>?, idNews: String) {
            // The progress bar is looked up on each bind instead of being cached in a field.
            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
            // Hidden first, because a recycled row may still show the button from a previous item.
            btnPDF.visibility = View.GONE
            if (!newsImage.isNullOrEmpty() &&
                !TextUtils.isEmpty(newsImage[0].url)
            ) {
                // When the first entry's type equals 2, it is opened as a PDF through a button and
                // no image is loaded.
                if (newsImage[0].type == 2) {
                    pictureId.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    btnPDF.visibility = View.VISIBLE
                    btnPDF.setOnClickListener {
                        PDFTools.showPDFUrl(ctx, newsImage[0].url, idNews)
                    }

                } else {
                    pictureId.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    pictureId.setOnClickListener { openImage(newsImage[0].url) }
                    // NO_CACHE makes Picasso skip its cache lookup and download again. The spinner
                    // is hidden only when loading succeeds.
                    Picasso.get()
                        .load(newsImage[0].url)
                        .noFade()
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(pictureId, object : Callback {
                            override fun onSuccess() {
                                progressBar.visibility = View.GONE
                            }

                            override fun onError(e: Exception) {}
                        })
                }
            } else {
                // With no entries or an empty first url, both the image and the spinner are
                // hidden.
                pictureId.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
        }

    }
}
