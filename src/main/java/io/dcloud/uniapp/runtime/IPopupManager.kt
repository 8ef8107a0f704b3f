/*
 * Contract for creating popups with or without an id and options, listing or finding them,
 * clearing a cached entry by id, and destroying the manager.
 */
package io.dcloud.uniapp.runtime

interface IPopupManager {

    /**
     * Declared to throw InterruptedException, so Java callers must catch or declare it; all three
     * overloads do this.
     */
    @Throws(InterruptedException::class)
    fun createPopup(options: Map<String, Any?>?): IPopup

    @Throws(InterruptedException::class)
    fun createPopup(): IPopup

    @Throws(InterruptedException::class)
    fun createPopup(popupId: String, options: Map<String, Any?>?): IPopup

    fun getAllPopups(): List<IPopup>

    fun findPopupById(popupId: String): IPopup?

    fun destroy()

    /**
     * Takes the popup id used by findPopupById.
     */
    fun removePopupCache(popupId: String)
}
