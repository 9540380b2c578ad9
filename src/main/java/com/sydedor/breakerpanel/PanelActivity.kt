/*
 * Shows one breaker panel as two columns of buttons built from the panel's breaker records, and
 * exports the same records to a PDF table. The panel comes from the companion object's shared
 * fields (panelId, panelName, groupName, description), which are set before this activity starts;
 * onCreate runs firstRun and then makeBreakerBox. Each breaker is a run of seven strings returned
 * by fetchAllRecords; records at even list positions go to the left column and odd ones to the
 * right, both on screen and in the PDF. makeBreakerBox rewrites the slots that a multi-pole
 * breaker covers, and the PDF builders print rows whose number and amp fields are both "0" as
 * continuation rows. Export writes into the app's own files folder, then moveFile copies the
 * result to shared storage and opens a viewer.
 */
package com.sydedor.breakerpanel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.sydedor.breakerpanel.database.DatabaseAdapter
import com.sydedor.breakerpanel.util.BaseActivity
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.PageSize
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.ColumnText
import com.itextpdf.text.pdf.PdfContentByte
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfPageEventHelper
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import com.itextpdf.text.pdf.PdfWriter

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps no panel data of its own beyond the two column layouts; everything else is read through
 * the companion fields and a DatabaseAdapter that each method opens and closes around its own
 * queries.
 */
class PanelActivity : BaseActivity() {

