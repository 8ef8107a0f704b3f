package io.dcloud.uniapp.ui.component.swiper

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.ViewComponent

/**
 * swiper-item: one page of the swiper, a view container that the pager sizes to itself.
 */
class SwiperItemComponent(proxy: PageProxy, componentData: IComponentData) : ViewComponent(proxy, componentData)
