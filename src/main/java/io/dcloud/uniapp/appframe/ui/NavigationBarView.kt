package io.dcloud.uniapp.appframe.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import io.dcloud.uniapp.runtime.INavigationBar
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.baselib.UniPlatform

/**
 * The page's navigation bar: a centred title below the status bar. Its id comes from [key], so
 * the page's ConstraintSet can anchor the container to it.
 */
class NavigationBarView(context: Context, key: String, appid: String, pageId: String) :
    FrameLayout(context), INavigationBar {
    private val titleView = TextView(context)

    init {
        // Derived from key, so the same key always yields the same id for the ConstraintSet.
        id = key.hashCode()
        // Top padding keeps the title below the status bar; it is zero when no device adapter is
        // available.
        setPadding(0, UniPlatform.getDeviceAdapter()?.getStatusHeight(context) ?: 0, 0, 0)
        titleView.gravity = Gravity.CENTER
        // Set in pixels, because value2px has already converted the size.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(17))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Reads navigationBarTitleText, navigationBarBackgroundColor and navigationBarTextStyle
     * ("black" or "white") from the style's navigationBar map or from the style itself. An update
     * changes only the keys given; otherwise missing keys take the defaults.
     */
    fun setStyle(style: Map<String, Any?>, isUpdate: Boolean = false) {
        val bar = style["navigationBar"] as? Map<*, *>
        // A key in the navigationBar map wins over the same key on the style itself.
        fun value(key: String) = bar?.get(key) ?: style[key]
        val title = value("navigationBarTitleText")
        // In an update that gives only the title, the background and text style stay as they are.
        if (title != null || !isUpdate) {
            titleView.text = title?.toString() ?: ""
        }
        val background = value("navigationBarBackgroundColor")
        if (background != null || !isUpdate) {
            // DEFAULT_BACKGROUND is the fallback passed when the colour is missing.
            setBackgroundColor(ResourceUtils.getColor(UniUtil.getString(background), DEFAULT_BACKGROUND))
        }
        val textStyle = UniUtil.getString(value("navigationBarTextStyle"))
        if (textStyle != null || !isUpdate) {
            // Any value other than "white", including unknown ones, gives black text.
            titleView.setTextColor(if (textStyle == "white") Color.WHITE else Color.BLACK)
            // Black text asks for dark status bar icons, so they stay visible on a light bar.
            setStatusBarStyle(context, this, textStyle ?: "black")
        }
    }

    companion object {
        private val DEFAULT_BACKGROUND = Color.parseColor("#F8F8F8")

        /**
         * "black" asks for dark status bar icons, anything else for light ones. Set on [view] (it
         * applies to its window once attached), else on the activity's window.
         */
        fun setStatusBarStyle(context: Context, view: View?, textStyle: String) {
            // Does nothing when there is no view and the context is not an activity.
            val target = view ?: (context as? Activity)?.window?.decorView ?: return
            // All other system UI flags are kept; only the light status bar bit changes.
            val flags = target.systemUiVisibility
            target.systemUiVisibility = if (textStyle == "black") {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }
}
