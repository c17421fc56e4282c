/*
 * Writes a study sheet as an A4 PDF with OpenPDF: the title, then each section's title and lines.
 * The font is embedded so Czech letters render: the bundled display font, else the machine's
 * DejaVu Sans, else Helvetica in the Central European code page.
 */
package org.mibetec.mibetec.desktop

import com.lowagie.text.Document
import com.lowagie.text.Font
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfWriter
import java.io.File
import org.mibetec.mibetec.data.StudySheet

object DesktopPdf {
    fun write(sheet: StudySheet, file: File) {
        val base = baseFont()
        val doc = Document(PageSize.A4, 56f, 56f, 56f, 56f)
        file.outputStream().use { out ->
            PdfWriter.getInstance(doc, out)
            doc.open()
            doc.add(Paragraph(sheet.title, Font(base, 20f)).apply { spacingAfter = 10f })
            for (section in sheet.sections) {
                doc.add(Paragraph(section.title, Font(base, 14f)).apply { spacingBefore = 10f; spacingAfter = 4f })
                for (line in section.lines) doc.add(Paragraph(line, Font(base, 11f)))
            }
            doc.close()
        }
    }

    private fun baseFont(): BaseFont {
        val bundled = DesktopPdf::class.java.classLoader.getResourceAsStream("fonts/PlayfairDisplay.ttf")?.use { it.readBytes() }
        if (bundled != null) {
            return BaseFont.createFont("PlayfairDisplay.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, false, bundled, null)
        }
        val system = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
        if (system.isFile) return BaseFont.createFont(system.path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, BaseFont.NOT_EMBEDDED)
    }
}
