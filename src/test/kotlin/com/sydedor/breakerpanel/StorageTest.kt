/*
 * Exercises the menus that copy the database out: local backup and restore, sharing it, PDF
 * print-outs and the donate item. Each test builds data through the Screens helpers. Then choose
 * clicks a menu item and presses one button of the dialog it opened. Here the neutral button picks
 * the local copy, and negative or positive picks one of the two print sizes. Results are checked
 * through the latest toast, the bytes of the database and backup files, and the activity each
 * action starts next.
 */
package com.sydedor.breakerpanel

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment

import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.sydedor.breakerpanel.Screens.app
import com.sydedor.breakerpanel.Screens.database
import com.sydedor.breakerpanel.Screens.main
import com.sydedor.breakerpanel.Screens.next
import com.sydedor.breakerpanel.Screens.openPanel
import com.sydedor.breakerpanel.Screens.panel
import com.sydedor.breakerpanel.Screens.press
import com.sydedor.breakerpanel.Screens.rows

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

/** Local backup and restore, sharing, PDF print-outs and donating. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {

    /**
     * A getter, so the path is resolved against the external storage directory each time it is
     * read; the backup and the shared attachment both land here.
     */
    private val backup get() = File(Environment.getExternalStorageDirectory(), "BreakerPanel/dbbreakerpanel.db")

    @Before
    fun linkDeviceData() = Screens.deviceData()

    /**
     * button is a DialogInterface.BUTTON_* constant, pressed on whichever alert dialog was shown
     * last.
     */
    private fun choose(activity: android.app.Activity, menu: Int, button: Int) {
        shadowOf(activity).clickMenuItem(menu)
        press(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, button)
    }

    @Test
    fun localBackupCopiesTheDatabaseAndRestoreBringsItBack() {
        panel("Main", "House", "", "1,20,1,Kitchen")
        openPanel(1)
        val main = main()
        choose(main, R.id.menu_backup, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(main.getString(R.string.backup_Success), ShadowToast.getTextOfLatestToast())
        // The backup is a byte-for-byte copy of the live database file.
        assertArrayEquals(database().readBytes(), backup.readBytes())

        panel("Sub", "Garage", "")
        // The restore runs on the MainActivity that main started next, and its result is read from
        // the one that restore starts in turn.
        val changed = next(main, MainActivity::class.java)
        choose(changed, R.id.menu_restore, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(main.getString(R.string.restore_Success), ShadowToast.getTextOfLatestToast())
        // Rows list the group and then the panel, so only House and Main are back and the Sub
        // panel added after the backup is gone.
        assertEquals(listOf("House", "Main"), rows(next(changed, MainActivity::class.java)))
    }

    @Test
    fun localRestoreWithNoBackupChangesNothing() {
        panel("Main", "House", "")
        openPanel(1)
        val before = database().readBytes()
        val main = main()
        choose(main, R.id.menu_restore, DialogInterface.BUTTON_NEUTRAL)

        // With no file at the backup path, the toast says so and the database bytes stay exactly
        // as they were.
        assertEquals("Breaker Panel does not exist in local folder", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(before, database().readBytes())
    }

    @Test
    fun shareSendsTheCopiedDatabaseAsAnAttachment() {
        panel("Main", "House", "")
        openPanel(1)
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menu_sharepanel)

        // Sharing starts a chooser that wraps the SEND intent, not the SEND intent itself.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Sharing Breaker Panel"), listOf(send.action, send.getStringExtra(Intent.EXTRA_SUBJECT)))
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("file://$backup"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertArrayEquals(database().readBytes(), backup.readBytes())
    }

    @Test
    fun shareWithoutTheBackupFolderShowsAnAttachmentError() {
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menu_sharepanel)

        assertEquals("Attachment Error", ShadowToast.getTextOfLatestToast())
        // The error is shown instead of starting any chooser.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Exports through the menu dialog and checks three things: the PDF written in the app's Print
     * Outs folder, its byte-identical copy under BreakerPanel/Print Outs, and the VIEW intent
     * whose content Uri reads back the same bytes. Returns a reader on the app-folder copy.
     */
    private fun print(panel: PanelActivity, size: Int): PdfReader {
        choose(panel, R.id.menu_export, size)

        assertEquals(panel.getString(R.string.panel_PDF), ShadowToast.getTextOfLatestToast())
        val pdf = File(panel.getExternalFilesDir("Print Outs"), "Main.pdf")
        assertArrayEquals(pdf.readBytes(), File(Environment.getExternalStorageDirectory(), "BreakerPanel/Print Outs/Main.pdf").readBytes())
        val view = shadowOf(panel).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(view.action, view.type))
        assertArrayEquals(pdf.readBytes(), app().contentResolver.openInputStream(view.data!!)!!.readBytes())
        return PdfReader(pdf.path)
    }

    // One test for both sizes: FileProvider keeps its roots for the life of the process.
    @Test
    fun printOutsHoldTheBreakerTableAndTheFooterInBothSizes() {
        // Breakers are number, amps, size, then text, and the third argument is the panel's
        // description. The table puts odd numbers on the left and even on the right. Dryer's size
        // 2 carries into slot 3, which prints 3 Dryer instead of breaker 3's own Old. Size 0
        // splits Lights and Fan over two lines as A and B.
        panel("Main", "House", "Basement", "1,20,2,Dryer", "2,15,0,Lights,Fan", "3,30,1,Old", "4,20,1,Bath")
        val panel = openPanel(1)
        val letter = PdfTextExtractor.getTextFromPage(print(panel, DialogInterface.BUTTON_NEGATIVE), 1).lines()
        assertEquals(listOf("# Amp Pole Description # Amp Pole Description", "1 20 2 Dryer 2 15 0 A: Lights", "B: Fan",
            "3 Dryer 4 20 1 Bath", "Description: Basement"), letter.subList(0, 5))
        // The footer line after the description starts with the panel name; the rest of that line
        // is not pinned.
        assertTrue(letter[5], letter[5].startsWith("Panel Name: Main"))

        val small = print(panel, DialogInterface.BUTTON_POSITIVE)
        // Both sizes hold the same text and differ only in how the page is drawn.
        assertEquals(letter.subList(0, 5), PdfTextExtractor.getTextFromPage(small, 1).lines().subList(0, 5))
        // The PDF cm operator scales the content to 0.7 of its width and 0.36 of its height and
        // moves it 500 units up, after q saves the graphics state.
        assertTrue(String(small.getPageContent(1)).contains("q 0.7 0 0 0.36 0 500 cm"))
    }

    @Test
    fun donatingWithNoStoreStaysUnpaid() {
        // The controller is kept so the activity can be destroyed before the purchase callback
        // runs.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(main).clickMenuItem(R.id.menu_iap)
        // With no store service, tapping donate shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        controller.destroy()

        // The callback still shows the thanks toast on the destroyed activity, with null passed as
        // the second argument.
        main.onProductPurchased("donate_1", null)
        assertEquals(main.getString(R.string.donation_Thanks), ShadowToast.getTextOfLatestToast())
    }
}
