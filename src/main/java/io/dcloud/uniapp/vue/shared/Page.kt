package io.dcloud.uniapp.vue.shared

import io.dcloud.uniapp.runtime.IDocument
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import java.util.WeakHashMap

/**
 * What the page-open code registers for a page's document before mounting the page component.
 */
class PageInfo(val page: IPage, val route: Any?, val query: Map<String, String>, val showOptions: Map<String, Any?>)

/**
 * Weak keys: an entry goes away once its document is unreachable, even if removePageInfo is never
 * called.
 */
private val pageInfos = WeakHashMap<IDocument, PageInfo>()

fun setPageInfo(document: IDocument, info: PageInfo) {
    pageInfos[document] = info
}

fun removePageInfo(document: IDocument) {
    pageInfos.remove(document)
}

/**
 * Throws NullPointerException when no PageInfo is registered for the document, where the other
 * getters fall back to null or an empty map.
 */
fun getPageByDocument(document: IDocument): IPage {
    return pageInfos[document]!!.page
}

fun getRouteByDocument(document: IDocument): Any? {
    return pageInfos[document]?.route
}

fun getQueryByDocument(document: IDocument): Map<String, String> {
    return pageInfos[document]?.query ?: Map()
}

fun getShowOptionsByDocument(document: IDocument): Map<String, Any?> {
    return pageInfos[document]?.showOptions ?: Map()
}

/**
 * The page is on screen: lay out and render what changed while it was opening.
 */
fun setPageShown(document: IDocument) {
    document.notifyLayout()
}

/**
 * Calls the instance's hooks of that name with arg (on a copy, so a hook may register others) and
 * returns the last result.
 */
fun invokeHook(instance: ComponentInternalInstance, name: String, arg: Any? = null): Any? {
    var result: Any? = null
    val hooks = instance.hooks[name] ?: return null
    // Iterating a copy lets a hook add or remove hooks of the same name; hooks added during the
    // run are not called this time.
    for (hook in ArrayList(hooks)) {
        result = callFunction(hook, utsArrayOf(arg))
    }
    return result
}

fun invokeArrayFns(fns: UTSArray<*>, arg: Any? = null) {
    for (fn in ArrayList(fns)) {
        callFunction(fn as Function<*>, utsArrayOf(arg))
    }
}
