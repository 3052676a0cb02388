/*
 * Holds one row of a GROUP BY count: a category id and how many cached items belong to it.
 */
package com.ralvozo.iptvnovaplayertv.data.local.dao

data class CategoryCount(val categoryId: String, val count: Int)
