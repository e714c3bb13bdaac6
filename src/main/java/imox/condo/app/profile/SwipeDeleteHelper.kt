/*
 * Supplies the delete action revealed by swiping a row in a profile list. It fills the
 * underlay-button list for the SwipeHelper base with one button. The button's label and colour
 * come from resources, and its click passes the row position to ProfileActivity.deleteRecord.
 */
package imox.condo.app.profile

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import imox.condo.app.R

import syntepro.util.SwipeHelper

class SwipeDeleteHelper constructor(private val activity: ProfileActivity, view: RecyclerView) : SwipeHelper(activity,view) {
    override fun instantiateUnderlayButton(
        viewHolder: RecyclerView.ViewHolder,
        underlayButtons: MutableList<UnderlayButton>
    ) {
        val deleteText: String = activity.resources.getString(R.string.delete_label)
        val color: Int = ContextCompat.getColor(activity,R.color.swipe_delete_color)

        val listener =object: UnderlayButtonClickListener {
            override fun onClick(pos: Int) {
                // The activity performs the removal; this helper only forwards the position.
                activity.deleteRecord(pos)
            }
        }

        underlayButtons.add(UnderlayButton(deleteText,color,listener))
    }

}
