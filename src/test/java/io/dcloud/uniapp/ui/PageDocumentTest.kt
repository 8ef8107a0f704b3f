/*
 * Builds small element trees on the launched page, renders them, and checks the results on both
 * sides. It covers DOM queries and events, the frames layout gives native views, pixels drawn into
 * bitmaps, animation values, touch handling and scrolling. el applies a "k:v;k:v" style string to
 * a new element and appends it, box makes it absolutely positioned under body, and render runs
 * notifyLayout and then pumps the host. view and frame read the host view of an element's
 * component, touch and tap replay gestures in 20ms steps, and seen collects event traces in order.
 */
package io.dcloud.uniapp.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.dom.flexbox.FlexStyleShorthand
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.framework.UniButtonElement
import io.dcloud.uniapp.interfaces.IDomTask
import io.dcloud.uniapp.runtime.*
import io.dcloud.uniapp.ui.view.border.BorderDrawable
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.ui.view.shadow.UniBoxShadowData
import io.dcloud.uniapp.ui.view.text.UniTextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** Page code's use of the running page's document: DOM API, layout, boxes, view, text, scroll-view. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageDocumentTest {
    private val host = AppHost().launch()
    private val doc = host.document
    private val seen = mutableListOf<String>()

    /** A [tag] element with the styles of [css] ("k:v;k:v"), appended to [parent]. */
    private fun el(tag: String, css: String, parent: INode = doc.body!!) = (doc.createElement(tag) as DomNode).also { e ->
        css.split(';').forEach { e.style.setProperty(it.substringBefore(':'), it.substringAfter(':')) }
        parent.appendChild(e)
    }

    /**
     * Absolute positioning keeps boxes added to the body from shifting one another in layout.
     */
    private fun box(tag: String, css: String) = el(tag, "position:absolute;$css")

    /**
     * Returns notifyLayout's result after pumping ms of host time, 200 by default.
     */
    private fun render(ms: Long = 200) = doc.notifyLayout().also { host.pump(ms) }

    /**
     * Throws if the node has no component or host view yet, so call it only after render.
     */
    private fun view(n: INode): View = (n as DomNode).getComponent()!!.hostView!!

    private fun frame(n: INode) = view(n).run { listOf(left, top, width, height) }

    /** Sends (action, y) steps at x 50 (or [x]) to [v] 20 ms apart, as the window would. */
    private fun touch(v: View, vararg steps: Pair<Int, Float>, x: Float = 50f) {
        val t = SystemClock.uptimeMillis()
        // The host is pumped for 20ms after each event, so handlers and timers run between steps.
        steps.forEachIndexed { i, (a, y) -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, a, x, y, 0)); host.pump(20) }
    }

    /**
     * Down, then up at the same point 20ms later.
     */
    private fun tap(v: View, x: Float, y: Float) = touch(v, ACTION_DOWN to y, ACTION_UP to y, x = x)

    @Test
    fun treeLookupAttributesEventsAndGeometry() {
        val root = box("view", "width:300px;height:200px")
        val a = el("view", "height:30px", root)
        val b = doc.createElement("view")
        // b goes before a, so the order under root is b, a.
        root.insertBefore(b, a)
        b.setAttribute("id", "bee")
        // data-Foo is read back under the lowercase dataset key foo.
        b.setAttribute("data-Foo", "1")
        b.classList.push("c")
        b.setAttribute("title", "x")
        b.removeAttribute("title")
        assertFalse(b.hasAttribute("title"))
        val t = doc.createTextNode("hi")
        a.appendChild(t)
        assertEquals(listOf(b, b, "1", true), listOf(doc.getElementById("bee"), root.querySelector(".c"), b.dataset["foo"], t in doc.getElementsByTagName("text")))
        assertEquals(listOf(b, a), root.querySelectorAll("view"))
        val c = doc.createElement("view")
        // replaceChild returns the node it removed.
        assertSame(b, root.replaceChild(c, b))
        root.addEventListener("tap") { e: Event -> seen.add("root ${e.target === t} ${e.currentTarget === root}") }
        // In the first dispatch a adds "a" (size 1) and root adds its entry (size 2). In the
        // second, a adds "a" (size 3 > 2) and stops propagation, so root sees only one tap.
        a.addEventListener("tap") { e: Event -> if (seen.add("a") && seen.size > 2) e.stopPropagation() }
        // Each dispatch starts at the text node and bubbles because bubbles is set.
        repeat(2) { t.dispatchEvent("tap", Event("tap").apply { bubbles = true }) }
        c.style.setProperty("height", "20px")
        render()
        assertEquals(listOf("a", "root true true", "a"), seen)
        // After render, c (20px) sits above a, so a's offsetTop is 20, and a is stretched to
        // root's full 300px width.
        assertEquals(listOf(20, 300f), listOf(a.offsetTop, a.boundingClientRect.width))
        a.remove()
        assertEquals(listOf(c), root.childNodes)
        doc.setAnyAttribute("count", 3)
        assertEquals(3, doc.getAnyAttribute("count"))
        val d = doc.createElement("view")
        // The document itself can swap its root child; the old root leaves childNodes.
        assertSame(root, doc.replaceChild(d, root))
        assertTrue(d in doc.childNodes && root !in doc.childNodes)
    }

    @Test
    fun queuedTasksRunOnceThoughOneThrowsAndAPausedPageStillDrainsWhenCleared() {
        val pageNode = (doc.body as DomNode).pageNode
        val dom = pageNode.getDomManager()
        // This task throws; it must run once without stopping later renders.
        dom.addDomUITask(pageNode.getPageId(), object : IDomTask { override fun exec() { seen.add("bad"); throw IllegalStateException() } })
        // Two renders after it still leave one "bad", so the failed task was dropped, not retried.
        repeat(2) { el("view", "height:1px"); render() }
        assertEquals(listOf("bad"), seen)
        // While paused, the late task stays queued through a render; clearTaskByPageId still runs
        // it.
        dom.pauseRender(pageNode.getPageId())
        dom.addDomUITask(pageNode.getPageId(), object : IDomTask { override fun exec() { seen.add("late") } })
        render()
        dom.clearTaskByPageId(pageNode)
        assertEquals(listOf("bad", "late"), seen)
    }

    @Test
    fun cssLaysOutFlexRowsPercentAbsoluteAndDisplayNone() {
        val root = box("view", "width:300px;height:200px;flex-direction:row;padding:10px;align-items:center")
        val a = el("view", "width:50%;height:40px;margin:0 10px", root)
        val b = el("view", "flex:1;height:20px", root)
        val gone = el("view", "display:none;width:20px;height:20px", root)
        val abs = el("view", "position:absolute;right:0;bottom:0;width:10px;height:10px", root)
        render()
        // Root content is 280 by 180 from (10,10). a is 50% of 280 = 140 wide at 10 + 10 margin =
        // 20, centred at 10 + (180 − 40)/2 = 80. b starts at 20 + 140 + 10 = 170, is 280 − 160 =
        // 120 wide and sits at 10 + (180 − 20)/2 = 90. abs is at 300 − 10 = 290 and 200 − 10 =
        // 190.
        assertEquals(listOf(20, 80, 140, 40, 170, 90, 120, 20, 290, 190, 10, 10), frame(a) + frame(b) + frame(abs))
        // A display:none child either has no view or one that is not visible.
        assertTrue(gone.getComponent()?.hostView?.visibility != View.VISIBLE)
    }

    @Test
    fun boxesDrawBordersShadowAndClipThenAnimateAndTransition() {
        val root = box("view", "width:100px;height:100px;background-color:#ffffff")
        val b = el("view", "position:absolute;left:10px;top:10px;width:50px;height:50px;background-color:red;border-left-width:4px;" +
            "border-left-style:solid;border-left-color:#00ff00;overflow:hidden;box-shadow:6px 6px 0 #0000ff;opacity:0.5", root)
        el("view", "position:absolute;top:30px;width:20px;height:40px;background-color:#ffff00", b)
        render()
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Alpha is put back to 1 on the view so the sampled pixels are the pure colours.
        view(b).alpha = 1f
        view(root).draw(Canvas(bmp))
        // border, background, child, child clipped, shadow
        assertEquals(listOf(0xff00ff00, 0xffff0000, 0xffffff00, 0xffffffff, 0xff0000ff).map { it.toInt() },
            listOf(11 to 20, 40 to 20, 20 to 50, 20 to 70, 63 to 63).map { bmp.getPixel(it.first, it.second) })
        // A rounded border clips the child inside it and shows a colour set after the first draw.
        val r = box("view", "width:40px;height:40px;background-color:red;border-width:4px;border-color:transparent;border-radius:8px;overflow:hidden")
        el("view", "position:absolute;left:-10px;top:-10px;width:60px;height:60px;background-color:#ffff00", r)
        render()
        view(r).draw(Canvas(bmp))
        r.style.setProperty("border-color", "#0000ff")
        r.style.setProperty("border-left-color", "#00ff00")
        render()
        // eraseColor(0) clears the earlier draws so the sample comes only from this draw.
        bmp.eraseColor(0)
        view(r).draw(Canvas(bmp))
        assertEquals(0xff00ff00.toInt(), bmp.getPixel(1, 20))
        // An image background may hold transparent pixels.
        r.style.setProperty("background-image", "linear-gradient(to bottom, #ff0000, #0000ff)")
        render()
        assertEquals(PixelFormat.TRANSLUCENT, view(r).background.opacity)
        // A bare drawable: a radius without widths gives an outline, and a shadow's inset follows a resize.
        val d = BorderDrawable().apply { setBorderRadius(FlexStyleShorthand.CORNER.ALL, 5f); setBounds(0, 0, 20, 20) }
        d.getOutline(Outline())
        d.updateBoxShadowData(UniBoxShadowData(0f, 0f, 4f, 0f, 0, false))
        d.draw(Canvas(bmp))
        d.setBounds(0, 0, 30, 30)
        d.draw(Canvas(bmp))
        // After the resize to 30, the bounds sit 2px in from each side: 26 by 26.
        assertEquals(Rect(2, 2, 28, 28), d.bounds)
        b.addEventListener("finish") { _: Event -> seen.add("finish") }
        b.animate(listOf(mapOf("opacity" to 0.5, "transform" to "translateX(20px)")), mapOf("duration" to 100)).start()
        // 300ms is well past the 100ms duration, so finish has fired and the translation has
        // reached 20px.
        host.pump(300)
        assertEquals(listOf("finish"), seen)
        assertEquals(20f, view(b).translationX, 0f)
        b.style.setProperty("transition-duration", "100ms")
        // c's opacity was never set: it starts from the 1 it shows.
        val c = el("view", "width:10px;height:10px;transition-property:opacity;transition-duration:100ms", root)
        render()
        // With the choreographer paused, the 32ms pump must leave both alphas between their start
        // and 0.2.
        ShadowChoreographer.setPaused(true)
        b.style.setProperty("opacity", "0.2")
        c.style.setProperty("opacity", "0.2")
        host.pump(32)
        // b starts from the animated 0.5 and c from 1, so each must be strictly between its start
        // and 0.2.
        assertTrue(view(b).alpha in 0.21f..0.49f)
        assertTrue(view(c).alpha in 0.21f..0.99f)
        ShadowChoreographer.setPaused(false)
        // Unpaused, 200ms covers the 100ms transitions, so both land at 0.2.
        host.pump(200)
        assertEquals(0.2f, view(b).alpha, 0.001f)
        assertEquals(0.2f, view(c).alpha, 0.001f)
    }

    @Test
    fun buttonShowsItsValueAndTakesClicks() {
        val button = box("button", "width:100px;height:40px")
        button.setAttribute("value", "Go on")
        button.addEventListener("click") { _: Event -> seen.add("click") }
        render()
        assertTrue(button is UniButtonElement)
        assertEquals("Go on", (view(button) as UniTextView).textLayout!!.text.toString())
        tap(view(button), 10f, 10f)
        assertEquals(listOf("click"), seen)
    }

    @Test
    fun viewClickAndTouchBubbleAndPreventDefaultStopsTheClick() {
        val outer = box("view", "width:100px;height:100px")
        val inner = el("view", "width:50px;height:50px", outer)
        var prevent = false
        outer.addEventListener("click") { e: MouseEvent -> seen.add("click ${e.target === inner} ${e.x}") }
        outer.addEventListener("touchstart") { e: TouchEvent -> seen.add("outer ${e.touches.size}") }
        inner.addEventListener("touchstart") { e: TouchEvent -> seen.add("inner"); if (prevent) e.preventDefault() }
        render()
        // (5,6) lies inside inner's 50px square, so inner sees touchstart first, then outer with
        // one touch, then the click targets inner at x 5.
        tap(view(outer), 5f, 6f)
        prevent = true
        // Once preventDefault is called on touchstart, the click is not sent; seen ends after
        // outer's touchstart.
        tap(view(outer), 5f, 6f)
        assertEquals(listOf("inner", "outer 1", "click true 5.0", "inner", "outer 1"), seen)
    }

    @Test
    fun textStylesLinesEllipsisDecodeAndSpanTaps() {
        // Laid out after a bigger text in a row, the text still ellipsizes at its own size.
        val row = box("view", "flex-direction:row;width:300px")
        el("text", "font-size:60px", row).setAttribute("value", "big")
        // The 60px sibling is laid out first; this text is 80px wide with one line, and decode
        // turns &amp; into &.
        val text = el("text", "width:80px;font-size:20px;lines:1;text-overflow:ellipsis", row)
        text.setAttribute("decode", "true")
        text.setAttribute("value", "a&amp;b ")
        val span = el("text", "color:#ff0000", text)
        span.setAttribute("value", "long tail that will not fit")
        span.addEventListener("click") { _: Event -> seen.add("span") }
        render()
        val layout = (view(text) as UniTextView).textLayout!!
        // The decoded value "a&b " runs straight into the span's text, so "a&b l" starts the line
        // and an ellipsis ends it.
        assertTrue(layout.text.startsWith("a&b l") && layout.text.endsWith("…"))
        // The text keeps its own 20px size, not the 60px of the sibling laid out before it.
        assertEquals(listOf(1, 20), listOf(layout.lineCount, layout.paint.textSize.toInt()))
        // Offset 5 is inside the span, which starts at offset 4 after "a&b ", so this tap hits the
        // span; the tap at x 2 lands on "a" and sends nothing.
        tap(view(text), layout.getPrimaryHorizontal(5) + 2, 10f)
        tap(view(text), 2f, 10f)
        assertEquals(listOf("span"), seen)
    }

    @Test
    fun scrollViewScrollsBothWaysFeedsPageEventsAndRefreshes() {
        // The page's root scroll-view drives onPageScroll and onReachBottom.
        host.page.addPageScrollEventListener { e: PageScrollEvent -> seen.add("page ${e.scrollTop}") }
        host.page.addPageEventListener("onReachBottom") { _: PageEvent -> seen.add("bottom") }
        // The first UniScrollerView is the page's root scroller.
        val root = host.views().filterIsInstance<UniScrollerView>().first()
        root.scrollTo(0, root.getScrollHeight())
        host.pump(50)
        // A scroll to the bottom reports scrollTop as scrollHeight minus the view height, then
        // onReachBottom.
        assertEquals(listOf("page ${(root.getScrollHeight() - root.height).toFloat()}", "bottom"), seen)
        seen.clear()
        // A 300px child in a 100px scroll-view gives at most 200px of scroll.
        val sv = box("scroll-view", "width:100px;height:100px")
        el("view", "height:300px", sv)
        sv.setAttribute("refresher-enabled", "true")
        listOf("scroll", "scrolltolower", "refresherabort", "refresherrefresh", "refresherrestore").forEach { type ->
            sv.addEventListener(type) { e: Event -> seen.add("$type ${(e as? ScrollEvent)?.detail?.scrollTop ?: (e as? RefresherEvent)?.detail?.dy ?: ""}") }
        }
        render()
        // The scroll-view's host view holds the NestedScrollView as its first child.
        val scroller = (view(sv) as ViewGroup).getChildAt(0) as NestedScrollView
        sv.scrollTop = 200
        host.pump(50)
        // 200 is the bottom, so scrolltolower follows; its trace is empty after the space because
        // it is neither a ScrollEvent nor a RefresherEvent.
        assertEquals(listOf(200, "scroll 200.0", "scrolltolower "), listOf(scroller.scrollY) + seen)
        // A scroll by the user shows in scrollTop, and setting the earlier value scrolls back.
        scroller.scrollTo(0, 50)
        // scrollTop reads the scroller's position at once, without a pump.
        assertEquals(50f, sv.scrollTop.toFloat(), 0f)
        sv.scrollTop = 200
        host.pump(50)
        assertEquals(200, scroller.scrollY)
        scroller.scrollTo(0, 0)
        seen.clear()
        // The first pull of 35px is aborted; the second, of 145px, triggers a refresh.
        touch(scroller, ACTION_DOWN to 5f, ACTION_MOVE to 40f, ACTION_UP to 40f)
        touch(scroller, ACTION_DOWN to 5f, ACTION_MOVE to 60f, ACTION_MOVE to 150f, ACTION_UP to 150f)
        assertEquals(listOf("refresherabort", "refresherrefresh"), seen.map { it.substringBefore(' ') })
        sv.setAttribute("refresher-triggered", "true")
        // Turning refresher-triggered on and then off ends with restore at dy 0 after the 400ms
        // render.
        sv.setAttribute("refresher-triggered", "false")
        render(400)
        assertEquals("refresherrestore 0.0", seen.last())
        // With style "none" a refresher-slot child replaces the default header and shows when pulled.
        val slot = (doc.createElement("view") as DomNode).apply { setAttribute("slot", "refresher"); style.setProperty("height", "40px") }
        sv.setAttribute("refresher-default-style", "none")
        sv.appendChild(slot)
        render()
        touch(scroller, ACTION_DOWN to 5f, ACTION_MOVE to 60f, ACTION_MOVE to 150f, ACTION_UP to 150f)
        val header = view(slot).parent as View
        assertEquals(listOf(2, header, 100, 40, 45f), (view(sv) as ViewGroup).run { listOf(childCount, getChildAt(1)) } +
            listOf(header.width, header.height, header.translationY))
        // custom-nested-scroll: the listeners take the drag before the scroller does.
        sv.setAttribute("custom-nested-scroll", "true")
        // Returning true accepts the nested scroll, and the pre-scroll listener consumes all of
        // deltaY, so the scroller itself stays at 0.
        sv.addEventListener("startnestedscroll") { e: StartNestedScrollEvent -> seen.add("start ${e.node === sv}"); true }
        sv.addEventListener("nestedprescroll") { e: NestedPreScrollEvent -> e.consumed(0, e.deltaY) }
        touch(scroller, ACTION_DOWN to 90f, ACTION_MOVE to 40f, ACTION_UP to 10f)
        assertEquals(listOf(0, "start true"), listOf(scroller.scrollY, seen.last()))
        // A horizontal scroll-view: 300px of content in a 100px width.
        val h = box("scroll-view", "width:100px;height:50px")
        h.setAttribute("scroll-x", "true")
        el("view", "width:300px;height:50px", h)
        render()
        h.scrollLeft = 120
        host.pump(50)
        // scrollLeft is applied as scrollX on the inner scroller.
        assertEquals(120, (view(h) as ViewGroup).getChildAt(0).scrollX)
    }
}
