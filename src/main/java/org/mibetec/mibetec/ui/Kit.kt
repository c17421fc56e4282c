/*
 * The shared UI kit: theme locals, typography, cards, rows, buttons, the detail scaffold, the slide
 * body and the dialog frame every screen and dialog is built from.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.Accent
import org.mibetec.mibetec.data.ColorMode
import org.mibetec.mibetec.data.J
import org.mibetec.mibetec.data.Palette
import org.mibetec.mibetec.data.themePalette

val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { themePalette(ColorMode.Light) }
val LocalAccent: ProvidableCompositionLocal<Accent> = staticCompositionLocalOf { themePalette(ColorMode.Light).accent }
val LocalDisplayFont: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { FontFamily.Serif }

// Display and headline styles use the display font; the rest keep the default.
fun appTypography(font: FontFamily): Typography {
    val t = Typography()
    return t.copy(
        displayLarge = t.displayLarge.copy(fontFamily = font), displayMedium = t.displayMedium.copy(fontFamily = font),
        displaySmall = t.displaySmall.copy(fontFamily = font), headlineLarge = t.headlineLarge.copy(fontFamily = font),
        headlineMedium = t.headlineMedium.copy(fontFamily = font), headlineSmall = t.headlineSmall.copy(fontFamily = font),
    )
}

@Composable
fun AppCard(modifier: Modifier = Modifier, radius: Dp = 20.dp, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    Surface(modifier, shape = RoundedCornerShape(radius), color = p.surface, contentColor = p.ink,
        border = BorderStroke(1.dp, p.line), content = content)
}

@Composable
fun SectionHeader(text: String) {
    Text(text.uppercase(), color = LocalPalette.current.ink2, style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 8.dp))
}

// A row card; a locked row stays clickable so its route can open the paywall.
@Composable
fun NavRow(title: String, sub: String? = null, badge: Boolean = false, locked: Boolean = false,
           lockedAd: Boolean = false, onClick: (() -> Unit)?) {
    val p = LocalPalette.current
    val m = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
    AppCard(if (onClick != null) m.clickable(onClick = onClick) else m, radius = 16.dp) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = p.ink, style = MaterialTheme.typography.titleMedium)
                if (!sub.isNullOrEmpty()) Text(sub, color = p.ink2, style = MaterialTheme.typography.bodyMedium)
            }
            if (badge) Icon(PhIcons.CheckCircle, null, Modifier.size(22.dp), tint = p.success)
            if (locked || lockedAd) Icon(PhIcons.Lock, null, Modifier.padding(start = 8.dp).size(20.dp), tint = p.ink3)
            if (onClick != null && !locked) Icon(PhIcons.ArrowRight, null, Modifier.padding(start = 8.dp).size(18.dp), tint = p.ink3)
        }
    }
}

@Composable
fun PillButton(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
    val a = LocalAccent.current
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = a.soft, contentColor = a.text) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) { Icon(icon, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)) }
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// Top bar with back arrow, title, sub and trailing actions; the body is centred up to contentWidth.
@Composable
fun DetailScaffold(vm: AppViewModel, title: String, sub: String? = null,
                   trailing: @Composable RowScope.() -> Unit = {}, contentWidth: Dp = 760.dp,
                   content: @Composable (PaddingValues) -> Unit) {
    val p = LocalPalette.current
    Column(Modifier.fillMaxSize().background(p.paper)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ vm.back() }) { Icon(PhIcons.ArrowLeft, vm.tr("back"), tint = p.ink) }
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(title, color = p.ink, style = MaterialTheme.typography.headlineSmall)
                if (!sub.isNullOrEmpty()) Text(sub, color = p.ink2, style = MaterialTheme.typography.bodyMedium)
            }
            trailing()
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Box(Modifier.widthIn(max = contentWidth).fillMaxSize()) { content(PaddingValues(bottom = 16.dp)) }
        }
    }
}

@Composable
fun SlideContent(slide: J) {
    val p = LocalPalette.current; val a = LocalAccent.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (slide.str("kicker").isNotEmpty()) Text(slide.str("kicker").uppercase(), color = a.text,
            style = MaterialTheme.typography.labelLarge)
        Text(slide.str("title"), color = p.ink, style = MaterialTheme.typography.headlineMedium)
        for (line in slide.strs("lines")) Text(line, color = p.ink, style = MaterialTheme.typography.bodyLarge)
        if (slide.str("tip").isNotEmpty()) Text(slide.str("tip"), color = p.ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.fillMaxWidth().background(a.soft, RoundedCornerShape(12.dp)).padding(14.dp))
    }
}

@Composable
fun solidButtonColors(): ButtonColors {
    val a = LocalAccent.current
    // As in the app theme: on accent colours, dark mode writes in the paper colour.
    val p = LocalPalette.current
    val onAccent = if (p.paper.luminance() < 0.5f) p.paper else Color.White
    return ButtonDefaults.buttonColors(containerColor = a.solid, contentColor = onAccent)
}

data class Hit(val title: String, val sub: String, val target: String, val locked: Boolean = false)

// Centred card over a scrim; a click on the scrim dismisses. The scrim is the card's sibling, so
// its click does not merge the card's texts into one node.
@Composable
fun AppDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(Modifier.matchParentSize().background(Color(0x99000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
        AppCard(Modifier.widthIn(max = 520.dp).padding(24.dp)) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        }
    }
}

// An accent-filled button used by several screens.
@Composable
internal fun SolidButton(text: String, onClick: () -> Unit) {
    Button(onClick, shape = RoundedCornerShape(12.dp), colors = solidButtonColors()) { Text(text) }
}
