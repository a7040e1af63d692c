/*
 * Checks the shared quiz state the way the screens drive it. Each test takes the one Globals from
 * the application object, chooses and builds a quiz with play, answers cards with markcard, and
 * then reads the deck, cursors, scores and packed card flags. The last two markcard arguments
 * decide the outcome: (true, true) finishes a fresh card, (true, false) leaves one more try owed,
 * (false, false) marks it missed, and (false, true) deletes it. markcard returns true when the
 * card is queued again. restart builds a second Globals on the same context, so anything it reads
 * back was kept in storage, not in memory.
 */
package com.norvira.quiz_mexico

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The quiz state as the app builds it: Globalcontainer hands out the Globals, which loads the
// quiz list and the real card tables; a restart is a new Globals with the same storage.
@RunWith(RobolectricTestRunner::class)
class GlobalsTest {
    /**
     * A getter, so each use reads the application that Robolectric made for the current test. The
     * cast fails the test at once if the manifest names another application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Globalcontainer
    /**
     * lazy fetches the shared Globals on first use, so option setters called before play act on
     * the same object that fetchglobals hands back later.
     */
    private val g by lazy { app.fetchglobals() }

    /**
     * Not routed through fetchglobals, so g stays cached and the two objects can be compared;
     * context is set before setup runs.
     */
    private fun restart() = Globals().apply { context = app; setup() }
    private fun quiz(uid: Int) = g.quizes.list[g.get_quizindex(uid)]
    // Chooses a quiz as the level screen does, then builds its deck.
    private fun play(uid: Int, israndom: Boolean = false) {
        g.set_israndom_option(israndom)
        g.set_quizindex_option(g.get_quizindex(uid))
        g.build_quiz(quiz(uid))
    }
    /**
     * Copies the packed int into a new CardFlags, so the assertions read state and miss bits
     * without changing the table; !! fails the test if the table has no stats.
     */
    private fun flags(tid: Int, cid: Int) = g.tablestats[tid]!!.getcardflags(cid).let { CardFlags(it) }
    /**
     * OneCardRef compares by value, so a list built here equals the deck when the tids and cids
     * match in order.
     */
    private fun refs(tid: Int, vararg cids: Int) = cids.map { OneCardRef(tid, it) }

    @Test
    fun setup_loadsQuizListAndTablesOnce() {
        assertSame(g, app.fetchglobals())
        // 40 quizzes are listed, and quiz 300's "2180,2190" splits into two tids.
        assertEquals(40, g.quizes.list.size)
        assertEquals(listOf("2180", "2190"), quiz(300).tidlist)
        assertTrue(quiz(81).isreview)
        assertFalse(quiz(300).isreview)
        // get_highestcid gives a table's highest cid in the card file, and -1 for a tid with no
        // cards, such as 2115.
        assertEquals(32, g.get_highestcid(2110))
        assertEquals(8, g.get_highestcid(2174))
        assertEquals(32, g.get_highestcid(2190))
        assertEquals(-1, g.get_highestcid(2115))
        // Card 2163/2 shadows 2160/18; table 2163 has no cid 9, so fetchcard gives null.
        val card = g.fetchcard(2163, 2)!!
        assertEquals(2160, card.tid_shadow)
        assertEquals(18, card.cid_shadow)
        assertNull(g.fetchcard(2163, 9))
        // Nothing has been saved yet, so isstart is true.
        assertTrue(g.isstart())
        // A setup without a context, retried once the context is set, lists each quiz once.
        assertEquals(40, Globals().apply { setup(); context = app; setup() }.quizes.list.size)
    }

    @Test
    fun build_quiz_partQuizTakesItsEightCardsAndHardQuizAll32() {
        // The non-random part quiz 11 deals table 2121's eight cards in cid order.
        play(11)
        assertEquals(refs(2121, 1, 2, 3, 4, 5, 6, 7, 8), g.cardsequence)
        // The shuffled hard quiz 10 keeps all 32 cards of 2120 in another order, with the cursor
        // back at 0.
        play(10, israndom = true)
        assertEquals(32, g.cardsequence.size)
        assertEquals(refs(2120, *(1..32).toList().toIntArray()).toSet(), g.cardsequence.toSet())
        assertNotEquals(refs(2120, *(1..32).toList().toIntArray()), g.cardsequence)
        assertEquals(0, g.cursor_cardsequence)
    }

