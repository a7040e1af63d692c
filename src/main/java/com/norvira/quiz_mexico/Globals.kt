/*
 * Holds the app's shared state in one object: the quiz list, the loaded tables, a cache of
 * per-stack card flag records, the current deck of card references with its cursor, and the user's
 * options, all persisted in SharedPreferences. setup() must run first, once context is set: it
 * opens the preferences, loads the tables and restores the deck, quiz choice and options, and
 * until that succeeds the option setters and save_sequence do nothing. build_quiz and
 * review_sequence fill cardsequence from the active stacks' flags, and the cursor routines walk
 * through it. _markcard updates a card's flags and may insert a repeat of it beyond the furthest
 * point reached. save_sequence writes the deck and each changed stack back, guarded by save_dirty.
 */
package com.norvira.quiz_mexico

import android.content.Context
import android.content.SharedPreferences

// All global data gets put here and is written to
// shared preferences on demand.
class Globals {
    /**
     * Null until setup() builds it; while it is null the card lookups return null or -1, and the
     * sequence builders return early.
     */
    var tables : Tables?            = null
    /**
     * Name of the private preferences file that setup() opens; every key saved by this class lives
     * in it.
     */
    val        defshared                                = "DEF"
    val        DBG                                      = "DEBUG"

    // === quiz lists
    val        quizes                                   = Quizes()

    // === handles for perm storage
    var context  : Context?                             = null
    /**
     * Set only by setup(); each set_*_option method returns without changing its in-memory value
     * while this is null.
     */
    var sharedprefs : SharedPreferences?                = null

    // === templates to modify or access states
    val cf_temp                                         = CardFlags(0)

    // === Card deck control
    // Main stuff of sequence
    var cardsequence                                    = mutableListOf<OneCardRef>() // card sequence
    /**
     * Index of the card being shown; right_cursor can move it to cardsequence.size, one past the
     * last card, where count_cardsleft reports 0 and fetchcard_sequence returns null.
     */
    var cursor_cardsequence                             = 0  // where you are in deck
    /**
     * Highest cursor position reached; inserted cards and repeats go at or after this index, so
     * the part already seen keeps its order.
     */
    var furthest_cardsequence                           = 0  // the furthest you've traveled in deck

    // holds backup of sequence in case we switch to review and back
    var sequencebackup                                  = mutableListOf<OneCardRef>() // card sequence

    // === status for inter-function controls
    var save_dirty                                      = false  // set when sequence changed, triggers save
    /**
     * Guards setup() so a later call returns at once; it is set only after every saved value has
     * been read.
     */
    var isloaded                                        = false  // set when loaded perm data to limit re-loads
    /**
     * Restored by setup() from the "isfirst" key and set to false the first time save_sequence
     * writes the deck.
     */
    var isfirst                                         = true   // first time the app has been run
        fun isstart()                                   = isfirst
    val inactive_map                                    = mapOf<Int, Boolean>()
    /**
     * Written, together with cursor_catalog, only by set_catalogcursor.
     */
    var tableid_catalog                                 = -1
    var cursor_catalog                                  = 0


    //  === options
    val hardmodestring = "Hard mode: all states in each level"
    val mediummodestring = ""

    /**
     * Bit set that findmatchingquiz tests against each quiz's hardness; for example, 1 matches
     * quizzes with hardness 1 or 7 but not 4.
     */
    var hardnessmode_option : Int = 1
        fun nexthardestbits(h : Int) : Int
        {
            // Bit 2 is tested before bit 1, so h = 3 gives 4, h = 1 gives 6, and a value with
            // neither bit set, such as 4, gives 4.
            if      ((h and 2) != 0) return 4
            else if ((h and 1) != 0) return 6
            else                     return 4
        }

    var isnoanimations_option : Boolean = false


    var ishints_option      : Boolean = true

    var istimer_option      : Boolean = false

    var istips_option      : Boolean = true

    /**
     * Shuffling also requires that the quiz is not flagged nonrandom; see build_sequence and
     * review_sequence.
     */
    var israndom_option     : Boolean = true

    //        RPT_NEVER  = 0
    //        RPT_MIN    = 1
    //        RPT_MID    = 2
    //        RPT_MAX    = 3
    var repeatrate_option   : Int = 2
    // Returns number of cards to offset for repeating
    fun getrepoff() = when (repeatrate_option) {
        // The value is the shorter distance, in cards past the furthest point, at which _markcard
        // reinserts a card, and twice this value is the longer distance; the -1 for the never
        // setting makes _markcard skip reinsertion.
        1 -> 3
        2 -> 5
        3 -> 10
        else -> -1
    }

    // === autoflip option
    var autofliptime_option             : Int = 0
    /**
     * Last non-zero autoflip time, restored when autoflip is switched back on; it is stored under
     * "autofliptime2".
     */
    var backup_autofliptime_option      : Int = 10
    /**
     * Writes the new time and the current backup in one edit, so both keys stay in step.
     */
    fun set_autofliptime_option(i : Int)
    {
        // An unchanged value writes nothing, and without preferences the in-memory value also
        // stays as it was.
        if (autofliptime_option == i) return
        val sharedprefs = sharedprefs ?: return

        val editor = sharedprefs.edit()
        editor.putInt("autofliptime", i)
        editor.putInt("autofliptime2", backup_autofliptime_option)
        editor.apply()
        autofliptime_option = i
    }
    /**
     * Toggles autoflip without losing the chosen time: disabling at 15 stores 15 in the backup and
     * sets 0, and enabling again restores 15. A zero backup falls back to 10.
     */
    fun enable_autofliptime_option(b : Boolean)
    {
        if (b) {
            if (autofliptime_option == 0) {
                if (backup_autofliptime_option == 0) backup_autofliptime_option = 10
                set_autofliptime_option(backup_autofliptime_option)
            }
        } else {
            if (autofliptime_option != 0) {
                // The backup is updated before the call, so the "autofliptime2" value written by
                // it already holds the new backup.
                backup_autofliptime_option = autofliptime_option
                set_autofliptime_option(0)
            }
        }
    }

