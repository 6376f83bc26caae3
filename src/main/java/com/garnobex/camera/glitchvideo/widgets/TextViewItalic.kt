package com.garnobex.camera.glitchvideo.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

/**
 * A TextView in the app's regular font, slanted.
 */
class TextViewItalic(context: Context, attrs: AttributeSet? = null) : TextViewMedium(context, attrs) {
    init {
        setTypeface(typeface, Typeface.ITALIC)
    }
}