    @Test
    fun build_quiz_reviewQuizTakesOnlyCardsMissedInTheRun() {
        play(12)
        // fetchcard_sequence(-1) is the card under the cursor, so after one step right it is the
        // deck's second card.
        g.right_cursor()
        g.markcard(g.fetchcard_sequence(-1)!!, false, false)   // 2122/2 is 2120/10
        // Choosing review quiz 81 sets mode 2 and deals only the shadow 2120/10 of the missed
        // card.
        play(81)
        assertEquals(2, g.mode_option)
        assertEquals(refs(2120, 10), g.cardsequence)
    }

    @Test
    fun build_quiz_copiesShadowFlagsAndResetsTheLevel() {
        play(10)
        g.markcard(g.fetchcard(2120, 9)!!, true, true)    // done in the hard quiz
        g.markcard(g.fetchcard(2120, 10)!!, false, true)  // deleted in the hard quiz
        // 2122/1 comes back at state 2 because the level reset sends any present card to not yet
        // answered. 2122/2 took the deleted state 0, which the reset leaves alone, so the deck has
        // 8 − 1 = 7 cards.
        play(12)
        assertEquals(refs(2122, 1, 3, 4, 5, 6, 7, 8), g.cardsequence)
        assertEquals(2, flags(2122, 1).state)
        assertEquals(0, flags(2122, 2).state)
        assertTrue(flags(2122, 2).isdeleted)
    }

    @Test
    fun hardness_rebuild_keepsAMatchingQuizAndLeavesTheRest() {
        // findmatchingquiz takes a uid and a hardness: 11 matches itself at 1 but nothing at 4,
        // 300 matches at 4, and uid 0 matches nothing.
        assertSame(quiz(11), g.findmatchingquiz(11, 1))
        assertNull(g.findmatchingquiz(11, 4))
        assertSame(quiz(300), g.findmatchingquiz(300, 4))
        assertNull(g.findmatchingquiz(0, 7))
        // Quiz 300 at hardness 4 is rebuilt into the 64 cards of its two tables, and the cursor
        // returns to 0.
        play(300)
        g.right_cursor()
        g.set_hardnessmode_option(4)
        g.hardness_rebuild()
        assertEquals(64, g.cardsequence.size)
        assertEquals(0, g.cursor_cardsequence)
        // Quiz 11 has no match at hardness 4, so the rebuild leaves its deck alone and the cursor
        // at 1.
        play(11)
        g.right_cursor()
        g.hardness_rebuild()
        assertEquals(1, g.cursor_cardsequence)
    }

    @Test
    fun markcard_scoresAndRepeatsByTheRepeatRate() {
        play(11)
        val first = g.fetchcard_sequence(-1)!!
        // A strong right answer on a fresh card returns false (no repeat), marks the card done and
        // counts one first-try success.
        assertFalse(g.markcard(first, true, true))
        assertEquals(1, flags(2121, 1).state)
        assertEquals(1, g.done1_score)
        // A weak answer owes one more try: the card comes back 10 to 20 cards on, here at the end.
        g.right_cursor()
        val second = g.fetchcard_sequence(-1)!!
        // The eight cards plus the repeat make 9.
        assertTrue(g.markcard(second, true, false))
        assertEquals(9, g.cardsequence.size)
        assertEquals(OneCardRef(2121, 2), g.cardsequence.last())
        flags(2121, 2).apply {
            assertEquals(3, state)
            assertTrue(ismissed_level && ismissed_run && ismissed_ever)
        }
        assertEquals(1, g.missed1_score)
        // The shadow card in 2120 gets the same flags.
        assertEquals(g.tablestats[2121]!!.getcardflags(2), g.tablestats[2120]!!.getcardflags(2))
        // Missed again: state 4, repeated again.
        assertTrue(g.markcard(second, false, false))
        // Missed again: 9 + 1 = 10 cards.
        assertEquals(4, flags(2121, 2).state)
        assertEquals(10, g.cardsequence.size)
        // A strong hit on a missed card only brings it to one more try, then a second try success.
        assertTrue(g.markcard(second, true, true))
        assertEquals(3, flags(2121, 2).state)
        // This strong hit returns false, ends at done and counts one second-try success.
        assertFalse(g.markcard(second, true, true))
        assertEquals(1, flags(2121, 2).state)
        assertEquals(1, g.done2_score)
    }

