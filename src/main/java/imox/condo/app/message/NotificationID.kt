/*
 * Each read of id returns the next integer, starting at one.
 */
package imox.condo.app.message

import java.util.concurrent.atomic.AtomicInteger

object NotificationID {
    private val counter = AtomicInteger(0)
    val id: Int
        get() = counter.incrementAndGet()
}
