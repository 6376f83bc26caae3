/*
 * Sets the semi-bold font from the app's assets on each instance, loading the font file again for
 * every view created.
 */
package com.garnobex.camera.glitchvideo.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView in the app's semi-bold font.
 */
class TextViewBlod(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        typeface = Typeface.createFromAsset(context.assets, "fonts/Montserrat-SemiBold.ttf")
    }
}
