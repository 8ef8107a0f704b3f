/*
 * Exercises list-view, sticky-section, swiper and tabs elements through the native views they
 * produce. Each test builds a DOM tree with el and item, attaches it with show, and reads back
 * what the views hold: recycled rows and their texts, pinned sticky headers, pager offsets,
 * visible tab pages and bar cells. drag feeds synthetic touch gestures straight into a view. Every
 * DOM or scroll change is followed by notifyLayout and pump so the views catch up before
 * asserting, and log keeps event details in arrival order.
 */
package io.dcloud.uniapp.ui

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.runtime.*
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.sticky.UniStickyHeaderView
import io.dcloud.uniapp.ui.view.swiper2.UniSwiperView
import io.dcloud.uniapp.ui.view.tab.UniTabHostView
import io.dcloud.uniapp.ui.view.text.UniTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private val host = AppHost().launch()
    private val doc = host.document
    private val log = mutableListOf<String>()

    /**
     * block runs before the children are appended, so attributes and listeners are in place before
     * any child is added.
     */
    private fun el(tag: String, vararg children: INode, block: INode.() -> Unit = {}) =
        doc.createElement(tag).apply { block(); children.forEach { appendChild(it) } }

    /**
     * Each item wraps one 40px text reading "item i"; list-items get type a when i is a multiple
     * of 3 and b otherwise, so rows recycle across two types.
     */
    private fun item(i: Int, tag: String = "list-item") = el(tag, el("text") { setAttribute("value", "item $i"); style.setProperty("height", "40px") }) {
        if (tag == "list-item") setAttribute("type", if (i % 3 == 0) "a" else "b")
    }

    /**
     * Height defaults to 200px; the node is appended to body, laid out and pumped, and the host is
     * returned.
     */
    private fun show(node: INode, height: String = "200px"): AppHost {
        node.style.setProperty("height", height)
        doc.body!!.appendChild(node)
        doc.notifyLayout()
        return host.pump()
    }

    private fun recycler() = host.views().filterIsInstance<UniRecyclerView>().single()

    /**
     * Rows are sorted by their top, and each row's text is read two view levels down; a row with
     * no text layout yields "null".
     */
    private fun texts(r: UniRecyclerView) = (0 until r.childCount).map { r.getChildAt(it) as ViewGroup }.sortedBy { it.top }
        .map { ((it.getChildAt(0) as ViewGroup).getChildAt(0) as UniTextView).textLayout?.text.toString() }

    /** A touch gesture on [view]: down at the first point, moves, up at the last. */
    private fun drag(view: View, vararg points: Pair<Float, Float>) {
        // Every event shares down time t, and each point's event time is 50 ms after the previous
        // one.
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, action, x, y, 0))
        }
    }

    @Test
    fun listRecyclesRowsByTypeAndPatchesThemWithTheNewItem() {
        // 100 rows of 40px inside a 200px list, so five rows fit at a time.
        val list = el("list-view", *Array(100) { item(it) }) {
            setAttribute("refresher-enabled", "true")
            addEventListener("scroll") { e: ScrollEvent -> log.add("scroll ${e.detail.scrollTop}") }
            addEventListener("refresherrefresh") { _: RefresherEvent -> log.add("refresh") }
            addEventListener("refresherrestore") { _: RefresherEvent -> log.add("restore") }
        }
        show(list)
        val recycler = recycler()
        assertEquals((0..4).map { "item $it" }, texts(recycler))
        drag(recycler, 50f to 20f, 50f to 40f, 50f to 80f, 50f to 120f, 50f to 160f, 50f to 160f) // pulls the refresher
        host.pump()
        // Setting refresher-triggered to false ends the refresh, which is where restore in the log
        // comes from.
        list.setAttribute("refresher-triggered", "false")
        doc.notifyLayout()
        // 2000px is 50 rows of 40px, so rows 50 to 54 fill the window.
        recycler.scrollBy(0, 2000)
        host.pump()
        assertEquals((50..54).map { "item $it" }, texts(recycler))
        // Fewer than 20 text views sit under the recycler although 100 items exist, so rows are
        // reused rather than made one per item.
        assertTrue(host.views().count { it is UniTextView && generateSequence(it.parent) { p -> p.parent }.contains(recycler) } < 20)
        // Ten more items make 110 rows, or 4400px. The furthest scroll is 4400 − 200 = 4200, so
        // the 5000px scroll stops there, shows items 105 to 109, and logs scroll 4200.0.
        for (i in 100 until 110) list.appendChild(item(i))
        doc.notifyLayout()
        host.pump()
        recycler.scrollBy(0, 5000)
        host.pump()
        assertEquals((105..109).map { "item $it" }, texts(recycler))
        // Entries of scroll 0.0 are dropped first; everything else must match in this order.
        assertEquals(listOf("refresh", "scroll 2000.0", "restore", "scroll 4200.0"), log.filter { it != "scroll 0.0" })
    }

    @Test
    fun stickyHeaderIsPinnedWhileItsSectionScrollsAndPushedByTheNext() {
        // Each section is a 40px header plus five 40px items, 240px in all, so the sections start
        // at 0, 240 and 480.
        val headers = Array(3) { item(it, "sticky-header") }
        headers[2].setAttribute("offset-top", "20")
        show(el("list-view", *Array(3) { s -> el("sticky-section", headers[s], *Array(5) { item(s * 10 + it) }) { if (s == 2) setAttribute("push-pinned-header", "false") } }))
        // Scrolls add up: the calls below reach 100, 230, 250, 450 and 465. The helper reports
        // each pinned header as its index and stickyTop.
        fun pinned(scroll: Int): List<String> {
            recycler().scrollBy(0, scroll)
            host.pump()
            return headers.map { (it as DomNode).getComponent()?.hostView as? UniStickyHeaderView }
                .mapIndexedNotNull { i, v -> if (v?.isAttachSticky == true) "$i at ${v.stickyTop}" else null }
        }
        assertEquals(listOf("0 at 0"), pinned(100))
        // Header 1 starts at 240: at 230 it is 10px below header 0's end and pushes it up.
        assertEquals(listOf("0 at -30"), pinned(130))
        // At 250, header 1 is at 240 − 250 = −10, so it pins at 0 and header 0 is no longer
        // reported.
        assertEquals(listOf("1 at 0"), pinned(20))
        // Header 2 (offset-top 20, its section not pushing) is 30px down at 450: header 1 stays; at 15px it covers it.
        assertEquals(listOf("1 at 0"), pinned(200))
        // At 465, header 2 is at 480 − 465 = 15, above its 20px offset-top, so it pins at 20 and
        // header 1 is no longer reported.
        assertEquals(listOf("2 at 20"), pinned(15))
    }

    @Test
    fun swipePagesWithEventsAndCurrentWorksBothWays() {
        // Item ids are a, b and c, one letter per index.
        val swiper = el("swiper", *Array(3) { i -> el("swiper-item") { setAttribute("item-id", "abc"[i].toString()) } }) {
            addEventListener("change") { e: SwiperChangeEvent -> log.add("change ${e.detail.current} ${e.detail.source}") }
            // Runs of transition events collapse into one log entry, since a drag sends many.
            addEventListener("transition") { _: SwiperTransitionEvent -> if (log.lastOrNull() != "transition") log.add("transition") }
            addEventListener("animationfinish") { e: SwiperAnimationFinishEvent -> log.add("finish ${e.detail.current}") }
        }
        show(swiper, "100px")
        val pager = host.views().filterIsInstance<UniSwiperView>().single()
        // Pages lie side by side at the 320px swiper width.
        assertEquals(listOf(0, 320, 640), (0..2).map { pager.getChildAt(it).left })
        assertEquals(listOf(320, 320, 320), swiper.childNodes.map { it.offsetWidth })
        // A 190px leftward drag, from x 250 to x 60, moves to page 1.
        drag(pager, 250f to 50f, 200f to 50f, 100f to 50f, 60f to 50f)
        host.pump()
        // One transition run comes from the drag and another from the settle; change reports touch
        // as its source.
        assertEquals(listOf("transition", "change 1 touch", "transition", "finish 1"), log)
        // current, currentItemId and the pager offset (1 × 320) must agree after the swipe.
        assertEquals(listOf("1", "b", "320"), listOf(swiper.getAttribute("current"), swiper.getAttribute("currentItemId"), "${pager.scrollX}"))
        // Choosing c by id while turning vertical: pages stack 100px apart, and c at index 2 puts
        // scrollY at 200.
        swiper.setAttribute("current-item-id", "c")
        swiper.setAttribute("vertical", "true")
        doc.notifyLayout()
        host.pump()
        assertEquals(listOf(0, 100, 200, 200), (0..2).map { pager.getChildAt(it).top } + pager.scrollY)
        // A move made from code keeps current and current-item-id in step too, so either can go back.
        swiper.setAnyAttribute("current", 1)
        host.pump()
        assertEquals(listOf(100, "b"), listOf(pager.scrollY, swiper.getAttribute("currentItemId")))
    }

    @Test
    fun tabsShowPagesWithTheBarItsBadgesAndDotsAndSwitchByTap() {
        val tabs = doc.createElement("tabs") as ITabsNode
        show(tabs, "400px")
        val ids = listOf("t0", "t1")
        // Each id gets a page created at /id with custom navigation before it is appended as a tab
        // item.
        ids.forEach { host.app.getPageManager()!!.createPage("/$it", it, mapOf("navigationStyle" to "custom")); tabs.appendItem(it) }
        tabs.initTabBar(mapOf("selectedColor" to "#FF0000", "list" to ids.map { mapOf("text" to it) }))
        tabs.setTabBarBadge(mapOf("index" to 0, "text" to "3"))
        tabs.showTabBarRedDot(mapOf("index" to 1))
        // The listener itself switches to the tapped index's page and lays out again.
        tabs.addEventListener("tabitemtap") { e: CustomEvent<Map<String, Any?>> ->
            val index = e.detail["index"] as Int
            tabs.switchSelect(ids[index], index)
            doc.notifyLayout()
        }
        doc.notifyLayout()
        host.pump()
        val tabHost = host.views().filterIsInstance<UniTabHostView>().single()
        val bar = tabHost.tabBar // its cells: icon and label, badge, red dot
        fun shown() = (0..1).map { tabHost.pages.getChildAt(it).visibility == View.VISIBLE }
        fun cell(i: Int, child: Int) = (bar.getChildAt(i) as ViewGroup).getChildAt(child)
        assertEquals(listOf(true, false), shown())
        // The 400px tabs element splits into 350px of pages and a 50px bar.
        assertEquals(listOf(350, 50), listOf(tabHost.pages.height, bar.height))
        // In each cell, child 1 is the badge, showing 3 only on tab 0, and child 2 is the red dot,
        // shown on tab 1.
        assertEquals(listOf("3", View.VISIBLE, View.GONE, View.VISIBLE), listOf("${(cell(0, 1) as TextView).text}", cell(0, 1).visibility, cell(1, 1).visibility, cell(1, 2).visibility))
        bar.getChildAt(1).performClick()
        host.pump()
        assertEquals(listOf(false, true), shown())
        // The selected tab's label takes selectedColor #FF0000, which equals Color.RED.
        assertEquals(Color.RED, ((cell(1, 0) as ViewGroup).getChildAt(1) as TextView).currentTextColor)
        tabs.hideTabBar(null)
        doc.notifyLayout()
        host.pump()
        // With the bar hidden, the pages get the full 400px.
        assertEquals(listOf(400, View.GONE), listOf(tabHost.pages.height, bar.visibility))
        tabs.appendCustomTabBar(doc.createElement("view").apply { style.setProperty("height", "60px") }, "top")
        doc.notifyLayout()
        host.pump()
        // A 60px custom bar at the top pushes the pages down to 60 and leaves them 400 − 60 = 340.
        assertEquals(listOf(60, 340), listOf(tabHost.pages.top, tabHost.pages.height))
    }
}
