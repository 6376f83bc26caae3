/*
 * Shows the progress layout in a titleless dialog with a transparent window background, and turns
 * off back-press and outside-touch dismissal, so it stays until code calls dismiss.
 */
package com.garnobex.camera.glitchvideo.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import com.garnobex.camera.glitchvideo.R

class ProgressDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.dialog_progress)

    }
}
