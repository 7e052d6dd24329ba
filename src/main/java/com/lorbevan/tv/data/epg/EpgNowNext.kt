/*
 * Pairs the programme airing now with the next one to air.
 */
package com.lorbevan.tv.data.epg

data class EpgNowNext(
    val current: EpgProgramme?,
    val next: EpgProgramme?,
)
