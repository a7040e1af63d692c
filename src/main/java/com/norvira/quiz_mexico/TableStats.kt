package com.norvira.quiz_mexico

// The flags of the cards 1..highest of one table, as packed CardFlags ints.
class TableStats(val tid : Int, highestcid : Int) {
    val highest     = highestcid
    /**
     * Index 0 is unused so that cid indexes the array directly, hence the size highest + 1.
     */
    val cardflags   = IntArray(highestcid + 1)
    var isactive    = false
    var isdirty     = false
    /**
     * One scratch object shared by every changecard call; it holds nothing between calls, so a
     * change must not call changecard again.
     */
    private val cf  = CardFlags(0)

    // Cards that exist (nonzero length) start as not yet answered, gaps as no card.
    fun loadcardindex(cardindex : IntArray) {
        // cardindex needs at least highest + 1 entries.
        for (cid in 1..highest) cardflags[cid] = if (cardindex[cid] != 0) 2 else 0
    }
    // An empty string leaves the state that loadcardindex gave.
    fun loadcardstring(s : String) {
        val iter = Textsquish().getiterator(s)
        // A shorter string leaves the later cards as loadcardindex set them; values beyond highest
        // are ignored.
        for (cid in 1..highest) { if (!iter.hasNext()) break; cardflags[cid] = iter.next() }
    }
    fun fetchcardstring() : String {
        val ts = Textsquish()
        for (cid in 1..highest) ts.add(cardflags[cid])
        return ts.getstring()
    }

    fun getcardflags(cid : Int) = cardflags[cid]
    fun setcardflags(cid : Int, flags : Int) {
        cardflags[cid] = flags
        isdirty = true
    }

    // A weak hit marks the card missed in the level, the run and ever; a strong one marks nothing.
    fun hitcard(cid : Int, isstrong : Boolean) {
        // Only the flags change; the state is the caller's to set. isdirty is set even on a strong
        // hit.
        if (!isstrong) changecard(cid) { ismissed_level = true; ismissed_run = true; ismissed_ever = true }
        isdirty = true
    }

    // Cards owed a repeat go back to not yet answered.
    fun flattenstatus() = changeall { if (state == 3 || state == 4) state = 2 }

    fun resetlevel() = changeall { resetlevel() }
    /**
     * Each reset clears its own flag and every narrower one: run also clears the level, ever
     * clears all three.
     */
    fun resetrun() = changeall { resetlevel(); ismissed_run = false }
    fun resetever() = changeall {
        // A deleted card has state 0, which resetlevel skips, so it is set back to 2 first.
        if (isdeleted) { state = 2; isdeleted = false }
        resetlevel(); ismissed_run = false; ismissed_ever = false
    }

    private fun changecard(cid : Int, change : CardFlags.() -> Unit) {
        cf.loadfromint(cardflags[cid])
        cf.change()
        cardflags[cid] = cf.backtoint()
    }
    private fun changeall(change : CardFlags.() -> Unit) {
        for (cid in 1..highest) changecard(cid, change)
        isdirty = true
    }
}
