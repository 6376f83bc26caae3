/*
 * Open, empty AppCompatActivity subclass that adds no behavior of its own.
 */
package com.garnobex.camera.glitchvideo.screens

import android.support.v7.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {}
