/*
 * Groups ToPay entries under a header, with an optional single entry and two type codes.
 */
package imox.condo.app.entity

class ToPayCollapse {
    var toPay: ToPay? = null
    var type: Int = 0
    var typeToPay: Int = 0
    var header: String = ""
    var toPayList: MutableList<ToPay> = ArrayList()

}
