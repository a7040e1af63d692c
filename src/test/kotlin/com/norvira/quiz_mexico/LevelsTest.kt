/*
 * Opens the level screen as the launcher does, then checks what it draws from the shared Globals
 * and what a click leaves in it. Some tests change the Globals before open, so the screen draws
 * that state. Others click after open and read back the options and the "quizuid" preference. Each
 * row's views carry the quiz uid in their id, as in levels_ll11 or levels_score81.
 */
package com.norvira.quiz_mexico

import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Levels as the app opens it: the launcher intent of the manifest, the application object that
// the manifest names, and the Globals that it hands out.
@RunWith(RobolectricTestRunner::class)
class LevelsTest {
    private val app get() = RuntimeEnvironment.getApplication() as Globalcontainer

    private fun open(): Levels {
        // The cast fails the test if the manifest has no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) as Intent
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Levels>
        // setup takes the activity through creation to resumed and visible, so the rows are filled
        // in before any check.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
    /**
     * The cast fails the test when no view has that id.
     */
    private fun Levels.view(id: Int) = findViewById<View>(id) as View
    private fun Levels.text(id: Int) = (findViewById<View>(id) as TextView).text.toString()

    // The start: README names this test as the command that starts the app.
    @Test
    fun start_opensLevelsThroughGlobalcontainer() {
        val levels = open()
        assertSame(app.fetchglobals(), levels.globals)
        assertEquals("NorviRa: Mexico", levels.title)
        // The rows are the children of row 11's parent; with the title and exit views filtered
        // out, one row per quiz remains.
        val rows = (levels.view(R.id.levels_ll11).parent as android.view.ViewGroup)
        val shown = (0 until rows.childCount).map { rows.getChildAt(it) }
            .filter { it.id != R.id.levels_hardnesstitle && it.id != R.id.levels_exit }
        assertEquals(40, shown.size)
        // At the default hardness, 31 of the 40 rows show; hard quiz 10, row 90 and the hard title
        // are hidden.
        assertEquals(31, shown.count { it.visibility == View.VISIBLE })
        assertEquals(View.GONE, levels.view(R.id.levels_ll10).visibility)
        assertEquals(View.GONE, levels.view(R.id.levels_ll90).visibility)
        assertEquals(View.GONE, levels.view(R.id.levels_hardnesstitle).visibility)
        assertEquals("1. State locations, part 1", levels.text(R.id.levels_text11))
        // No quiz chosen yet: the first quiz's row is bordered, no other.
        assertTrue(levels.view(R.id.levels_ll11).background is GradientDrawable)
        assertNull(levels.view(R.id.levels_ll12).background)
        // Row icons come from the raw images that rrawlookup names.
        assertNotNull((levels.view(R.id.levels_icon21) as ImageView).drawable)
        assertNotNull((levels.view(R.id.levels_icon300) as ImageView).drawable)
    }

    @Test
    fun emptyReviewRows_showNaStruckThroughAndIgnoreClicks() {
        val levels = open()
        // With no missed card, review 81 shows "n/a", struck through.
        assertEquals("n/a", levels.text(R.id.levels_score81))
        val label = levels.view(R.id.levels_text81) as TextView
        assertTrue(label.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // performClick returns false because no listener is set, so the screen stays open and no
        // quiz is chosen (-1).
        assertFalse(label.performClick())
        assertFalse(levels.isFinishing)
        assertEquals(-1, levels.globals.quizindex_option)
        assertEquals("", levels.text(R.id.levels_score11))
        assertTrue((levels.view(R.id.levels_text11) as TextView).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG == 0)
    }

    @Test
    fun results_showCheckAndScoreOrSkipped() {
        // All of this is set before open, so the screen draws these results.
        val globals = app.fetchglobals()
        globals.set_quizindex_option(globals.get_quizindex(22))
        globals.finishquiz(85)
        globals.skipquiz(globals.get_quizindex(23))
        // A missed card makes the review quiz playable.
        globals.build_quiz(globals.quizes.list[globals.get_quizindex(22)])
        // The miss on the first card makes review 81 playable, so its score is blank.
        globals.markcard(globals.fetchcard_sequence(-1)!!, false, false)
        val levels = open()
        // Finished quiz 22 shows a check and "85 %"; skipped quiz 23 shows no check.
        assertNotNull((levels.view(R.id.levels_check22) as ImageView).drawable)
        assertEquals("85 %", levels.text(R.id.levels_score22))
        assertNull((levels.view(R.id.levels_check23) as ImageView).drawable)
        assertEquals("skipped", levels.text(R.id.levels_score23))
        assertEquals("", levels.text(R.id.levels_score81))
        // The chosen quiz's row carries the border now.
        assertTrue(levels.view(R.id.levels_ll22).background is GradientDrawable)
        assertNull(levels.view(R.id.levels_ll11).background)
    }

    @Test
    fun choosingALevel_storesItsUidAndCloses() {
        val levels = open()
        val globals = levels.globals
        // A deck is built first, so the click can be seen to clear it.
        globals.build_quiz(globals.quizes.list[0])
        // true means a listener ran. The click closes the screen, clears the deck, sets mode 0 and
        // stores uid 31 rather than its index.
        assertTrue(levels.view(R.id.levels_text31).performClick())
        assertTrue(levels.isFinishing)
        assertFalse(globals.is_hassequence())
        assertEquals(globals.get_quizindex(31), globals.quizindex_option)
        assertEquals(0, globals.mode_option)
        assertEquals(31, app.getSharedPreferences("DEF", 0).getInt("quizuid", -1))
    }

    @Test
    fun choosingAReviewLevelByItsIcon_setsMissedMode() {
        val globals = app.fetchglobals()
        globals.build_quiz(globals.quizes.list[0])
        // The first card is left owed a try, which marks it missed and makes review 81 playable.
        globals.markcard(globals.fetchcard_sequence(-1)!!, true, false)
        val levels = open()
        // The icon takes a click just as the label does, and choosing a review quiz sets mode 2.
        assertTrue(levels.view(R.id.levels_icon81).performClick())
        assertTrue(levels.isFinishing)
        assertEquals(2, globals.mode_option)
        assertEquals(81, app.getSharedPreferences("DEF", 0).getInt("quizuid", -1))
    }

    @Test
    fun hardMode_showsTitleAndHardRows() {
        // Hardness 4 set before open shows the hard title and hard rows 10 and 300, and hides part
        // row 11.
        app.fetchglobals().set_hardnessmode_option(4)
        val levels = open()
        assertEquals(View.VISIBLE, levels.view(R.id.levels_hardnesstitle).visibility)
        assertEquals("Hard mode", levels.text(R.id.levels_hardnesstitle))
        assertEquals(View.VISIBLE, levels.view(R.id.levels_ll10).visibility)
        assertEquals(View.VISIBLE, levels.view(R.id.levels_ll300).visibility)
        assertEquals(View.GONE, levels.view(R.id.levels_ll11).visibility)
    }

    @Test
    fun exit_closesTheScreen() {
        val levels = open()
        // The exit view has a listener, and it closes the screen.
        assertTrue(levels.view(R.id.levels_exit).performClick())
        assertTrue(levels.isFinishing)
    }
}
