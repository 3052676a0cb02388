/*
 * Enumerates three login states; the enum itself carries no data or behaviour.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

internal enum class LoginMode { PROFILES, ADD_XTREAM, ADD_M3U }
