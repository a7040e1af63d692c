/*
 * Shows the quiz levels as a grid of rows and lets the player pick one. onCreate takes the shared
 * Globals from the application context, shows only the levels that match the current hardness
 * bitmask, outlines the level group of the selected quiz and wires the icon and text click
 * handlers. onResume refreshes the hardness title and each row's completion mark and score. The
 * view-id lists in walkquizes and setchecks are ordered to match globals.quizes.list, so position
 * i in each list must be the row for quiz i. Picking an accessible level stores its index in
 * globals and closes this screen.
 */
package com.norvira.quiz_mexico

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

class Levels : Activity() {
    /**
     * Set in onCreate before any method that reads it runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var globals: Globals

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the application object to implement Globalcontainer, or it throws
        // ClassCastException. It must come before walkquizes and seticons, because both read
        // globals.
        globals = (applicationContext as Globalcontainer).fetchglobals()
        title = "NorviRa: Mexico"
        setContentView(R.layout.levels)
        // Runs only in onCreate, so row visibility and the highlight border reflect the hardness
        // and selection at creation time; onResume does not recompute them.
        walkquizes()
        // Exit closes the screen without touching quizindex_option, so the earlier selection is
        // kept.
        setviewclick(this, R.id.levels_exit, { click_exitbutton() })
        seticons()
    }

    override fun onResume() {
        super.onResume()
        settitle()
        // Runs on every resume, so check marks and scores reflect the latest quiz results each
        // time the screen returns to the foreground.
        setchecks()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Wired through setviewclick in onCreate rather than called from other code here.
     */
    internal fun click_exitbutton() {
        finish()
    }

    private fun walkquizes() {
        // Index i here is quiz i in globals.quizes.list, not a level number: index 4 is ll10
        // (level 1.0), placed after ll11 to ll14. There are 40 entries, so a list with more
        // quizzes would throw IndexOutOfBoundsException at layoutids[i].
        val layoutids = listOf(
            R.id.levels_ll11, R.id.levels_ll12, R.id.levels_ll13, R.id.levels_ll14, R.id.levels_ll10,
            R.id.levels_ll21, R.id.levels_ll22, R.id.levels_ll23, R.id.levels_ll24, R.id.levels_ll20,
            R.id.levels_ll31, R.id.levels_ll32, R.id.levels_ll33, R.id.levels_ll34, R.id.levels_ll30,
            R.id.levels_ll42, R.id.levels_ll43, R.id.levels_ll44, R.id.levels_ll45, R.id.levels_ll41,
            R.id.levels_ll52, R.id.levels_ll53, R.id.levels_ll54, R.id.levels_ll55, R.id.levels_ll51,
            R.id.levels_ll62, R.id.levels_ll63, R.id.levels_ll64, R.id.levels_ll65, R.id.levels_ll61,
            R.id.levels_ll72, R.id.levels_ll73, R.id.levels_ll74, R.id.levels_ll75, R.id.levels_ll71,
            R.id.levels_ll81, R.id.levels_ll80,
            R.id.levels_ll91, R.id.levels_ll90,
            R.id.levels_ll300)
        // Treated as a bit mask: a quiz is shown when it shares at least one bit with this value.
        val hardness = globals.hardnessmode_option
        val quizes = globals.quizes
        val quizindex = globals.quizindex_option
        // An out-of-range saved index falls back to the first quiz. For example, -1, or 40 with a
        // 40-entry list, both give 0. The lookup on the next line still needs a non-empty list.
        val highlightedquizindex = if (quizindex < 0 || quizindex >= quizes.list.size) 0 else quizindex
        // Every quiz with this levelid gets the border, so the whole group of the selected quiz is
        // outlined, not just its single row.
        val highlightlevelid = quizes.list[highlightedquizindex].levelid
        for (i in 0..quizes.list.size-1) {
            val q = quizes.list[i]
            // Infix "and" binds tighter than "==", so this reads (hardness and q.hardness) == 0.
            // For example, hardness 4 with q.hardness 2 gives 0 and the row is hidden, while
            // q.hardness 6 gives 4 and the row is shown.
            if (hardness and q.hardness == 0) {
                setvisibility(this, layoutids[i], false)
            } else {
                setvisibility(this, layoutids[i], true)
                if (q.levelid == highlightlevelid) {
                    // The border is only ever added, never cleared, which is enough because this
                    // method runs once per activity instance.
                    setbackground(this, layoutids[i], R.drawable.twoborder, false)
                }
            }
        }
    }

