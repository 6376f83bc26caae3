/*
 * Offers a choice between standard and high quality in a titleless dialog with a transparent
 * window background, and reports which option was tapped through the OnClickDialog listener given
 * at construction.
 */
package com.garnobex.camera.glitchvideo.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.widgets.TextViewMedium

class QualityDialog(context: Context, private val listener: OnClickDialog) : Dialog(context) {

    interface OnClickDialog {
        fun onStandard()
        fun onHigh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_quality)

        // Each option dismisses first and then calls the listener, so the dialog is already
        // closing when the callback runs.
        findViewById<TextViewMedium>(R.id.tv_standard).setOnClickListener {
            dismiss()
            listener.onStandard()
        }
        findViewById<TextViewMedium>(R.id.tv_high).setOnClickListener {
            dismiss()
            listener.onHigh()
        }
    }
}