    // === mode option
    // 0 = normal
    // 1 = review
    // 2 = review missed questions
    var mode_option : Int = 0

    /**
     * Index into quizes.list, or -1 when no quiz is selected; it is persisted as the quiz's uid
     * rather than the index, and setup() maps that uid back to an index.
     */
    var quizindex_option : Int = -1

    /**
     * Running counters that _markcard increments as cards are answered; setscore replaces them
     * with a fresh count taken from the deck, and getscore returns them.
     */
    var total_score                                     = 0
    var done1_score                                     = 0
    var done2_score                                     = 0
    var missed1_score                                   = 0

    /**
     * Stack ids that allreset_allstacks passes to everreset_stack one by one.
     */
    val allstacktids = intArrayOf(807,2110,2111,2112,2113,2114,
                               2120,2121,2122,2123,2124,
                               2130,2131,2132,2133,2134,
                               2140,2141,2142,2143,2144,
                               2150,2151,2152,2153,2154,
                               2160,2161,2162,2163,2164,
                               2170,2171,2172,2173,2174,
                               2180, 2190
        )

    /**
     * One encoder shared by save_sequence and load_sequence; save_sequence resets it before adding
     * values, so no earlier data leaks into the saved string.
     */
    val textsquish = Textsquish()

    // Stores state of cards in each stack
    val tablestats  = mutableMapOf<Int, TableStats>()  // tid -> handle


    /**
     * Builds a stack's flag record from its table index and its saved "cfs_<tid>" string, then
     * caches it in tablestats. It returns null and caches nothing when the tables, the index or
     * the preferences are missing, so a later call tries again.
     */
    private fun loadtablestats(tid : Int): TableStats? {
        val tables = tables ?: return null
        val tableindex = tables.fetchtableindex(tid) ?: return null
        val retval = TableStats(tid, tableindex.highestcid).apply { loadcardindex(tableindex.cardindex) }
        val sharedprefs = sharedprefs ?: return null
        val s = sharedprefs.getString("cfs_" + tid, "") ?: return null
        retval.loadcardstring(s)
        // A stack with no saved flags starts inactive when its id is a key of inactive_map.
        if (s.isEmpty() && tid in inactive_map) retval.isactive = false
        tablestats[tid] = retval
        return retval
    }
    /**
     * Every stack access in this class goes through here, so a stack is loaded on first use and
     * the same cached record is shared afterwards.
     */
    private fun fetchtablestats(tid : Int): TableStats? {
        val retval = tablestats[tid]
        if (retval != null) return retval
        return loadtablestats(tid)
    }



    // Returns map of existing sequence
    fun buildexistingmap() = mutableMapOf<OneCardRef, Boolean>().apply {
        // Only entries before furthest_cardsequence are included, which is the part of the deck
        // already reached.
        for (i in 0 until furthest_cardsequence) this[cardsequence[i]] = true
    }

    //---------------------------------------------------------
    // repeat sequence management
    //---------------------------------------------------------
    // Add a sequence to currently stored deck (repeated card from missed questions)
    fun insertsequence(ts: TableStats)
    {
        // Adds the stack's cards to the deck at random positions between the furthest point and
        // the end, skipping any card already in the reached part.
        val tid = ts.tid
        save_dirty = true
        ts.flattenstatus()
        val oldmap = buildexistingmap()
        for (cid in 1..ts.highest) {
            cf_temp.loadfromint(ts.cardflags[cid])
            // Cards in state 0 never enter the deck. Mode 0 skips state-1 cards unless they were
            // missed in this level, mode 1 takes only cards ever missed, and mode 2 takes every
            // remaining card.
            if (cf_temp.state == 0) continue
            if (mode_option == 0) { if (cf_temp.state == 1 && !cf_temp.ismissed_level) continue }
            else {
                if (mode_option == 1) { if (!cf_temp.ismissed_ever) continue }
            }
            val newcr = OneCardRef(tid, cid)
            if (newcr !in oldmap) {
                // The range includes the size, so a card can also land at the end; for example,
                // furthest 4 and size 9 give an index from 4 to 9.
                val insertidx = (furthest_cardsequence .. cardsequence.size).random()
                cardsequence.add(insertidx, newcr)
            }
        }
    }

    //---------------------------------------------------------
    // Low Level routines
    //---------------------------------------------------------
    // Returns the card at idx_in, or at the cursor when idx_in is negative
    fun fetchcard_sequence(idx_in: Int) : OneCard? {
        val idx = if (idx_in < 0) cursor_cardsequence else idx_in
        // A parked cursor or any index past the end gives null.
        if (idx >= cardsequence.size) return null
        val oneref = cardsequence[idx]
        return tables?.fetchcard(oneref.tid, oneref.cid)
    }
    fun get_highestcid(tid : Int) : Int {
        val tables = tables ?: return -1
        // Returns -1 when the tables are not loaded or the tid has no table index.
        return tables.fetchtableindex(tid)?.highestcid ?: -1
    }
    fun fetchcard(tid : Int, cid : Int) : OneCard? {
        return tables?.fetchcard(tid, cid)
    }

    // Blank out the sequence and reset the cursors
    fun clear_sequence() {
        save_dirty = true
        // Replaces the list with a new empty one; sequencebackup is left unchanged.
        cardsequence = mutableListOf<OneCardRef>()
        cursor_cardsequence = 0
        furthest_cardsequence = 0
    }

