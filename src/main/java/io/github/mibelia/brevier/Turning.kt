package io.github.mibelia.brevier

// Turning a page: which input gestures are on (taps, swipes, keys), all off
// by default.  leftHand mirrors the tap zones; zonesSeen records that the
// zone overlay has been shown once.
data class Turning(val taps: Boolean = false, val swipes: Boolean = false,
  val keys: Boolean = false, val leftHand: Boolean = false,
  val zonesSeen: Boolean = false)
