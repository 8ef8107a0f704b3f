/*
 * A view container that holds the pinning state which the sticky logic reads and writes. It
 * performs no pinning itself. The view is its own stickyView, its zIndex is fixed at 0, and its
 * string id is kept in a separate field rather than in the View's integer id.
 */
package io.dcloud.uniapp.ui.view.sticky

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.ui.view.UniView

/**
 * The view of a sticky-header: a view container that carries its pinning state.
 */
class UniStickyHeaderView(context: Context) : UniView(context), IStickyHeader {
    /**
     * Set to the next header only while that header is actually pushing this one out;
     * expectPushUpStickyHeader holds the next sticky header even when no push happens.
     */
    override var pushUpStickyHeader: IStickyHeader? = null
    override var expectPushUpStickyHeader: IStickyHeader? = null
    override var stickyTranslationX = 0f
    override var stickyTranslationY = 0f
    override var stickyTop = 0
    override var offsetTop = 0
    override var isTranslation = false
    override var isAttachSticky = false
    override var stickySection: IStickySection? = null
    override var isSectionFirstHeader = false
    override var isSectionLastHeader = false
    override var parentContainer: UniStickyProxyView? = null
    override var originalScrollView: ViewGroup? = null
    override var stickyView: View? = this
    override val zIndex = 0

    private var headerId: String? = null

    override val id: String?
        get() = headerId

    override fun setId(id: String?) {
        headerId = id
    }
}
