/*
 * Shows a full-screen splash with a background and a title image, then after one second opens
 * MainActivity and finishes itself, so pressing back from the home screen does not return here.
 */
package com.garnobex.camera.glitchvideo.screens.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.screens.main.MainActivity
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        setContentView(R.layout.activity_splash)
        bg.setBackgroundResource(R.drawable.bg_splash)
        img_title.setImageResource(R.drawable.title)
        // Handler() binds to the looper of the creating thread, here the main thread, so the
        // delayed block runs on the UI thread; the 1000 is in milliseconds.
        Handler().postDelayed({
            var intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
            finish()
        },1000)
    }

    override fun onResume() {
        super.onResume()
    }
}
