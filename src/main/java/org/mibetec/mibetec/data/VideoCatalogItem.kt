/*
 * Pairs display fields with a factory lambda; the private duration is exposed only as text
 * produced by formatVideoTime.
 */
package org.mibetec.mibetec.data

/**
 * Metadata for one interactive video; the video itself is only built when [buildVideo] is invoked.
 */
data class VideoCatalogItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val subjectKey: String,
    val subjectLabel: String,
    private val durationSec: Float,
    val checkpointCount: Int,
    val isFree: Boolean,
    val isBook: Boolean,
    private val targetPage: String?,
    val buildVideo: () -> InteractiveVideo,
) {
    val formattedDuration: String get() = durationSec.formatVideoTime()
}
