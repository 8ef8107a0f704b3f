/*
 * A page that also carries a popup id.
 */
package io.dcloud.uniapp.runtime

interface IPopup : IPage {

    val popupId : String
}
