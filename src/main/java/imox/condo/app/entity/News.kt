/*
 * A news post with a title, descriptions, pictures, questionnaire entries and an issue date.
 */
package imox.condo.app.entity

import java.util.Date

class News {
    var id: String =""
    var real_estate_name: String=""
    var real_estate_thumbnail: String=""
    var title: String=""
    var description: String=""
    var description_web: String?=""
    var votacion: Boolean=false
    var cuestionario: List<Questionnaire>?=null
    var pictures: List<PostImage>?=null
    var issue_date: Date=Date();
}
