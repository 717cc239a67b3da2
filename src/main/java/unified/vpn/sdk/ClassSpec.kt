package unified.vpn.sdk

/**
 * Names a class by its full name.
 */
data class ClassSpec(val type: String)
