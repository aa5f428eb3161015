/*
 * Presents a ViewGroup's children as a sequence; each iterator re-reads childCount at every step,
 * so it follows children added or removed during iteration.
 */
@file:JvmName("ae")

package androidx.core.f

import android.view.View
import android.view.ViewGroup

val ViewGroup.children: Sequence<View>
    get() = object: Sequence<View> {
        override fun iterator(): MutableIterator<View> {
            val group = this@children
            return object : MutableIterator<View> {
                private var index = 0

                override fun hasNext(): Boolean = index < group.childCount

                override fun next(): View = group.getChildAt(index++) ?: throw IndexOutOfBoundsException()

                /**
                 * Steps the index back so the child that shifts down into the freed slot is not
                 * skipped.
                 */
                override fun remove() = group.removeViewAt(--index)
            }
        }
    }
