/*
 * Returns an MP3 file and parsed timeline for an audio key, using a cached copy under a v1 folder
 * when present and otherwise downloading both from the Supabase public storage bucket video-audio.
 * Downloads are written to temp files and renamed into place. With no cache root, the MP3 goes to
 * a temp file deleted on exit and the JSON is not stored.
 */
package org.mibetec.mibetec.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URI

/** Stáhne timeline+MP3 ze Supabase do lokální cache a vrátí [LoadedTrack]. */
object VideoStudioAudioCache {

    data class LoadedTrack(
        val mp3File: File,
        val timeline: VideoAudioTimeline,
    )

    fun loadOrFetch(
        audioKey: String,
        supabaseUrl: String,
        cacheRoot: File?,
    ): LoadedTrack? {
        val dir = cacheRoot?.let { File(it, "v1") }?.also { it.mkdirs() }
        val localJson = dir?.let { File(it, "$audioKey.json") }
        val localMp3 = dir?.let { File(it, "$audioKey.mp3") }

        /**
         * A cache hit needs both files and an MP3 larger than 100 bytes; an unparsable JSON falls
         * through to a fresh download.
         */
        if (localJson?.isFile == true && localMp3?.isFile == true && localMp3.length() > 100) {
            val parsed = runCatching { VideoAudioTimeline.parse(localJson.readText(Charsets.UTF_8)) }.getOrNull()
            if (parsed != null) return LoadedTrack(localMp3, parsed)
        }

        val base = supabaseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return null
        val jsonUrl = "$base/storage/v1/object/public/video-audio/v1/$audioKey.json"
        val mp3Url = "$base/storage/v1/object/public/video-audio/v1/$audioKey.mp3"
        /**
         * The JSON is fetched and parsed before the MP3, so a bad timeline skips the MP3 request;
         * any failure returns null.
         */
        val jsonBytes = fetchBytes(jsonUrl) ?: return null
        val timeline = VideoAudioTimeline.parse(String(jsonBytes, Charsets.UTF_8)) ?: return null
        val mp3Bytes = fetchBytes(mp3Url) ?: return null
        if (mp3Bytes.size < 100) return null

        val targetMp3 = localMp3 ?: File.createTempFile("graduately_vid_", ".mp3").apply {
            deleteOnExit()
        }
        /**
         * Write errors are swallowed, and the size check below decides the result; if the rename
         * fails, the MP3 is written directly.
         */
        runCatching {
            localJson?.let {
                val tmpJson = File(it.parentFile, "${audioKey}.json.tmp")
                tmpJson.writeBytes(jsonBytes)
                tmpJson.renameTo(it)
            }
            val tmpMp3 = File(targetMp3.parentFile, "${targetMp3.name}.tmp")
            tmpMp3.writeBytes(mp3Bytes)
            if (!tmpMp3.renameTo(targetMp3)) {
                targetMp3.writeBytes(mp3Bytes)
                tmpMp3.delete()
            }
        }
        return if (targetMp3.isFile && targetMp3.length() > 100) {
            LoadedTrack(targetMp3, timeline)
        } else {
            null
        }
    }

    private fun fetchBytes(urlStr: String): ByteArray? = runCatching {
        val conn = (URI(urlStr).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 15_000
            instanceFollowRedirects = true
        }
        try {
            // Any status other than 200, and any thrown exception, yields null.
            if (conn.responseCode != 200) return null
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
