/*
 * One question with a due date, its answers and a list of profiles.
 */
package imox.condo.app.entity

import java.util.Date

class Questionnaire {
    var pregunta: String=""
    var vencimiento: Date=Date();
    var respuesta: List<AnswerList>? =null
    var profiles: MutableList<String> = ArrayList<String>()
}
