/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

class `FavoriteUiState$$ExternalSyntheticBackport0` {
}
