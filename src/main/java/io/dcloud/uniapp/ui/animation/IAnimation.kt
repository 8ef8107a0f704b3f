/*
 * Start, cancel and finish controls shared by animations such as UniAnimation.
 */
package io.dcloud.uniapp.ui.animation

interface IAnimation {
    fun cancel()

    fun start()

    fun finish()
}
