package com.sydedor.breakerpanel

import android.content.Intent
import android.widget.ExpandableListView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, its host here: launches MainActivity as the launcher does and
 * prints its screen. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println(activity.title)
        val list = activity.findViewById<ExpandableListView>(R.id.lvExp).expandableListAdapter
        for (group in 0 until list.groupCount) {
            println(list.getGroup(group))
            for (child in 0 until list.getChildrenCount(group)) println("    " + list.getChild(group, child))
        }
    }
}
