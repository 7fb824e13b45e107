/*
 * A broker's settings taken from session init. The class implements Parcelable so instances can be
 * passed in a Bundle or an Intent.
 */
package com.prirovia.gateway.data.models

import android.os.Parcel
import android.os.Parcelable

class BrokerConfig(val broker: String?,
                   val brokerDisplayName: String?,
                   val brokerShortName: String?,
                   val baseLoginURL: String?,
                   val gatewayLoginConsent: String?,
                   val isIframePlatform: Boolean): Parcelable {

    /**
     * The write order must match the read order in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(broker)
        parcel.writeString(brokerDisplayName)
        parcel.writeString(brokerShortName)
        parcel.writeString(baseLoginURL)
        parcel.writeString(gatewayLoginConsent)
        // The flag is written as an int, 1 or 0; the parcel constructor treats only 1 as true.
        parcel.writeInt(if (isIframePlatform) 1 else 0)
    }

    /**
     * Reads the six fields in exactly the order writeToParcel wrote them; any string may come back
     * null.
     */
    constructor(parcel: Parcel) : this(
        broker = parcel.readString(),
        brokerDisplayName = parcel.readString(),
        brokerShortName = parcel.readString(),
        baseLoginURL = parcel.readString(),
        gatewayLoginConsent = parcel.readString(),
        isIframePlatform = parcel.readInt() == 1)

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so it becomes the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<BrokerConfig> {
        override fun createFromParcel(parcel: Parcel): BrokerConfig {
            return BrokerConfig(parcel)
        }

        /**
         * Returns empty slots that the platform fills when it reads an array of BrokerConfig.
         */
        override fun newArray(size: Int): Array<BrokerConfig?> {
            return arrayOfNulls(size)
        }
    }
}
