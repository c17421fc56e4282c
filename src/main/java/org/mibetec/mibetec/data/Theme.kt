/*
 * Defines the UI language codes, the three color modes and the fixed colors each mode draws with.
 * themePalette maps a mode to its Palette, and the palette's accent sits beside the per-subject
 * accents that Subject.accent builds.
 */
package org.mibetec.mibetec.data

import androidx.compose.ui.graphics.Color

enum class UiLang(val code: String) { CS("cs"), EN("en") }

/** Dark is the only dark mode; Sepia is a warm light one. */
enum class ColorMode { Light, Dark, Sepia }

/** solid fills buttons and bars, text is readable on paper, soft tints backgrounds. */
data class Accent(val solid: Color, val text: Color, val soft: Color)

/**
 * In every mode, ink, ink2 and ink3 step from the strongest contrast with paper toward paper
 * itself.
 */
data class Palette(
    val paper: Color, val ink: Color, val ink2: Color, val ink3: Color, val surface: Color,
    val sunken: Color, val line: Color, val warning: Color, val error: Color, val errorSoft: Color,
    val success: Color, val accent: Accent,
)

/**
 * The when is exhaustive, so a new ColorMode will not compile until it gets a palette here.
 */
fun themePalette(mode: ColorMode): Palette = when (mode) {
    ColorMode.Light -> Palette(
        paper = Color(0xFFFBF7F0), ink = Color(0xFF1F1A14), ink2 = Color(0xFF4A4238), ink3 = Color(0xFF766B5E),
        surface = Color(0xFFFFFFFF), sunken = Color(0xFFF2ECE2), line = Color(0xFFE4DCCF),
        warning = Color(0xFF9A6410), error = Color(0xFFB3261E), errorSoft = Color(0xFFF9DEDC),
        success = Color(0xFF2E7D32), accent = Accent(Color(0xFFC2542D), Color(0xFFA0401C), Color(0xFFF6E0D6)),
    )
    /**
     * The brightness roles are reversed from Light: ink, error, success and warning are light
     * colors, while errorSoft and the accent's soft color are dark fills.
     */
    ColorMode.Dark -> Palette(
        paper = Color(0xFF15130F), ink = Color(0xFFF1ECE4), ink2 = Color(0xFFC9C0B3), ink3 = Color(0xFF978D80),
        surface = Color(0xFF1F1C17), sunken = Color(0xFF0E0C0A), line = Color(0xFF34302A),
        warning = Color(0xFFE0A84A), error = Color(0xFFF2B8B5), errorSoft = Color(0xFF4A1F1C),
        success = Color(0xFF81C784), accent = Accent(Color(0xFFE07A52), Color(0xFFF0A07F), Color(0xFF3A2418)),
    )
    /**
     * Here surface is slightly lighter than paper, and sunken and line are darker.
     */
    ColorMode.Sepia -> Palette(
        paper = Color(0xFFF4ECD8), ink = Color(0xFF3B2F22), ink2 = Color(0xFF574634), ink3 = Color(0xFF75624C),
        surface = Color(0xFFFAF4E6), sunken = Color(0xFFEADFC6), line = Color(0xFFDCCFB2),
        warning = Color(0xFF8F5A0C), error = Color(0xFFA33A2B), errorSoft = Color(0xFFF1D5CC),
        success = Color(0xFF4F7A2E), accent = Accent(Color(0xFF9C5B2E), Color(0xFF7F4820), Color(0xFFEBD9C0)),
    )
}
