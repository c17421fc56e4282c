/*
 * Colours C# source for the code editor: comments, strings, numbers and keywords. Only spans are
 * added, so offsets map one to one.
 */
package org.mibetec.mibetec.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Only whole words from group 4 are looked up here, because \b and \w* take the full identifier.
 * So "int" in "intValue" stays plain. A matched number or string never reaches this set.
 */
private val KEYWORDS = ("abstract as base bool break case catch char class const continue decimal default do double " +
    "else enum false finally float for foreach if in int interface internal is long namespace new null object " +
    "out override private protected public readonly ref return static string struct switch this throw true try " +
    "using var virtual void while").split(" ").toSet()

// Group 1 comment, 2 string or char, 3 number, 4 word.
private val TOKEN = Regex("""(//[^\n]*|/\*[\s\S]*?(?:\*/|$))|(@?"(?:\\.|[^"\\\n])*"?|'(?:\\.|[^'\\\n])*'?)|\b(\d+(?:\.\d+)?[fFdDmM]?)\b|\b([A-Za-z_]\w*)\b""")

/**
 * The four styles are built once per call, in a dark or light variant. The returned transformation
 * runs the regex over the whole text again each time it is applied.
 */
fun CSharpHighlight(isDark: Boolean): VisualTransformation {
    val comment = SpanStyle(color = if (isDark) Color(0xFF8A9199) else Color(0xFF7A7F87))
    val string = SpanStyle(color = if (isDark) Color(0xFFE0A872) else Color(0xFFA3511A))
    val number = SpanStyle(color = if (isDark) Color(0xFFB5CEA8) else Color(0xFF2F7D4A))
    val keyword = SpanStyle(color = if (isDark) Color(0xFF7FB4FF) else Color(0xFF1F4FB8))
    return VisualTransformation { text ->
        val b = AnnotatedString.Builder(text)
        for (m in TOKEN.findAll(text.text)) {
            val style = when {
                m.groups[1] != null -> comment
                m.groups[2] != null -> string
                m.groups[3] != null -> number
                // A word outside KEYWORDS gives null, and the continue leaves it unstyled.
                m.value in KEYWORDS -> keyword
                else -> null
            } ?: continue
            // range.last is inclusive and addStyle takes an exclusive end: "int" at 0 has range
            // 0..2 and is styled over 0 until 3.
            b.addStyle(style, m.range.first, m.range.last + 1)
        }
        // Identity mapping holds because characters are only styled, never added or removed.
        TransformedText(b.toAnnotatedString(), OffsetMapping.Identity)
    }
}
