/*
 * Detects the soft keyboard appearing and disappearing from global layout changes on an activity's
 * content view, and adjusts the page so the focused native input stays visible. onCreate captures
 * the activity, its views and the window's adjust mode and builds a layout listener, which
 * startListen attaches and onStop detaches. Each layout pass compares the visible window frame
 * with the content height and posts a show or hide runnable on the main thread, which calls
 * onKeyboardChanged. That method notifies UniEditText listeners, then either shrinks the content
 * view (resize) or scrolls or translates the page (pan), recording scroll-view state in the view
 * tag so keyboardHide can undo it.
 */
package io.dcloud.uniapp.ui.temporary

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.widget.ListView
import android.widget.ScrollView
import androidx.core.view.ScrollingView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.ui.view.input.UniEditText
import io.dcloud.uniapp.util.UniUtil
import java.lang.ref.SoftReference

/**
 *
 * 软键盘行为控制，主要功能如下：
 * 1、输入框获得焦点、软键盘弹出时的页面调整逻辑
 *
 */
class KeyboardManager {
    /**
     * The singleton is created on first access to instance and reused afterwards; reset clears its
     * state for reuse with another activity.
     */
    companion object{
        var sInstance: KeyboardManager? = null
        /**
         * Indexes into the IntArray stored in a scroll view's tag: scroll distance applied, height
         * before shrinking, and keyboard height at that time.
         */
        const val HISTORY_SCROLL_Y = 0
        const val HISTORY_HEIGHT = 1
        const val HISTORY_KEYBOARD_HEIGHT = 2

        val instance: KeyboardManager
            get() {
                if (sInstance == null) {
                    sInstance = KeyboardManager()
                }
                return sInstance!!
            }

        /**
         * Mode strings compared against the activity's adjust mode, per-input modes passed to
         * nativeEditTextFocus, and the manifest meta value read in getActivityInput.
         */
        var SOFT_INPUT_MODE_ADJUST_RESIZE = "adjustResize"

        //窗口不自动调整大小。窗口不应调整其内容大小,或为软键盘腾出任何空间,而是平移以确保当前焦点可见。
        var SOFT_INPUT_MODE_ADJUST_PAN = "adjustPan"
        var SOFT_INPUT_MODE_ADJUST_NOTHING = "nothing"

    }


    var frontInputType = "text"
    /**
     * onStop must run before isAdministration is cleared, because onStop does nothing once that
     * flag is false.
     */
    fun reset() {
        onStop()
        onDestroy()
        mSoftAc = null
        mLayoutChangeListener = null
        isAdministration = false
        mActivitySoftInputMode = ""
        isAllScreen = false
    }

    //<============================ 管理状态 fields =================================>

    var mNativeCursorSpacing = 0f
    /**
     * Only the value adjustResize lets onKeyboardChanged go past its early returns.
     */
    private var mActivitySoftInputMode: String? = ""

    // 输入法模式
    var mInputMode: String? = null

    // 输入框的焦点位置 相对于屏幕
    private var mFocusTop = 0f
    private var isInit = false

    // 是否进行页面调整
    private var isAdjust = true

    // 上一次调整过的滚动view
    private var preScrollView: View? = null
    /**
     * Soft reference so the activity can still be collected; keyBoardHeight returns 0 once it is
     * gone.
     */
    private var mSoftAc: SoftReference<Activity>? = null

    // 应用内容view容器（android.R.id.content）
    private var mContentView: View? = null
    private var mRootContentView: View? = null

    // 管理，当前唯一的原生输入框
    private var mNativeView: View? = null
    private var isNativeFocus = false

    // 是否更新输入框的焦点位置
    var isNativeUpDate = false
    private var mLayoutChangeListener: OnGlobalLayoutListener? = null

    // 管理各种周期逻辑
    private var isAdministration = false

    // 记录根布局在键盘未弹出时的可视高度，
    var rootViewVisibleHeight = 0

