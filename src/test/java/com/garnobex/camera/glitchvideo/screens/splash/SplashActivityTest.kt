/*
 * Checks that the splash screen shows its background and title drawables and, after one second on
 * the main looper, starts the main screen and finishes itself. The clock is advanced in two steps
 * around that deadline, so both sides of it are observed.
 */
package com.garnobex.camera.glitchvideo.screens.splash

import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun showsBackgroundAndTitleThenOpensMainScreenAfterOneSecond() {
        // Uptime is read before setup, so the 990 ms mark counts from before the delay could have
        // been posted.
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(R.drawable.bg_splash, shadowOf(splash.findViewById<android.view.View>(R.id.bg).background).createdFromResId)
        assertEquals(R.drawable.title, shadowOf(splash.findViewById<ImageView>(R.id.img_title).drawable).createdFromResId)

        // This idles up to 10 ms short of one second, when nothing may have started yet and the
        // splash must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 990 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // The last 10 ms reach the one-second mark, where the main screen must start and the
        // splash finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // Building MainActivity from the intent the splash sent proves that the intent can start
        // it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("Started SplashActivity; after 1 s it reached ${main.javaClass.simpleName}, the main screen")
    }
}
