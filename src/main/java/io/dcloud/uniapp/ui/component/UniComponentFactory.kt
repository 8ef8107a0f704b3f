/*
 * Turns a DOM node into its component: virtual nodes get none, and built-in tag names get a fixed
 * class, with ScrollerComponentData for scroll-view and list-view and BasicComponentData for the
 * rest. Any other name goes to a holder from UniComponentRegistry, falling back to ViewComponent.
 */
package io.dcloud.uniapp.ui.component

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.ui.UniComponentHolder
import io.dcloud.uniapp.ui.component.list.ListItemComponent
import io.dcloud.uniapp.ui.component.list.ListViewComponent
import io.dcloud.uniapp.ui.component.swiper.SwiperComponent2
import io.dcloud.uniapp.ui.component.swiper.SwiperItemComponent

class UniComponentFactory {

    companion object {
        fun newInstance(proxy: PageProxy, node: DomNode): IComponent? {
            if (node.isVirtualNode) {
                //虚拟节点不创建组件
                return null;
            }
            // Built-in names are matched before the registry is consulted, so a registered holder
            // for one of these names is never used here.
            return when(node.nodeTypeName) {
                "rich-text" -> RichTextComponent(proxy, BasicComponentData(node.id, node))
                "web-view" -> WebViewComponent(proxy, BasicComponentData(node.id, node))
                "text" -> TextComponent(proxy, BasicComponentData(node.id, node))
                "tabs" -> TabComponent(proxy, BasicComponentData(node.id, node))
                "view" -> ViewComponent(proxy, BasicComponentData(node.id, node))
                "image" -> ImageComponent(proxy, BasicComponentData(node.id, node))
                "input" -> InputComponent(proxy,  BasicComponentData(node.id, node))
                "textarea" -> TextareaComponent(proxy, BasicComponentData(node.id, node))
                "sticky-header" -> StickyHeaderComponent(proxy, BasicComponentData(node.id, node))
                "scroll-view" -> ScrollerComponent(proxy, ScrollerComponentData(node.id, node))
                "list-view" -> ListViewComponent(proxy, ScrollerComponentData(node.id, node))
                "list-item" -> ListItemComponent(proxy, BasicComponentData(node.id, node))
                "swiper" -> SwiperComponent2(proxy, BasicComponentData(node.id, node))
                "swiper-item" -> SwiperItemComponent(proxy, BasicComponentData(node.id, node))
                else -> {
                    //默认以view呈现
                    val componentHolder = UniComponentRegistry.getComponentHolder(node.nodeTypeName)
                    // An unregistered tag still gets a ViewComponent. Only virtual nodes produce
                    // null.
                    if (componentHolder == null) {
                        ViewComponent(proxy, BasicComponentData(node.id, node))
                    } else {
                        // The holder receives the node itself and builds its own component data.
                        componentHolder.createInstance(proxy, node)
                    }
                }
            }
        }
    }
}
