/*
 * Plain placeholder icons: each a small solid shape drawn from SVG path data on a 24 x 24 grid.
 */
package org.mibetec.mibetec.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The viewport is 24 by 24 units at 24dp, so one path unit is 1dp at default size. Even-odd fill
 * cuts a hole wherever subpaths overlap. The black fill is replaced by the tint when the icon is
 * drawn through Icon.
 */
private fun icon(name: String, d: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(PathParser().parsePathString(d).toNodes(), PathFillType.EvenOdd, fill = SolidColor(Color.Black))
        .build()

/**
 * A full circle of radius 10 around (12, 12), drawn as two half arcs. Icons prefix it so their
 * inner shape is punched out of the disc under even-odd fill.
 */
private const val RING = "M2 12A10 10 0 1 0 22 12A10 10 0 1 0 2 12Z"
/**
 * The speaker body shared by both speaker icons; only the marks to its right differ.
 */
private const val SPEAKER = "M3 9H7L12 4V20L7 15H3Z"

/**
 * Each vector is parsed once, when the object is first used, and then reused on every draw.
 */
object PhIcons {
    val Play = icon("Play", "M7 4L20 12L7 20Z")
    val Pause = icon("Pause", "M6 4H10V20H6ZM14 4H18V20H14Z")
    val Code = icon("Code", "M8 6L2 12L8 18L9.5 16.5L5 12L9.5 7.5ZM16 6L22 12L16 18L14.5 16.5L19 12L14.5 7.5Z")
    val ArrowCounterClockwise = icon("ArrowCounterClockwise", "M3 3V10H10L7.5 7.5A6 6 0 1 1 6 14H3.5A8.5 8.5 0 1 0 5.8 5.8Z")
    val Terminal = icon("Terminal", "M2 4H22V20H2ZM5 8L9 12L5 16L6.5 17.5L12 12L6.5 6.5ZM12 15H18V17H12Z")
    /**
     * The check lies inside the ring's disc, so even-odd fill draws it as a cut-out.
     */
    val CheckCircle = icon("CheckCircle", RING + "M6 12L10 16L18 8L16.5 6.5L10 13L7.5 10.5Z")
    val XCircle = icon("XCircle", RING + "M7 8.5L8.5 7L12 10.5L15.5 7L17 8.5L13.5 12L17 15.5L15.5 17L12 13.5L8.5 17L7 15.5L10.5 12Z")
    val Lock = icon("Lock", "M5 10H19V21H5ZM7 10V7A5 5 0 0 1 17 7V10H15V7A3 3 0 0 0 9 7V10Z")
    val Check = icon("Check", "M2.5 13.5L9 20L21.5 7.5L20 6L9 17L4 12Z")
    val X = icon("X", "M5 6.5L6.5 5L12 10.5L17.5 5L19 6.5L13.5 12L19 17.5L17.5 19L12 13.5L6.5 19L5 17.5L10.5 12Z")
    val Fire = icon("Fire", "M12 2C15 6 19 9 19 14A7 7 0 0 1 5 14C5 10 8 8 9 5C10 8 11 9 12 9Z")
    val Trophy = icon("Trophy", "M6 3H18V9A6 6 0 0 1 6 9ZM11 15H13V19H17V21H7V19H11Z")
    val Sparkle = icon("Sparkle", "M12 2L14 10L22 12L14 14L12 22L10 14L2 12L10 10Z")
    /**
     * The inner circle lies inside the gear outline and becomes a hole under even-odd fill.
     */
    val Gear = icon("Gear", "M9 2H15L16 5L19 4L22 9L20 12L22 15L19 20L16 19L15 22H9L8 19L5 20L2 15L4 12L2 9L5 4L8 5ZM9 12A3 3 0 1 0 15 12A3 3 0 1 0 9 12Z")
    val Squares = icon("Squares", "M3 3H10V10H3ZM14 3H21V10H14ZM3 14H10V21H3ZM14 14H21V21H14Z")
    val Book = icon("Book", "M2 5L11 4V20L2 19ZM13 4L22 5V19L13 20Z")
    /**
     * The two concentric circles overlap, so even-odd fill leaves a 3-unit ring; the last subpath
     * is the handle.
     */
    val MagnifyingGlass = icon("MagnifyingGlass", "M3 10A7 7 0 1 0 17 10A7 7 0 1 0 3 10ZM6 10A4 4 0 1 0 14 10A4 4 0 1 0 6 10ZM15.5 17L17 15.5L22 20.5L20.5 22Z")
    val ArrowLeft = icon("ArrowLeft", "M10 5L3 12L10 19V14H21V10H10Z")
    val ArrowRight = icon("ArrowRight", "M14 5L21 12L14 19V14H3V10H14Z")
    val SpeakerHigh = icon("SpeakerHigh", SPEAKER + "M15 9H17V15H15ZM19 6H21V18H19Z")
    val SpeakerX = icon("SpeakerX", SPEAKER + "M14 9.5L15.5 8L18 10.5L20.5 8L22 9.5L19.5 12L22 14.5L20.5 16L18 13.5L15.5 16L14 14.5L16.5 12Z")
    val FilePdf = icon("FilePdf", "M5 2H14L19 7V22H5ZM8 12H16V14H8ZM8 16H16V18H8Z")
    val ChatCircle = icon("ChatCircle", "M12 3A9 9 0 1 1 6 19.7L2 21L3.5 17A9 9 0 0 1 12 3Z")
    val User = icon("User", "M8 7A4 4 0 1 0 16 7A4 4 0 1 0 8 7ZM4 21A8 7 0 0 1 20 21Z")
    val Star = icon("Star", "M12 2L15 9L22 9.5L16.5 14L18.5 21L12 17L5.5 21L7.5 14L2 9.5L9 9Z")
}
