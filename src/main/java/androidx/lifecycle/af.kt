/*
 * Gives each ViewModel one coroutine scope, kept under a fixed tag key and created on first use
 * with a supervisor job on the immediate main dispatcher.
 */
@file:JvmName("af")

package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

val ViewModel.viewModelScope: CoroutineScope
    get() {
        val scope: CoroutineScope? = getTag("androidx.lifecycle.ViewModelCoroutineScope.JOB_KEY")
        if (scope != null) {
            return scope
        }
        return setTagIfAbsent<CoroutineScope>(
            "androidx.lifecycle.ViewModelCoroutineScope.JOB_KEY",
            c_2(SupervisorJob(null) + Dispatchers.Main.immediate)
        )
    }
