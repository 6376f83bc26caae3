/*
 * Asks the user to confirm a removal in a titleless dialog with a transparent window background;
 * cancel only closes it, while remove closes it and then calls onRemove on the listener given at
 * construction.
 */
package com.garnobex.camera.glitchvideo.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.widgets.TextViewBlod

class RemoveDialog(context: Context, private val listener: OnClickDialog) : Dialog(context) {
    /**
     * onRemove is the only signal the caller gets, since cancelling reports nothing.
     */
    interface OnClickDialog {
        fun onRemove()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_remove)

        // text cancel touch
        val cancel = findViewById<TextViewBlod>(R.id.tv_cancel)
        // Closing here gives the listener no call, as does a back press or outside touch, since
        // the dialog is left cancelable.
        cancel.setOnClickListener {
            dismiss()
        }

        // text remove touch
        val remove = findViewById<TextViewBlod>(R.id.tv_remove)
        remove.setOnClickListener {
            dismiss()
            listener.onRemove()
        }
    }
}
