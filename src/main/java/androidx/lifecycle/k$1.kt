package androidx.lifecycle

import kotlinx.coroutines.Job

internal class `k$1`(private val job: Job) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // every path of this observer ends by failing with a NullPointerException
        if (source.lifecycle.currentState === Lifecycle.State.DESTROYED) {
            // On DESTROYED the job is cancelled before the throw, so it ends even though the call
            // fails.
            this.job.cancel(null)
            throw NullPointerException()
        }
        source.lifecycle.currentState
        throw NullPointerException()
    }
}
