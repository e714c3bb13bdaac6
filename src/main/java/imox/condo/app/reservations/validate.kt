package imox.condo.app.reservations

import android.widget.TextView

/**
 * A time computed from a common space's usage limit: the hour and minute to set on field, and for
 * an end time chosen by the user, the limit itself (hMax:mMax).
 */
class validate {
    var h: Int = 0
    var m: Int = 0
    var amPm: String = ""
    var field: TextView? = null
    var start: Boolean = false
    var hMax: Int = 0
    var mMax: Int = 0
}
