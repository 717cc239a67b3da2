package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

/**
 * Keeps a Parcelable as text: the marshalled parcel in Base64.
 */
object DataParcel {
    fun write(value: Parcelable): String {
        val parcel = Parcel.obtain()
        try {
            // writeParcelable also stores the class name, so the reader must read it back with
            // readParcelable.
            parcel.writeParcelable(value, 0)
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)
        } finally {
            parcel.recycle()
        }
    }

    /** Null for a null, empty or unreadable value. */
    fun <T> readData(value: String?, reader: Parcel.() -> T): T? {
        if (value.isNullOrEmpty()) return null
        val parcel = Parcel.obtain()
        return try {
            val bytes = Base64.decode(value, Base64.NO_WRAP)
            parcel.unmarshall(bytes, 0, bytes.size)
            // unmarshall leaves the position at the end, so reading has to restart from zero.
            parcel.setDataPosition(0)
            parcel.reader()
        } catch (e: Throwable) {
            // Robolectric's native parcel throws an Error, not an Exception, on unreadable data.
            null
        } finally {
            // Recycled on every path, including a failed decode or read.
            parcel.recycle()
        }
    }
}
