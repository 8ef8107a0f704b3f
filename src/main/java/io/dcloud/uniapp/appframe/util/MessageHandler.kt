/*
 * Runs callbacks on the Android main thread through one Handler bound to the main Looper.
 * sendMessage packs a listener and an extra argument into a two-element array in Message.obj.
 * handleMessage unpacks that array and calls the listener's execute with the argument. post,
 * postDelayed and removeCallbacks pass Runnables straight to the same Handler. An exception raised
 * while unpacking or running a message listener is logged and swallowed, so it does not crash the
 * main thread.
 */
package io.dcloud.uniapp.appframe.util

import android.os.Handler
import android.os.Looper
import android.os.Message
import io.dcloud.uniapp.util.LogUtils

object MessageHandler {
    private val myHandler: Handler

    init {
        val mainLooper: Looper = Looper.getMainLooper()
        myHandler = object : Handler(mainLooper) {
            override fun handleMessage(m: Message) {
                try {
                    // [0]:MessageHandler.IMessages; [1]:exInfo
                    val payload: Array<*> = m.obj as Array<*>
                    // A payload whose first element is not an IMessages is dropped without any
                    // log.
                    val imessage: IMessages? = (payload[0] as? IMessages)
                    if (imessage != null) {
                        imessage.execute(payload[1])
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtils.e("MessageHandler.handleMessage e=" + e)
                }
            }
        }
    }

    /**
     * pDelayTime is in milliseconds from now, so 500 runs the listener on the main thread no
     * sooner than half a second later.
     */
    fun sendMessage(backlistener: IMessages, pDelayTime: Long, exInfo: Any?) {
        val message: Message = Message.obtain()
        // Every message uses what 0, so handleMessage tells them apart only by the payload array.
        message.what = 0
        message.obj = arrayOf(backlistener, exInfo)
        myHandler.sendMessageDelayed(message, pDelayTime)
    }

    fun sendMessage(backlistener: IMessages, exInfo: Any?) {
        val message: Message = Message.obtain()
        message.what = 0
        message.obj = arrayOf(backlistener, exInfo)
        myHandler.sendMessage(message)
    }

    fun post(r: Runnable) {
        myHandler.post(r)
    }

    fun postDelayed(r: Runnable, delayMillis: Long) {
        myHandler.postDelayed(r, delayMillis)
    }

    fun removeCallbacks(r: Runnable) {
        myHandler.removeCallbacks(r)
    }

    interface IMessages {
        fun execute(pArgs: Any?)
    }
}
