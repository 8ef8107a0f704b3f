/*
 * Reports layout direction as left-to-right; isRTL always returns false.
 */
package io.dcloud.uniapp

class I18nUtil {
    companion object {
        fun isRTL(): Boolean {
            return false
        }
    }
}
