package com.lorbevan.tv.data.epg

data class EpgProgramme(
    val channelId: String,
    val title: String,
    val description: String?,
    val startMillis: Long,
    val stopMillis: Long,
)

/** Pure helper: programme currently airing at [now] and the next one to air. */
fun findNowNext(programmes: List<EpgProgramme>, now: Long): EpgNowNext {
    /**
     * Only the first match counts when programmes overlap, so list order decides.
     */
    val current = programmes.firstOrNull { it.startMillis <= now && now < it.stopMillis }
    /**
     * The next programme starts at or after the current one's stop, or after now if nothing airs,
     * so overlapping entries are never chosen.
     */
    val next = programmes
        .filter { it.startMillis >= (current?.stopMillis ?: now) }
        .minByOrNull { it.startMillis }
    return EpgNowNext(current = current, next = next)
}
