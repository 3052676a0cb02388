package com.ralvozo.iptvnovaplayertv.ui.screens

/** Simple episode descriptor for demo content. */
private data class DemoEp(val num: Int, val title: String, val duration: String, val thumbnail: String = "", val streamUrl: String = "")
