package io.dcloud.uniapp.appframe.common

/**
 * Broadcasts the Android app states the host goes through to the registered listeners.
 */
object AndroidAppStateManager {
    private val listeners = mutableListOf<(AndroidAppState) -> Unit>()

    fun addAppStateListener(listener: (AndroidAppState) -> Unit) {
        listeners.add(listener)
    }

    fun removeAppStateListener(listener: (AndroidAppState) -> Unit) {
        // Removes by identity, so the same function instance that was added must be passed.
        listeners.remove(listener)
    }

    fun dispatchAppState(state: AndroidAppState) {
        // Iterates a copy, so a listener may remove itself while it is being called.
        listeners.toList().forEach { it(state) }
    }

    enum class AndroidAppState {
        onAppResume,
        onAppPause,
        onAppBackPressed,
        onAppDestroy
    }
}
