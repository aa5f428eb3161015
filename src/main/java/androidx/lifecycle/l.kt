/*
 * Abstract coroutine scope type; lifecycleScope returns its scopes declared as this type.
 */
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope

abstract class l : CoroutineScope {
}
