@file:JvmName("ExceptionsKt")

package kotlin

import java.lang.reflect.Method
import java.util.Objects
import kotlin.internal.PlatformImplementations
import kotlin.internal.PlatformImplementationsKt

public fun Throwable.addSuppressed(exception: Throwable) {
    if (this !== exception) {
        Objects.requireNonNull(PlatformImplementationsKt.IMPLEMENTATIONS)
        // Invoked reflectively; skipped when the platform has no Throwable.addSuppressed
        val addSuppressed: Method? = PlatformImplementations.ReflectThrowable.addSuppressed
        addSuppressed?.invoke(this, exception)
    }
}
