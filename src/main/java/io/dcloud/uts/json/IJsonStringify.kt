package io.dcloud.uts.json

/**
 * JSON.stringify writes the value that toJSON returns instead of the object.
 */
interface IJsonStringify {
    /**
     * The result is written recursively; returning this writes null, as for a cycle.
     */
    fun toJSON(): Any?
}
