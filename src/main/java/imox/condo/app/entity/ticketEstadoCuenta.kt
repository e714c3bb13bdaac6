package imox.condo.app.entity

/**
 * An account statement (EST) or certificate (CON) request. file_url is the PDF the administration
 * attaches.
 */
class ticketEstadoCuenta : ticketCore() {
    var month: Int = 0
    var year: Int = 0
    var file_url: String? = null
}
