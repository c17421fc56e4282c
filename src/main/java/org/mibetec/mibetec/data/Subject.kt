package org.mibetec.mibetec.data

import androidx.compose.ui.graphics.Color

/** A subject by its content key (the subject's `icon`), with its own accent hue. */
enum class Subject(val key: String, private val hue: Float) {
    CZECH("cz", 350f), TG("ruler", 20f), FYZ("bolt", 42f), DE("de", 60f), SCI("flask", 100f),
    ON("people", 140f), NET("wifi", 172f), HW("chip", 195f), MAT("function", 215f), EN("uk", 235f),
    CS("code", 260f), SW("apps", 285f), PG("brush", 310f), ELK("elk", 330f);

    fun accent(mode: ColorMode): Accent = when (mode) {
        ColorMode.Dark -> Accent(Color.hsv(hue, 0.5f, 0.85f), Color.hsv(hue, 0.35f, 0.95f), Color.hsv(hue, 0.45f, 0.26f))
        // Dark enough for white button text (contrast 4.5:1) even at yellow hues.
        ColorMode.Light -> Accent(Color.hsv(hue, 0.7f, 0.46f), Color.hsv(hue, 0.8f, 0.42f), Color.hsv(hue, 0.12f, 0.98f))
        ColorMode.Sepia -> Accent(Color.hsv(hue, 0.6f, 0.44f), Color.hsv(hue, 0.75f, 0.38f), Color.hsv(hue, 0.2f, 0.92f))
    }

    companion object {
        fun of(key: String?): Subject? = entries.firstOrNull { it.key == key }
    }
}
