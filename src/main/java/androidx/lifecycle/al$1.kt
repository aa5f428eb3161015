/*
 * One-shot observer that resumes a suspended caller once its lifecycle emits the event leading up
 * to the target state, passing block's value or thrown exception; on ON_DESTROY it resumes with
 * LifecycleDestroyedException instead.
 */
package androidx.lifecycle

import kotlinx.coroutines.CancellableContinuation

class `al$1`(
    private val cont: CancellableContinuation<Any?>,
    private val lifecycle: Lifecycle,
    private val state: Lifecycle.State,
    private val block: () -> Any?
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.upTo(this.state)) {
            this.lifecycle.removeObserver(this)
            this.cont.resumeWith(runCatching(this.block))
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            this.lifecycle.removeObserver(this)
            this.cont.resumeWith(Result.failure(LifecycleDestroyedException()))
        }

    }
}
