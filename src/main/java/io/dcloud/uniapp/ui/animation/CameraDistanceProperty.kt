package io.dcloud.uniapp.ui.animation

import android.util.Property
import android.view.View

/**
 * Animates the camera distance of a view.
 */
class CameraDistanceProperty private constructor() : Property<View, Float>(Float::class.java,"CameraDistance") {


    override fun get(view: View): Float {
        return view.cameraDistance
    }

    override fun set(view: View, cameraDistance: Float) {
        view.cameraDistance = cameraDistance
    }


    companion object {
        private const val TAG = "CameraDistance"

        /**
         * The one shared instance; the constructor is private.
         */
        val instance: CameraDistanceProperty? = CameraDistanceProperty()
    }
}
