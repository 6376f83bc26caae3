/*
 * Carries the editor's export settings to the export screen as a Parcelable. writeToParcel writes
 * the path and then the seven ints in declaration order, and the Parcel constructor reads them
 * back in that same order. A field that is added or moved must therefore change both places
 * together.
 */
package com.garnobex.camera.glitchvideo.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * What the editor hands to the export screen: the source, the output (view) size, the source
 * size and rotation, and the picked shaders.
 */
data class VideoExport(
    var path: String,
    var widthView: Int,
    var heightView: Int,
    var widthVideo: Int,
    var heightVideo: Int,
    var orientation: Int,
    var resFilter: Int,
    var resGlitch: Int
) : Parcelable {

    /**
     * Reads the values in exactly the order writeToParcel writes them; the path is never written
     * as null because its property is non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readInt(), parcel.readInt(),
            parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeInt(widthView)
        parcel.writeInt(heightView)
        parcel.writeInt(widthVideo)
        parcel.writeInt(heightVideo)
        parcel.writeInt(orientation)
        parcel.writeInt(resFilter)
        parcel.writeInt(resGlitch)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<VideoExport> {
        override fun createFromParcel(parcel: Parcel) = VideoExport(parcel)

        override fun newArray(size: Int) = arrayOfNulls<VideoExport>(size)
    }
}
