/*
 * Looks up, once when the class loads, the public Throwable.addSuppressed overload that takes a
 * single Throwable. It caches that method in a shared field, which is null when the runtime has no
 * such overload.
 */
package app.suppress

import java.lang.reflect.Method

abstract class ThrowableSuppression {
    companion object
    {
        @JvmField
        val addSuppressedMethod: Method? =
            Throwable::class.java.methods.find { method ->
                method.name == "addSuppressed" &&
                        method.parameterTypes.size == 1 &&
                        method.parameterTypes[0] == Throwable::class.java
            }

        init {
            // Looked up but not stored.
            Throwable::class.java.methods
                .find { method -> method.name == "getSuppressed" }
        }
    }
}
