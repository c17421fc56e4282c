/*
 * Animates a pager one slide back or forward from its current page.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun previousSlide(pager: PagerState) {
  pager.animateScrollToPage(pager.currentPage - 1)
}

private suspend fun nextSlide(pager: PagerState) {
  pager.animateScrollToPage(pager.currentPage + 1)
}
