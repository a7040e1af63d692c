package com.norvira.quiz_mexico

import java.io.InputStream

// The card tables, read from a tab-separated text stream: one card a line, as
// tid, cid, shadow tid, shadow cid, then the card's prompt and answer.
class Tables(val opener : () -> InputStream?) {
    // cardindex holds, per cid, the card's length; 0 where there is no card.
    class TableIndex(val highestcid : Int, val cardindex : IntArray)

    private val tableindexes = mutableMapOf<Int, TableIndex>()
    private val cards        = mutableMapOf<OneCardRef, OneCard>()

    fun loadfromfile() {
        /**
         * A null stream leaves the tables empty; the whole file is read and closed before any line
         * is parsed.
         */
        val lines = opener()?.bufferedReader(Charsets.UTF_8)?.use { it.readLines() } ?: return
        val lengths = mutableMapOf<Int, MutableMap<Int, Int>>()
        for (line in lines) {
            val f = line.split('\t')
            // Lines with fewer than four fields are skipped; a non-numeric id among the first four
            // throws NumberFormatException.
            if (f.size < 4) continue
            val card = OneCard(f[0].toInt(), f[1].toInt(), f[2].toInt(), f[3].toInt())
            // A later line with the same tid and cid replaces the earlier card.
            cards[OneCardRef(card.tid, card.cid)] = card
            // The line's full length is stored, and it is never 0 for a kept line, so 0 can mark a
            // gap.
            lengths.getOrPut(card.tid) { mutableMapOf() }[card.cid] = line.length
        }
        lengths.forEach { (tid, bycid) ->
            val highest = bycid.keys.max()
            // Gaps get 0: cids 1, 2 and 5 give highest 5, with entries 3 and 4 at 0.
            tableindexes[tid] = TableIndex(highest, IntArray(highest + 1) { bycid[it] ?: 0 })
        }
    }

    fun fetchtableindex(tid : Int) : TableIndex? = tableindexes[tid]
    fun fetchcard(tid : Int, cid : Int) : OneCard? = cards[OneCardRef(tid, cid)]
    fun fetchcardlength(tid : Int, cid : Int) : Int {
        val cardindex = tableindexes[tid]?.cardindex ?: return 0
        // A cid outside the index, negative included, reads as no card.
        return if (cid in cardindex.indices) cardindex[cid] else 0
    }
}