    /**
     * qid is a level number such as 42; layoutid is the row container, which is grayed as
     * immediate feedback whether or not the level opens.
     */
    private fun click_level(qid: Int, layoutid: Int) {
        setbackground(this, layoutid, Color.LTGRAY, true)
        // The sequence is cleared on every click, even when the level turns out to be inaccessible
        // and the screen stays open.
        globals.clear_sequence()
        // Turns the level number into a position in globals.quizes.list. That position is the
        // index used by is_emptyreview and by set_quizindex_option.
        val qindex = globals.get_quizindex(qid)
        if (globals.is_emptyreview(qindex)) {
            // do nothing, the quiz with emptyreview is handled as inaccessible
        } else {
            // Stores the choice in shared globals, then finish() closes this screen; no result is
            // returned through the Activity API.
            globals.set_quizindex_option(qindex)
            finish()
        }
    }

    /**
     * Attaches the same handler to both the icon and the text of a row, so tapping either one
     * selects the level. Rows whose quiz has an empty review get no listener at all.
     */
    private fun trysetclicks(ivid: Int, tvid: Int, qid: Int, layoutid: Int) {
        // do we have this quiz?
        val qindex = globals.get_quizindex(qid)
        if (globals.is_emptyreview(qindex)) {
            // do not allow the level to be clicked
        } else {
            // layoutid is passed through so click_level can gray the whole row, not just the
            // tapped view.
            setviewclick(this, ivid, {click_level(qid, layoutid)})
            setviewclick(this, tvid, {click_level(qid, layoutid)})
        }
    }