    /**
     * Affects only stacks already cached; activate_tablestats loads a stack first if it is needed.
     */
    fun inactivate_tablestats() { tablestats.forEach{ it.value.isactive = false } }
    fun activate_tablestats(tid : Int) {
        fetchtablestats(tid)?.apply { isactive = true }
    }
    fun reset_tablestats(tid : Int) { fetchtablestats(tid)?.resetlevel() }
    /**
     * For each card of the stack that names a shadow card (both ids non-zero), copies the shadow
     * card's current flags onto it; markcard copies in the other direction, from a card to its
     * shadow.
     */
    fun copytoshadows_tablestats(tid : Int) {
        val tables = tables ?: return
        fetchtablestats(tid)?.also { tss ->
            for (cid in 1..tss.highest) {
                tables.fetchcard(tid,cid)?.also { card ->
                    if (card.tid_shadow != 0 && card.cid_shadow != 0) {
                        fetchtablestats(card.tid_shadow)?.also { shadowtss ->
                            tss.setcardflags(cid, shadowtss.getcardflags(card.cid_shadow))
                        }
                    }
                }
            }
        }
    }

    fun save_sequence() {
        // Nothing is written unless some change has set save_dirty.
        if (!save_dirty) return

        val sharedprefs = sharedprefs ?: return

        // Writes the deck as a flat run of tid, cid pairs, which load_sequence reads back two at a
        // time.
        textsquish.reset()
        cardsequence.forEach {
            textsquish.add(it.tid)
            textsquish.add(it.cid)
        }

        val editor = sharedprefs.edit()
        isfirst = false
        editor.putBoolean("isfirst", isfirst)
        editor.putString("sequence", textsquish.getstring())
        editor.putInt("cursor", cursor_cardsequence)
        editor.putInt("furthest", furthest_cardsequence)

        // Only stacks flagged dirty are rewritten, and their flag is cleared before the batch is
        // applied.
        tablestats.forEach {
            it.value.apply {
                if (isdirty) {
                    isdirty = false
                    editor.putString("cfs_" + tid, fetchcardstring())
                }
            }
        }
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.apply()

        save_dirty = false
    }

    /**
     * Appends the saved pairs to cardsequence and drops cards whose table entry has length 0. For
     * each card dropped before them, it moves cursor_cardsequence and furthest_cardsequence down
     * by one; setup() has already read both values.
     */
    fun load_sequence(s: String) {
        // Without tables no card can be checked, so the cursors are reset and the list is left as
        // it is.
        if (tables == null) {
            cursor_cardsequence = 0
            furthest_cardsequence = 0
            return
        }

        if (s == "") {
            cursor_cardsequence = 0
            furthest_cardsequence = 0
            cardsequence = mutableListOf()
            return
        }

        // Counts only the cards that are kept, so it is compared against the already shifted
        // cursor and furthest.
        var idx = 0
        val iter_str    = textsquish.getiterator(s)
        val unique_refs = mutableMapOf<Int, OneCardRef>()

        while (iter_str.hasNext()) {
            val tid = iter_str.next()
            // A trailing tid with no cid after it is dropped.
            if (!iter_str.hasNext()) break
            val cid = iter_str.next()

            // Omit deleted cards from the sequence
            if (tables!!.fetchcardlength(tid, cid) == 0) {
                // Example: the saved deck is A, B, X, C with the cursor at 3 on C, and X is
                // deleted. A and B are kept, so idx is 2, which is below 3; the cursor drops to 2
                // and still points at C.
                if (idx < cursor_cardsequence) cursor_cardsequence--
                if (idx < furthest_cardsequence) furthest_cardsequence--
                continue
            }

            // Packs both ids into one key with tid in the high bits: tid 2121 and cid 5 give 2121
            // * 65536 + 5. Keys stay distinct only while cid is below 65536.
            val key = tid shl 16 or cid
            var orc = unique_refs[key]
            // Repeats of the same card reuse one OneCardRef object, so every copy in the deck
            // shares one instance.
            if (orc == null) {
                orc = OneCardRef(tid,cid)
                unique_refs[key] = orc
            }
            cardsequence.add(orc)
            idx++
        }
    }

