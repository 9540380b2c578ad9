/*
 * Robolectric tests of the breaker screens. Each test seeds a panel through Screens.panel, opens
 * it from the main list, and taps or long-presses its first right-hand button to reach
 * ViewActivity or EditActivity. The stored rows are then read back through Screens.breakers, seven
 * strings per breaker: row id, panel id, number, amps, size, description and tandem.
 */
package com.sydedor.breakerpanel

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.sydedor.breakerpanel.Screens.breakers
import com.sydedor.breakerpanel.Screens.next
import com.sydedor.breakerpanel.Screens.openPanel
import com.sydedor.breakerpanel.Screens.panel
import com.sydedor.breakerpanel.Screens.press

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BreakerTest {

    /**
     * With breakers 1 and 2 seeded this is breaker 2, since the right-hand table holds the
     * even-numbered breakers.
     */
    private fun firstButton(panel: PanelActivity): Button =
        (panel.findViewById<TableLayout>(R.id.tableRight).getChildAt(0) as TableRow).getChildAt(0) as Button

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun edit(panel: PanelActivity): EditActivity {
        firstButton(panel).performLongClick()
        return next(panel, EditActivity::class.java)
    }

    @Test
    fun tappingABreakerShowsIt() {
        panel("Main", "House", "", "1,20,1,Kitchen", "2,30,0,Lights,Fan")
        // Position 1 is the first panel row, under the group header at 0.
        val panel = openPanel(1)
        firstButton(panel).performClick()
        val view = next(panel, ViewActivity::class.java)

        // Description and tandem show on two lines, Lights then Fan.
        assertEquals(listOf("2", "30", "0", "Lights\nFan"), listOf(R.id.textBreakerNumber, R.id.textBreakerAmp,
            R.id.textBreakerSize, R.id.textBreakerDescription).map { text(view, it) })
    }

    @Test
    fun editWritesTheBreakerAndThePanelShowsIt() {
        val id = panel("Main", "House", "", "1,20,1,Kitchen", "2,30,1,Dryer")
        val edit = edit(openPanel(1))
        assertEquals("Dryer", text(edit, R.id.editBreakerDescription))
        edit.findViewById<EditText>(R.id.editBreakerAmp).setText("40")
        edit.findViewById<EditText>(R.id.editBreakerDescription).setText("Range")
        edit.findViewById<Button>(R.id.btnUpdate).performClick()

        assertEquals(edit.getString(R.string.breaker_Updated), ShadowToast.getTextOfLatestToast())
        // The second row, from index 7: row id 2, the panel id, breaker 2, the new 40 amps and
        // Range, with size and the empty tandem unchanged.
        assertEquals(listOf("2", id.toString(), "2", "40", "1", "Range", ""), breakers(id).subList(7, 14))
        assertEquals("Breaker 2: Amps 40\nRange", firstButton(next(edit, PanelActivity::class.java)).text.toString())
    }

    @Test
    fun editRefusesAnEmptyFieldASizeOutsideZeroToFourAndANumberTooLongForAnInt() {
        val id = panel("Main", "House", "", "1,20,1,Kitchen", "2,30,1,Dryer")
        val before = breakers(id)
        val edit = edit(openPanel(1))
        val update = edit.findViewById<Button>(R.id.btnUpdate)
        // Size 5 lies outside 0 to 4 and 99999999999 does not fit an Int; both give the
        // breaker_Size message.
        edit.findViewById<EditText>(R.id.editBreakerSize).setText("5")
        update.performClick()
        assertEquals(edit.getString(R.string.breaker_Size), ShadowToast.getTextOfLatestToast())
        edit.findViewById<EditText>(R.id.editBreakerSize).setText("99999999999")
        update.performClick()
        assertEquals(edit.getString(R.string.breaker_Size), ShadowToast.getTextOfLatestToast())

        edit.findViewById<EditText>(R.id.editBreakerSize).setText("1")
        // An amp value too long for an Int gives breaker_Update_Fail instead.
        edit.findViewById<EditText>(R.id.editBreakerAmp).setText("99999999999")
        update.performClick()
        assertEquals(edit.getString(R.string.breaker_Update_Fail), ShadowToast.getTextOfLatestToast())

        // A single space counts as an empty field.
        edit.findViewById<EditText>(R.id.editBreakerAmp).setText(" ")
        update.performClick()
        assertEquals(edit.getString(R.string.all_Fields_Required), ShadowToast.getTextOfLatestToast())
        // None of the refused saves changed the stored rows.
        assertEquals(before, breakers(id))
    }

    @Test
    fun viewEditOpensTheEditorAndDeleteClearsTheBreaker() {
        val id = panel("Main", "House", "", "1,20,1,Kitchen", "2,30,0,Lights,Fan")
        val panel = openPanel(1)
        firstButton(panel).performClick()
        val view = next(panel, ViewActivity::class.java)
        view.findViewById<Button>(R.id.btnEdit).performClick()
        assertEquals("Fan", text(next(view, EditActivity::class.java), R.id.editBreakerDescriptionTandem))

        view.findViewById<Button>(R.id.btnDelete).performClick()
        // Confirms the delete dialog; press idles the looper so its handler runs before the
        // checks.
        press(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(view.getString(R.string.breaker_Deleted), ShadowToast.getTextOfLatestToast())
        // Delete keeps the row but resets it to amps 0, size 1 and empty description and tandem,
        // while the breaker number stays 2.
        assertEquals(listOf("2", id.toString(), "0", "0", "1", "", ""), breakers(id).subList(7, 14))
    }
}
