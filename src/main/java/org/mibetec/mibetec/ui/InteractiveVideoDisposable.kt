/*
 * Releases the studio player and the speaker when the owning DisposableEffect is disposed.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.Speaker

/**
 * Disposes the audio track player and speaker when the composable leaves composition.
 */
class InteractiveVideoDisposable(
    private val scope: DisposableEffectScope,
    private val studioPlayer: AudioTrackPlayer?,
    private val speaker: Speaker?,
) : DisposableEffectResult {
    override fun dispose() {
        // Each step sits in its own runCatching, so a failure in one release step does not stop
        // the rest, and a null player or speaker is simply skipped.
        runCatching { studioPlayer?.close() }
        runCatching { speaker?.stop() }
        runCatching { speaker?.close() }
    }
}
