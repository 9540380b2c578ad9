package com.sydedor.breakerpanel

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView

import com.sydedor.breakerpanel.database.DatabaseAdapter

import java.nio.file.Files
import java.nio.file.Paths

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: seed the database as the app stores it, and follow the screens a user opens. */
object Screens {

    fun app() = RuntimeEnvironment.getApplication()

    /** A panel with one breaker row per "number,amp,size,description[,tandem]" string; returns its id. */
    fun panel(name: String, group: String, description: String, vararg breakers: String): Int {
        val db = DatabaseAdapter(app())
        db.open()
        db.createPanel()
        val id = db.fetchAllPanels().filterIndexed { i, _ -> i % 4 == 0 }.maxOf { it.toInt() }
        db.updatePanel(id, name, group, description)
        for (b in breakers) {
            db.createRecord("breakers", id)
            val f = b.split(",")
            val rowId = db.fetchAllRecords("breakers", id).let { it[it.size - 7].toInt() }
            db.updateRecord("breakers", rowId, id, f[0].toInt(), f[1].toInt(), f[2].toInt(), f[3], f.getOrElse(4) { "" })
        }
        db.close()
        return id
    }

    /** The panel's breakers as the app fetches them, seven strings a row. */
    fun breakers(panelId: Int): List<String> {
        val db = DatabaseAdapter(app())
        db.open()
        return db.fetchAllRecords("breakers", panelId).also { db.close() }
    }

    fun panels(): List<String> {
        val db = DatabaseAdapter(app())
        db.open()
        return db.fetchAllPanels().also { db.close() }
    }

    /** Makes the device path /data/data/com.sydedor.breakerpanel lead to the app's data folder, as on a device. */
    fun deviceData() {
        val link = Paths.get("/data/data/com.sydedor.breakerpanel")
        Files.createDirectories(link.parent)
        Files.deleteIfExists(link)
        Files.createSymbolicLink(link, app().dataDir.toPath())
    }

    fun database() = app().getDatabasePath("dbbreakerpanel.db")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts, as the system would, the activity that [from] asked for last. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** MainActivity as launched by a user who has let it write to storage. */
    fun main(): MainActivity {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Clicks a dialog's button and lets its handler run. */
    fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** MainActivity's list with every group expanded, laid out as on screen. */
    fun list(activity: MainActivity): ExpandableListView {
        val list = activity.findViewById<ExpandableListView>(R.id.lvExp)
        for (g in 0 until list.expandableListAdapter.groupCount) list.expandGroup(g)
        list.layout(0, 0, 480, 800)
        return list
    }

    /** The rows MainActivity's list shows: each group header, then its panel names. */
    fun rows(activity: MainActivity): List<String> {
        val list = list(activity)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /** Opens a panel from the list by tapping its row, as a user does. */
    fun openPanel(position: Int): PanelActivity {
        val main = main()
        val list = list(main)
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        return next(main, PanelActivity::class.java)
    }
}
