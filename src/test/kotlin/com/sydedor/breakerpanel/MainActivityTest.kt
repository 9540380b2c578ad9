/*
 * Robolectric tests of the main list of panels. The list shows each group as a header row followed
 * by its panel names, with groups and panels both in alphabetical order. The positions the tests
 * use count header rows and panel rows alike in that flat order. A confirmed long press on a panel
 * deletes it, and on a header renames the group.
 */
package com.sydedor.breakerpanel

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText

import com.sydedor.breakerpanel.database.DatabaseAdapter
import com.sydedor.breakerpanel.Screens.find
import com.sydedor.breakerpanel.Screens.list
import com.sydedor.breakerpanel.Screens.main
import com.sydedor.breakerpanel.Screens.next
import com.sydedor.breakerpanel.Screens.panel
import com.sydedor.breakerpanel.Screens.panels
import com.sydedor.breakerpanel.Screens.press
import com.sydedor.breakerpanel.Screens.rows

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Calls the list's long-click listener directly with the laid-out row at position, as a long
     * press would.
     */
    private fun longPress(activity: MainActivity, position: Int) {
        val list = list(activity)
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position))
    }

    @Test
    fun listsEachPanelUnderItsGroupHeader() {
        panel("Main", "House", "Basement")
        panel("Sub", "Garage", "")
        panel("Attic", "House", "")

        // Garage sorts before House, and Attic before Main inside House.
        assertEquals(listOf("Garage", "Sub", "House", "Attic", "Main"), rows(main()))
    }

    @Test
    fun addPanelButtonAddsAPlaceholderPanelAndReloads() {
        val activity = main()
        // The button stores a placeholder panel, shows a toast, then finishes and starts
        // MainActivity again.
        activity.findViewById<android.view.View>(R.id.btnAddPanel).performClick()

        assertEquals(activity.getString(R.string.new_Panel), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertEquals(listOf("--->Click Here<---", "Change Me"), rows(next(activity, MainActivity::class.java)))
    }

    @Test
    fun tappingAPanelOpensItTitledByGroupAndName() {
        panel("Main", "House", "Basement", "1,20,1,Kitchen")
        val panel = Screens.openPanel(1)

        assertEquals("House - Main", panel.title)
        // A panel that has breakers starts nothing on top of itself.
        assertNull(shadowOf(panel).nextStartedActivity)
    }

    @Test
    fun aPanelWithNoBreakersOpensItsSettingsOnTop() {
        panel("Main", "House", "Basement")
        val panel = Screens.openPanel(1)

        next(panel, PanelSettingsActivity::class.java)
    }

    @Test
    fun aListedPanelGoneFromTheDatabaseOpensSettingsOnTapAndDeletesNoOtherPanel() {
        panel("Shop", "Garage", "")
        val id = panel("Main", "House", "")
        val activity = main()
        val db = DatabaseAdapter(activity)
        db.open()
        // The panel is deleted behind the list's back, so row 3 still shows Main: the rows are
        // Garage 0, Shop 1, House 2 and Main 3.
        db.deletePanel(id)
        db.close()
        val list = list(activity)
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3))
        next(activity, PanelSettingsActivity::class.java)

        longPress(activity, 3)
        press(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        // Deleting the missing panel leaves Shop, id 1, in place; panels gives four strings each:
        // id, name, group and description.
        assertEquals(listOf("1", "Shop", "Garage", ""), panels())
    }

    @Test
    fun longPressOnAPanelDeletesItAndItsBreakers() {
        val id = panel("Main", "House", "", "1,20,1,Kitchen")
        panel("Sub", "House", "")
        val activity = main()
        // Position 1 is Main, under the House header at 0.
        longPress(activity, 1)
        press(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)

        assertEquals(String.format(activity.getString(R.string.panel_Deleted), "Main"), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("2", "Sub", "House", ""), panels())
        // The deleted panel's breakers are gone too.
        assertEquals(emptyList<String>(), Screens.breakers(id))
    }

    @Test
    fun longPressOnAGroupRenamesEveryPanelOfIt() {
        panel("Main", "House", "")
        panel("Sub", "House", "")
        panel("Shop", "Garage", "")
        val activity = main()
        // Position 2 is the House header, after Garage and Shop.
        longPress(activity, 2)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Finds the dialog's text field by walking its view tree.
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("Home")
        press(dialog, DialogInterface.BUTTON_POSITIVE)

        assertEquals(String.format(activity.getString(R.string.change_Group_Name), "House", "Home"), ShadowToast.getTextOfLatestToast())
        // Both House panels moved to Home, which sorts after Garage.
        assertEquals(listOf("Garage", "Shop", "Home", "Main", "Sub"), rows(next(activity, MainActivity::class.java)))
    }
}
