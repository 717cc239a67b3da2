/*
 * Start arguments for a VPN session that parcel themselves field by field, with the app policy as
 * a nested parcelable and the extras as a Bundle. The Builder fills in blanks, a policy for all
 * apps and an empty Bundle, and always builds with kill switch and captive-portal bypass off. Only
 * the constructor can set those two flags.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class VpnStartArguments(
    val virtualLocation: String,
    val reason: String,
    val appPolicy: AppPolicy,
    val extra: Bundle,
    val killSwitch: Boolean,
    val bypassCaptivePortal: Boolean
) : Parcelable {
    // SwitchableCredentialsSource.loadStartParams reads these back in this order.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(virtualLocation)
        dest.writeString(reason)
        dest.writeParcelable(appPolicy, flags)
        dest.writeBundle(extra)
        // Each boolean goes into the parcel as an int: 1 for true, 0 for false.
        dest.writeInt(if (killSwitch) 1 else 0)
        dest.writeInt(if (bypassCaptivePortal) 1 else 0)
    }

    override fun describeContents() = 0

    class Builder {
        private var virtualLocation = ""
        private var reason = ""
        private var appPolicy = AppPolicy.forAll()
        private var extra = Bundle()

        fun setVirtualLocation(virtualLocation: String) = apply { this.virtualLocation = virtualLocation }
        fun setReason(reason: String) = apply { this.reason = reason }
        fun setAppPolicy(appPolicy: AppPolicy) = apply { this.appPolicy = appPolicy }
        fun setExtra(extra: Bundle) = apply { this.extra = extra }
        fun build() = VpnStartArguments(virtualLocation, reason, appPolicy, extra, false, false)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
