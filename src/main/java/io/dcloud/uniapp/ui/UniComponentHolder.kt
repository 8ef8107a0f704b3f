/*
 * Creates component instances of one class by reflection and maps that class's annotated public
 * methods to invokers looked up by name. Property setters marked UniComponentProp and callable
 * methods marked UniMethod are scanned on the first lookup through either getter and cached in two
 * maps. createInstance caches the two-argument constructor and binds each new instance back to
 * this holder so it can reach those invokers.
 */
package io.dcloud.uniapp.ui

import android.util.Pair
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.common.MethodInvoker
import io.dcloud.uniapp.common.UniMethod
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.interfaces.Invoker
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.UniComponentProp
import java.lang.reflect.Constructor

class UniComponentHolder(var clz: Class<out IComponent>) : IComponentHolder {

    private var mPropertyInvokers: Map<String, Invoker>? = null

    private var mMethodInvokers: Map<String, Invoker>? = null

    private var mConstructor: Constructor<out IComponent>? = null

    fun createInstance(proxy: PageProxy, node: DomNode): IComponent {
        if(mConstructor == null) {
            // Needs a public constructor taking a PageProxy and an IComponentData; a class without
            // one throws NoSuchMethodException here.
            mConstructor = clz.getConstructor(PageProxy::class.java, IComponentData::class.java)
        }

        return mConstructor!!.newInstance(proxy, BasicComponentData(node.id, node)).also {
            it.bindHolder(this)
        }
    }

    @Synchronized
    private fun generate() {
        val pairs = getMethods(clz)
        if (pairs != null) {
            mPropertyInvokers = pairs.first
            mMethodInvokers = pairs.second
        }
    }

    /**
     * Only the first UniComponentProp or UniMethod annotation on a method is used because of the
     * break, and a later method with the same key replaces an earlier entry. A UniMethod alias of
     * an underscore means the Java method name is used as the key.
     */
    fun getMethods(clz: Class<*>): Pair<Map<String, Invoker>, Map<String, Invoker>> {
        // 获取运行期属性 setter 方法
        val propertyInvokers: MutableMap<String, Invoker> = LinkedHashMap()

        // 获取所有方法
        val methodInvokers: MutableMap<String, Invoker> = LinkedHashMap()
        // Scan errors are caught, so a failure returns whatever entries were collected up to that
        // point instead of throwing.
        try {
            val methods = clz.methods
            for (method in methods) {
                try {
                    val annotations = method.declaredAnnotations
                    for (annotation in annotations) {
                        when (annotation) {
                            is UniComponentProp -> {
                                propertyInvokers[annotation.name] = MethodInvoker(method, true)
                                break
                            }
                            is UniMethod -> {
                                var methodName = annotation.alias
                                methodName = if ("_" == methodName) {
                                    method.name
                                } else methodName
                                methodInvokers[methodName] = MethodInvoker(method, annotation.uiThread)
                                break
                            }
                            else -> {}
                        }
                    }
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // ignore
                } catch (error: IncompatibleClassChangeError) {
                    // ignore class change error
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Pair(propertyInvokers,methodInvokers)
    }

    @Synchronized
    override fun getPropertyInvoker(name: String?): Invoker? {
        if(mPropertyInvokers == null) {
            generate()
        }
        return mPropertyInvokers!!.get(name!!)
    }

    /**
     * A null name fails at the non-null assertion. generate fills both maps in one pass, so the
     * first call to either getter also serves the other.
     */
    override fun getMethodInvoker(name: String?): Invoker? {
        if(mMethodInvokers == null) {
            generate()
        }
        return mMethodInvokers!!.get(name!!)
    }
}