    @Test
    fun markcard_withRepeatsOffScoresAWeakAnswerAsSecondTry() {
        // With repeat rate 0 nothing is queued: the deck stays at 8, and the missed card ends
        // done, counted both as a second-try success and as a miss.
        g.set_repeatrate_option(0)
        play(11)
        assertFalse(g.markcard(g.fetchcard_sequence(-1)!!, false, false))
        assertEquals(8, g.cardsequence.size)
        assertEquals(1, flags(2121, 1).state)
        assertEquals(1, g.done2_score)
        assertEquals(1, g.missed1_score)
    }

    @Test
    fun markcard_strongNotDoneDeletesTheCard() {
        play(11)
        // Deleting 2121/3 also gives its shadow 2120/3 state 0 and the deleted bit.
        assertFalse(g.markcard(g.fetchcard(2121, 3)!!, false, true))
        flags(2120, 3).apply { assertEquals(0, state); assertTrue(isdeleted) }
        // Building quiz 11 again leaves the deleted card out: 8 − 1 = 7.
        play(11)
        assertFalse(OneCardRef(2121, 3) in g.cardsequence)
        assertEquals(7, g.cardsequence.size)
    }

    @Test
    fun review_sequence_replaysTheMissedCardsOfTheLevel() {
        play(11)
        g.markcard(g.fetchcard(2121, 2)!!, false, false)
        g.markcard(g.fetchcard(2121, 5)!!, true, false)
        g.markcard(g.fetchcard(2121, 6)!!, true, true)
        // review_sequence sets mode 1 and deals only cards 2 and 5, which were missed in the
        // level. Their state goes back to 2, and the level miss clears while the run miss stays.
        // Done card 6 also goes back to 2.
        g.review_sequence(quiz(11))
        assertEquals(1, g.mode_option)
        assertEquals(refs(2121, 2, 5), g.cardsequence)
        flags(2121, 2).apply { assertEquals(2, state); assertFalse(ismissed_level); assertTrue(ismissed_run) }
        assertEquals(2, flags(2121, 6).state)
        // Played again in review mode: the same cards come back, with their level flags cleared.
        g.markcard(g.fetchcard(2121, 5)!!, true, true)
        g.right_cursor()
        // The second review starts again at cursor 0, even after the step right.
        g.review_sequence(quiz(11))
        assertEquals(refs(2121, 2, 5), g.cardsequence)
        assertEquals(0, g.cursor_cardsequence)
        assertEquals(2, flags(2121, 5).state)
    }

    @Test
    fun insertsequence_addsTheCardsStillToPlay() {
        play(11)
        g.markcard(g.fetchcard(2121, 1)!!, true, true)
        g.markcard(g.fetchcard(2121, 2)!!, true, false)
        g.markcard(g.fetchcard(2121, 3)!!, false, true)
        // clear_sequence empties the deck, so the table's cards that insertsequence adds are all
        // that the check sees.
        g.clear_sequence()
        g.insertsequence(g.tablestats[2121]!!)
        // Card 1 is done, card 3 deleted; card 2 was owed a repeat and is flattened to 2.
        assertEquals(refs(2121, 2, 4, 5, 6, 7, 8), g.cardsequence.sortedBy { it.cid })
        assertEquals(2, flags(2121, 2).state)
        // Review mode 1 adds only cards ever missed, and none already reached.
        g.set_mode_option(1)
        // In mode 1 the deck grows from 6 to 7.
        g.insertsequence(g.tablestats[2121]!!)
        assertEquals(7, g.cardsequence.size)
    }

