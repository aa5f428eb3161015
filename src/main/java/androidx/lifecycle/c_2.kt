/*
 * Closeable coroutine scope over a given context; close cancels that context's job and with it
 * every coroutine launched in the scope.
 */
package androidx.lifecycle

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class c_2(context: CoroutineContext) : Closeable, CoroutineScope {
    override val coroutineContext: CoroutineContext

    init {
        this.coroutineContext = context
    }

    override fun close() {
        coroutineContext.cancel(null)
    }
}
