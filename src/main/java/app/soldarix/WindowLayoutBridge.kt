/*
 * Attaches a window layout listener to an extension object entirely through reflection. A dynamic
 * proxy that implements Consumer routes each callback through WindowLayoutCallback, which is given
 * the executor and the consumer. The returned holder keeps the remove method, the extension and
 * the proxy together so the same proxy can be detached later.
 */
package app.soldarix

import android.app.Activity
import app.layout.LayoutConsumer
import app.jalvevio.WindowLayoutCallback
import app.jalvevio.WindowLayoutInfoHolder
import java.lang.reflect.Proxy
import kotlin.jvm.internal.d_2

class WindowLayoutBridge(
    val loader: ClassLoader
) {
    /**
     * Registers a proxied java.util.function.Consumer as window layout listener on [extension]
     * and returns a holder with the matching remove method.
     */
    fun registerLayoutListener(
        extension: Any,
        executor: d_2,
        host: Activity,
        consumer: LayoutConsumer
    ): WindowLayoutInfoHolder {
        val callingClass = extension.javaClass
        val targetAdapter = WindowLayoutCallback(executor, consumer)
        val consumerIface = loader.loadClass("java.util.function.Consumer")
        // The proxy's Consumer calls are dispatched to targetAdapter as its invocation handler.
        val layoutObserver = Proxy.newProxyInstance(loader, arrayOf(consumerIface), targetAdapter)
        // Consumer is loaded through loader so it matches the parameter class the extension
        // declares, since getMethod compares parameter classes exactly.
        val adderMethod = callingClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            loader.loadClass("java.util.function.Consumer"),
        )
        adderMethod.invoke(extension, host, layoutObserver)
        val needsReflection = loader.loadClass("java.util.function.Consumer")
        val methodToRegister = callingClass.getMethod("removeWindowLayoutInfoListener", needsReflection)
        return WindowLayoutInfoHolder(methodToRegister, extension, layoutObserver)
    }
}
