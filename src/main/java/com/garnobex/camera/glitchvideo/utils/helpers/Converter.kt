/*
 * Extension formatters that turn milliseconds, byte counts, epoch times and floats into display
 * strings.
 */
package com.garnobex.camera.glitchvideo.utils.helpers

import java.text.SimpleDateFormat

/**
 * 3725000 ms gives 3725 s and a remainder of 125 s within the hour, which is 2 min 5 s with 1
 * hour, so the result is "01:02:05".
 */
fun Long.formatTime(): String {
    val milliseconds = this
    val seconds = milliseconds / 1000.toDouble()
    val hours = seconds % (60.0 * 60.0)
    val minutes = hours.toInt() / 60
    val second = hours.toInt() % 60
    return String.format("%02d:%02d:%02d",
        (seconds / (60.0 * 60.0)).toInt(), minutes, second)
}

fun Long.formatSize(): String {
    // Divides by 1,024,000, and any comma produced by the locale becomes a dot.
    return String.format("%.1f Mb", this / (1024 * 1000f)).replace(",", ".")
}

fun Long.formatDate(): String = SimpleDateFormat("dd/MM/yyyy").format(this)

fun Float.format(digits: Int) = String.format("%.${digits}f", this).replace(",", ".").toFloat()
