package io.dcloud.uniapp.framework.extapi

/**
 * The route call in progress (navigateTo and the like), which rejects another until its page has
 * shown; empty when none.
 */
var navigatorLock: String = ""

fun resetNavigatorLock() {
    // Lets the next route call proceed.
    navigatorLock = ""
}
