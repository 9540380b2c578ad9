/*
 * Robolectric tests of the panel screen and its settings. A panel's breakers fill two tables, odd
 * numbers on the left and even on the right, with one button for each breaker that is not covered
 * by a multi-pole neighbour. The settings screen checks its fields, then grows or shrinks the
 * panel's breaker rows to the chosen total. Stored state is checked through Screens.panels and
 * Screens.breakers.
 */
package com.sydedor.breakerpanel

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow

import com.sydedor.breakerpanel.Screens.app
import com.sydedor.breakerpanel.Screens.breakers
import com.sydedor.breakerpanel.Screens.next
import com.sydedor.breakerpanel.Screens.openPanel
import com.sydedor.breakerpanel.Screens.panel
import com.sydedor.breakerpanel.Screens.panels
import com.sydedor.breakerpanel.Screens.press

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PanelActivityTest {

    /**
     * The first child of each table row is its breaker button.
     */
    private fun buttons(panel: PanelActivity, table: Int): List<Button> {
        val layout = panel.findViewById<TableLayout>(table)
        return (0 until layout.childCount).map { (layout.getChildAt(it) as TableRow).getChildAt(0) as Button }
    }

    @Test
    fun breakerBoxLaysOutBreakersByPolesInTwoColumns() {
        // Small buttons give 175 per pole and Large text gives 16, while checked turns GFI and
        // GFCI descriptions red.
        app().getSharedPreferences("com.sydedor.breakerpanel", Context.MODE_PRIVATE).edit()
            .putBoolean("checked", true).putString("buttonSize", "Small").putString("textSize", "Large").apply()
        // A size of n poles covers n slots on its side, two numbers apart. Breaker 2 with size 2
        // takes 2/4, 5 with size 3 takes 5/7/9, and 10 with size 4 is labelled 10/12/14/16 though
        // 12 to 16 are not seeded. Size 0 is a tandem shown as 3A and 3B, and rows 4, 7 and 9 get
        // no button.
        val id = panel("Main", "House", "Basement",
            "1,20,1,Kitchen GFCI", "2,30,2,Dryer", "3,15,0,Lights,Fan", "4,20,1,Covered", "5,20,3,Pump", "6,20,1,Garage GFI",
            "7,0,1,Covered", "8,20,1,Shed", "9,0,1,Covered", "10,20,4,Heat", "11,20,1,Bath")
        val panel = openPanel(1)

        val left = buttons(panel, R.id.tableLeft)
        val right = buttons(panel, R.id.tableRight)
        assertEquals(listOf("Breaker 1: Amps 20\nKitchen GFCI", "3A:          Lights\n3B:             Fan",
            "Breaker 5/7/9 : Amps 20\nPump", "Breaker 11: Amps 20\nBath"), left.map { it.text.toString() })
        assertEquals(listOf("Breaker 2/4 : Amps 30\nDryer", "Breaker 6: Amps 20\nGarage GFI", "Breaker 8: Amps 20\nShed",
            "Breaker 10/12/14/16 : Amps 20\nHeat"), right.map { it.text.toString() })
        // Heights are 175 times the poles: 525 for three, 350 for two, 700 for four, while the
        // tandem takes one slot.
        assertEquals(listOf(175, 175, 525, 175), left.map { it.minHeight })
        assertEquals(listOf(350, 175, 175, 700), right.map { it.minHeight })
        assertEquals(16f, left[0].textSize)
        val red = panel.getColor(R.color.md_red_500)
        // Only GFCI and GFI descriptions are red: Kitchen GFCI on the left and Garage GFI second
        // on the right.
        assertEquals(listOf(red, null, null, null), left.map { (it.background as? ColorDrawable)?.color })
        assertEquals(red, (right[1].background as ColorDrawable).color)
        // the slots a multi-pole breaker covers are stored empty
        assertEquals(listOf("4", id.toString(), "0", "0", "1", "", ""), breakers(id).subList(21, 28))
    }

    @Test
    fun newPanelSettingsRefuseBadFieldsThenCreateTheBreakers() {
        // The placeholder panel has no breakers, so opening it starts its settings.
        panel("Change Me", "--->Click Here<---", "None")
        val settings = next(openPanel(1), PanelSettingsActivity::class.java)
        val save = settings.findViewById<Button>(R.id.btnSave)
        settings.findViewById<EditText>(R.id.totalNumber).setText("4")
        settings.findViewById<EditText>(R.id.groupName).setText("House")
        // There is no panel name yet, so the save is refused.
        save.performClick()
        assertEquals(settings.getString(R.string.all_Fields_Required), ShadowToast.getTextOfLatestToast())

        // This name is refused with different_Name, and neither the panel nor its breakers change.
        settings.findViewById<EditText>(R.id.panelName).setText(" new panel ")
        save.performClick()
        assertEquals(settings.getString(R.string.different_Name), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1", "Change Me", "--->Click Here<---", "None"), panels())
        assertEquals(0, breakers(1).size)

        settings.findViewById<EditText>(R.id.panelName).setText("Main")
        // A total too long for an Int counts as a missing field.
        settings.findViewById<EditText>(R.id.totalNumber).setText("99999999999")
        save.performClick()
        assertEquals(settings.getString(R.string.all_Fields_Required), ShadowToast.getTextOfLatestToast())
        assertEquals(0, breakers(1).size)

        settings.findViewById<EditText>(R.id.totalNumber).setText("4")
        save.performClick()
        assertEquals(listOf("1", "Main", "House", ""), panels())
        // Saving with 4 creates four rows of seven strings, each new breaker with number 0, amps
        // 0, size 1 and empty texts.
        assertEquals(listOf("0", "0", "1", "", ""), breakers(1).subList(2, 7))
        assertEquals(4 * 7, breakers(1).size)
    }

    @Test
    fun panelSettingsSaveThePanelAndMatchTheBreakerCount() {
        // Other is seeded first so its three rows come before Main's; the list rows are Garage 0,
        // Other 1, House 2 and Main 3.
        panel("Other", "Garage", "", "1,20,1,A", "2,20,1,B", "3,20,1,C")
        val id = panel("Main", "House", "Old", "1,20,1,A", "2,20,1,B", "3,20,1,C", "4,20,1,D")
        val panel = openPanel(3)
        shadowOf(panel).clickMenuItem(R.id.menu_settings)
        val settings = next(panel, PanelSettingsActivity::class.java)
        // The total starts at the panel's current breaker count.
        assertEquals("4", settings.findViewById<EditText>(R.id.totalNumber).text.toString())
        settings.findViewById<EditText>(R.id.totalNumber).setText("2")
        settings.findViewById<EditText>(R.id.description).setText("Basement")
        settings.findViewById<Button>(R.id.btnSave).performClick()

        assertEquals(listOf(id.toString(), "Main", "House", "Basement"), panels().subList(4, 8))
        // Shrinking to 2 keeps the breakers numbered 1 and 2, at index 2 of each row, and leaves
        // Other's three rows alone.
        assertEquals(listOf("1", "2"), breakers(id).chunked(7).map { it[2] })
        assertEquals(3 * 7, breakers(1).size)
        val reopened = next(settings, PanelActivity::class.java)
        assertEquals(2, buttons(reopened, R.id.tableLeft).size + buttons(reopened, R.id.tableRight).size)

        shadowOf(reopened).clickMenuItem(R.id.menu_settings)
        val more = next(reopened, PanelSettingsActivity::class.java)
        more.findViewById<EditText>(R.id.totalNumber).setText("5")
        more.findViewById<Button>(R.id.btnSave).performClick()
        // Growing to 5 appends three rows with number 0.
        assertEquals(listOf("1", "2", "0", "0", "0"), breakers(id).chunked(7).map { it[2] })
    }

    @Test
    fun menuDeleteRemovesThePanelAndItsBreakersEvenAfterARefusedSettingsSave() {
        val id = panel("Main", "House", "", "1,20,1,A")
        val panel = openPanel(1)
        shadowOf(panel).clickMenuItem(R.id.menu_settings)
        val settings = next(panel, PanelSettingsActivity::class.java)
        // The refused save and the Cancel leave the panel in place for the menu delete.
        settings.findViewById<EditText>(R.id.panelName).setText("")
        settings.findViewById<Button>(R.id.btnSave).performClick()
        settings.findViewById<Button>(R.id.btnCancel).performClick()
        shadowOf(panel).clickMenuItem(R.id.menu_delete)
        press(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)

        assertEquals(String.format(panel.getString(R.string.panel_Deleted), "Main"), ShadowToast.getTextOfLatestToast())
        // Main was the only panel, so none remain.
        assertEquals(emptyList<String>(), panels())
        assertEquals(emptyList<String>(), breakers(id))
        // Deleting then starts MainActivity.
        next(panel, MainActivity::class.java)
    }

    @Test
    fun backKeyReturnsToTheList() {
        panel("Main", "House", "", "1,20,1,A")
        val panel = openPanel(1)
        // Back finishes the panel and starts MainActivity.
        panel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

        assertTrue(panel.isFinishing)
        next(panel, MainActivity::class.java)
    }
}
