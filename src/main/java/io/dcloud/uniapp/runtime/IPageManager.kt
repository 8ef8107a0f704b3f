/*
 * Contract for managing pages: creating them from a URL, id and style map, finding them by id,
 * getting all pages or the top page, and showing, hiding and closing a given page. A page-close
 * callback can be registered alongside onPageClose, and route handling can be paused and resumed.
 */
package io.dcloud.uniapp.runtime

interface IPageManager {

    /**
     * The callback takes two strings, the same shape as onPageClose's pageId and pageUrl.
     */
    fun setPageCloseCallback(function: (String, String) -> Unit)

    fun onPageClose(pageId: String, pageUrl: String)

    fun findPageById(pageId: String): IPage?

    fun getAllPages(): List<IPage>

    fun getTopPage(): IPage?

    fun createPage(
        @UniRequired pageUrl: String,
        @UniRequired pageId: String,
        @UniRequired pageStyle: Map<String, Any?>
    ): IPage

    /**
     * Takes nullable option maps and, like closePage, a callback that defaults to an empty lambda.
     */
    fun showPage(
        @UniRequired page: IPage,
        @UniRequired options: Map<String, Any?>?,
        function: () -> Unit = {}
    )

    fun hidePage(
        @UniRequired page: IPage,
        @UniRequired options: Map<String, Any?>?
    )

    fun closePage(
        @UniRequired page: IPage,
        @UniRequired options: Map<String, Any?>?,
        function: () -> Unit = {}
    )

    /**
     * Tears down the manager, separately from pauseRoute and resumeRoute.
     */
    fun destroy()

    fun pauseRoute()

    fun resumeRoute()
}
