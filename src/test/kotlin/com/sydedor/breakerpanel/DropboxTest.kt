/*
 * Robolectric tests of the Dropbox menu items. Before each test the SDK's request config is
 * replaced by one whose HTTP requestor is DropboxFolder over a temporary folder, so a backup shows
 * up as a file in dropbox.root, and AsyncTasks run inline. The access token sits in
 * SharedPreferences under dropbox-token; whether it is there decides the menu title and whether
 * backup and restore go ahead.
 */
package com.sydedor.breakerpanel

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.widget.Toolbar

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.AuthActivity
import com.sydedor.breakerpanel.Screens.app
import com.sydedor.breakerpanel.Screens.database
import com.sydedor.breakerpanel.Screens.idle
import com.sydedor.breakerpanel.Screens.main
import com.sydedor.breakerpanel.Screens.next
import com.sydedor.breakerpanel.Screens.panel
import com.sydedor.breakerpanel.Screens.press
import com.sydedor.breakerpanel.Screens.rows
import com.sydedor.breakerpanel.stubs.DropboxFolder
import com.sydedor.breakerpanel.stubs.DropboxSignInPage
import com.sydedor.breakerpanel.util.DropboxClientFactory

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DropboxTest {

    @get:Rule
    val dropbox = TemporaryFolder()

    private val prefs get() = app().getSharedPreferences("com.sydedor.breakerpanel", Context.MODE_PRIVATE)

    @Before
    fun pointTheAppAtTheStandIn() {
        Screens.deviceData()
        // DropboxClientFactory builds every client from requestConfig, so setting it here reaches
        // each client the app creates during the test.
        DropboxClientFactory.requestConfig = DbxRequestConfig.newBuilder("BreakerPanel")
            .withHttpRequestor(DropboxFolder(dropbox.root)).build()
        // Task bodies run on the calling thread as soon as the task is executed; the result
        // callback still waits for the main looper, which press and idle drain.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    // AuthActivity keeps a sign-in's result for the life of the process; each test is a new start.
    @After
    fun forgetTheSignIn() {
        AuthActivity.result = null
    }

    /**
     * Invalidates and idles so the toolbar menu is rebuilt and its title matches the token stored
     * right now.
     */
    private fun menuTitle(activity: MainActivity): String {
        activity.invalidateOptionsMenu()
        idle()
        return activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_dropbox).title.toString()
    }

    /**
     * Backup and restore both show a dialog after the menu click; these tests go ahead by pressing
     * its negative button.
     */
    private fun choose(activity: MainActivity, menu: Int) {
        shadowOf(activity).clickMenuItem(menu)
        press(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, DialogInterface.BUTTON_NEGATIVE)
    }

    @Test
    fun connectSignsInThroughAuthActivityAndTheTokenServesBackup() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals("Connect to Dropbox", menuTitle(main))
        shadowOf(main).clickMenuItem(R.id.menu_dropbox)

        // Builds AuthActivity from the intent the Connect item started.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        idle()
        // Hands AuthActivity a sign-in result carrying token-1, built by DropboxSignInPage from
        // the intent AuthActivity started.
        auth.newIntent(DropboxSignInPage.signIn(shadowOf(auth.get()).nextStartedActivity, "token-1", "42"))
        // Pausing and resuming MainActivity lets it read the sign-in result and store the token.
        controller.pause().resume()
        assertEquals("token-1", prefs.getString("dropbox-token", null))
        choose(main, R.id.menu_backup)
        assertEquals(main.getString(R.string.backup_Success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun disconnectForgetsTheToken() {
        prefs.edit().putString("dropbox-token", "token-1").apply()
        val main = main()
        assertEquals("Disconnect from Dropbox", menuTitle(main))
        shadowOf(main).clickMenuItem(R.id.menu_dropbox)

        assertNull(prefs.getString("dropbox-token", null))
        assertEquals("Connect to Dropbox", menuTitle(main))
    }

    @Test
    fun backupAndRestoreNeedAConnection() {
        panel("Main", "House", "")
        val main = main()
        choose(main, R.id.menu_backup)

        assertEquals(main.getString(R.string.link_Dropbox), ShadowToast.getTextOfLatestToast())
        // Without a token nothing reaches the folder.
        assertEquals(0, dropbox.root.list()!!.size)
    }

    @Test
    fun backupSendsTheDatabaseAndRestoreBringsItBack() {
        panel("Main", "House", "")
        prefs.edit().putString("dropbox-token", "token-1").apply()
        val main = main()
        choose(main, R.id.menu_backup)
        assertEquals(main.getString(R.string.backup_Success), ShadowToast.getTextOfLatestToast())
        // The upload is byte for byte the local database file.
        assertArrayEquals(database().readBytes(), dropbox.root.resolve("dbbreakerpanel.db").readBytes())

        // A second panel added after the backup, which the restore must drop.
        panel("Sub", "Garage", "")
        // The backup restarts MainActivity, and the restore runs from that new instance.
        val changed = next(main, MainActivity::class.java)
        choose(changed, R.id.menu_restore)
        assertEquals(main.getString(R.string.restore_Success), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("House", "Main"), rows(next(changed, MainActivity::class.java)))
    }

    @Test
    fun restoreWithNothingBackedUpLeavesTheDatabase() {
        panel("Main", "House", "")
        prefs.edit().putString("dropbox-token", "token-1").apply()
        val before = database().readBytes()
        val main = main()
        choose(main, R.id.menu_restore)

        // With no file in the folder the download fails, and its error reaches a toast.
        assertEquals("An error has occurred", ShadowToast.getTextOfLatestToast())
        // DownloadFileTask reads the whole download before writing, so a failed restore leaves the
        // database file untouched.
        assertArrayEquals(before, database().readBytes())
        // A failed restore does not finish MainActivity.
        assertFalse(main.isFinishing)
    }
}
