/*
 * Serialises a value to JSON text in one recursive pass over a shared StringBuilder. stringify
 * starts write with an empty identity set. write prints scalars directly. For any other object,
 * write records it in the set, writes it through toJSON, as an array, or as an object via
 * writeObject, then removes it. The set therefore holds only the objects on the path from the root
 * to the current value. Numbers are formatted by number and strings by quote.
 */
package io.dcloud.uts

import io.dcloud.uts.json.IJsonStringify
import java.lang.reflect.Modifier
import java.math.BigDecimal
import java.util.IdentityHashMap

object JSON {
    /**
     * JS JSON.stringify: numbers as JS prints them (1, not 1.0), toJSON() of an IJsonStringify,
     * the fields of a UTSObject, lists as arrays and maps as objects. A value met again inside
     * itself (a cycle) is written as null; any other object as {}.
     */
    fun stringify(v: Any?): String {
        val sb = StringBuilder()
        write(sb, v, IdentityHashMap())
        return sb.toString()
    }

    private fun write(sb: StringBuilder, v: Any?, seen: IdentityHashMap<Any, Boolean>) {
        when (v) {
            null -> sb.append("null")
            is Boolean -> sb.append(v)
            is Number -> sb.append(number(v))
            is CharSequence, is Char -> quote(sb, v.toString())
            else -> {
                // The set compares by identity, not equals, so two equal but distinct maps are
                // both written; put returns non-null only when this very object is already being
                // written further up.
                if (seen.put(v, true) != null) {
                    sb.append("null")
                    return
                }
                when (v) {
                    is IJsonStringify -> write(sb, v.toJSON(), seen)
                    is Collection<*> -> {
                        sb.append('[')
                        v.forEachIndexed { i, e ->
                            if (i > 0) sb.append(',')
                            write(sb, e, seen)
                        }
                        sb.append(']')
                    }
                    is kotlin.collections.Map<*, *> -> writeObject(sb, v.entries.map { it.key.toString() to it.value }, seen)
                    is UTSObject -> writeObject(sb, fields(v), seen)
                    else -> sb.append("{}")
                }
                // Removing after the children means a value repeated side by side, as in the list
                // [a, a], is written twice; only a value nested inside itself becomes null.
                seen.remove(v)
            }
        }
    }

    private fun writeObject(sb: StringBuilder, entries: List<Pair<String, Any?>>, seen: IdentityHashMap<Any, Boolean>) {
        sb.append('{')
        entries.forEachIndexed { i, (k, value) ->
            if (i > 0) sb.append(',')
            quote(sb, k)
            sb.append(':')
            write(sb, value, seen)
        }
        sb.append('}')
    }

    private fun fields(o: UTSObject): List<Pair<String, Any?>> {
        val result = ArrayList<Pair<String, Any?>>()
        var c: Class<*>? = o.javaClass
        // Goes from the runtime class up to, but not including, UTSObject, so subclass fields come
        // before superclass fields; within one class the order is whatever getDeclaredFields
        // returns, which the JDK does not fix.
        while (c != null && c != UTSObject::class.java) {
            for (f in c.declaredFields) {
                // Static and synthetic fields are left out; setAccessible lets private fields be
                // read.
                if (Modifier.isStatic(f.modifiers) || f.isSynthetic) continue
                f.isAccessible = true
                result.add(f.name to f.get(o))
            }
            c = c.superclass
        }
        return result
    }

    private fun number(n: Number): String {
        // Int, Long and other non-floating Numbers print via toString, so 5L gives "5".
        if (n !is Double && n !is Float) return n.toString()
        // via the decimal string, so 0.1f stays 0.1
        val d = n.toString().toDouble()
        return when {
            // NaN and the infinities have no JSON form, so they are written as null, as in JS.
            d.isNaN() || d.isInfinite() -> "null"
            // An integral value below 1e21 prints in full with no ".0": 1.0 gives "1", 1e20 gives
            // twenty-one digits, and -0.0 gives "0". Values of 1e21 and above, and fractions, use
            // Double.toString, so 1.5 gives "1.5" and 1e21 gives "1.0E21".
            d == Math.rint(d) && Math.abs(d) < 1e21 -> BigDecimal(d).toPlainString()
            else -> d.toString()
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (ch < ' ') sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
            }
        }
        sb.append('"')
    }
}
