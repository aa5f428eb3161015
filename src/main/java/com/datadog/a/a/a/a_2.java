/*
 * Declares an interface that adds no members to Closeable, so an implementer needs only close.
 */
package com.datadog.a.a.a;

import java.io.Closeable;

public interface a_2 extends Closeable {
}
