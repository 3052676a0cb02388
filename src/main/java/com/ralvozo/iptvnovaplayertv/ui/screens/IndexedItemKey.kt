/*
 * Adapts a key function that takes an index and an item into one that takes only an index.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

class IndexedItemKey(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key.invoke(index, items.get(index))
    }
}
