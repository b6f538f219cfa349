// Stand-in for Flutter's engine (its method channels): no registry here serves Flutter. Calls pass as plain
// objects, not as encoded messages, and BinaryMessenger is also the end that the Dart side holds.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /**
     * Takes no null, unlike Flutter's, where null removes the handler.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /** A call towards Dart: dropped when nobody listens there, as Flutter drops it. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListener?.invoke(name, MethodCall(method, arguments))
    }
}

/**
 * Flutter's BinaryMessenger is an interface whose send takes a ByteBuffer; here it is a class that
 * routes by channel name and replies synchronously.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener: it gets each call that the activity invokes, in order. */
    var dartListener: ((channel: String, call: MethodCall) -> Unit)? = null

    /** Sends a call from the Dart side; a channel without a handler answers not-implemented. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }
}

/** What the Dart side gets back from one call: a value, an error with its code and message, or not-implemented. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() {
        notImplemented = true
    }

    override fun toString() = when {
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "$value"
    }
}
