package com.norvira.quiz_mexico

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

// Small helpers that look a view up by id in an activity and change it.
fun setviewclick(a: Activity, id: Int, action: () -> Unit) {
    (a.findViewById<View>(id) as View).setOnClickListener { action() }
}

// false hides the view (GONE), true shows it.
fun setvisibility(a: Activity, id: Int, isvisible: Boolean) {
    (a.findViewById<View>(id) as View).visibility = if (isvisible) View.VISIBLE else View.GONE
}

// value is a colour when iscolor is true, else a drawable id.
fun setbackground(a: Activity, id: Int, value: Int, iscolor: Boolean) {
    val v = a.findViewById<View>(id) as View
    // A colour int is never looked up as a resource; setBackgroundResource(0) removes the
    // background.
    if (iscolor) v.setBackgroundColor(value) else v.setBackgroundResource(value)
}

// Shows the bitmap of the raw image that rrawlookup(name) gives.
fun setivimage(a: Activity, id: Int, name: String) {
    // The raw stream is closed once decoding ends; if decodeStream gives null, the view shows no
    // image.
    val bitmap = a.resources.openRawResource(rrawlookup(name)).use { BitmapFactory.decodeStream(it) }
    (a.findViewById<View>(id) as ImageView).setImageBitmap(bitmap)
}

// Shows a drawable; 0 clears the image.
fun setivimage2(a: Activity, id: Int, drawableid: Int) {
    (a.findViewById<View>(id) as ImageView).setImageResource(drawableid)
}

fun settvtext(a: Activity, id: Int, text: String) {
    (a.findViewById<View>(id) as TextView).text = text
}

fun strikethrough_settvtext(a: Activity, id: Int, isstrike: Boolean) {
    val tv = a.findViewById<View>(id) as TextView
    // Only the strike-through bit changes; every other paint flag keeps its value.
    tv.paintFlags = if (isstrike) tv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    else tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
}
