package com.ralvozo.iptvnovaplayertv.ui.screens

/** Which settings menu is active. */
internal enum class ActiveMenu { NONE, SUBTITLES, SPEED, SLEEP, QUALITY }
