/*
 * Holds one answer text with its vote count, which starts at zero.
 */
package imox.condo.app.entity

class AnswerList {
    var respuesta: String=""
    var votos: Int = 0
}
