package com.ralvozo.iptvnovaplayertv.ui.screens

/** Which settings menu is active. */
private enum class ActiveMenu { NONE, SUBTITLES, SPEED, SLEEP, QUALITY }