    // Load quiz list, tables and saved state from perm storage
    fun setup() {
        // isloaded is set only at the end, so a setup that returned early runs again in full on
        // the next call.
        if (isloaded) return
        // A retried setup fills the list afresh.
        quizes.list.clear()

        // The order of these calls fixes each quiz's index in quizes.list; the selected quiz is
        // saved by uid, so reordering the calls keeps the user's selection.
        quizes.add(Quiz(11, 11, 1, 0, 0, "1.", "Level 1", "mexico_icon", "mexico", "2121",
            "State locations, part 1", "Given a state, find it on the map", "State locations, part 1", ""))
        quizes.add(Quiz(12, 12, 1, 0, 0, "2.", "Level 2", "mexico_icon", "mexico", "2122",
            "State locations, part 2", "Given a state, find it on the map", "State locations, part 2", ""))
        quizes.add(Quiz(13, 13, 1, 0, 0, "3.", "Level 3", "mexico_icon", "mexico", "2123",
            "State locations, part 3", "Given a state, find it on the map", "State locations, part 3", ""))
        quizes.add(Quiz(14, 14, 1, 0, 0, "4.", "Level 4", "mexico_icon", "mexico", "2124",
            "State locations, part 4", "Given a state, find it on the map", "State locations, part 4", ""))
        quizes.add(Quiz(10, 10, 4, 0, 0, "1.", "Level 1", "mexico_icon", "mexico", "2120", "State locations",
            "Given a state, find it on the map", "State locations", ""))
        quizes.add(Quiz(21, 21, 1, 0, 0, "5.", "Level 5", "mex_isgo", "mex_sgo", "2111", "State by shape, part 1",
            "Given a shape, select the name", "State by shape, part 1", ""))
        quizes.add(Quiz(22, 22, 1, 0, 0, "6.", "Level 6", "mex_isgo", "mex_sgo", "2112", "State by shape, part 2",
            "Given a shape, select the name", "State by shape, part 2", ""))
        quizes.add(Quiz(23, 23, 1, 0, 0, "7.", "Level 7", "mex_isgo", "mex_sgo", "2113", "State by shape, part 3",
            "Given a shape, select the name", "State by shape, part 3", ""))
        quizes.add(Quiz(24, 24, 1, 0, 0, "8.", "Level 8", "mex_isgo", "mex_sgo", "2114", "State by shape, part 4",
            "Given a shape, select the name", "State by shape, part 4", ""))
        quizes.add(Quiz(20, 20, 4, 0, 0, "2.", "Level 2", "mex_isgo", "mex_sgo", "2110", "State by shape",
            "Given a shape, select the name", "State by shape", ""))
        quizes.add(Quiz(31, 31, 1, 0, 0, "9.", "Level 9", "mexico_stars_icon", "mexico_stars", "2131",
            "Capitals by state, part 1", "Given a region, select the capital", "Capital by state, part 1", ""))
        quizes.add(Quiz(32, 32, 1, 0, 0, "10.", "Level 10", "mexico_stars_icon", "mexico_stars", "2132",
            "Capitals by state, part 2", "Given a region, select the capital", "Capital by state, part 2", ""))
        quizes.add(Quiz(33, 33, 1, 0, 0, "11.", "Level 11", "mexico_stars_icon", "mexico_stars", "2133",
            "Capitals by state, part 3", "Given a region, select the capital", "Capital by state, part 3", ""))
        quizes.add(Quiz(34, 34, 1, 0, 0, "12.", "Level 12", "mexico_stars_icon", "mexico_stars", "2134",
            "Capitals by state, part 4", "Given a region, select the capital", "Capital by state, part 4", ""))
        quizes.add(Quiz(30, 30, 4, 0, 0, "3.", "Level 3", "mexico_stars_icon", "mexico_stars", "2130",
            "Capitals by state", "Given a region, select the capital", "Capital by state", ""))
        quizes.add(Quiz(42, 42, 1, 0, 0, "13.", "Level 13", "mexico_stars_icon", "mexico_stars", "2171",
            "States by capital, part 1", "Given a capital, select the region", "States by capital, part 1", ""))
        quizes.add(Quiz(43, 43, 1, 0, 0, "14.", "Level 14", "mexico_stars_icon", "mexico_stars", "2172",
            "States by capital, part 2", "Given a capital, select the region", "States by capital, part 2", ""))
        quizes.add(Quiz(44, 44, 1, 0, 0, "15.", "Level 15", "mexico_stars_icon", "mexico_stars", "2173",
            "States by capital, part 3", "Given a capital, select the region", "States by capital, part 3", ""))
        quizes.add(Quiz(45, 45, 1, 0, 0, "16.", "Level 16", "mexico_stars_icon", "mexico_stars", "2174",
            "States by capital, part 4", "Given a capital, select the region", "States by capital, part 4", ""))
        quizes.add(Quiz(41, 41, 4, 0, 0, "4.", "Level 4", "mexico_stars_icon", "mexico_stars", "2170",
            "States by capital", "Given a capital, select the region", "States by capital", ""))
        quizes.add(Quiz(52, 52, 1, 0, 0, "17.", "Level 17", "mex_iflag", "mex_flag", "2141",
            "Crests by state, part 1", "Given a region, select its crest", "Crests by state, part 1", ""))
        quizes.add(Quiz(53, 53, 1, 0, 0, "18.", "Level 18", "mex_iflag", "mex_flag", "2142",
            "Crests by state, part 2", "Given a region, select its crest", "Crests by state, part 2", ""))
        quizes.add(Quiz(54, 54, 1, 0, 0, "19.", "Level 19", "mex_iflag", "mex_flag", "2143",
            "Crests by state, part 3", "Given a region, select its crest", "Crests by state, part 3", ""))
        quizes.add(Quiz(55, 55, 1, 0, 0, "20.", "Level 20", "mex_iflag", "mex_flag", "2144",
            "Crests by state, part 4", "Given a region, select its crest", "Crests by state, part 4", ""))
        quizes.add(Quiz(51, 51, 4, 0, 0, "5.", "Level 5", "mex_iflag", "mex_flag", "2140", "Crests by state",
            "Given a region, select its crest", "Crests by state", ""))
        quizes.add(Quiz(62, 62, 1, 0, 0, "21.", "Level 21", "mex_iflag", "mex_flag", "2151",
            "States by crest, part 1", "Given a crest, select its region", "States by crest, part 1", ""))
        quizes.add(Quiz(63, 63, 1, 0, 0, "22.", "Level 22", "mex_iflag", "mex_flag", "2152",
            "States by crest, part 2", "Given a crest, select its region", "States by crest, part 2", ""))
        quizes.add(Quiz(64, 64, 1, 0, 0, "23.", "Level 23", "mex_iflag", "mex_flag", "2153",
            "States by crest, part 3", "Given a crest, select its region", "States by crest, part 3", ""))
        quizes.add(Quiz(65, 65, 1, 0, 0, "24.", "Level 24", "mex_iflag", "mex_flag", "2154",
            "States by crest, part 4", "Given a crest, select its region", "States by crest, part 4", ""))
        quizes.add(Quiz(61, 61, 4, 0, 0, "6.", "Level 6", "mex_iflag", "mex_flag", "2150", "States by crest",
            "Given a crest, select its region", "States by crest", ""))
        quizes.add(Quiz(72, 72, 1, 0, 0, "25.", "Level 25", "mexico_stars_icon", "mexico_stars", "2161",
            "Locations of state capitals, part 1", "Locate capitals on a map", "Locations of capitals, part 1", ""))
        quizes.add(Quiz(73, 73, 1, 0, 0, "26.", "Level 26", "mexico_stars_icon", "mexico_stars", "2162",
            "Locations of state capitals, part 2", "Locate capitals on a map", "Locations of capitals, part 2", ""))
        quizes.add(Quiz(74, 74, 1, 0, 0, "27.", "Level 27", "mexico_stars_icon", "mexico_stars", "2163",
            "Locations of state capitals, part 3", "Locate capitals on a map", "Locations of capitals, part 3", ""))
        quizes.add(Quiz(75, 75, 1, 0, 0, "28.", "Level 28", "mexico_stars_icon", "mexico_stars", "2164",
            "Locations of state capitals, part 4", "Locate capitals on a map", "Locations of capitals, part 4", ""))
        quizes.add(Quiz(71, 71, 4, 0, 0, "7.", "Level 7", "mexico_stars_icon", "mexico_stars", "2160",
            "Locations of state capitals", "Locate capitals on a map", "Locations of capitals", ""))
        quizes.add(Quiz(81, 81, 1, 2, 0, "29.", "Level 29", "mexico_icon", "mexico",
            "2110,2120,2130,2140,2150,2160,2170", "Review missed questions in levels 1 to 28",
            "Review any missed questions in Mexico", "Review missed questions in levels 1 to 28", ""))
        quizes.add(Quiz(80, 80, 4, 2, 0, "8.", "Level 8", "mexico_icon", "mexico",
            "2110,2120,2130,2140,2150,2160,2170", "Review missed questions in levels 1 to 7",
            "Review any missed questions in Mexico", "Review missed questions in levels 1 to 7", ""))
        quizes.add(Quiz(91, 91, 1, 0, 0, "30.", "Level 30", "mexico_icon", "mexico",
            "2110,2120,2130,2140,2150,2160,2170", "All questions from levels 1 to 28",
            "Locations, capitals and crests of Mexico", "All questions, randomized", ""))
        quizes.add(Quiz(90, 90, 4, 0, 0, "9.", "Level 9", "mexico_icon", "mexico",
            "2110,2120,2130,2140,2150,2160,2170", "All questions from levels 1 to 7",
            "Locations, capitals and crests of Mexico", "All questions, randomized", ""))
        quizes.add(Quiz(300, 300, 7, 1, 0, "Bonus\nlevel 1", "Bonus Level, Postal Codes", "mex_iflag", "mex_flag",
            "2180,2190", "Two-digit postal codes", "Match states with their postal abbreviations", "Postal codes",
            ""))

        // Without a context, setup stops here with tables still null and isloaded still false.
        sharedprefs = context?.getSharedPreferences(defshared, Context.MODE_PRIVATE)
        val sharedprefs = sharedprefs ?: return

        // The lambda gives Tables a way to open the raw resource; tables is assigned before
        // loadfromfile runs.
        val newtables = Tables { context?.resources?.openRawResource(R.raw.tables) }
        tables = newtables
        newtables.loadfromfile()

        quizes.loadStats(sharedprefs.getString("quizprefs", ""))
        isfirst = sharedprefs.getBoolean("isfirst", true)
        val quizuid = sharedprefs.getInt("quizuid", -1)
        quizindex_option = quizes.getquizindexbyuid(quizuid)
        // The cursor and the furthest point must be read before load_sequence, because it shifts
        // them for dropped cards.
        cursor_cardsequence = sharedprefs.getInt("cursor", 0)
        furthest_cardsequence = sharedprefs.getInt("furthest", 0)
        // If getString returns null, setup stops here: the options keep their defaults and
        // isloaded stays false.
        val s = sharedprefs.getString("sequence", "") ?: return
        load_sequence(s)

        // Each option falls back to its current in-memory value when its key is absent.
        hardnessmode_option = sharedprefs.getInt("hardnessmode", hardnessmode_option)
        isnoanimations_option = sharedprefs.getBoolean("isnoanimations", isnoanimations_option)
        ishints_option = sharedprefs.getBoolean("ishints", ishints_option)
        istimer_option = sharedprefs.getBoolean("istimer", istimer_option)
        istips_option = sharedprefs.getBoolean("istips", istips_option)
        israndom_option = sharedprefs.getBoolean("israndom", israndom_option)
        repeatrate_option = sharedprefs.getInt("repeatrate", repeatrate_option)
        autofliptime_option = sharedprefs.getInt("autofliptime", autofliptime_option)
        backup_autofliptime_option = sharedprefs.getInt("autofliptime2", backup_autofliptime_option)
        mode_option = sharedprefs.getInt("mode", mode_option)

        // Loading by itself leaves nothing that needs to be saved.
        save_dirty = false
        isloaded = true
    }


