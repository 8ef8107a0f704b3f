/*
 * Keeps process-wide maps from tag name to component holder and optional node holder.
 * registerComponent fills them, and the getters read them; the component factory uses
 * getComponentHolder.
 */
package io.dcloud.uniapp.ui.component

import android.text.TextUtils

import io.dcloud.uniapp.dom.UniNodeHolder
import io.dcloud.uniapp.ui.UniComponentHolder

class UniComponentRegistry {

    companion object {
        fun getComponentHolder(type: String): UniComponentHolder? {
            return sTypeComponentMap.get(type);
        }

        fun getNodeHolder(type: String): UniNodeHolder? {
            return sNodeClzMap.get(type)
        }

        /**
         * Both maps are public vars and can be replaced or changed outside the synchronized
         * register methods.
         */
        var sTypeComponentMap: MutableMap<String, UniComponentHolder> = mutableMapOf()
        var sNodeClzMap: MutableMap<String, UniNodeHolder> = mutableMapOf()
        /**
         * 注册相应的uni组件
         */
        @Synchronized
        fun registerComponent(type: String, holder: UniComponentHolder): Boolean {
            return registerComponent(type, holder, null)
        }

        @Synchronized
        fun registerComponent(type: String, holder: UniComponentHolder, nodeClz: UniNodeHolder?): Boolean {
            // An empty type is rejected with false.
            if (TextUtils.isEmpty(type)) {
                return false
            }

            // Registering a type again replaces the earlier holder.
            sTypeComponentMap[type] = holder
            // A null nodeClz leaves any node holder registered earlier for this type in place.
            if (nodeClz != null) {
                sNodeClzMap[type] = nodeClz
            }
            return true
        }
    }
}
