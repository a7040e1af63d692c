package com.norvira.quiz_mexico

// One quiz (level) of the list. review is 2 for the review quizzes, nonrandom nonzero for a quiz
// whose deck is not shuffled, tids the table ids it plays ("2110,2120").
class Quiz(val uid : Int, val levelid : Int, val hardness : Int, review : Int, nonrandom : Int,
           shortname : String, levelname : String, icon : String, image : String, tids : String,
           title : String, description : String, longtitle : String, extra : String) {
    val isreview    = (review == 2)
    val isnonrandom = (nonrandom != 0)
    /**
     * Kept as strings, not ints: "2180,2190" gives ["2180", "2190"], and a space stays part of its
     * entry.
     */
    val tidlist     = tids.split(',')
    var completion  = 0  // 0 not done, 1 finished, 2 skipped
    var highscore   = 0
}
