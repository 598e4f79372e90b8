/*
 * Copies a collection into an array by following its iterator rather than its reported size, so
 * the array holds exactly the elements iteration yields even when size was wrong. Both functions
 * share one loop: it fills slots in order, grows by about half when the array is full and elements
 * remain, and trims or null-terminates the array when iteration ends early.
 */
package app.collections

object CollectionArrays {
    private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

    /**
     * Returns a new `Array<Any?>` filled with the elements of [collection].
     */
    @JvmStatic
    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            return EMPTY_ARRAY
        } else {
            val iterator = collection.iterator()
            // Checked again because a nonzero size does not guarantee that the iterator yields
            // anything.
            if (!iterator.hasNext()) return EMPTY_ARRAY
            var i = 0
            var result = kotlin.arrayOfNulls<Any>(size)
            while (true) {
                result[i] = iterator.next()
                val i1 = i + 1
                if (i1 >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // More elements than the reported size: grow by about half
                    val newSize = (i1 * 3 + 1) ushr 1
                    // newSize fails to exceed i1 only when i1 * 3 + 1 wraps past Int range; for
                    // example, i1 = 4 gives 13 ushr 1 = 6.
                    if (newSize > i1) {
                        result = result.copyOf(newSize)
                    } else if (i1 < 2147483645) {
                        result = result.copyOf(2147483645)
                    } else {
                        throw OutOfMemoryError()
                    }
                } else if (!iterator.hasNext()) {
                    // If there are fewer elements than size, the array is trimmed; for example,
                    // size 3 with two elements gives a length-2 array.
                    return result.copyOf(i1)
                }
                i = i1
            }
        }
    }

    /**
     * Fills [buffer] with the elements of [collection] when it is large enough, setting the slot after the
     * last element to null; otherwise returns a new array of the same component type.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun toArrayWithBuffer(collection: Collection<*>, buffer: Array<Any?>?): Array<Any?> {
        if (buffer == null) throw NullPointerException()
        val size = collection.size
        if (size == 0) {
            // Empty input still nulls slot 0 of a non-empty buffer.
            if (buffer.isNotEmpty()) buffer.set(0, null)
            return buffer
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (buffer.isNotEmpty()) buffer.set(0, null)
            return buffer
        }
        var i = 0
        // Reuses the buffer when it fits; otherwise allocates reflectively with the buffer's
        // runtime component type.
        var result = if (size <= buffer.size) buffer else java.lang.reflect.Array.newInstance(buffer.javaClass.componentType, size) as Array<Any?>
        while (true) {
            result[i] = iterator.next()
            val i1 = i + 1
            if (i1 >= result.size) {
                if (!iterator.hasNext()) {
                    return result
                }
                // More elements than the reported size: grow by about half
                val newSize = (i1 * 3 + 1) ushr 1
                if (newSize > i1) {
                    result = result.copyOf(newSize)
                } else if (i1 < 2147483645) {
                    result = result.copyOf(2147483645)
                } else {
                    throw OutOfMemoryError()
                }
            } else if (!iterator.hasNext()) {
                // When the buffer has spare room, the slot after the last element is nulled; for
                // example, five slots and three elements sets index 3 to null.
                if (result === buffer) {
                    buffer.set(i1, null)
                    return buffer
                } else {
                    return result.copyOf(i1)
                }
            }
            i = i1
        }
    }
}
