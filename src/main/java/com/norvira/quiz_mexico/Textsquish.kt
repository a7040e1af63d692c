package com.norvira.quiz_mexico

// Packs a list of ints into one string (base 36, comma separated) and reads them back in order.
class Textsquish {
    private val sb = StringBuilder()

    fun reset() { sb.setLength(0) }
    fun add(i : Int) {
        if (sb.isNotEmpty()) sb.append(',')
        // Base 36 keeps numbers short: 2121 becomes "1mx". A negative number keeps its minus sign
        // and reads back the same.
        sb.append(i.toString(36))
    }
    fun getstring() = sb.toString()
    fun getiterator(s : String) : Iterator<Int> =
        if (s.isEmpty()) emptyList<Int>().iterator() else s.split(',').map { it.toInt(36) }.iterator()
}
