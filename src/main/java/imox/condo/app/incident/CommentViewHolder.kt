/*
 * Binds one row of an incident's comment list: the comment text, the author's avatar and name (or
 * the app logo), the time since posting, and an optional attached picture loaded through Picasso.
 * Each setter looks up its own views in the row layout, so a caller fills a row by calling only
 * the setters it needs, in any order. The comment id from setId and the incident id given at
 * construction together address the Firestore document that deleteComment removes.
 */
package imox.condo.app.incident

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import imox.condo.app.R
import imox.condo.app.helper.AppHelper
import java.util.Date

class CommentViewHolder(private val mView: View, private val mContext: Context, private val incidentId: String, private val mActivity: Activity) : RecyclerView.ViewHolder(mView) {
    /**
     * Must be set through setId before deleteComment runs, because deleteComment asserts it is
     * non-null when building the document path.
     */
    private var commentId: String? = null
    private var imageBucket: String? = null

    fun setId(commentId: String) {
        this.commentId = commentId
    }

    fun setComment(comment: String) {
        val commentText = mView.findViewById<TextView>(R.id.comment_title)
        commentText.text = comment
    }

    fun setUserInfo(userImage: String?, userName: String) {
        val user_image_id = mView.findViewById<ImageView>(R.id.user_image_id)
        val useName = mView.findViewById<TextView>(R.id.user_name_id)
        AppHelper.setRoundedImage(user_image_id, mContext, userImage)
        useName.text = userName
    }

    fun setAppInfo(userName: String) {
        val user_image_id = mView.findViewById<ImageView>(R.id.user_image_id)
        val useName = mView.findViewById<TextView>(R.id.user_name_id)
        user_image_id.setImageResource(R.mipmap.logo)
        useName.text = userName
    }

    /**
     * The elapsed text is computed against the clock at bind time, so it stays fixed while the row
     * remains on screen.
     */
    fun setDateDiff(fromDate: Date) {
        val timeId = mView.findViewById<TextView>(R.id.time_id)
        timeId.text = AppHelper.dateDiff(mContext, fromDate, Date())
    }

    fun setImage(image: String?, imageBucket: String?) {
        this.imageBucket = imageBucket
        val imageView = mView.findViewById<ImageView>(R.id.comment_image)
        // A null or empty URL takes the else branch, which clears all three image sources so a
        // recycled row doesn't keep the previous comment's picture.
        if (image != null && image.length > 0) {
            val progressBar = mView.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
            Picasso.get().load(image).into(imageView, object : Callback {
                override fun onSuccess() {
                    progressBar.visibility = View.GONE
                }

                override fun onError(e: Exception) {}
            })
        } else {
            imageView.setImageResource(0)
            imageView.setImageURI(null)
            imageView.setImageDrawable(null)
        }
    }

    fun setUser(userId: String) {

    }

    /**
     * Path is Incidents/{incidentId}/comments/{commentId}; the parent's total_comments is
     * decremented only after the delete succeeds, using a server-side increment of -1 so
     * concurrent deletes don't overwrite each other's counts.
     */
    private fun deleteComment() {
        FirebaseFirestore.getInstance().collection("Incidents").document(incidentId)
                .collection("comments").document(commentId!!).delete()
                .addOnSuccessListener {
                    val docRef = FirebaseFirestore.getInstance().collection("Incidents").document(incidentId)
                    docRef.update("total_comments", FieldValue.increment(-1)).addOnFailureListener { e -> AppHelper.notifyUser(mContext, e.message!!) }
                }
                .addOnFailureListener { e -> AppHelper.notifyUser(mContext, e.message) }
    }
}
