/*
 * A lesson's slides in a pager; the last slide's button finishes and leads on to the exercise. A
 * study sheet of the slides can be exported as PDF.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.J
import org.mibetec.mibetec.data.StudySheet

/**
 * Called only from the Prev button, which is enabled only while currentPage > 0, so it never asks
 * for page -1.
 */
private suspend fun previousSlide(pager: PagerState) {
  pager.animateScrollToPage(pager.currentPage - 1)
}

/**
 * Called only from the Next button, which is shown only while currentPage is below the last index,
 * so the target stays inside the pager.
 */
private suspend fun nextSlide(pager: PagerState) {
  pager.animateScrollToPage(pager.currentPage + 1)
}

@Composable
fun SlidesScreen(vm: AppViewModel, title: String, sub: String, slides: List<J>, onFinish: () -> Unit) {
    // The page count is read from slides.size through the lambda.
    val pager = rememberPagerState { slides.size }
    val scope = rememberCoroutineScope()
    // Remembered across recompositions, so the last export's message stays under the pager until
    // the next export replaces it; null hides the line.
    var pdfMsg by remember { mutableStateOf<String?>(null) }
    // Rebuilt on each recomposition. The file name is the lowercased title with each run of
    // characters that are neither letters nor digits turned into one hyphen and the ends trimmed,
    // e.g. "Síť & IP!" gives "síť-ip". Each section keeps the slide's lines and adds its tip as
    // one more line only when the tip is not empty.
    val sheet = StudySheet(title, title.lowercase().replace(Regex("[^\\p{L}0-9]+"), "-").trim('-'),
        slides.map { StudySheet.Section(it.str("title"), it.strs("lines") + listOfNotNull(it.str("tip").ifEmpty { null })) })
    DetailScaffold(vm, title, sub, trailing = {
        PillButton(vm.tr("slides_pdf"), PhIcons.FilePdf) {
            // A success names the written file, with an empty name when r.fileName is null.
            vm.exportPdf(sheet) { r -> pdfMsg = if (r.ok) vm.fmt("slides_pdf_ok", r.fileName ?: "") else vm.tr("slides_pdf_err") }
        }
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // weight(1f) gives the pager all the height the message and the button row leave over;
            // each page scrolls on its own.
            HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth()) { i ->
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) { SlideContent(slides[i]) }
            }
            pdfMsg?.let { Text(it, Modifier.padding(horizontal = 24.dp), color = LocalPalette.current.ink2) }
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton({ scope.launch { previousSlide(pager) } }, enabled = pager.currentPage > 0) { Text(vm.tr("slides_prev")) }
                // minOf keeps an empty slide list at "0 / 0" instead of "1 / 0".
                Text("${minOf(pager.currentPage + 1, slides.size)} / ${slides.size}", Modifier.weight(1f), color = LocalPalette.current.ink2)
                // On the last slide, and also with no slides since 0 >= -1, the button finishes
                // instead of paging.
                if (pager.currentPage >= slides.size - 1) SolidButton(vm.tr("slides_finish"), onFinish)
                else SolidButton(vm.tr("slides_next")) { scope.launch { nextSlide(pager) } }
            }
        }
    }
}
