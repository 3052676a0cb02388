/*
 * Declares an empty class with no fields or methods.
 */
package com.ralvozo.iptvnovaplayertv.data.local.entity

class CachedCategoryExternalSyntheticBackport0 {
}
