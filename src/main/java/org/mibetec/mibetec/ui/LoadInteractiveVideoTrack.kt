/*
 * Chains the cache lookup and the player load, so a track is returned only after both steps
 * succeed.
 */
package org.mibetec.mibetec.ui

import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.VideoStudioAudioCache
import org.mibetec.mibetec.platform.AudioTrackPlayer

/**
 * Loads the video's audio track from the cache (fetching it if needed) and hands its MP3
 * file to [player]. Returns `null` if the track can't be loaded or the player rejects it.
 */
fun loadInteractiveVideoTrack(
    v: InteractiveVideo,
    vm: AppViewModel,
    player: AudioTrackPlayer,
): VideoStudioAudioCache.LoadedTrack? {
    // A cache miss triggers a fetch from the content's Supabase URL; if that also fails, this
    // returns before the player is touched.
    val loaded = VideoStudioAudioCache.loadOrFetch(
        v.audioKey, vm.content.supabaseUrl, vm.platform.videoAudioCacheDir(),
    ) ?: return null
    if (!player.load(loaded.mp3File)) return null
    return loaded
}