    //---------------------------------------------------------
    // high level interfaces to switch modes and load sequences
    //---------------------------------------------------------
    fun findmatchingquiz(levelid: Int, hardness : Int): Quiz? {
        // A levelid of 0 never matches. Otherwise the first quiz in list order with this levelid
        // and a hardness that shares a bit with the argument wins; for example, hardness 4 matches
        // a quiz with hardness 4 or 7.
        if (levelid == 0) return null
        quizes.list.forEach {
            if ((it.levelid == levelid) && ((it.hardness and hardness) != 0)) return it
        }
        return null
    }

    /**
     * Persists the mode under "mode"; set_quizindex_option and review_sequence switch modes
     * through here.
     */
    fun set_mode_option(i: Int) {
        if (mode_option == i) return

        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putInt("mode", i)
        editor.apply()

        mode_option = i
    }

    fun set_hardnessmode_option(h: Int) {
        if (hardnessmode_option == h) return

        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putInt("hardnessmode", h)
        editor.apply()

        hardnessmode_option = h
    }

    /**
     * Each of these option setters follows one pattern: an unchanged value writes nothing, and the
     * key written is the one setup() reads back.
     */
    fun set_ishints_option(b: Boolean) {
        if (ishints_option == b) return
        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putBoolean("ishints", b)
        editor.apply()
        ishints_option = b
    }
    fun set_istimer_option(b: Boolean) {
        if (istimer_option == b) return
        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putBoolean("istimer", b)
        editor.apply()
        istimer_option = b
    }

