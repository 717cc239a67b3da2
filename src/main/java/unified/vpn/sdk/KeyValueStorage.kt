/*
 * Another name for SharedPreferences, the store the config source reads and writes.
 */
package unified.vpn.sdk

import android.content.SharedPreferences

typealias KeyValueStorage = SharedPreferences
