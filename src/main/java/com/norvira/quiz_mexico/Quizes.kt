package com.norvira.quiz_mexico

// The quiz list and the results of each quiz.
class Quizes {
    val list = mutableListOf<Quiz>()

    fun add(q : Quiz) { list.add(q) }

    // uid, completion and high score of each quiz, packed into one string.
    val stats : String
        get() {
            val ts = Textsquish()
            // Three ints per quiz, in list order; loadStats reads them back as the same triples.
            list.forEach { ts.add(it.uid); ts.add(it.completion); ts.add(it.highscore) }
            return ts.getstring()
        }
    // Maps saved results back onto the quizes by uid; "" or null changes nothing.
    fun loadStats(s : String?) {
        val iter = Textsquish().getiterator(s ?: "")
        while (iter.hasNext()) {
            val uid = iter.next()
            // A trailing incomplete triple is dropped instead of being read past the end.
            if (!iter.hasNext()) break
            val completion = iter.next()
            if (!iter.hasNext()) break
            val highscore = iter.next()
            // A uid no longer in the list gives index -1, which getOrNull turns into no change.
            list.getOrNull(getquizindexbyuid(uid))?.also { it.completion = completion; it.highscore = highscore }
        }
    }
    fun reset() { list.forEach { it.completion = 0; it.highscore = 0 } }

    fun getquizindexbyuid(uid : Int) = list.indexOfFirst { it.uid == uid }
    fun getquizuidbyindex(idx : Int) = list.getOrNull(idx)?.uid ?: -1
}