    fun set_isnoanimations_option(b: Boolean) {
        if (isnoanimations_option == b) return
        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putBoolean("isnoanimations", b)
        editor.apply()
        isnoanimations_option = b
    }


    fun set_istips_option(b: Boolean) {
        if (istips_option == b) return
        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putBoolean("istips", b)
        editor.apply()
        istips_option = b
    }

    fun set_israndom_option(b: Boolean) {
        if (israndom_option == b) return
        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putBoolean("israndom", b)
        editor.apply()
        israndom_option = b
    }

    fun set_repeatrate_option(i: Int) {
        if (repeatrate_option == i) return
        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        editor.putInt("repeatrate", i)
        editor.apply()
        repeatrate_option = i
    }

    /**
     * Only stores the two values; nothing is persisted.
     */
    fun set_catalogcursor(tid: Int, cid: Int) {
        tableid_catalog = tid
        cursor_catalog = cid
    }



    /**
     * Linear search by uid through quizes.list; returns -1 when no quiz has it.
     */
    fun get_quizindex(uid : Int) : Int {
        quizes.list.forEachIndexed { i, quiz ->
            if (quiz.uid == uid)
                return i
        }
        return -1
    }

    fun set_quizindex_option(idx: Int) {
        if (quizindex_option == idx) return
        val sharedprefs = sharedprefs ?: return
        val editor = sharedprefs.edit()
        // Load up the quiz uid so that if the order shifts we locate it correctly
        editor.putInt("quizuid", quizes.getquizuidbyindex(idx))
        editor.apply()
        quizindex_option = idx
        // A negative index means no quiz is selected, so the mode becomes 0. Otherwise a review
        // quiz sets mode 2 and any other quiz sets mode 0, so idx must be below the list size.
        if (idx < 0) set_mode_option(0) // go to normal mode if no active quiz
        else {
            val ismode = when(quizes.list[idx].isreview) { true -> 2; false -> 0 }
            set_mode_option(ismode)
        }
    }
    /**
     * Resets the quiz stats and writes the result at once.
     */
    fun reset_quizprefs() {
        quizes.reset()
        save_quizprefs()
    }
    private fun save_quizprefs() {
        sharedprefs?.apply {
            val editor = edit()
            // The stats string stored here is the one setup() passes to quizes.loadStats.
            editor.putString("quizprefs", quizes.stats)
            editor.apply()
        }
    }
    fun skipquiz(index: Int) {
        if (index < 0) return
        quizes.list[index].also{
            // Only a quiz not yet marked gets completion 2, so skipping never overwrites a
            // finished quiz; the stats are saved in either case.
            if (it.completion == 0) it.completion = 2
            save_quizprefs()
        }
    }

    fun finishquiz(pct: Int) {
        if (quizindex_option < 0) return
        quizes.list[quizindex_option].also {
            // Set highest score if it beats old one
            if (pct > it.highscore) it.highscore = pct
            // Completion becomes 1 even for a quiz that was skipped before.
            it.completion = 1
            save_quizprefs()
        }
    }

    //---------------------------------------------------------
    // Medium level routines to build sequences into cardsequence[]
    //---------------------------------------------------------
    // === after a cursor left or right move, this tests to see if we're at
    //     the end of cardsequence[] array
    fun islastcard_cursor() = (cursor_cardsequence + 1 == cardsequence.size)
    /**
     * Does nothing on the first card; the furthest point is never lowered.
     */
    fun left_cursor() {
        if (cursor_cardsequence == 0) return

        save_dirty = true
        cursor_cardsequence--
    }
    fun right_cursor() {
        // Moving past the last card parks the cursor at cardsequence.size without setting
        // save_dirty; for example, with size 5 the cursor goes from 4 to 5 and count_cardsleft
        // gives 0.
        if (cursor_cardsequence + 1 >= cardsequence.size) {
            cursor_cardsequence = cardsequence.size
            return
        }
        save_dirty = true
        cursor_cardsequence++
        if (cursor_cardsequence > furthest_cardsequence)
            furthest_cardsequence = cursor_cardsequence
    }
    fun is_hassequence()     = (cardsequence.size != 0)
    /**
     * Returns false for a quiz that is not a review quiz. It returns true only when no card with
     * non-zero state in the quiz's stacks is flagged missed in this run, and it loads those stacks
     * as a side effect. qidx must be a valid list index.
     */
    fun is_emptyreview(qidx: Int) : Boolean {
        val q = quizes.list[qidx]
        if (!q.isreview) return false
        q.tidlist.forEach { fetchtablestats(it.toInt())?.also { stackstat ->
                for (i in 1..stackstat.highest) {
                    cf_temp.loadfromint(stackstat.cardflags[i])
                    if (cf_temp.state == 0) continue
                    if (cf_temp.ismissed_run) return false
                }
            }
        }
        return true
    }

    /**
     * Gives 0 once the cursor is parked past the last card.
     */
    fun count_cardsleft() = cardsequence.size - cursor_cardsequence

    // === hardnessmode change: if a prior quiz exists (quiz index >=0), then switch to closest
    //     match, otherwise do nothing (quiz index<0)
    fun hardness_rebuild() {
        // Does nothing when no quiz is selected, in review mode 1, or when no quiz at the same
        // level matches the new hardness. Otherwise it selects the matching quiz, which also
        // resets the mode, and rebuilds that quiz's deck.
        if (quizindex_option < 0)  return
        if (mode_option == 1) return
        val h = findmatchingquiz(quizes.list[quizindex_option].levelid,hardnessmode_option) ?: return
        set_quizindex_option(get_quizindex(h.uid))
        build_quiz(h)
    }

