/*
 * Sets the regular font from the app's assets on each instance; the class is open so that
 * TextViewItalic can add the italic style on top.
 */
package com.garnobex.camera.glitchvideo.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView in the app's regular font.
 */
open class TextViewMedium(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        typeface = Typeface.createFromAsset(context.assets, "fonts/Montserrat-Regular.ttf")
    }
}
