/*
 * Empty support-library Fragment subclass that declares no members of its own.
 */
package com.garnobex.camera.glitchvideo.screens

import android.support.v4.app.Fragment

class BaseFragment : Fragment()
