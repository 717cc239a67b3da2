package unified.vpn.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Shared registry: the caller registers a factory for each type, the SDK asks for them.
 */
class DepsLocator private constructor() {
    private val factories = ConcurrentHashMap<Class<*>, (Map<String, Any>) -> Any>()

    fun <T : Any> register(type: Class<T>, factory: (Map<String, Any>) -> T) {
        // A later registration for the same type replaces the earlier one. Each test instance
        // registers again.
        factories[type] = factory
    }

    /** Null when nothing is registered for the type. */
    fun <T : Any> optional(type: Class<T>, params: Map<String, Any> = emptyMap()): T? =
        factories[type]?.invoke(params)?.let(type::cast)

    fun <T : Any> provide(type: Class<T>): T =
        optional(type) ?: throw IllegalStateException("Nothing registered for ${type.name}")

    companion object {
        private val INSTANCE = DepsLocator()

        @JvmStatic
        fun instance() = INSTANCE
    }
}
