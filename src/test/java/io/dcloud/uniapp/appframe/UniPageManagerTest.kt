package io.dcloud.uniapp.appframe

import android.content.res.Configuration
import android.os.SystemClock
import android.text.Spanned
import android.text.TextPaint
import android.view.KeyEvent
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.R
import io.dcloud.uniapp.framework.BasePage
import io.dcloud.uniapp.framework.ON_HIDE
import io.dcloud.uniapp.framework.ON_LOAD
import io.dcloud.uniapp.framework.ON_READY
import io.dcloud.uniapp.framework.ON_RESIZE
import io.dcloud.uniapp.framework.ON_SHOW
import io.dcloud.uniapp.framework.ON_UNLOAD
import io.dcloud.uniapp.framework.PageMeta
import io.dcloud.uniapp.framework.PageRoute
import io.dcloud.uniapp.framework.SliderView
import io.dcloud.uniapp.framework.openPage
import io.dcloud.uniapp.framework.pages
import io.dcloud.uniapp.framework.uniRoutes
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.ui.view.text.UniTextView
import io.dcloud.uniapp.ui.view.text.span.TextStyleSpan
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.createElementVNode
import io.dcloud.uniapp.vue.padStyleMapOf
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A second page in the generated style: a box holding a text in a loaded font; its hooks log to [calls]. */
class GenPagesTestSecond(instance: ComponentInternalInstance) : BasePage(instance) {
    init {
        for (hook in listOf(ON_LOAD, ON_SHOW, ON_READY, ON_HIDE, ON_UNLOAD, ON_RESIZE)) {
            `$`.hooks[hook] = utsArrayOf<Function<*>>(fun(_: Any?) { calls.add(hook) })
        }
    }

    override fun `$render`(): VNode = createElementVNode("view", utsMapOf("id" to "box", "class" to "box"), utsArrayOf(
        createElementVNode("text", utsMapOf("class" to "clock"), "12:30")
    ))

    companion object {
        val calls = mutableListOf<String>()
        val font: String = GenPagesTestSecond::class.java.getResource("/testfonts/AndroidClock.ttf")!!.path
        val styles get() = utsMapOf(
            "box" to padStyleMapOf(utsMapOf("flex" to 1, "backgroundColor" to "#ff0000")),
            "clock" to padStyleMapOf(utsMapOf("fontFamily" to "Clock")),
            "@FONT-FACE" to utsMapOf("0" to utsMapOf("fontFamily" to "Clock", "src" to "url('$font')"))
        )

        /** Opens the route through the framework's page-open code over the top page. */
        fun open(host: AppHost): IPage {
            calls.clear()
            if (uniRoutes.none { it.component == GenPagesTestSecond::class }) {
                uniRoutes.push(PageRoute("pages/test/second", GenPagesTestSecond::class, PageMeta(), utsMapOf()))
            }
            openPage((host.page as UniPage).app, "/pages/test/second")
            return host.pump().page
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class UniPageManagerTest {
    @Test
    fun secondPageShowsOverIndexAndClosingShowsIndexAgain() {
        val host = AppHost().launch()
        val index = host.page
        val indexEvents = mutableListOf<String>()
        listOf(ON_SHOW, ON_HIDE).forEach { e -> index.addPageEventListener(e) { indexEvents.add(e) } }
        val second = GenPagesTestSecond.open(host)
        assertEquals(listOf(ON_LOAD, ON_SHOW, ON_READY), GenPagesTestSecond.calls)
        assertEquals(3, host.controllers.size)
        assertSame(second.containerView, host.pageActivity.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
        assertEquals(listOf(ON_HIDE), indexEvents)
        // The page's @FONT-FACE font is loaded and its text is drawn in it.
        val text = host.views().filterIsInstance<UniTextView>().single().textLayout!!.text as Spanned
        val paint = TextPaint().also(text.getSpans(0, text.length, TextStyleSpan::class.java).single()::updateDrawState)
        assertEquals(second.fonts["Clock"]!!, paint.typeface)
        host.controllers.last().configurationChange(Configuration(host.top.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(ON_RESIZE, GenPagesTestSecond.calls.last())

        pages.last().`$close`()
        host.pump()
        assertEquals(ON_UNLOAD, GenPagesTestSecond.calls.last())
        assertTrue(second.isDestroy)
        assertSame(index, host.page)
        assertEquals(2, host.controllers.size)
        assertEquals(100, host.views().filterIsInstance<SliderView>().size)
        assertEquals(listOf(ON_HIDE, ON_SHOW), indexEvents)
    }

    @Test
    fun backGoesToListenersElseClosesTopPageElseLeavesAndSystemCloseUnloads() {
        val host = AppHost().launch()
        val index = host.page
        val keys = (index as UniPage).app.keyEventHelper
        GenPagesTestSecond.open(host)
        val back = { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { host.top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
        val consumer = keys.addEventListener("onBackButton") { _: io.dcloud.uniapp.runtime.KeyEvent -> true }
        back()
        assertEquals(3, host.pump().controllers.size)
        keys.removeEventListener(consumer)
        back()
        assertSame(index, host.pump().page)
        // A page activity the system finishes unloads its page too.
        GenPagesTestSecond.open(host)
        host.top.finish()
        assertSame(index, host.pump().page)
        assertEquals(ON_UNLOAD, GenPagesTestSecond.calls.last())
        back()
        assertTrue(host.controllers.all { it.get().isFinishing })
    }

    @Test
    fun routesRunOneAtATimeEachAfterItsAnimation() {
        val host = AppHost().launch()
        val page = (host.page as UniPage).app.pageManager.createPage("/third", "page_third", utsMapOf())
        val at = mutableMapOf<String, Long>()
        val start = SystemClock.uptimeMillis()
        page.show(utsMapOf("animationType" to "pop-in")) { at["shown"] = SystemClock.uptimeMillis() }
        page.close(utsMapOf("animationType" to "slide-out-right")) { at["closed"] = SystemClock.uptimeMillis() }
        host.pump(100)
        assertEquals(R.anim.uniappx_pop_in_enter, shadowOf(host.controllers[1].get()).pendingTransitionEnterAnimationResourceId)
        host.pump()
        assertTrue(at["shown"]!! - start >= 250)
        assertTrue(at["closed"]!! - at["shown"]!! >= 250)
        assertTrue(page.isDestroy)
    }
}
