// Stand-in for an anonymous class inside kotlinx-coroutines that no compiler can name from the
// served jar (the okio outline refers to it by its binary name). It caches, per exception type, a
// function that copies an exception of that type with the original as its cause, or gives null
// when the type has no usable constructor.
package kotlinx.coroutines.internal

class `ClassValueCtorCache$cache$1` : ClassValue<(Throwable) -> Throwable?>() {
    override fun computeValue(type: Class<*>): (Throwable) -> Throwable? {
        // Unlike kotlinx-coroutines, (String) and no-argument constructors are never tried here.
        val withMessage = runCatching { type.getConstructor(String::class.java, Throwable::class.java) }.getOrNull()
        val withCause = runCatching { type.getConstructor(Throwable::class.java) }.getOrNull()
        return { cause ->
            runCatching {
                when {
                    withMessage != null -> withMessage.newInstance(cause.message, cause)
                    withCause != null -> withCause.newInstance(cause)
                    else -> null
                } as Throwable?
            }.getOrNull()
        }
    }
}
