/*
 * The kind of picture the video player draws beside the captions, chosen from the subject.
 */
package org.mibetec.mibetec.data

enum class VideoVisualTheme { CODE, MOLECULE, NETWORK, WAVE, GRAPH, AUDIO_WAVE, DATA_CHART, TIMELINE }
