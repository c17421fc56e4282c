/*
 * What a beat narrates: the scene's title, one of its lines, or its tip.
 */
package org.mibetec.mibetec.data

enum class VideoBeatKind { INTRO, POINT, TIP }
