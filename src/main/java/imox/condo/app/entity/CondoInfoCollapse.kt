package imox.condo.app.entity

/**
 * One row of the condo edit list: a section header (type 0) or an item of that section.
 */
class CondoInfoCollapse {
    var header: String = ""
    var type: Int = 0
    /**
     * 0 emergency, 1 personal service, 2 pets, 3 residents, 4 vehicles.
     */
    var typeCondoInfo: Int = 0
    /**
     * Residents, Car, ContactEmergency or Name; null for the "add" row.
     */
    var obj: Any? = null
    /**
     * Index within the section.
     */
    var position: Int = 0
    /**
     * Starts empty rather than null, so items can be added directly.
     */
    var objList: MutableList<Any?> = ArrayList()
}
