/*
 * Lists poll answers as rows with a radio button and a progress bar. Before the user has voted,
 * tapping a row stores its position in respuesta and rebinds every row, so only that row shows
 * checked. After voting, taps do nothing new and each bar shows the answer's votos against the
 * total votes.
 */
package imox.condo.app.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView

import imox.condo.app.R
import imox.condo.app.entity.AnswerList

class AnswerAdapter(
    val options: List<AnswerList>,
    val ctx: Context,
    val voted: Boolean,
    val votes: Int): RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder>() {

    /**
     * -1 means no answer picked yet, so no radio button starts checked.
     */
    var respuesta: Int = -1

    inner class AnswerViewHolder(val view: View,
                                 ctx: Context,
    ): RecyclerView.ViewHolder(view) {
        private val answer: TextView = view.findViewById(R.id.answersLbl)
        private val selected: AppCompatRadioButton = view.findViewById(R.id.answerSelected)
        val progressBar: ProgressBar = view.findViewById(R.id.voteIndicaterBar)

        fun bind(model: AnswerList) {
            answer.text = model.respuesta

            // Compared with the holder's current position, so recycled views show the right state.
            selected.isChecked = respuesta == adapterPosition

            if (voted) {
                // Max first, otherwise the progress gets clamped to the previous max
                progressBar.max = votes
                // For example votes 40 and votos 10 fill a quarter of the bar.
                progressBar.progress = model.votos
            } else {
                // Resets bars that a recycled view may still show.
                progressBar.progress = 0
                progressBar.max = 100

                view.setOnClickListener {
                    respuesta = adapterPosition
                    // A full refresh is needed so the row checked before is unchecked too.
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        return AnswerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_vote, parent, false), ctx)
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        holder.bind(options[position])
    }

    override fun getItemCount(): Int {
        return options.size
    }
}
