package com.norvira.quiz_mexico

// One card's state and flags, packed into one Int.
// States: 0 no card or deleted, 1 done, 2 not yet answered, 3 one more try owed, 4 missed.
class CardFlags(i : Int) {
    var state          = 0
    var ismissed_level = false
    var ismissed_run   = false
    var ismissed_ever  = false
    var isdeleted      = false

    init { loadfromint(i) }

    fun loadfromint(i : Int) {
        // state takes the low three bits (0..7) and the flags sit in bits 8, 16, 32 and 64; 10
        // reads as state 2 with the level miss set.
        state          = i and 7
        ismissed_level = (i and 8) != 0
        ismissed_run   = (i and 16) != 0
        ismissed_ever  = (i and 32) != 0
        isdeleted      = (i and 64) != 0
    }
    /**
     * The inverse of loadfromint for every int below 128, so loadfromint(backtoint()) leaves the
     * fields unchanged.
     */
    fun backtoint() : Int {
        var i = state
        if (ismissed_level) i = i or 8
        if (ismissed_run)   i = i or 16
        if (ismissed_ever)  i = i or 32
        if (isdeleted)      i = i or 64
        return i
    }

    // A card that is there goes back to not yet answered and loses its level miss.
    fun resetlevel() {
        if (state == 0) return
        state = 2
        ismissed_level = false
    }
}
