package unified.vpn.sdk

/**
 * Checked before every credentials load; throwing stops the load. Made by class name with a
 * no-argument constructor.
 */
interface MiddleConfigPatcher {
    /**
     * A thrown error shows up two causes deep in the load failure.
     */
    fun validate(virtualLocation: String, isNeedUpdateSystem: Boolean)
}