    // 是否是全面屏手机
    private var isAllScreen = false
    /**
     * Main-thread handler; show and hide runnables are posted here so page adjustment runs after
     * the current layout pass.
     */
    private var mHandler: Handler? = Handler(Looper.getMainLooper())
    private var keyBoardShowRunnable: Runnable? = null
    private var keyBoardHideRunnable: Runnable? = null

    //<============================ 其他逻辑 =================================>
    fun onCreate(activity: Activity) {
        // A second onCreate first resets, detaching the listener made for the previous activity.
        if (isInit) {
            reset()
        }
        isInit = true
        mActivitySoftInputMode = getActivityInput(activity)
        isAdministration = true
        mSoftAc = SoftReference(activity)
        mRootContentView = activity.window.decorView
        mContentView = activity.findViewById(android.R.id.content)
        isAllScreen = UniUtil.isAllScreenDevice(activity)
        DeviceInfo.updateStatusBarHeight(activity)
        // The listener is only built here; nothing happens until startListen registers it.
        this.mLayoutChangeListener = OnGlobalLayoutListener {
            if (mContentView == null) {
                return@OnGlobalLayoutListener
            }
            val rootViewVisibleHeight = mRootContentView!!.height
            val displayHeight = mContentView!!.height
            // The first layout pass only records a baseline height and makes no keyboard decision.
            if (this.rootViewVisibleHeight == 0) {
                this.rootViewVisibleHeight = rootViewVisibleHeight
                return@OnGlobalLayoutListener
            }
            val isFullScreen = UniUtil.isFullScreen(activity)
            val r = Rect()
            mContentView!!.getWindowVisibleDisplayFrame(r)
            var visibleHeight = r.height()
            // The visible frame excludes the status bar when not full screen, so it is added back
            // if the sum still fits; e.g. frame 1100 plus bar 80 against content 2000 gives 1180.
            if (!isFullScreen && visibleHeight + DeviceInfo.sStatusBarHeight <= displayHeight) {
                visibleHeight += DeviceInfo.sStatusBarHeight
            }
            // A height loss above a sixth (full-screen devices) or a fifth of the decor height
            // counts as a keyboard; e.g. 2200 gives 440 or 366.
            val threshold = if (isAllScreen) rootViewVisibleHeight / 6 else rootViewVisibleHeight / 5
            if (this.rootViewVisibleHeight == visibleHeight) {
                // 可视高度未变化，不处理
                return@OnGlobalLayoutListener
            }
            // Continuing the example, 2000 - 1180 = 820, which exceeds 440, so the show runnable
            // is posted.
            val softKeyboardHeight = displayHeight - visibleHeight

            // 高度变化太小的化。判定输入法消失
            try {
                if (softKeyboardHeight > threshold) {
                    // Removing the pending runnable of the same kind means only the latest
                    // measurement of that kind is applied.
                    if (keyBoardShowRunnable != null) {
                        mHandler!!.removeCallbacks(keyBoardShowRunnable!!)
                    }
                    keyBoardShowRunnable = Runnable {
                        // 输入法弹出
                        onKeyboardChanged(softKeyboardHeight, true)
                        AndroidResources.sIMEAlive = true
                        DeviceInfo.isIMEShow = true
                        DeviceInfo.sInputMethodHeight = Math.abs(softKeyboardHeight)
                    }
                    mHandler!!.post(keyBoardShowRunnable!!)
                } else {
                    if (keyBoardHideRunnable != null) {
                        mHandler!!.removeCallbacks(keyBoardHideRunnable!!)
                    }
                    keyBoardHideRunnable = Runnable {
                        // 输入法移除
                        onKeyboardChanged(-1, AndroidResources.sIMEAlive)
                        AndroidResources.sIMEAlive = false
                        DeviceInfo.isIMEShow = false
                    }
                    mHandler!!.post(keyBoardHideRunnable!!)
                }
                this.rootViewVisibleHeight = visibleHeight
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Calls onStop before dropping the view references, since onStop needs mRootContentView to
     * remove the listener.
     */
    fun onDestroy() {
        onStop()
        mContentView = null
        mRootContentView = null
    }

    /**
     * Same measurement as the layout listener, used when focus changes while the keyboard is
     * already up and no layout pass will occur.
     */
    private val keyBoardHeight: Int
        /**
         * 这里获得的是真正弹出输入法的高度
         */
        get() {
            if (mContentView == null || mSoftAc == null || mSoftAc!!.get() == null) {
                return 0
            }
            val isFullScreen = UniUtil.isFullScreen(mSoftAc!!.get()!!)
            val r = Rect()
            mContentView!!.getWindowVisibleDisplayFrame(r)
            var visibleHeight = r.height()
            val displayHeight = mContentView!!.height
            if (!isFullScreen && visibleHeight + DeviceInfo.sStatusBarHeight <= displayHeight) {
                visibleHeight += DeviceInfo.sStatusBarHeight
            }
            return displayHeight - visibleHeight
        }

    /**
     * 开始监听
     */
    fun startListen() {
        if (!isAdministration) {
            return
        }
        if (mContentView != null) {
            val viewTreeObserver = mContentView!!.viewTreeObserver
            viewTreeObserver?.addOnGlobalLayoutListener(mLayoutChangeListener)
        }
    }

    fun setAdjust(adjust: Boolean) {
        isAdjust = adjust
    }

    /**
     * Because frameSoftInputMode returns null, this is false in every case the shown code
     * produces.
     */
    val isTakeOver: Boolean
        get() {
            val mod =
                instance.frameSoftInputMode
            return mod != null && (SOFT_INPUT_MODE_ADJUST_PAN == mod || SOFT_INPUT_MODE_ADJUST_NOTHING == mod)
        }

    fun onStop() {
        if (!isAdministration) {
            return
        }
        if (mRootContentView != null) {
            val viewTreeObserver = mRootContentView!!.viewTreeObserver
            viewTreeObserver?.removeOnGlobalLayoutListener(mLayoutChangeListener)
        }
    }

    /**
     * 针对原生输入框的调整逻辑
     */
    fun nativeEditTextFocus(v: View?, hasFocus: Boolean, mode: String, cursorSpacing: Float) {
        // Focus changes force the input position to be recomputed on the next keyboard event.
        isNativeFocus = hasFocus
        // 焦点变化后需要重新计算焦点位置
        isNativeUpDate = true
        mInputMode = mode

        if (hasFocus) {
            mNativeView = v
            mNativeCursorSpacing = cursorSpacing
            // nothing 模式不做调整
            if (mode == SOFT_INPUT_MODE_ADJUST_NOTHING) {
                return
            }
            // 软键盘已在弹出状态时，延迟手动调整一次
            if (DeviceInfo.isIMEShow) {
                if (keyBoardShowRunnable != null) {
                    mHandler!!.removeCallbacks(keyBoardShowRunnable!!)
                }
                keyBoardShowRunnable = Runnable {
                    onKeyboardChanged(
                        this.keyBoardHeight,
                        true
                    )
                }
                mHandler!!.postDelayed(keyBoardShowRunnable!!, 100)
            }
        }
    }

    fun setNativeInput(v: View?, cursorSpacing: Float) {
        mNativeView = v
        mNativeCursorSpacing = cursorSpacing
        isNativeUpDate = true
    }

    val nativeInput: View?
        get() = mNativeView

    /**
     * 处理触发键盘逻辑 逻辑
     */
    private fun onKeyboardChanged(keyboardHeight: Int, isShow: Boolean) {
        // Page adjustment applies only when enabled, views are attached, and the window itself
        // uses adjustResize; per-input modes then pick the strategy.
        if (!isAdjust) {
            return
        }
        if (mContentView == null) {
            return
        }
        if(mActivitySoftInputMode != SOFT_INPUT_MODE_ADJUST_RESIZE ) {
            return
        }

        // nothing 模式只分发键盘高度改变，不进行后续逻辑
        if (keyboardHeight > 1 && mInputMode == SOFT_INPUT_MODE_ADJUST_NOTHING) {
            if (mNativeView != null && mNativeView is UniEditText && (mNativeView as UniEditText).getKeyboardHeightChangeListener() != null) {
                (mNativeView as UniEditText).getKeyboardHeightChangeListener()
                    ?.onChange(true, keyboardHeight)
            }
            return
        }
        val contentHeight = mContentView!!.height
        val renderContainer = getRenderView(mContentView!!)
        // 页面相关操作均作用到内部的 RenderContainer，找不到时使用内容view
        val renderView = renderContainer ?: mContentView
        // Any exception clears the input mode and native view, so the next event starts without a
        // tracked input.
        try {
            // 使用键盘高度判断键盘状态，keyboardHeight 小于等于0 说明键盘已隐藏
            if (keyboardHeight <= 0) {
                // 输入法消失。移动还原布局
                if (mNativeView is UniEditText && (mNativeView as UniEditText).getKeyboardHeightChangeListener() != null) {
                    (mNativeView as UniEditText).getKeyboardHeightChangeListener()
                        ?.onChange(false, keyboardHeight)
                }
                // 触发键盘隐藏处理
                keyboardHide(renderView!!, mInputMode)
                // 下次键盘弹出时重新计算焦点位置
                isNativeUpDate = true
                return
            }
            if (isNativeFocus) {
                if (mNativeView != null) {
                    if (isNativeUpDate) {
                        val pos = IntArray(2)
                        mNativeView!!.getLocationOnScreen(pos)
                        // E.g. input at screen y 1500, height 100, spacing 20 gives 1620; with
                        // content height 1500 the first scrollable descendant scrolls by 120 and
                        // mFocusTop is clamped to 1500.
                        val focusTop = pos[1] + mNativeView!!.height + mNativeCursorSpacing
                        mFocusTop = focusTop
                        if (focusTop > contentHeight) {
                            val scrollHeight = (focusTop - contentHeight).toInt()
                            val scrollView =
                                getScrollView(
                                    renderView
                                )
                            if (scrollView != null) {
                                scrollView.scrollBy(0, scrollHeight)
                            }
                            mFocusTop = contentHeight.toFloat()
                        }
                        // The position is measured once per focus and reused for later height
                        // changes until the keyboard hides or focus changes.
                        isNativeUpDate = false
                    }
                    // 回调键盘高度变化
                    if (mNativeView is UniEditText && (mNativeView as UniEditText).getKeyboardHeightChangeListener() != null) {
                        (mNativeView as UniEditText).getKeyboardHeightChangeListener()
                            ?.onChange(true, keyboardHeight)
                    }
                    keyboardShow(renderView!!, keyboardHeight, mInputMode, true)
                    return
                }
            }
            // Without a focused native input the page is adjusted with no input;
            // getParentScrollView then finds nothing and the translation path uses the current
            // mFocusTop.
            mNativeView = null
            isNativeUpDate = true
            keyboardShow(renderView!!, keyboardHeight, mInputMode, false)
        } catch (e: Exception) {
            // 发现错误。手动设置为 空
            mInputMode = null
            mNativeView = null
        }
    }

    /**
     * 软键盘隐藏，不支持nothing模式的输入框
     */
    private fun keyboardHide(renderView: View, mode: String?) {
        if (!isAdjust) {
            return
        }
        mFocusTop = 0f
        if (mContentView == null) {
            return
        }
        // Posted so restoration happens after the current layout pass.
        mContentView!!.post(Runnable {
            // 执行方式响应滚动方案 pan
            if (mode == SOFT_INPUT_MODE_ADJUST_PAN) {
                val scrollView =
                    getParentScrollView(
                        mNativeView
                    )
                if (scrollView != null) {
                    // 找到滚动view后，还原
                    this@KeyboardManager.recoverScrollView(
                        scrollView
                    )
                } else {
                    renderView.translationY = 0f
                }
            }
            // resize方案控制键盘隐藏
            // 页面还原状态,高度恢复满屏
            val params = mContentView!!.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            mContentView!!.layoutParams = params
        })
    }

    private fun recoverScrollView(scrollView: View) {
        // A view with no tag has nothing recorded, so recovering twice has no further effect.
        if (scrollView.tag != null) {
            val historyScrollY =
                getHistoryValue(scrollView, HISTORY_SCROLL_Y) ?: 0
            val historyFullHeight =
                getHistoryValue(
                    scrollView,
                    HISTORY_HEIGHT
                ) ?: -1
            // Scrolls back by the recorded distance; a missing entry scrolls by 0.
            scrollView.scrollBy(0, -historyScrollY)
            // -1 means no original height was recorded, so layout params are left alone.
            if (historyFullHeight != -1) {
                val params = scrollView.layoutParams
                params.height = historyFullHeight
                scrollView.layoutParams = params
            }
            scrollView.tag = null
        }
    }

    /**
     * 软键盘显示。。不支持nothing模式的输入框
     */
    private fun keyboardShow(
        renderView: View,
        keyboardHeight: Int,
        mode: String?,
        isNativeInput: Boolean
    ) {
        if (mode == SOFT_INPUT_MODE_ADJUST_NOTHING) {
            return
        }
        if (!isAdjust || mContentView == null) {
            return
        }
        // 画布的高度，减去键盘。就是移动的最大限度
        val contentHeight = mContentView!!.height
        // Space left above the keyboard; e.g. content 2000 and keyboard 800 give 1200.
        val keyboardMoveHeight = contentHeight - keyboardHeight
        // Resize mode shrinks the content view to that space and returns; keyboardHide restores
        // it.
        if (mode == SOFT_INPUT_MODE_ADJUST_RESIZE) {
            // 页面高度设置为键盘移动高度。
            val params = mContentView!!.layoutParams
            params.height = contentHeight - keyboardHeight
            mContentView!!.layoutParams = params
            return
        }
        // The current upward page translation already applied, e.g. translationY -300 gives 300.
        var scrollChange = 0 - renderView.translationY
        val scrollView =
            getParentScrollView(mNativeView)
        // Moving focus into a different scroll view restores the previous one before it is
        // replaced.
        if (scrollView != null && scrollView !== preScrollView) {
            if (preScrollView != null) {
                // 还原上一个滚动view
                recoverScrollView(preScrollView!!)
            }
            preScrollView = scrollView
        }
        // 输入法当前是否处于显示状态
        val imeShown =
            DeviceInfo.isIMEShow
        // The translation credit only counts when the keyboard was already up and no scroll view
        // is used.
        if (!DeviceInfo.isIMEShow || scrollView != null) {
            scrollChange = 0f
        }
        var keyboardChange = false
        if (scrollView != null) {
            val oldHeight =
                getHistoryValue(
                    scrollView,
                    HISTORY_KEYBOARD_HEIGHT
                )
                    ?: -1
            // A recorded keyboard height that differs from the new one forces readjustment even if
            // the input is already visible.
            if (oldHeight != -1 && oldHeight != keyboardHeight) {
                keyboardChange = true
            }
        }

        // 可视高度 - 平移量 < 焦点位置 or 键盘高度变化了 。进行页面调整
        if (keyboardMoveHeight - scrollChange < mFocusTop || keyboardChange) {
            mContentView!!.post(Runnable {
                // Negative when the input is below the keyboard line; e.g. 1200 - 1500 = -300.
                val scrollHeight = keyboardMoveHeight - mFocusTop
                // 找到滚动节点，实现渲染尽量保证一起。
                if (scrollView != null) {
                    val scrollDistance =
                        -scrollHeight.toInt()
                    // When only the height of an open keyboard changed, the earlier scroll stays
                    // and is not repeated.
                    if (!imeShown || !keyboardChange) {
                        scrollView.scrollBy(0, scrollDistance)
                    }
                    val params = scrollView.layoutParams
                    var recoverHeight =
                        getHistoryValue(scrollView, HISTORY_HEIGHT) ?: -1
                    // 键盘已显示且高度变化，按原始高度重新计算
                    if (imeShown && keyboardChange) {
                        if (recoverHeight == -1) {
                            recoverHeight = params.height
                        }
                        params.height = recoverHeight - keyboardHeight
                        scrollView.layoutParams = params
                    } else if (params.height > keyboardHeight && !imeShown) {
                        // 键盘首次弹出，缩小滚动view高度
                        recoverHeight = params.height
                        params.height -= keyboardHeight
                        scrollView.layoutParams = params
                    }
                    // History layout is indexed by the HISTORY_ constants: scroll distance (the
                    // earlier one when the scroll was skipped), original height, keyboard height.
                    scrollView.tag = intArrayOf(
                        if (imeShown && keyboardChange) getHistoryValue(scrollView, HISTORY_SCROLL_Y) ?: scrollDistance else scrollDistance,
                        if (recoverHeight == -1) params.height else recoverHeight,
                        keyboardHeight
                    )
                } else {
                    // Without a scroll view the render view is moved up, e.g. translationY -300.
                    renderView.translationY = scrollHeight
                }
            })
        }
    }

    /**
     * Returns null when the tag is missing, not an IntArray, or shorter than the index.
     */
    private fun getHistoryValue(view: View, type: Int): Int? {
        val v = view.tag
        return if (v == null || v !is IntArray) {
            null
        } else v.getOrNull(type)
    }

    private fun getActivityInput(activity: Activity): String? {
        var inputMethod: String? = ""
        // Only the adjust bits of softInputMode are compared, so other input flags do not affect
        // the result.
        when (activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE -> inputMethod =
                SOFT_INPUT_MODE_ADJUST_RESIZE

            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN -> inputMethod =
                SOFT_INPUT_MODE_ADJUST_PAN

            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING -> inputMethod =
                SOFT_INPUT_MODE_ADJUST_NOTHING

            else -> {
                // For an unspecified adjust mode, the manifest meta value decides, defaulting to
                // adjustResize when absent or empty.
                inputMethod = AndroidResources.getMetaValue("DCLOUD_INPUT_MODE")
                if (TextUtils.isEmpty(inputMethod)) {
                    inputMethod = SOFT_INPUT_MODE_ADJUST_RESIZE
                }
            }
        }
        return inputMethod
    }

    /**
     * Always null, so isTakeOver stays false.
     */
    private val frameSoftInputMode: String?
        /**
         * 获得根节点配置的输入法模式，当前始终返回 null
         */
        private get() {
            return null
        }

    private fun getRenderView(view: View): View? {
        if (view is ViewGroup) {
            try {
                if (view is RenderContainer) {
                    return view
                }
                // Children are searched from last to first, depth first, so the last-placed
                // RenderContainer wins; an exception in a subtree yields null for that subtree.
                for (i in view.childCount - 1 downTo 0) {
                    val getView = getRenderView(view.getChildAt(i))
                    if (getView != null) {
                        return getView
                    }
                }
            } catch (e: Exception) {
            }
        }
        return null
    }

    private fun getScrollView(view: View?): View? {
        if (view is ViewGroup) {
            try {
                // Returns the first ViewGroup that can scroll vertically in either direction,
                // searching the view itself before its children in order.
                if (view.canScrollVertically(1) || view.canScrollVertically(-1)) {
                    return view
                }
                for (i in 0 until view.childCount) {
                    val childAt = view.getChildAt(i)
                    val element = getScrollView(childAt)
                    if (element != null) {
                        return element
                    }
                }
            } catch (e: Exception) {
            }
        }
        return null
    }

    private fun getParentScrollView(view: View?): View? {
        var v = view
        // Walks up from the view itself through parents until a scroll container is found or the
        // parent is no longer a View.
        while (v != null && !isScrollView(v)) {
            val parent = v.parent
            v = if (parent is View) {
                parent
            } else null
        }
        return v
    }

    /**
     * Only these container types count; horizontal-only scroll views are not matched.
     */
    private fun isScrollView(view: View?): Boolean {
        return if (view == null) {
            false
        } else view is ScrollView || view is ScrollingView || view is ViewPager2 ||
                view is ViewPager ||
                view is ListView
        // HorizontalScrollView 不管理
    }
}