    /**
     * Each block loads the row's icon by resource name, then wires clicks for the level number
     * given in its comment. Rows are found through get_quizindex by level number, so the order of
     * blocks here does not need to match layoutids.
     */
    private fun seticons() {
        // level 1.1 is 11
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon11, false) else setivimage(this, R.id.levels_icon11, "mexico_icon")
        // The pairing of icon id, text id, level number and row id must stay consistent; a
        // mismatched level number would open a different quiz than the row shows.
        trysetclicks(R.id.levels_icon11, R.id.levels_text11, 11, R.id.levels_ll11)
        // level 1.2 is 12
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon12, false) else setivimage(this, R.id.levels_icon12, "mexico_icon")
        trysetclicks(R.id.levels_icon12, R.id.levels_text12, 12, R.id.levels_ll12)
        // level 1.3 is 13
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon13, false) else setivimage(this, R.id.levels_icon13, "mexico_icon")
        trysetclicks(R.id.levels_icon13, R.id.levels_text13, 13, R.id.levels_ll13)
        // level 1.4 is 14
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon14, false) else setivimage(this, R.id.levels_icon14, "mexico_icon")
        trysetclicks(R.id.levels_icon14, R.id.levels_text14, 14, R.id.levels_ll14)
        // level 1.0 is 10
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon10, false) else setivimage(this, R.id.levels_icon10, "mexico_icon")
        trysetclicks(R.id.levels_icon10, R.id.levels_text10, 10, R.id.levels_ll10)
        // level 2.1 is 21
        if ("mex_isgo".isEmpty()) setvisibility(this, R.id.levels_icon21, false) else setivimage(this, R.id.levels_icon21, "mex_isgo")
        trysetclicks(R.id.levels_icon21, R.id.levels_text21, 21, R.id.levels_ll21)
        // level 2.2 is 22
        if ("mex_isgo".isEmpty()) setvisibility(this, R.id.levels_icon22, false) else setivimage(this, R.id.levels_icon22, "mex_isgo")
        trysetclicks(R.id.levels_icon22, R.id.levels_text22, 22, R.id.levels_ll22)
        // level 2.3 is 23
        if ("mex_isgo".isEmpty()) setvisibility(this, R.id.levels_icon23, false) else setivimage(this, R.id.levels_icon23, "mex_isgo")
        trysetclicks(R.id.levels_icon23, R.id.levels_text23, 23, R.id.levels_ll23)
        // level 2.4 is 24
        if ("mex_isgo".isEmpty()) setvisibility(this, R.id.levels_icon24, false) else setivimage(this, R.id.levels_icon24, "mex_isgo")
        trysetclicks(R.id.levels_icon24, R.id.levels_text24, 24, R.id.levels_ll24)
        // level 2.0 is 20
        if ("mex_isgo".isEmpty()) setvisibility(this, R.id.levels_icon20, false) else setivimage(this, R.id.levels_icon20, "mex_isgo")
        trysetclicks(R.id.levels_icon20, R.id.levels_text20, 20, R.id.levels_ll20)
        // level 3.1 is 31
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon31, false) else setivimage(this, R.id.levels_icon31, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon31, R.id.levels_text31, 31, R.id.levels_ll31)
        // level 3.2 is 32
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon32, false) else setivimage(this, R.id.levels_icon32, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon32, R.id.levels_text32, 32, R.id.levels_ll32)
        // level 3.3 is 33
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon33, false) else setivimage(this, R.id.levels_icon33, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon33, R.id.levels_text33, 33, R.id.levels_ll33)
        // level 3.4 is 34
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon34, false) else setivimage(this, R.id.levels_icon34, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon34, R.id.levels_text34, 34, R.id.levels_ll34)
        // level 3.0 is 30
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon30, false) else setivimage(this, R.id.levels_icon30, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon30, R.id.levels_text30, 30, R.id.levels_ll30)
        // level 4.2 is 42
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon42, false) else setivimage(this, R.id.levels_icon42, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon42, R.id.levels_text42, 42, R.id.levels_ll42)
        // level 4.3 is 43
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon43, false) else setivimage(this, R.id.levels_icon43, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon43, R.id.levels_text43, 43, R.id.levels_ll43)
        // level 4.4 is 44
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon44, false) else setivimage(this, R.id.levels_icon44, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon44, R.id.levels_text44, 44, R.id.levels_ll44)
        // level 4.5 is 45
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon45, false) else setivimage(this, R.id.levels_icon45, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon45, R.id.levels_text45, 45, R.id.levels_ll45)
        // level 4.1 is 41
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon41, false) else setivimage(this, R.id.levels_icon41, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon41, R.id.levels_text41, 41, R.id.levels_ll41)
        // level 5.2 is 52
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon52, false) else setivimage(this, R.id.levels_icon52, "mex_iflag")
        trysetclicks(R.id.levels_icon52, R.id.levels_text52, 52, R.id.levels_ll52)
        // level 5.3 is 53
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon53, false) else setivimage(this, R.id.levels_icon53, "mex_iflag")
        trysetclicks(R.id.levels_icon53, R.id.levels_text53, 53, R.id.levels_ll53)
        // level 5.4 is 54
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon54, false) else setivimage(this, R.id.levels_icon54, "mex_iflag")
        trysetclicks(R.id.levels_icon54, R.id.levels_text54, 54, R.id.levels_ll54)
        // level 5.5 is 55
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon55, false) else setivimage(this, R.id.levels_icon55, "mex_iflag")
        trysetclicks(R.id.levels_icon55, R.id.levels_text55, 55, R.id.levels_ll55)
        // level 5.1 is 51
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon51, false) else setivimage(this, R.id.levels_icon51, "mex_iflag")
        trysetclicks(R.id.levels_icon51, R.id.levels_text51, 51, R.id.levels_ll51)
        // level 6.2 is 62
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon62, false) else setivimage(this, R.id.levels_icon62, "mex_iflag")
        trysetclicks(R.id.levels_icon62, R.id.levels_text62, 62, R.id.levels_ll62)
        // level 6.3 is 63
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon63, false) else setivimage(this, R.id.levels_icon63, "mex_iflag")
        trysetclicks(R.id.levels_icon63, R.id.levels_text63, 63, R.id.levels_ll63)
        // level 6.4 is 64
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon64, false) else setivimage(this, R.id.levels_icon64, "mex_iflag")
        trysetclicks(R.id.levels_icon64, R.id.levels_text64, 64, R.id.levels_ll64)
        // level 6.5 is 65
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon65, false) else setivimage(this, R.id.levels_icon65, "mex_iflag")
        trysetclicks(R.id.levels_icon65, R.id.levels_text65, 65, R.id.levels_ll65)
        // level 6.1 is 61
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon61, false) else setivimage(this, R.id.levels_icon61, "mex_iflag")
        trysetclicks(R.id.levels_icon61, R.id.levels_text61, 61, R.id.levels_ll61)
        // level 7.2 is 72
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon72, false) else setivimage(this, R.id.levels_icon72, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon72, R.id.levels_text72, 72, R.id.levels_ll72)
        // level 7.3 is 73
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon73, false) else setivimage(this, R.id.levels_icon73, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon73, R.id.levels_text73, 73, R.id.levels_ll73)
        // level 7.4 is 74
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon74, false) else setivimage(this, R.id.levels_icon74, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon74, R.id.levels_text74, 74, R.id.levels_ll74)
        // level 7.5 is 75
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon75, false) else setivimage(this, R.id.levels_icon75, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon75, R.id.levels_text75, 75, R.id.levels_ll75)
        // level 7.1 is 71
        if ("mexico_stars_icon".isEmpty()) setvisibility(this, R.id.levels_icon71, false) else setivimage(this, R.id.levels_icon71, "mexico_stars_icon")
        trysetclicks(R.id.levels_icon71, R.id.levels_text71, 71, R.id.levels_ll71)
        // level 8.1 is 81
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon81, false) else setivimage(this, R.id.levels_icon81, "mexico_icon")
        trysetclicks(R.id.levels_icon81, R.id.levels_text81, 81, R.id.levels_ll81)
        // level 8.0 is 80
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon80, false) else setivimage(this, R.id.levels_icon80, "mexico_icon")
        trysetclicks(R.id.levels_icon80, R.id.levels_text80, 80, R.id.levels_ll80)
        // level 9.1 is 91
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon91, false) else setivimage(this, R.id.levels_icon91, "mexico_icon")
        trysetclicks(R.id.levels_icon91, R.id.levels_text91, 91, R.id.levels_ll91)
        // level 9.0 is 90
        if ("mexico_icon".isEmpty()) setvisibility(this, R.id.levels_icon90, false) else setivimage(this, R.id.levels_icon90, "mexico_icon")
        trysetclicks(R.id.levels_icon90, R.id.levels_text90, 90, R.id.levels_ll90)
        // level 300 is 300
        if ("mex_iflag".isEmpty()) setvisibility(this, R.id.levels_icon300, false) else setivimage(this, R.id.levels_icon300, "mex_iflag")
        // Level 300 is the last entry, matching the final position in the lists in walkquizes and
        // setchecks.
        trysetclicks(R.id.levels_icon300, R.id.levels_text300, 300, R.id.levels_ll300)
    }

    /**
     * Called from onResume, so the label follows any change to hardnessmode_option made while this
     * screen was in the background.
     */
    private fun settitle() {
        val hardness = globals.hardnessmode_option
        // Only the exact value 4 produces text; 2 and any other value, such as 6, give an empty
        // title and hide the label.
        val title = when (hardness) {
            2 -> ""
            4 -> "Hard mode"
            else -> ""
        }
        if (title.isEmpty()) {
            setvisibility(this, R.id.levels_hardnesstitle, false)
        } else {
            // The cast assumes the layout declares this id as a TextView.
            val tv = findViewById<View>(R.id.levels_hardnesstitle) as TextView
            tv.text = title
            setvisibility(this, R.id.levels_hardnesstitle, true)
        }
    }

    private fun setchecks() {
        // checkids, scoreids and textids share the order of layoutids in walkquizes, so index i in
        // each of them is quiz i in globals.quizes.list.
        val checkids = listOf(
            R.id.levels_check11, R.id.levels_check12, R.id.levels_check13, R.id.levels_check14, R.id.levels_check10,
            R.id.levels_check21, R.id.levels_check22, R.id.levels_check23, R.id.levels_check24, R.id.levels_check20,
            R.id.levels_check31, R.id.levels_check32, R.id.levels_check33, R.id.levels_check34, R.id.levels_check30,
            R.id.levels_check42, R.id.levels_check43, R.id.levels_check44, R.id.levels_check45, R.id.levels_check41,
            R.id.levels_check52, R.id.levels_check53, R.id.levels_check54, R.id.levels_check55, R.id.levels_check51,
            R.id.levels_check62, R.id.levels_check63, R.id.levels_check64, R.id.levels_check65, R.id.levels_check61,
            R.id.levels_check72, R.id.levels_check73, R.id.levels_check74, R.id.levels_check75, R.id.levels_check71,
            R.id.levels_check81, R.id.levels_check80,
            R.id.levels_check91, R.id.levels_check90,
            R.id.levels_check300
        )
        val scoreids = listOf(
            R.id.levels_score11, R.id.levels_score12, R.id.levels_score13, R.id.levels_score14, R.id.levels_score10,
            R.id.levels_score21, R.id.levels_score22, R.id.levels_score23, R.id.levels_score24, R.id.levels_score20,
            R.id.levels_score31, R.id.levels_score32, R.id.levels_score33, R.id.levels_score34, R.id.levels_score30,
            R.id.levels_score42, R.id.levels_score43, R.id.levels_score44, R.id.levels_score45, R.id.levels_score41,
            R.id.levels_score52, R.id.levels_score53, R.id.levels_score54, R.id.levels_score55, R.id.levels_score51,
            R.id.levels_score62, R.id.levels_score63, R.id.levels_score64, R.id.levels_score65, R.id.levels_score61,
            R.id.levels_score72, R.id.levels_score73, R.id.levels_score74, R.id.levels_score75, R.id.levels_score71,
            R.id.levels_score81, R.id.levels_score80,
            R.id.levels_score91, R.id.levels_score90,
            R.id.levels_score300
        )
        val textids = listOf(
            R.id.levels_text11, R.id.levels_text12, R.id.levels_text13, R.id.levels_text14, R.id.levels_text10,
            R.id.levels_text21, R.id.levels_text22, R.id.levels_text23, R.id.levels_text24, R.id.levels_text20,
            R.id.levels_text31, R.id.levels_text32, R.id.levels_text33, R.id.levels_text34, R.id.levels_text30,
            R.id.levels_text42, R.id.levels_text43, R.id.levels_text44, R.id.levels_text45, R.id.levels_text41,
            R.id.levels_text52, R.id.levels_text53, R.id.levels_text54, R.id.levels_text55, R.id.levels_text51,
            R.id.levels_text62, R.id.levels_text63, R.id.levels_text64, R.id.levels_text65, R.id.levels_text61,
            R.id.levels_text72, R.id.levels_text73, R.id.levels_text74, R.id.levels_text75, R.id.levels_text71,
            R.id.levels_text81, R.id.levels_text80,
            R.id.levels_text91, R.id.levels_text90,
            R.id.levels_text300
        )
        val quizes = globals.quizes
        for (i in 0..quizes.list.size-1) {
            val q = quizes.list[i]
            // completion 1 shows a green check and the high score, so a highscore of 85 shows "85
            // %".
            if (q.completion == 1) {
                setivimage2(this, checkids[i], R.drawable.greencheck)
                settvtext(this, scoreids[i], q.highscore.toString() + " %")
            } else if (q.completion == 2) {
                setivimage2(this, checkids[i], 0)
                settvtext(this, scoreids[i], "skipped")
            } else {
                setivimage2(this, checkids[i], 0)
                settvtext(this, scoreids[i], "")
            }
            // Checked after the completion branch so "n/a" overwrites whatever score text was just
            // set. The index i is a list position, the same kind of index click_level gets from
            // get_quizindex.
            if (globals.is_emptyreview(i)) {
                // overriding completion status
                settvtext(this, scoreids[i], "n/a")
                // The struck-through title matches trysetclicks, which registers no click handler
                // for these rows, so they appear disabled and cannot be opened.
                strikethrough_settvtext(this, textids[i], true)
            }
        }
    }
}
