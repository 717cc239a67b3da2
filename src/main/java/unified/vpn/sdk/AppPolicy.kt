/*
 * An app policy code with its list of app entries, parcelled as the int and then the string list;
 * forAll gives code 0 and no apps.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable

class AppPolicy(val policy: Int, val apps: List<String>) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(policy)
        dest.writeStringList(apps)
    }

    override fun describeContents() = 0

    companion object {
        private const val POLICY_FOR_ALL = 0

        @JvmStatic
        fun forAll() = AppPolicy(POLICY_FOR_ALL, emptyList())
    }
}
