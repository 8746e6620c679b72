/*
 * A shared RxJava error consumer that only prints the throwable's stack trace.
 */
package fr.torrolix

import io.reactivex.functions.Consumer

internal object PrintStackTraceConsumer : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