    fun build_quiz(q: Quiz?) {
        if (q == null) return

        // Every cached stack is deactivated first, so that only this quiz's stacks feed
        // build_sequence. Each of them is then activated, given its shadow cards' flags and
        // level-reset, in that order, before the deck is built.
        inactivate_tablestats()
        q.tidlist.forEach { activate_tablestats(it.toInt()); copytoshadows_tablestats(it.toInt())
                            reset_tablestats(it.toInt())
        }
        build_sequence(q)
    }

    fun build_catalog(q: Quiz?) {
        if (q == null) return

        q.tidlist.forEach {
            val ts = fetchtablestats(it.toInt()) ?: return
            val tid = ts.tid
            val highest = ts.highest
        }
    }

    fun build_sequence(q: Quiz) {
        if (tables == null) return
        // Starts a fresh deck. Mode 0 takes every card with non-zero state from the active stacks,
        // mode 2 takes only those missed in this run, and any other mode leaves the deck empty.
        cursor_cardsequence = 0
        furthest_cardsequence = 0
        if (cardsequence.size != 0) cardsequence = mutableListOf()

        when(mode_option) {
            // mutableMapOf keeps insertion order, so before shuffling the deck follows the order
            // in which stacks were first loaded, then card id.
            0 -> tablestats.forEach { (key, value) -> if (value.isactive) {
                for (i in 1..value.highest)
                { cf_temp.loadfromint( value.cardflags[i])
                  if (cf_temp.state == 0 ) continue
                  cardsequence += OneCardRef(key, i)
                }
            } }
            2 -> tablestats.forEach { (key, value) -> if (value.isactive) {
                for (i in 1..value.highest) {
                    cf_temp.loadfromint( value.cardflags[i])
                    if (cf_temp.state == 0 ) continue
                    if (cf_temp.ismissed_run) cardsequence += OneCardRef(key, i)
                } }
            }
        }
        if (israndom_option && !q.isnonrandom) cardsequence.shuffle()
        save_dirty = true
    }

    /**
     * On the first call, made from mode 0 or 2, it switches to mode 1, collects the cards missed
     * in this level, clears the level flags of every non-zero card and keeps a copy of the deck in
     * sequencebackup. A call made while already in mode 1 resets the active stacks' level flags
     * and replays that copy.
     */
    fun review_sequence(q : Quiz?)
    {
        if (tables == null) return
        q?: return

        cursor_cardsequence = 0
        furthest_cardsequence = 0
        if (mode_option == 1) {
            tablestats.forEach { (k, v) ->
                if (v.isactive) v.resetlevel()
            }
            cardsequence = mutableListOf()
            cardsequence.addAll(sequencebackup)
        } else {
            set_mode_option(1)
            if (cardsequence.size != 0) cardsequence = mutableListOf()
            tablestats.forEach { (k, v) -> if (v.isactive) {
                for (i in 1..v.highest)
                {
                    cf_temp.loadfromint(v.cardflags[i])
                    if (cf_temp.state == 0 ) continue
                    if (cf_temp.ismissed_level) {
                        cardsequence += OneCardRef(k, i)
                    }
                    // The level flags are cleared for every non-zero card, whether or not it was
                    // taken into the review.
                    cf_temp.resetlevel()
                    v.cardflags[i] = cf_temp.backtoint()
                }
            } }
            sequencebackup = mutableListOf()
            sequencebackup.addAll(cardsequence)
        }
        // The deck is shuffled again on each call, so a replay gets a new order when random order
        // is on.
        if (israndom_option && !q.isnonrandom) cardsequence.shuffle()
        save_dirty = true
    }

    //---------------------------------------------------------
    // API to mark and un-mark a card or reset a stack
    //---------------------------------------------------------
    // Mark a card and copy its flags to its shadow card
    fun markcard(oc : OneCard, isdone: Boolean, isstrong: Boolean) : Boolean {
        // Returns the result of _markcard, then copies the card's new flags to its shadow card.
        val ret = _markcard(oc.tid, oc.cid, isdone, isstrong)
        copytoshadow(oc.tid_shadow, oc.cid_shadow, oc.tid, oc.cid)
        return ret
    }

    fun copytoshadow(tid_dest : Int, cid_dest : Int, tid : Int, cid : Int ) {
        // The source is read only from the cache, while the destination is loaded if needed;
        // nothing is copied when either one is missing.
        val tss = tablestats[tid] ?: return
        val newss = fetchtablestats(tid_dest) ?: return
        newss.setcardflags(cid_dest, tss.getcardflags(cid))
    }

