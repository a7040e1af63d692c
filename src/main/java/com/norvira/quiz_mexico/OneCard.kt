package com.norvira.quiz_mexico

// One card of a table, with the card it shadows (0, 0 when it shadows none).
class OneCard(val tid : Int, val cid : Int, val tid_shadow : Int, val cid_shadow : Int)
