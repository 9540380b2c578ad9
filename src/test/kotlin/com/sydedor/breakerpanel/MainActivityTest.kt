package com.sydedor.breakerpanel

import android.widget.ExpandableListView
import android.widget.TextView

import com.sydedor.breakerpanel.database.DatabaseAdapter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun listsEachPanelUnderItsGroupHeader() {
        val db = DatabaseAdapter(RuntimeEnvironment.getApplication())
        db.open()
        db.createPanel()
        db.updatePanel(1, "Main", "House", "Basement")
        db.createPanel()
        db.updatePanel(2, "Sub", "Garage", "")
        db.close()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ExpandableListView>(R.id.lvExp)
        list.expandGroup(0)
        list.expandGroup(1)
        list.layout(0, 0, 480, 800)

        val rows = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Garage", "Sub", "House", "Main"), rows)
    }
}
