/*
 * Gives each Lifecycle one shared coroutine scope, cached in its reference a. The loop returns a
 * cached scope if there is one, else builds a candidate and publishes it by compare-and-set; a
 * thread that loses the race loops again and returns the winner's scope.
 */
@file:JvmName("q")

package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

val LifecycleOwner.lifecycleScope: l
    get() {
        val lifecycle = this.lifecycle
        var newScope: LifecycleCoroutineScopeImpl
        do {
            val existing = lifecycle.a.get() as LifecycleCoroutineScopeImpl?
            if (existing != null) {
                return existing
            }

            newScope = LifecycleCoroutineScopeImpl(lifecycle, SupervisorJob(null) + Dispatchers.Main.immediate)
        } while (!lifecycle.a.compareAndSet(null, newScope))

        // starts the new scope's own startup coroutine on the main dispatcher
        newScope.launch(
            Dispatchers.Main.immediate,
            block = LifecycleCoroutineScopeImpl.a(newScope, null) as suspend CoroutineScope.() -> Unit
        )
        return newScope
    }
