/*
 * Backs a WheelView with a fixed list of strings. An index outside the list yields an empty
 * string, and an unknown item gives -1.
 */
package com.soltafen.user.adapter

import com.contrarywind.adapter.WheelAdapter

/**
 * Wheel items straight from a list of labels.
 */
class ArrayWheelAdapter(private val items: List<String>) : WheelAdapter<String> {

    override fun getItemsCount() = items.size

    override fun getItem(index: Int): String = if (index in items.indices) items[index] else ""

    override fun indexOf(o: String) = items.indexOf(o)
}