    /**
     * Column for records at even list positions (0, 2, 4...).
     */
    private lateinit var tLayoutLeft: TableLayout
    /**
     * Column for records at odd list positions.
     */
    private lateinit var tLayoutRight: TableLayout
    /**
     * Reassigned to a fresh row for every button added, so each button sits alone in its own
     * TableRow.
     */
    private lateinit var tr: TableRow
    private lateinit var tvDescription: TextView
    /**
     * Subfolder name passed to getExternalFilesDir; the export, resize and copy steps all rebuild
     * their paths from it plus panelName, so they must agree on this value.
     */
    private val filePath = "Print Outs"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_panel)
        activateToolbar()
        // groupName and panelName are companion fields set before this screen opens; they are
        // empty strings until then.
        title = "$groupName - $panelName"

        // firstRun runs before makeBreakerBox; if it opens the settings screen for a panel with no
        // breakers, the layout below is still built, just with no buttons.
        firstRun()
        makeBreakerBox()
    }

    /**
     * Back goes to an existing MainActivity, with FLAG_ACTIVITY_CLEAR_TOP removing every activity
     * above it, instead of returning to whatever screen opened this one; returning true consumes
     * the key so the default back handling does not also run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_panel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Export first asks for a page size; the positive button runs the 4X6 path and the negative
     * one the letter path.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_delete -> { deletePanel(); true }
        R.id.menu_export -> {
            AlertDialog.Builder(this).apply {
                setTitle("Print Size")
                setMessage("8.5X11 or 4X6?")
                setPositiveButton("4X6") { _, _ -> printPDFSmall() }
                setNegativeButton("8.5X11") { _, _ -> printPDFLetter() }
            }.show()
            true
        }
        R.id.menu_search -> { startActivity(Intent(this, SearchPanelActivity::class.java)); true }
        R.id.menu_settings -> { startActivity(Intent(this, PanelSettingsActivity::class.java)); true }
        else -> super.onOptionsItemSelected(item)
    }

    private inner class MyFooter : PdfPageEventHelper() {
        override fun onEndPage(writer: PdfWriter?, document: Document?) {
            // Date and time use the device's default locale and are taken at each page end, so a
            // long export can show different times on different pages.
            val date = DateFormat.getDateTimeInstance().format(Date())
            val cb: PdfContentByte = writer!!.directContent
            val desc = Phrase("Description: ${description!!}")
            val phrase = Phrase("Panel Name: $panelName      $date")

            if (description != "") {
                ColumnText.showTextAligned(
                    cb, Element.ALIGN_CENTER, desc,
                    (document!!.right() - document.left()) / 2 + document.leftMargin(),
                    document.bottom() + 5, 0f
                )
            }
            ColumnText.showTextAligned(
                cb, Element.ALIGN_CENTER, phrase,
                (document!!.right() - document.left()) / 2 + document.leftMargin(),
                document.bottom() - 10, 0f
            )
        }
    }

    /**
     * Builds the panel table into a letter-size PDF, then writes a copy with every page scaled
     * down and moved to the top so the content fits a 4X6 area, and finally puts the scaled copy
     * in place of the original before calling moveFile. An exception in either pass shows the
     * pdf_Fail toast and returns, leaving any file already written where it is.
     */
    private fun printPDFSmall() {
        if (isExternalStorageUnavailable() || isExternalStorageReadOnly()) {

            Toast.makeText(this, getString(R.string.external_Storage), Toast.LENGTH_LONG)
                .show()
        }
        try {
            // Every export of this panel uses the same base name, so a new export overwrites the
            // previous one.
            val path = getExternalFilesDir(filePath).toString() + "/" + panelName + ".pdf"
            // Continuation state for multi-pole breakers, kept separately for the even (left) and
            // odd (right) halves of the table: the *Amp* values hold the numbers the covered slots
            // will print, the *Switch* flags mark which of those slots are still owed, and *Desc*
            // is the description to repeat in them.
            var evenAmp2 = 0
            var evenAmp3 = 0
            var evenAmp4 = 0
            var oddAmp2 = 0
            var oddAmp3 = 0
            var oddAmp4 = 0
            var evenSwitch2 = false
            var evenSwitch3 = false
            var evenSwitch4 = false
            var oddSwitch2 = false
            var oddSwitch3 = false
            var oddSwitch4 = false
            var evenDesc = ""
            var oddDesc = ""

            // Page size is the same as the letter path; the 4X6 result comes only from the scaling
            // pass further down.
            val document = Document(PageSize.LETTER)
            val writer = PdfWriter.getInstance(document, FileOutputStream(path))

            // Eight columns: number, amp, pole and description for the left breaker, then the same
            // four for the right one; each description column gets 7 parts of the width against
            // 1.2 for the others.
            val widths = floatArrayOf(1.2f, 1.2f, 1.2f, 7f, 1.2f, 1.2f, 1.2f, 7f)
            document.open()
            val table = PdfPTable(widths)

            table.widthPercentage = 100f
            // Header row first; after it, cells fill left to right, so four cells per record put
            // even-position records in the left half and odd ones in the right half of each table
            // row.
            val leftNumberHeader = PdfPCell(Phrase("#"))
            leftNumberHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftNumberHeader)
            val leftAmpHeader = PdfPCell(Phrase("Amp"))
            leftAmpHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftAmpHeader)
            val leftPoleHeader = PdfPCell(Phrase("Pole"))
            leftPoleHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftPoleHeader)
            val leftDescriptionHeader = PdfPCell(Phrase("Description"))
            leftDescriptionHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftDescriptionHeader)

            val rightNumberHeader = PdfPCell(Phrase("#"))
            rightNumberHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightNumberHeader)
            val rightAmpHeader = PdfPCell(Phrase("Amp"))
            rightAmpHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightAmpHeader)
            val rightPoleHeader = PdfPCell(Phrase("Pole"))
            rightPoleHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightPoleHeader)
            val rightDescriptionHeader = PdfPCell(Phrase("Description"))
            rightDescriptionHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightDescriptionHeader)

            val dbAdapter = DatabaseAdapter(applicationContext)
            dbAdapter.open()
            // Flat list of seven strings per breaker: position 0 is the id used for buttons and
            // fetchRecord, 2 the breaker number, 3 amps, 4 the pole count, 5 the description (the
            // A side for a pole value of "0") and 6 the B-side description; position 1 is not read
            // here. size / 7 gives the record count, and a trailing partial group is ignored.
            val mDataArray: MutableList<String> = dbAdapter.fetchAllRecords(breakersTable, panelId)
            if (mDataArray.size > 0) {
                for (i in 0 until mDataArray.size / 7) {
                    if (i % 2 == 0) {
                        // A record whose number and amp fields are both "0" is a slot covered by
                        // an earlier multi-pole breaker in this half; it prints the next owed
                        // number with the saved description, checking switches 2, 3, 4 in that
                        // order. Example: a 3-pole breaker numbered 5 sets evenAmp2 = 7 and
                        // evenAmp3 = 9; the next such row prints 7 and clears switch 2, and the
                        // one after prints 9 and clears switch 3.
                        if (mDataArray[(i * 7) + 2] == "0" && mDataArray[(i * 7) + 3] == "0") {
                            if (evenSwitch2) {
                                table.addCell(evenAmp2.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(evenDesc)
                                evenSwitch2 = false
                            } else if (evenSwitch3) {
                                table.addCell(evenAmp3.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(evenDesc)
                                evenSwitch2 = false
                                evenSwitch3 = false
                            } else if (evenSwitch4) {
                                table.addCell(evenAmp4.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(evenDesc)
                                evenSwitch2 = false
                                evenSwitch3 = false
                                evenSwitch4 = false
                            }
                        } else {
                            // Pole value "0" holds two circuits in one slot, printed as A and B
                            // lines in a single description cell.
                            if (mDataArray[(i * 7) + 4] == "0") {
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell("A: ${mDataArray[(7 * i) + 5]}\nB: ${mDataArray[(7 * i) + 6]}")
                            } else {
                                // For 2, 3 or 4 poles, store the numbers of the following slots in
                                // the same half, each 2 higher than the last (number + 2, + 4, +
                                // 6), and raise one flag per extra slot; a pole value of "1"
                                // raises none and only prints the row.
                                if (mDataArray[(i * 7) + 4] == "2") {
                                    // toInt throws on a non-numeric number field, which sends the
                                    // whole export to the catch below.
                                    evenAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    evenDesc = mDataArray[(i * 7) + 5]
                                    evenSwitch2 = true
                                } else if (mDataArray[(i * 7) + 4] == "3") {
                                    evenAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    evenAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    evenDesc = mDataArray[(i * 7) + 5]
                                    evenSwitch2 = true
                                    evenSwitch3 = true
                                } else if (mDataArray[(i * 7) + 4] == "4") {
                                    evenAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    evenAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    evenAmp4 = mDataArray[(i * 7) + 2].toInt() + 6
                                    evenDesc = mDataArray[(i * 7) + 5]
                                    evenSwitch2 = true
                                    evenSwitch3 = true
                                    evenSwitch4 = true
                                }
                                // The multi-pole breaker's own row prints normally; only the slots
                                // after it use the saved values.
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell(mDataArray[(i * 7) + 5])
                            }
                        }
                    } else {
                        // Odd positions mirror the even branch with their own state, so breakers
                        // in the left and right halves never consume each other's continuation
                        // slots.
                        if (mDataArray[(i * 7) + 2] == "0" && mDataArray[(i * 7) + 3] == "0") {
                            if (oddSwitch2) {
                                table.addCell(oddAmp2.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(oddDesc)
                                oddSwitch2 = false
                            } else if (oddSwitch3) {
                                table.addCell(oddAmp3.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(oddDesc)
                                oddSwitch2 = false
                                oddSwitch3 = false
                            } else if (oddSwitch4) {
                                table.addCell(oddAmp4.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(oddDesc)
                                oddSwitch2 = false
                                oddSwitch3 = false
                                oddSwitch4 = false
                            }
                        } else {
                            if (mDataArray[(i * 7) + 4] == "0") {
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell("A: ${mDataArray[(7 * i) + 5]}\nB: ${mDataArray[(7 * i) + 6]}")
                            } else {
                                if (mDataArray[(i * 7) + 4] == "2") {
                                    oddAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    oddDesc = mDataArray[(i * 7) + 5]
                                    oddSwitch2 = true
                                } else if (mDataArray[(i * 7) + 4] == "3") {
                                    oddAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    oddAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    oddDesc = mDataArray[(i * 7) + 5]
                                    oddSwitch2 = true
                                    oddSwitch3 = true
                                } else if (mDataArray[(i * 7) + 4] == "4") {
                                    oddAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    oddAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    oddAmp4 = mDataArray[(i * 7) + 2].toInt() + 6
                                    oddDesc = mDataArray[(i * 7) + 5]
                                    oddSwitch2 = true
                                    oddSwitch3 = true
                                    oddSwitch4 = true
                                }
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell(mDataArray[(i * 7) + 5])
                            }
                        }
                    }
                }
            }
            // Closed before the table is added; nothing after this reads the database.
            dbAdapter.close()

            // Four blank cells complete the right half of the last table row when the record count
            // is odd; iText lays out only complete rows of a PdfPTable, so without them the last
            // left-hand breaker would not appear.
            table.addCell("")
            table.addCell("")
            table.addCell("")
            table.addCell("")

            // Registered before document.add, so the footer is drawn as each page of the table
            // finishes, including the first.
            writer.pageEvent = MyFooter()

            document.add(table)
            document.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure while building the table returns here, so the scaling pass and moveFile
            // are both skipped.
            Toast.makeText(this, getString(R.string.pdf_Fail), Toast.LENGTH_LONG).show()
            return
        }


        // Second pass: reads the finished PDF and writes a scaled copy beside it under the
        // -resized name.
        try {
            val path = getExternalFilesDir(filePath).toString() + "/" + panelName + ".pdf"
            val pagepath = getExternalFilesDir(filePath).toString() + "/" + panelName + "-resized.pdf"
            val pdfreader = PdfReader(path)
            val stamper = PdfStamper(pdfreader, FileOutputStream(pagepath))

            val pages = pdfreader.numberOfPages
            for (i in 1..pages) {

                // wrap each page's content in a scaling/translation matrix
                val under = stamper.getUnderContent(i)
                // Upward shift in points from the page's bottom edge, applied after scaling.
                val translateY = 500

                // set matrix
                val scaleX = 0.70f
                val translateX = 0
                // A LETTER page is 612 by 792 points, so these factors shrink it to 612 × 0.70 =
                // 428.4 by 792 × 0.36 = 285.12 points, about 5.95 by 3.96 inches at 72 points per
                // inch; with translateY = 500 the scaled content spans y = 500 to 785.12, inside
                // the 792-point height.
                val scaleY = 0.36f
                // The cm operator sets the transform for everything drawn after it, and each q
                // saves the graphics state for a matching Q; under content is placed before the
                // page's own content and over content after it, so the original drawing runs
                // inside the scaled state.
                val af = String.format(
                    "\n" + "q %s 0 0 %s %s %s cm" + "\n"
                            + "q" + "\n",
                    scaleX,
                    scaleY,
                    translateX,
                    translateY
                )
                under.setLiteral(af)

                // close the matrix
                val over = stamper.getOverContent(i)
                // Two Q to match the two q opened in the under content; leaving them out would
                // leave the graphics state stack unbalanced on every page.
                over.setLiteral("\n" + "Q" + "\n" + "Q" + "\n")
            }
            // Closing the stamper writes the -resized file; the reader is closed only after it,
            // since the stamper copies pages from it.
            stamper.close()
            pdfreader.close()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.pdf_Fail), Toast.LENGTH_LONG).show()
            return
        }
        // The scaled file takes the usual name, so moveFile and the viewer both see the 4X6
        // version; if renameTo returns false, neither the copy nor the viewer happens.
        val sourceLocation = File(getExternalFilesDir(filePath).toString() + "/" + panelName + "-resized.pdf")
        val path2 = getExternalFilesDir(filePath).toString() + "/" + panelName + ".pdf"
        val targetLocation = File(path2)
        if (sourceLocation.renameTo(targetLocation)) {
            moveFile()
        }
    }

    /**
     * Same table as printPDFSmall, without the scaling pass. When building the document throws, a
     * toast says so and moveFile is not called.
     */
    private fun printPDFLetter() {
        if (isExternalStorageUnavailable() || isExternalStorageReadOnly()) {

            Toast.makeText(this, getString(R.string.external_Storage), Toast.LENGTH_LONG)
                .show()
        }
        try {
            val path = getExternalFilesDir(filePath).toString() + "/" + panelName + ".pdf"
            var oddDesc = ""
            var evenDesc = ""
            var evenAmp2 = 0
            var evenAmp3 = 0
            var evenAmp4 = 0
            var oddAmp2 = 0
            var oddAmp3 = 0
            var oddAmp4 = 0
            var evenSwitch2 = false
            var evenSwitch3 = false
            var evenSwitch4 = false
            var oddSwitch2 = false
            var oddSwitch3 = false
            var oddSwitch4 = false

            // The letter output is used exactly as written; no second pass rescales it.
            val document = Document(PageSize.LETTER)
            val writer = PdfWriter.getInstance(document, FileOutputStream(path))

            val widths = floatArrayOf(1.2f, 1.2f, 1.2f, 7f, 1.2f, 1.2f, 1.2f, 7f)
            document.open()
            val table = PdfPTable(widths)

            table.widthPercentage = 100f
            val leftNumberHeader = PdfPCell(Phrase("#"))
            leftNumberHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftNumberHeader)
            val leftAmpHeader = PdfPCell(Phrase("Amp"))
            leftAmpHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftAmpHeader)
            val leftPoleHeader = PdfPCell(Phrase("Pole"))
            leftPoleHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftPoleHeader)
            val leftDescriptionHeader = PdfPCell(Phrase("Description"))
            leftDescriptionHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(leftDescriptionHeader)

            val rightNumberHeader = PdfPCell(Phrase("#"))
            rightNumberHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightNumberHeader)
            val rightAmpHeader = PdfPCell(Phrase("Amp"))
            rightAmpHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightAmpHeader)
            val rightPoleHeader = PdfPCell(Phrase("Pole"))
            rightPoleHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightPoleHeader)
            val rightDescriptionHeader = PdfPCell(Phrase("Description"))
            rightDescriptionHeader.horizontalAlignment = Element.ALIGN_LEFT
            table.addCell(rightDescriptionHeader)

            val dbAdapter = DatabaseAdapter(applicationContext)
            dbAdapter.open()
            // Same seven-string layout and even/odd split as the 4X6 builder; a change to the
            // record layout has to be made in both loops.
            val mDataArray: MutableList<String> = dbAdapter.fetchAllRecords(breakersTable, panelId)
            if (mDataArray.size > 0) {
                for (i in 0 until mDataArray.size / 7) {
                    if (i % 2 == 0) {
                        // Continuation rows follow the same rules as the 4X6 builder; for example,
                        // a 4-pole breaker numbered 2 owes three slots printed as 4, 6 and 8.
                        if (mDataArray[(i * 7) + 2] == "0" && mDataArray[(i * 7) + 3] == "0") {
                            if (evenSwitch2) {
                                table.addCell(evenAmp2.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(evenDesc)
                                evenSwitch2 = false
                            } else if (evenSwitch3) {
                                table.addCell(evenAmp3.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(evenDesc)
                                evenSwitch2 = false
                                evenSwitch3 = false
                            } else if (evenSwitch4) {
                                table.addCell(evenAmp4.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(evenDesc)
                                evenSwitch2 = false
                                evenSwitch3 = false
                                evenSwitch4 = false
                            }
                        } else {
                            if (mDataArray[(i * 7) + 4] == "0") {
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell("A: ${mDataArray[(7 * i) + 5]}\nB: ${mDataArray[(7 * i) + 6]}")
                            } else {
                                if (mDataArray[(i * 7) + 4] == "2") {
                                    evenAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    evenDesc = mDataArray[(i * 7) + 5]
                                    evenSwitch2 = true
                                } else if (mDataArray[(i * 7) + 4] == "3") {
                                    evenAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    evenAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    evenDesc = mDataArray[(i * 7) + 5]
                                    evenSwitch2 = true
                                    evenSwitch3 = true
                                } else if (mDataArray[(i * 7) + 4] == "4") {
                                    evenAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    evenAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    evenAmp4 = mDataArray[(i * 7) + 2].toInt() + 6
                                    evenDesc = mDataArray[(i * 7) + 5]
                                    evenSwitch2 = true
                                    evenSwitch3 = true
                                    evenSwitch4 = true
                                }
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell(mDataArray[(i * 7) + 5])
                            }
                        }
                    } else {
                        if (mDataArray[(i * 7) + 2] == "0" && mDataArray[(i * 7) + 3] == "0") {
                            if (oddSwitch2) {
                                table.addCell(oddAmp2.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(oddDesc)
                                oddSwitch2 = false
                            } else if (oddSwitch3) {
                                table.addCell(oddAmp3.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(oddDesc)
                                oddSwitch2 = false
                                oddSwitch3 = false
                            } else if (oddSwitch4) {
                                table.addCell(oddAmp4.toString())
                                table.addCell("")
                                table.addCell("")
                                table.addCell(oddDesc)
                                oddSwitch2 = false
                                oddSwitch3 = false
                                oddSwitch4 = false
                            }
                        } else {
                            if (mDataArray[(i * 7) + 4] == "0") {
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell("A: ${mDataArray[(7 * i) + 5]}\nB: ${mDataArray[(7 * i) + 6]}")
                            } else {
                                if (mDataArray[(i * 7) + 4] == "2") {
                                    oddAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    oddDesc = mDataArray[(i * 7) + 5]
                                    oddSwitch2 = true
                                } else if (mDataArray[(i * 7) + 4] == "3") {
                                    oddAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    oddAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    oddDesc = mDataArray[(i * 7) + 5]
                                    oddSwitch2 = true
                                    oddSwitch3 = true
                                } else if (mDataArray[(i * 7) + 4] == "4") {
                                    oddAmp2 = mDataArray[(i * 7) + 2].toInt() + 2
                                    oddAmp3 = mDataArray[(i * 7) + 2].toInt() + 4
                                    oddAmp4 = mDataArray[(i * 7) + 2].toInt() + 6
                                    oddDesc = mDataArray[(i * 7) + 5]
                                    oddSwitch2 = true
                                    oddSwitch3 = true
                                    oddSwitch4 = true
                                }
                                table.addCell(mDataArray[(i * 7) + 2])
                                table.addCell(mDataArray[(i * 7) + 3])
                                table.addCell(mDataArray[(i * 7) + 4])
                                table.addCell(mDataArray[(i * 7) + 5])
                            }
                        }
                    }
                }
            }
            dbAdapter.close()

            // Pads an odd final row, as in the 4X6 builder.
            table.addCell("")
            table.addCell("")
            table.addCell("")
            table.addCell("")

            writer.pageEvent = MyFooter()

            document.add(table)
            document.close()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.pdf_Fail), Toast.LENGTH_LONG).show()
            return
        }
        // Reached only when the table was written without an exception.
        moveFile()
    }

    /**
     * Copies the exported PDF from the app's files folder to BreakerPanel/Print Outs under the
     * shared storage root, then opens it in a PDF viewer. The copy runs only when the storage root
     * reports it is writable, and any exception during it shows the no_File_Exist toast. The
     * finally block opens the app's own copy, not the shared one, so the viewer starts whether or
     * not the copy succeeded.
     */
    private fun moveFile() {
        try {
            try {
                if (Environment.getExternalStorageDirectory().canWrite()) {
                    val currentFile = File(getExternalFilesDir(filePath).toString() + "/" + panelName + ".pdf")
                    // java.io.File collapses the repeated slashes, so this names the same Print
                    // Outs folder that firstRun creates.
                    val newFile =
                        File(Environment.getExternalStorageDirectory().toString() + "///BreakerPanel//Print Outs//" +
                                    panelName + ".pdf"
                        )
                    val source = FileInputStream(currentFile)
                    val dest = FileOutputStream(newFile)
                    // Copies through a 512-byte buffer; an existing file at the destination is
                    // overwritten, because FileOutputStream truncates it on open.
                    source.copyTo(dest, 512)
                    source.close()
                    dest.close()
                    Toast.makeText(this, getString(R.string.panel_PDF), Toast.LENGTH_LONG).show()

                }
            } catch (e: Exception) {
                Toast.makeText(baseContext, getString(R.string.no_File_Exist), Toast.LENGTH_LONG).show()
            }
        } finally {
            val pdfFile = File(getExternalFilesDir(filePath).toString() + "/" + panelName + ".pdf")
            // FileProvider turns the private file into a content URI under the given authority,
            // which must match the provider declared for the app; FLAG_GRANT_READ_URI_PERMISSION
            // lets the viewer read it, and FLAG_ACTIVITY_NO_HISTORY keeps the viewer off the back
            // stack.
            val intent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(
                        FileProvider.getUriForFile(this, "com.sydedor.breakerpanel.provider", pdfFile), "application/pdf")
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            startActivity(intent)
        }
    }

    /**
     * Reloads the panel's id and name by the current panelName and groupName, asks for
     * confirmation, and on Yes removes the panel and then all of its breakers.
     */
    private fun deletePanel() {
        val dbAdapter = DatabaseAdapter(applicationContext)
        dbAdapter.open()
        val panel: MutableList<String> = dbAdapter.fetchPanel(panelName, groupName)
        // panel[0] and panel[1] are read as the id and the name, overwriting the companion fields
        // so the dialog and the deletes use the stored values; an empty result throws here, before
        // any dialog is shown.
        panelId = panel[0].toInt()
        panelName = panel[1]
        dbAdapter.close()
        AlertDialog.Builder(this).apply {
            setTitle("Delete $panelName Panel")
            setMessage(getString(R.string.delete_Confirm))
            setPositiveButton("Yes") { _, _ ->
                val database = DatabaseAdapter(applicationContext)
                database.open()
                database.deletePanel(panelId)
                database.deleteBreakers(panelId)
                database.close()
                // The toast is built before panelName is cleared below, so it still shows the
                // deleted panel's name.
                Toast
                    .makeText(
                        this@PanelActivity, String.format(getString(R.string.panel_Deleted),
                        panelName
                        ), Toast.LENGTH_LONG
                    )
                    .show()
                // The activity finishes and a new MainActivity starts as a new task; the two name
                // fields are cleared afterwards, while panelId keeps the deleted id.
                finish()
                startActivity(Intent(this@PanelActivity, MainActivity::class.java).setFlags(
                    Intent
                        .FLAG_ACTIVITY_NEW_TASK
                ))
                panelName = ""
                groupName = ""
            }
            setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
        }.show()
    }

    /**
     * Clears the shared breakerArray, makes sure the BreakerPanel and BreakerPanel/Print Outs
     * folders exist under the shared storage root, and opens the settings screen when this panel
     * has no breakers yet.
     */
    private fun firstRun() {
        breakerArray.clear()
        val path = Environment.getExternalStorageDirectory().toString() + "/BreakerPanel"
        val breakerPanelFolder = File(path)
        // mkdir creates only one level, so the parent folder must be made before Print Outs below;
        // a failure shows a toast but does not stop the method.
        if (!breakerPanelFolder.exists() && !breakerPanelFolder.mkdir())
            Toast.makeText(this, getString(R.string.fail_Directory),
                Toast.LENGTH_LONG
            ).show()
        val path2 = Environment.getExternalStorageDirectory().toString() + "/BreakerPanel/Print Outs"
        val printouts = File(path2)
        if (!printouts.exists() && !printouts.mkdir())
            Toast.makeText(this, getString(R.string.fail_PrintOuts),
                Toast.LENGTH_LONG
            ).show()
        val dbAdapter = DatabaseAdapter(applicationContext)
        dbAdapter.open()
        // Counts rows in breakersTable for panelId; a count of zero or less opens
        // PanelSettingsActivity on top of this activity.
        val count: Int = dbAdapter.recordCount(breakersTable, panelId)
        dbAdapter.close()

        if (count <= 0) {
            startActivity(Intent(this, PanelSettingsActivity::class.java))
        }
    }

    /**
     * Builds one button per breaker record, in the left column for even list positions and the
     * right for odd ones, sized from user preferences. A breaker with 2 to 4 poles gets a button 2
     * to 4 times as tall, and the slots it covers are skipped here and rewritten in the database
     * with zero and blank fields.
     */
    private fun makeBreakerBox() {
        val prefs = this@PanelActivity.applicationContext.getSharedPreferences("com.sydedor.breakerpanel",
            Context.MODE_PRIVATE
        )
        // When true, buttons whose description mentions gfi or gfci are given a red background.
        val colorMode = prefs.getBoolean("checked", false)
        val buttonString = prefs.getString("buttonSize", "Medium")
        val textViewSize = prefs.getString("textSize", "Medium")
        // Text size in dip: Medium, a missing value and anything unrecognised all give 13.
        val textSize = when (textViewSize) {
            "Extra Small" -> 7
            "Small" -> 10
            "Large" -> 16
            "Extra Large" -> 19
            else -> 13
        }
        // Button height in pixels per slot; Medium is listed as 225, so the 250 fallback applies
        // only to a missing or unrecognised value.
        val buttonHeight = when (buttonString) {
            "Extra Small" -> 125
            "Small" -> 175
            "Medium" -> 225
            "Large" -> 275
            "Extra Large" -> 325
            else -> 250
        }
        // Display size in pixels, halved so the two columns share the screen width; on a
        // 1080-pixel-wide screen each button is 540 pixels wide.
        val display = windowManager.defaultDisplay
        var button: Button
        tvDescription = findViewById(R.id.tvDescription)
        tvDescription.text = description
        val size = Point()
        display.getSize(size)
        val width = size.x
        val halfWidth = width / 2
        val dbAdapter = DatabaseAdapter(applicationContext)
        dbAdapter.open()
        val mDataArray: MutableList<String> = dbAdapter.fetchAllRecords(breakersTable, panelId)
        tLayoutLeft = findViewById(R.id.tableLeft)
        tLayoutRight = findViewById(R.id.tableRight)
        var evenSpan2 = 0
        var evenSpan3 = 0
        var evenSpan4 = 0
        var oddSpan2 = 0
        var oddSpan3 = 0
        var oddSpan4 = 0
        if (mDataArray.size > 0) {
            for (i in 0 until mDataArray.size / 7) {
                button = Button(this)
                // The button id is the record's position-0 value; the span checks and both
                // listeners look the breaker up by this id.
                button.id = mDataArray[(i * 7)].toInt()
                button.width = halfWidth
                // Clearing the transformation method turns off the default all-caps styling of
                // button text.
                button.transformationMethod = null
                if (colorMode) {
                    // Lowercasing with Locale.ROOT keeps the match independent of the device
                    // language; "gfci" needs its own check because it does not contain "gfi" as a
                    // substring.
                    if(mDataArray[(i * 7) + 5].toLowerCase(Locale.ROOT).contains("gfi")) {
                        button.setBackgroundResource(R.color.md_red_500)
                    } else if (mDataArray[(i * 7) + 5].toLowerCase(Locale.ROOT).contains("gfci")) {
                        button.setBackgroundResource(R.color.md_red_500)
                    }
                }
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
                // Equals the record count once the loop finishes.
                numBreakers = i + 1
                if (i % 2 == 0) {
                    // Skips a record whose id an earlier multi-pole breaker in this column claimed
                    // as a covered slot; such a record gets no button and no row.
                    if (!(button.id == evenSpan2 || button.id == evenSpan3 || button.id == evenSpan4)) {
                        if (mDataArray[(i * 7) + 4] == "0") {
                            button.height = buttonHeight * 1
                            // Pole value "0": two lines, each labelled with the breaker number
                            // plus A or B, with the descriptions padded or cut to exactly 15
                            // characters by %15.15s, so "Lights" becomes nine spaces followed by
                            // Lights.
                            button.text = String.format(
                                Locale.US,
                                "%dA: %15.15s\n%dB: %15.15s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 5],
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 6]
                            )
                        }
                        if (mDataArray[(i * 7) + 4] == "1") {
                            button.height = buttonHeight * 1
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d: Amps %s\n%s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(i * 7) + 3],
                                mDataArray[(i * 7) + 5]
                            )
                        }
                        // Example: number 5, amps "30" and description "Dryer" give "Breaker 5/7 :
                        // Amps 30" over "Dryer" at twice the slot height (450 pixels at Medium).
                        // evenSpan2 comes from the record id, not the breaker number, and the
                        // record with that id is overwritten with zero and blank fields.
                        if (mDataArray[(i * 7) + 4] == "2") {
                            button.height = buttonHeight * 2
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d/%d : Amps %s\n%s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 2].toInt() + 2,
                                mDataArray[(i * 7) + 3],
                                mDataArray[(i * 7) + 5]
                            )
                            // The covered record is rewritten on every rebuild of this screen, so
                            // anything stored in it is lost for as long as this breaker has 2 or
                            // more poles.
                            evenSpan2 = mDataArray[(i * 7)].toInt() + 2
                            dbAdapter.updateRecord(breakersTable, evenSpan2, panelId, 0, 0, 1, "", "")
                        }
                        if (mDataArray[(i * 7) + 4] == "3") {
                            button.height = buttonHeight * 3
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d/%d/%d : Amps %s\n%s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 2].toInt() + 2,
                                mDataArray[(7 * i) + 2].toInt() + 4,
                                mDataArray[(i * 7) + 3],
                                mDataArray[(i * 7) + 5]
                            )
                            evenSpan2 = mDataArray[(i * 7)].toInt() + 2
                            evenSpan3 = mDataArray[(i * 7)].toInt() + 4
                            dbAdapter.updateRecord(breakersTable, evenSpan2, panelId, 0, 0, 1, "", "")
                            dbAdapter.updateRecord(breakersTable, evenSpan3, panelId, 0, 0, 1, "", "")
                        }
                        // Same pattern for 4 poles: three covered ids at +2, +4 and +6, and a
                        // label listing four numbers.
                        if (mDataArray[(i * 7) + 4] == "4") {
                            button.height = buttonHeight * 4
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d/%d/%d/%d : Amps %s\n%s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 2].toInt() + 2,
                                mDataArray[(7 * i) + 2].toInt() + 4,
                                mDataArray[(7 * i) + 2].toInt() + 6,
                                mDataArray[(i * 7) + 3],
                                mDataArray[(i * 7) + 5]
                            )
                            evenSpan2 = mDataArray[(i * 7)].toInt() + 2
                            evenSpan3 = mDataArray[(i * 7)].toInt() + 4
                            evenSpan4 = mDataArray[(i * 7)].toInt() + 6
                            dbAdapter.updateRecord(breakersTable, evenSpan2, panelId, 0, 0, 1, "", "")
                            dbAdapter.updateRecord(breakersTable, evenSpan3, panelId, 0, 0, 1, "", "")
                            dbAdapter.updateRecord(breakersTable, evenSpan4, panelId, 0, 0, 1, "", "")
                        }
                        // Each button gets its own new row in the left table.
                        button.gravity = Gravity.START
                        tr = TableRow(this)
                        tLayoutLeft.addView(tr)
                        // Each listener opens its own adapter because the outer one is closed when
                        // this method returns; fetchRecord maps the clicked id to the value passed
                        // on as idNumber.
                        button.setOnClickListener { v ->
                            val dbAdapter = DatabaseAdapter(applicationContext)
                            dbAdapter.open()
                            val idNumber = dbAdapter.fetchRecord(breakersTable, panelId, v.id)
                            dbAdapter.close()
                            startActivity(
                                Intent(this, ViewActivity::class.java)
                                    .putExtra("idNumber", idNumber)
                            )
                        }
                        // Long click opens the editor; returning true consumes the event so the
                        // short-click listener does not also fire.
                        button.setOnLongClickListener { v ->
                            val dbAdapter = DatabaseAdapter(applicationContext)
                            dbAdapter.open()
                            val idNumber = dbAdapter.fetchRecord(breakersTable, panelId, v.id)
                            dbAdapter.close()
                            startActivity(
                                Intent(this, EditActivity::class.java)
                                    .putExtra("idNumber", idNumber)
                            )
                            true
                        }
                        tr.addView(button)
                    }

                } else {
                    // The right column follows the same rules as the left with its own span ids,
                    // so a multi-pole breaker hides records only in its own column.
                    if (!(button.id == oddSpan2 || button.id == oddSpan3 || button.id == oddSpan4)) {

                        if (mDataArray[(i * 7) + 4] == "0") {
                            button.height = buttonHeight * 1
                            button.text = String.format(
                                Locale.US,
                                "%dA: %15.15s\n%dB: %15.15s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 5],
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 6]
                            )
                        }
                        if (mDataArray[(i * 7) + 4] == "1") {
                            button.height = buttonHeight * 1
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d: Amps %s\n%s", mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(i * 7) + 3], mDataArray[(i * 7) + 5]
                            )
                        }
                        if (mDataArray[(i * 7) + 4] == "2") {
                            button.height = buttonHeight * 2
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d/%d : Amps %s\n%s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 2].toInt() + 2,
                                mDataArray[(i * 7) + 3],
                                mDataArray[(i * 7) + 5]
                            )
                            oddSpan2 = mDataArray[(i * 7)].toInt() + 2
                            dbAdapter.updateRecord(breakersTable, oddSpan2, panelId, 0, 0, 1, "", "")
                        }
                        if (mDataArray[(i * 7) + 4] == "3") {
                            button.height = buttonHeight * 3
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d/%d/%d : Amps %s\n%s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 2].toInt() + 2,
                                mDataArray[(7 * i) + 2].toInt() + 4,
                                mDataArray[(i * 7) + 3],
                                mDataArray[(i * 7) + 5]
                            )
                            oddSpan2 = mDataArray[(i * 7)].toInt() + 2
                            oddSpan3 = mDataArray[(i * 7)].toInt() + 4
                            dbAdapter.updateRecord(breakersTable, oddSpan2, panelId, 0, 0, 1, "", "")
                            dbAdapter.updateRecord(breakersTable, oddSpan3, panelId, 0, 0, 1, "", "")
                        }
                        if (mDataArray[(i * 7) + 4] == "4") {
                            button.height = buttonHeight * 4
                            button.text = String.format(
                                Locale.US,
                                "Breaker %d/%d/%d/%d : Amps %s\n%s",
                                mDataArray[(7 * i) + 2].toInt(),
                                mDataArray[(7 * i) + 2].toInt() + 2,
                                mDataArray[(7 * i) + 2].toInt() + 4,
                                mDataArray[(7 * i) + 2].toInt() + 6,
                                mDataArray[(i * 7) + 3],
                                mDataArray[(i * 7) + 5]
                            )
                            oddSpan2 = mDataArray[(i * 7)].toInt() + 2
                            oddSpan3 = mDataArray[(i * 7)].toInt() + 4
                            oddSpan4 = mDataArray[(i * 7)].toInt() + 6
                            dbAdapter.updateRecord(breakersTable, oddSpan2, panelId, 0, 0, 1, "", "")
                            dbAdapter.updateRecord(breakersTable, oddSpan3, panelId, 0, 0, 1, "", "")
                            dbAdapter.updateRecord(breakersTable, oddSpan4, panelId, 0, 0, 1, "", "")
                        }
                        button.gravity = Gravity.START
                        tr = TableRow(this)
                        tLayoutRight.addView(tr)

                        button.setOnClickListener { v ->
                            val dbAdapter = DatabaseAdapter(applicationContext)
                            dbAdapter.open()
                            val idNumber = dbAdapter.fetchRecord(breakersTable, panelId, v.id)
                            dbAdapter.close()
                            startActivity(
                                Intent(this, ViewActivity::class.java)
                                    .putExtra("idNumber", idNumber)
                            )
                        }
                        //Handles long click from button. This will take user to Edit Breaker Layout
                        button.setOnLongClickListener { v ->
                            val dbAdapter = DatabaseAdapter(applicationContext)
                            dbAdapter.open()
                            val idNumber = dbAdapter.fetchRecord(breakersTable, panelId, v.id)
                            dbAdapter.close()
                            startActivity(
                                Intent(this, EditActivity::class.java)
                                    .putExtra("idNumber", idNumber)
                            )
                            true
                        }
                        tr.addView(button)


                    }
                }
            }
        }
        // Closed only after the loop, because the span updates above write through this adapter.
        dbAdapter.close()
    }

    /**
     * Shared across the process; values stay in place between instances of this activity until
     * something reassigns them.
     */
    companion object {
        var numBreakers = 0
        var panelName = ""
        var groupName = ""
        var description: String? = null
        var panelId = 0
        /**
         * Table name passed to every DatabaseAdapter query in this class.
         */
        var breakersTable = "breakers"
        var breakerArray = arrayListOf<String>()

        /**
         * True only when storage is mounted read-only.
         */
        fun isExternalStorageReadOnly(): Boolean {
            val extStorageState: String = Environment.getExternalStorageState()
            return Environment.MEDIA_MOUNTED_READ_ONLY == extStorageState
        }

        /**
         * True for any state other than fully mounted, read-only included.
         */
        fun isExternalStorageUnavailable(): Boolean {
            return Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED
        }
    }

}
