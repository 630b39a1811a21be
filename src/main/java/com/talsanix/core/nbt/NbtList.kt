/*
 * Holds a list's items in order, along with the element tag id written for empty lists.
 */
package com.talsanix.core.nbt

/**
 * An NBT list. [type] is the element tag id as read from the file; it is written back as is
 * while the list is empty, otherwise the id is taken from the items, which must all be one type.
 */
class NbtList internal constructor(internal val type: Int) {
    val items: MutableList<Any?> = ArrayList()
}