    @Test
    fun cursorMoves() {
        // No quiz has been built yet, so there is no sequence.
        assertFalse(g.is_hassequence())
        play(11)
        g.left_cursor()
        assertEquals(0, g.cursor_cardsequence)
        g.right_cursor(); g.right_cursor(); g.left_cursor()
        assertEquals(1, g.cursor_cardsequence)
        // furthest keeps the farthest index reached, 2, after the step back. count_cardsleft is 8
        // − 1 = 7 from cursor 1.
        assertEquals(2, g.furthest_cardsequence)
        assertEquals(7, g.count_cardsleft())
        assertEquals(2, g.fetchcard_sequence(-1)!!.cid)
        // A nonnegative argument is an absolute deck index; index 4 holds cid 5.
        assertEquals(5, g.fetchcard_sequence(4)!!.cid)
        repeat(6) { g.right_cursor() }
        assertTrue(g.islastcard_cursor())
        // Cursor 1 plus six steps is 7, the last of 8 cards. One more step passes the end: no
        // cards are left, no card is under the cursor, and furthest stays at 7.
        g.right_cursor()
        assertEquals(0, g.count_cardsleft())
        assertNull(g.fetchcard_sequence(-1))
        assertEquals(7, g.furthest_cardsequence)
    }

    @Test
    fun save_sequence_restoresDeckCursorsAndFlags() {
        // The deck is random, so a matching restored order shows that the order was saved, not
        // rebuilt.
        play(11, israndom = true)
        val deck = g.cardsequence.toList()
        g.right_cursor(); g.right_cursor()
        // The miss on the third card queues a repeat, which the saved deck must also hold.
        g.markcard(g.fetchcard_sequence(-1)!!, false, false)
        g.save_sequence()
        val again = restart()
        assertFalse(again.isstart())
        assertEquals(g.cardsequence, again.cardsequence)
        assertEquals(deck.toSet(), again.cardsequence.toSet())
        assertEquals(2, again.cursor_cardsequence)
        assertEquals(2, again.furthest_cardsequence)
        assertEquals(g.get_quizindex(11), again.quizindex_option)
        val missed = g.cardsequence[2]
        // The run miss survives on the card and on table 2120's card of the same cid.
        assertTrue(again.ismissed_run(missed.tid, missed.cid))
        assertTrue(again.ismissed_run(2120, missed.cid))
    }

    @Test
    fun load_sequence_dropsCardsThatNoLongerExist() {
        // Five tid, cid pairs; 2121/99 and 2199/1 are not in the card file.
        val ts = Textsquish().apply { listOf(2121, 1, 2121, 99, 2121, 2, 2121, 3, 2199, 1).forEach { add(it) } }
        // commit writes at once, so the restart below reads these values.
        app.getSharedPreferences("DEF", 0).edit()
            .putString("sequence", ts.getstring()).putInt("cursor", 2).putInt("furthest", 3).commit()
        val again = restart()
        assertEquals(refs(2121, 1, 2, 3), again.cardsequence)
        // Each dropped entry before a position moves that position back by one. Cursor 2 has
        // 2121/99 before it and becomes 1; furthest 3 becomes 2.
        assertEquals(1, again.cursor_cardsequence)
        assertEquals(2, again.furthest_cardsequence)
        // A dropped card between the cursor and furthest moves furthest back alone.
        app.getSharedPreferences("DEF", 0).edit().putInt("furthest", 5).commit()
        val reached = restart()
        assertEquals(1, reached.cursor_cardsequence)
        // furthest 5 has both dropped entries before it, so it becomes 5 − 2 = 3.
        assertEquals(3, reached.furthest_cardsequence)
        // buildexistingmap holds one entry per kept card.
        assertEquals(3, reached.buildexistingmap().size)
    }

