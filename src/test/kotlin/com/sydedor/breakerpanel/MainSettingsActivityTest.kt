/*
 * Robolectric tests of the settings screen reached from MainActivity's menu. Choices update the
 * preview button at once, but only Save writes them to SharedPreferences. The panel screen then
 * draws its breaker buttons from what was stored.
 */
package com.sydedor.breakerpanel

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TableLayout
import android.widget.TableRow

import com.sydedor.breakerpanel.Screens.app
import com.sydedor.breakerpanel.Screens.main
import com.sydedor.breakerpanel.Screens.next
import com.sydedor.breakerpanel.Screens.openPanel
import com.sydedor.breakerpanel.Screens.panel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainSettingsActivityTest {

    private fun settings(): MainSettingsActivity {
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        return next(main, MainSettingsActivity::class.java)
    }

    @Test
    fun savedSettingsDriveThePreviewAndTheBreakerBox() {
        panel("Main", "House", "", "1,20,1,Kitchen GFI")
        val settings = settings()
        val preview = settings.findViewById<Button>(R.id.btnSettingsPreview)
        // 225 is the preview height before any size is chosen.
        assertEquals(225, preview.minHeight)
        // With GFI checked the preview turns red.
        settings.findViewById<CheckBox>(R.id.checkBoxGFI).performClick()
        settings.findViewById<RadioButton>(R.id.rbXLargeButton).performClick()
        settings.findViewById<RadioButton>(R.id.rbXSmallText).performClick()
        val red = settings.getColor(R.color.md_red_500)
        assertEquals(red, (preview.background as ColorDrawable).color)
        // Extra-large buttons give height 325 and extra-small text gives size 7.
        assertEquals(listOf(325, 7f), listOf(preview.minHeight, preview.textSize))
        settings.findViewById<Button>(R.id.btnSave).performClick()
        next(settings, MainActivity::class.java)

        // Breaker 1, Kitchen GFI, is the first left-hand button and takes the same height, text
        // size and red.
        val button = (openPanel(1).findViewById<TableLayout>(R.id.tableLeft).getChildAt(0) as TableRow).getChildAt(0) as Button
        assertEquals(listOf<Any>(325, 7f, red), listOf(button.minHeight, button.textSize, (button.background as ColorDrawable).color))
        // Reopened settings show the saved choices.
        val again = settings()
        assertTrue(again.findViewById<CheckBox>(R.id.checkBoxGFI).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.rbXLargeButton).isChecked)
    }

    @Test
    fun cancelStoresNothing() {
        val settings = settings()
        settings.findViewById<RadioButton>(R.id.rbSmallButton).performClick()
        settings.findViewById<Button>(R.id.btnCancel).performClick()

        assertTrue(settings.isFinishing)
        // Cancel leaves the preferences file without a single key.
        assertEquals(emptyMap<String, Any>(), app().getSharedPreferences("com.sydedor.breakerpanel", Context.MODE_PRIVATE).all)
    }
}
