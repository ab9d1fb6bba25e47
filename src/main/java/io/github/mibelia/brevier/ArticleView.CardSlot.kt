/*
 * Holds a list of note spots together with an integer `at`.
 */
package io.github.mibelia.brevier

class CardSlot(val at: Int, val notes: List<NoteSpot>)
