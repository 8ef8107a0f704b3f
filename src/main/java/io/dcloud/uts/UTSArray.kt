package io.dcloud.uts

/**
 * A JS array over ArrayList: the JS methods the runtime calls, and iteration by index that re-reads
 * the size, so a loop body may remove entries (as an event listener calling off() does).
 */
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()

    /**
     * The arguments become the elements, even a single number (never JS `new Array(n)`).
     */
    constructor(vararg items: E) : super(items.asList())

    /**
     * Appends the items and returns the new length.
     */
    fun push(vararg items: E): Int {
        addAll(items)
        return size
    }

    /**
     * JS splice: a negative start counts from the end, start and deleteCount are clamped to the
     * array, and the removed items are returned.
     */
    fun splice(start: Number, deleteCount: Number = size, vararg items: E): UTSArray<E> {
        val len = size
        // For example, with size 5, a start of -2 gives 3, -9 gives 0, and 9 gives 5.
        val s = start.toInt().let { if (it < 0) maxOf(len + it, 0) else minOf(it, len) }
        // The default deleteCount removes everything from s on; a negative count removes nothing.
        val count = deleteCount.toInt().coerceIn(0, len - s)
        val range = subList(s, s + count)
        val removed = UTSArray<E>()
        removed.addAll(range)
        // Clearing the subList view removes that range from this array before the items go in at
        // s.
        range.clear()
        addAll(s, items.asList())
        return removed
    }

    /**
     * Truncates to n entries, or pads with null up to n.
     */
    @Suppress("UNCHECKED_CAST")
    fun setLength(n: Number) {
        val length = n.toInt()
        if (length < size) {
            subList(length, size).clear()
        }
        while (size < length) {
            // The cast is unchecked, so null is stored even when E is non-null.
            add(null as E)
        }
    }

    fun includes(e: E): Boolean {
        return contains(e)
    }

    /**
     * A member, so a lambda never resolves to the JDK's forEach(Consumer).
     */
    fun forEach(callback: (E) -> Unit) {
        var i = 0
        while (i < size) {
            callback(get(i++))
        }
    }

    fun toKotlinList(): List<E> {
        return ArrayList(this)
    }

    /**
     * hasNext re-reads size on each call, so changing the array inside a loop never throws
     * ConcurrentModificationException.
     */
    override fun iterator(): MutableIterator<E> {
        return object : MutableIterator<E> {
            var i = 0
            override fun hasNext(): Boolean = i < size
            override fun next(): E = get(i++)
            /**
             * Steps back so the entry that slides into the removed slot is visited next.
             */
            override fun remove() {
                removeAt(--i)
            }
        }
    }
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> {
    return UTSArray(*items)
}
