/*
 * Firestore-mapped comment: Firestore can fill its id and creation time, and commentType tells
 * user comments (1) from admin comments (2).
 */
package imox.condo.app.entity

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.ServerTimestamp

class Comment {


    var commentType: Int = COMMENT_TYPE_USER

    /**
     * When a document is read into this class, Firestore sets Id from that document's id.
     */
    @DocumentId
    var Id: String = ""
    var userId: String?= null
    var userImage: String? = null
    var userName: String? = null
    var comment: String? = null
    var image: String?= null
    var imageBucket: String?= null
    /**
     * A createdOn left null is replaced by the server time when the comment is written.
     */
    @ServerTimestamp
    var createdOn: Timestamp? = null

    /**
     * Firestore needs this no-argument constructor to build instances when reading.
     */
    constructor() {}
    /**
     * Always sets commentType to COMMENT_TYPE_USER, whatever the caller intends.
     */
    constructor(
        userId: String,
        userImage: String,
        userName: String,
        comment: String,
        image: String,
        createdOn: Timestamp,
        imageBucket: String
    ) {
        this.commentType= COMMENT_TYPE_USER
        this.userId = userId
        this.userImage = userImage
        this.userName = userName
        this.comment = comment
        this.image = image
        this.createdOn = createdOn
        this.imageBucket = imageBucket
    }

    companion object{
        const val COMMENT_TYPE_USER =1
        const val COMMENT_TYPE_ADMIN =2
    }
}
