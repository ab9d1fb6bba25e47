package io.github.mibelia.brevier

// The shell's theme: dark or light, high contrast, and the paper for each.
data class Theme(val dark: Boolean = false, val high: Boolean = false,
  val paper: String = "ivory", val darkPaper: String = "warm")