    // false means we're done
    fun _markcard(tid : Int, cid : Int, isdone: Boolean, isstrong: Boolean) : Boolean {
        // if the stack can't be loaded, then we'll just return true and do nothing
        val tss = fetchtablestats(tid) ?: return true
        // Moves the card to a new state based on the answer and may schedule a repeat. Returns
        // true when a repeat was inserted or the stack could not be loaded, and false otherwise.
        var offset = 0
        val halfway = getrepoff()
        // With repeat rate 2, halfway is 5 and fullway is 10.
        val fullway = halfway * 2

        // Strong correct answers move states 0 and 2 to 1 (counted in done1), 3 to 1 (counted in
        // done2), and 4 to 3 with a repeat fullway plus 0 to 5 cards away; state 1 is unchanged.
        // Weak correct answers move 0, 2 and 1 to 3 with a repeat fullway plus 0 to 10 away, and
        // move 3 or 4 to 4 with a repeat halfway plus 0 to 10 away.
        if (isdone) {
            if (isstrong) {
                tss.hitcard(cid, true)
                cf_temp.loadfromint(tss.getcardflags(cid))
                if (cf_temp.state == 0 || cf_temp.state == 2) { cf_temp.state = 1; done1_score++ }
                else if (cf_temp.state == 3) { cf_temp.state = 1; done2_score++ }
                else if (cf_temp.state == 4) { offset = fullway + (0..5).random(); cf_temp.state = 3 }
            } else {
                tss.hitcard(cid, false)
                cf_temp.loadfromint(tss.getcardflags(cid))
                if (cf_temp.state == 0 || cf_temp.state == 2) {
                    // With repeats off (halfway is -1), a first weak answer finishes the card at
                    // once; it is counted in done2 and also counted as missed.
                    if (halfway < 0) { cf_temp.state = 1; done2_score++ }
                    else { cf_temp.state = 3; offset = fullway + (0..10).random() }
                    missed1_score++
                }
                else if (cf_temp.state == 1) { cf_temp.state = 3; offset = fullway + (0..10).random() }
                else if (cf_temp.state == 3) { cf_temp.state = 4; offset = halfway + (0..10).random() }
                else if (cf_temp.state == 4) { cf_temp.state = 4; offset = halfway + (0..10).random() }
            }
        } else {
            // A strong wrong answer takes the card out of play, with state 0 and the deleted flag,
            // and no repeat. A weak wrong answer moves every state to 4 with a repeat halfway plus
            // 0 to 5 cards away; with repeats off, states 0 and 2 go to 1 instead.
            if (isstrong) {
                cf_temp.loadfromint(tss.getcardflags(cid))
                cf_temp.state = 0
                cf_temp.isdeleted = true
            } else {
                tss.hitcard(cid, false)
                cf_temp.loadfromint(tss.getcardflags(cid))
                if (cf_temp.state == 0 || cf_temp.state == 2) {
                    if (halfway < 0) { cf_temp.state = 1; done2_score++ }
                    else { cf_temp.state = 4; offset = (0..5).random() + halfway }
                    missed1_score++
                }
                else if (cf_temp.state == 1) { cf_temp.state = 4; offset = halfway + (0..5).random() }
                else if (cf_temp.state == 3) { cf_temp.state = 4; offset = halfway + (0..5).random() }
                else if (cf_temp.state == 4) offset = halfway + (0..5).random()
            }
        }
        // The flags are stored before any repeat is inserted.
        tss.setcardflags(cid, cf_temp.backtoint())

        // With repeats off, offsets built from -1 can still be positive, so halfway is tested too;
        // for example, -1 plus a random 3 gives offset 2, yet nothing is inserted.
        if (halfway > 0 && offset > 0) {
            // here get offset into new card position and insert a reference to
            // the current card
            val ref = cardsequence[cursor_cardsequence]
            // Example: with furthest 8, size 12 and offset 13, place is 21, which is clamped to 12
            // so the repeat goes to the end.
            var place = furthest_cardsequence + offset

            // If we've got too few available ones then clamp to the end of the deck
            if (place > cardsequence.size) place = cardsequence.size

            cardsequence.add(place, ref)
            save_dirty = true
            return true
        }
        return false
    }

    // reset flags of a whole stack
    fun levelreset_stack(tid: Int) { fetchtablestats(tid)?.resetlevel() }

    fun runreset_stack(tid: Int) { fetchtablestats(tid)?.resetrun() }

    fun everreset_stack(tid : Int) { fetchtablestats(tid)?.resetever() }

    /**
     * Stacks not yet cached are loaded along the way.
     */
    fun allreset_allstacks() { for (tid in allstacktids) everreset_stack(tid) }

    fun ismissed_run(tid: Int, cid : Int) : Boolean {
        val tss = fetchtablestats(tid)
        // Returns false when the stack cannot be loaded or the cid is beyond its highest card.
        if (tss == null || cid > tss.highest) return false
        cf_temp.loadfromint(tss.cardflags[cid])
        if (cf_temp.ismissed_run) return true
        return false
    }

    // struct used to give user summary of success
    data class SuccessStats(val total: Int, val done1: Int, val done2: Int, val missed1: Int)
    /**
     * Counts each distinct card in the deck once, using its current flags. For example, a deck A,
     * B, A where A is in state 1 and missed in this level, and B is in state 3 and not missed,
     * gives total 2, done1 0, done2 1 and missed1 1.
     */
    fun countsuccess() : SuccessStats
    {
        var total       = 0
        var done1       = 0
        var done2       = 0
        var missed1     = 0
        val uniqrefs    = mutableMapOf<OneCardRef, Boolean>()

        for (i in 0 until cardsequence.size) {
            val ref = cardsequence[i]
            if (ref in uniqrefs) continue
             uniqrefs[ref] = true
            fetchtablestats(ref.tid)?.also {
                cf_temp.loadfromint(it.getcardflags(ref.cid))
                // A state-1 card counts as done: in done2 and missed1 if it was missed in this
                // level, otherwise in done1. Any other non-zero state adds only to total and, if
                // missed, to missed1.
                if (cf_temp.state == 1) {
                    total++
                    if (cf_temp.ismissed_level) {
                        missed1++
                        done2++
                    } else {
                        done1++
                    }
                } else if (cf_temp.state != 0) {
                    total++
                    if (cf_temp.ismissed_level) missed1++
                }
            }
        }

        return SuccessStats(total, done1, done2, missed1)
    }

    /**
     * Replaces the running counters with a recount; getscore returns whatever the counters hold,
     * including increments _markcard made since the last recount.
     */
    fun setscore() {
        val tmpscore = countsuccess()
        total_score = tmpscore.total
        done1_score = tmpscore.done1
        done2_score = tmpscore.done2
        missed1_score = tmpscore.missed1
    }
    fun getscore() : SuccessStats { return SuccessStats(total_score, done1_score, done2_score, missed1_score) }
}