    @Test
    fun options_surviveARestart() {
        g.set_hardnessmode_option(4)
        g.set_ishints_option(false)
        g.set_istimer_option(true)
        g.set_isnoanimations_option(true)
        g.set_istips_option(false)
        g.set_israndom_option(false)
        g.set_repeatrate_option(3)
        g.set_mode_option(1)
        g.set_autofliptime_option(7)
        g.enable_autofliptime_option(false)
        val again = restart()
        assertEquals(4, again.hardnessmode_option)
        assertFalse(again.ishints_option)
        assertTrue(again.istimer_option)
        assertTrue(again.isnoanimations_option)
        assertFalse(again.istips_option)
        assertFalse(again.israndom_option)
        assertEquals(3, again.repeatrate_option)
        assertEquals(10, again.getrepoff())
        assertEquals(1, again.mode_option)
        // While disabled, the flip time reads 0. Enabling it brings back the stored 7, which then
        // survives another restart.
        assertEquals(0, again.autofliptime_option)
        again.enable_autofliptime_option(true)
        assertEquals(7, again.autofliptime_option)
        assertEquals(7, restart().autofliptime_option)
    }

    @Test
    fun results_scoresAndQuizPrefs() {
        play(11)
        // Card 1 is done on the first try, card 2 is owed a try, card 3 is owed a try and then
        // done, and card 4 is deleted.
        g.markcard(g.fetchcard(2121, 1)!!, true, true)
        g.markcard(g.fetchcard(2121, 2)!!, true, false)
        g.markcard(g.fetchcard(2121, 3)!!, true, false)
        g.markcard(g.fetchcard(2121, 3)!!, true, true)
        g.markcard(g.fetchcard(2121, 4)!!, false, true)
        // Each card counts once; the deleted one not at all.
        assertEquals(Globals.SuccessStats(7, 1, 1, 2), g.countsuccess())
        // Zeroing done1_score first checks that getscore after setscore still equals a fresh
        // countsuccess.
        g.done1_score = 0
        g.setscore()
        assertEquals(g.countsuccess(), g.getscore())
        // The lower second result leaves quiz 11's high score at 85.
        g.finishquiz(85)
        g.finishquiz(60)
        // Skipping quiz 11 after it was finished leaves its completion at 1; quiz 12 becomes
        // skipped (2).
        g.skipquiz(g.get_quizindex(11))
        g.skipquiz(g.get_quizindex(12))
        restart().quizes.list.apply {
            assertEquals(1, this[0].completion)
            assertEquals(85, this[0].highscore)
            assertEquals(2, this[1].completion)
            assertEquals(0, this[2].completion)
        }
        g.reset_quizprefs()
        restart().quizes.list.apply {
            assertEquals(0, this[0].completion)
            assertEquals(0, this[0].highscore)
            assertEquals(0, this[1].completion)
        }
    }

    @Test
    fun resets_clearTheirFlagsOnly() {
        play(20)
        g.markcard(g.fetchcard(2110, 4)!!, false, false)
        g.markcard(g.fetchcard(2110, 5)!!, false, true)
        assertTrue(g.ismissed_run(2110, 4))
        assertFalse(g.ismissed_run(2110, 99))
        // A run miss makes review quiz 81 playable; quiz 11 is not reported empty either.
        assertFalse(g.is_emptyreview(g.get_quizindex(81)))
        assertFalse(g.is_emptyreview(g.get_quizindex(11)))
        // The level reset gives state 2 and drops the level miss, but keeps the run miss.
        g.levelreset_stack(2110)
        flags(2110, 4).apply { assertEquals(2, state); assertFalse(ismissed_level); assertTrue(ismissed_run) }
        // The run reset clears the run miss and keeps the ever miss. With no run miss left, review
        // 81 is empty, and deleted card 5 stays at 0.
        g.runreset_stack(2110)
        flags(2110, 4).apply { assertFalse(ismissed_run); assertTrue(ismissed_ever) }
        assertTrue(g.is_emptyreview(g.get_quizindex(81)))
        assertEquals(0, flags(2110, 5).state)
        // The ever reset clears the ever miss and brings the deleted card back to state 2.
        g.everreset_stack(2110)
        assertFalse(flags(2110, 4).ismissed_ever)
        flags(2110, 5).apply { assertEquals(2, state); assertFalse(isdeleted) }
        g.markcard(g.fetchcard(2141, 1)!!, false, false)
        // allreset_allstacks reaches other tables and clears 2140/1 as well, which marking 2141/1
        // had flagged.
        g.allreset_allstacks()
        assertFalse(flags(2141, 1).ismissed_ever)
        assertFalse(flags(2140, 1).ismissed_ever)
    }
}
