/*
 * Holds header and back-icon colour and opacity settings and carries them between Android
 * components as a Parcelable. Null colours fall back to the companion defaults at construction, so
 * the colour properties are never null. Opacities are kept as given and default to 1.0.
 * writeToParcel and the Parcel constructor must use the same field order: string, double, string,
 * double.
 */
package com.prirovia.gateway.portal

import android.os.Parcel
import android.os.Parcelable

class SmallplugPartnerProps(headerColor: String? = null,
                            headerOpacity: Double = 1.0,
                            backIconColor: String? = null,
                            backIconOpacity: Double = 1.0): Parcelable {

    val headerColor: String = headerColor ?: DEFAULT_HEADER_COLOR
    val headerOpacity = headerOpacity
    val backIconColor: String = backIconColor ?: DEFAULT_BACK_ICON_COLOR
    val backIconOpacity = backIconOpacity

    /**
     * If parcel is null, nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(headerColor)
        parcel?.writeDouble(headerOpacity)
        parcel?.writeString(backIconColor)
        parcel?.writeDouble(backIconOpacity)
    }

    /**
     * A null string read back passes through the main constructor, so it is restored as the
     * default colour.
     */
    constructor(parcel: Parcel) : this(
        headerColor = parcel.readString(),
        headerOpacity = parcel.readDouble(),
        backIconColor = parcel.readString(),
        backIconOpacity = parcel.readDouble()) {
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcelable framework looks up a companion named CREATOR to rebuild instances and arrays.
     */
    companion object CREATOR : Parcelable.Creator<SmallplugPartnerProps> {
        const val DEFAULT_HEADER_COLOR: String = "#2F363F"
        const val DEFAULT_BACK_ICON_COLOR: String = "#FFFFFF"

        override fun createFromParcel(parcel: Parcel): SmallplugPartnerProps {
            return SmallplugPartnerProps(parcel)
        }

        override fun newArray(size: Int): Array<SmallplugPartnerProps?> {
            return arrayOfNulls(size)
        }
    }
}
