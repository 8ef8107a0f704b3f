/*
 * Callback that receives the new current index and an optional source string.
 */
package io.dcloud.uniapp.ui.view.swiper2

interface Swiper2ChangeListener {
    fun onChange(current:Int, source:String?)
}
