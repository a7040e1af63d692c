package com.norvira.quiz_mexico

// A reference to one card of the deck; equal by value, so it serves as a map key.
data class OneCardRef(val tid : Int, val cid : Int)
