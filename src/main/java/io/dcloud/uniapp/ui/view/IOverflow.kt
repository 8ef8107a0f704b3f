/*
 * Applies overflow values to a view group: updateOverflow switches clipChildren on the view and
 * its parent, and dispatchOverflowDraw clips the canvas to the border drawable's content path when
 * overflow is hidden and the border is rounded or has a width. The reusable Path and RectF live in
 * the implementing view.
 */
package io.dcloud.uniapp.ui.view

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.ViewGroup
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ViewUtils

interface IOverflow {

    val implView: ViewGroup
    var overflow: String
    /**
     * @return true: allow set overflow
     */
    var canOverflowVisible: Boolean

    var overflowPath: Path?
    var overflowRect: RectF?

    //原始overflow设置为hidden
    //设置为visible时，父容器，允许超出 overflowRect本身的区域

    /**
     * child 重置 overflow 为 visible
     * view = up-> view = 本身 ->end
     * parent 重置 overflow 为 clip true
     * view = 自身 up-> view = parent   hidden=true   ->end
     *
     * @param overflow
     */
    fun updateOverflow(overflow: String, modifyParent: Boolean = true) {
        val view = implView
        if (overflow == "visible") {

            // For visible, the parent is updated only if it implements IOverflow, and the nested
            // call passes false, so clipping is lifted on at most the view and its direct parent.
            if (canOverflowVisible) {
                //允许重置
                //我要允许超出去了，我还怎么裁剪？
                view.clipChildren = false
                //重置自己的父容器,支持多层递归
                if (modifyParent) {
                    (view.parent as? IOverflow)?.updateOverflow(overflow, false)
                }
                view.invalidate()
            }
        } else if (overflow == "hidden") {
            (view.parent as? ViewGroup).apply {
                if (this is IOverflow) {
                    if (this.canOverflowVisible) {
                        this.clipChildren = true
                    } else {
                        //当前view不可以 重置
                    }
                } else {
                    this?.clipChildren = true
                }

            }
            view.invalidate()
        } else {
            LogUtils.e("UniView", "setOverflow: Unknown overflow type =${overflow}")
        }
    }

    fun dispatchOverflowDraw(canvas: Canvas) {
        val view = this.implView
        if (overflow == "visible") {
            overflowPath?.rewind()
            //skip draw.
        } else if (overflow == "hidden") {
            //只要开启边框，就裁剪
            val drawable = ViewUtils.getBorderDrawable(view);
            if (drawable != null) {
                if (drawable.isRounded() || drawable.hasBorderWidth) {
                    //clip content.
                    if (overflowRect == null) {
                        overflowRect = RectF()
                    }
                    // The clip area is the whole view, from 0,0 to width by height; the path is
                    // rewound each draw so loadContentPath starts from an empty path.
                    overflowRect!!.set(0f, 0f, view.width.toFloat(), view.height.toFloat())
                    if (overflowPath == null) {
                        overflowPath = Path()
                    }
                    overflowPath!!.rewind()
                    drawable.loadContentPath(overflowRect!!, overflowPath!!)
                    canvas.clipPath(overflowPath!!)
                }
            }
        }
    }
}
