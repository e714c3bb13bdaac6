/*
 * Declares an empty class Const with no members or companion object.
 */
package imox.condo.app.entity

class Const
