package io.dcloud.uniapp.ui.view.list

/**
 * Each callback gets the current scrollX and scrollY of the UniRecyclerView.
 */
interface IRecyclerViewScrollListener {
    /**
     * 滚动停止监听
     * @param recyclerView 规定名列需要的view对象
     * @param x scrollX值
     * @param y scrollY值
     */
    fun onScrollStopped(recyclerView: UniRecyclerView, x: Int, y: Int)

    /**
     * 滚动改变监听
     * @param recyclerView 规定名列需要的view对象
     * @param x scrollX值
     * @param y scrollY值
     * @param deltaX 滑动x差值
     * @param deltaY 滑动y差值
     */
    fun onScrollChanged(recyclerView: UniRecyclerView, x: Int, y: Int, deltaX: Int, deltaY: Int)

    /**
     * 滚动到起始位置
     * @param recyclerView 规定名列需要的view对象
     * @param x scrollX值
     * @param y scrollY值
     * @param direction 滚动方向
     */
    fun onScrollToUpper(recyclerView: UniRecyclerView, x: Int, y: Int, direction: String)

    /**
     * 滚动到结束位置
     * @param recyclerView 规定名列需要的view对象
     * @param x scrollX值
     * @param y scrollY值
     * @param direction 滚动方向
     */
    fun onScrollToLower(recyclerView: UniRecyclerView, x: Int, y: Int, direction: String)
}
