/*
 * Data class of four required strings plus defaulted download count, rating and time.
 */
package com.renlabex.ui

data class DataModel(
        val pname: String,
        val title: String,
        val preview: String,
        val link: String,
        val downloads: Int = 500,
        val rating: Float = 4.9f,
        val time: Long = 0
)
