/*
 * Drives the search screens under Robolectric: searching every panel from the main screen,
 * searching inside one opened panel, matching text as typed, and how legible the toolbar text is.
 * Each test builds panels with the Screens helpers, picks the search menu item, and uses next to
 * take the search activity that this started. The private search helper then submits a query on
 * that activity's SearchView. It returns the text of every card in the result activity's list, so
 * the assertions compare whole card strings in display order.
 */
package com.sydedor.breakerpanel

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.sydedor.breakerpanel.Screens.find
import com.sydedor.breakerpanel.Screens.idle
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
class SearchTest {

    /** Types the query into the screen's SearchView, submits it and returns the cards shown. */
    private fun <T : Activity> search(search: Activity, results: Class<T>, query: String): List<String> {
        // Lets queued main-thread work finish first, since the search item is looked up in the
        // toolbar's menu on the next line.
        idle()
        val toolbar = search.findViewById<Toolbar>(R.id.toolbar)
        (toolbar.menu.findItem(R.id.search_view).actionView as SearchView).setQuery(query, true)
        // Submitting with true starts the results screen, and next hands back that started
        // activity as the results class.
        val shown = next(search, results)
        val list = shown.findViewById<ListView>(R.id.card_listView)
        // A ListView creates its child views only during layout, so without a size here childCount
        // stays 0; 2000 pixels tall leaves room for every card these tests make.
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun searchAllShowsACardPerMatchingBreakerOfEveryPanel() {
        panel("Main", "House", "", "1,20,1,Kitchen", "2,30,0,Lights,Fan")
        panel("Shop", "Garage", "", "1,15,1,Fan heater")
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menu_search)

        // Matching ignores case: "fan" finds Lights,Fan on Main and Fan heater on Shop but not
        // Kitchen. A breaker of size 0 shows its two texts as A and B lines, others one
        // Description line.
        assertEquals(listOf(
            "Panel Group: House\nPanel Name: Main\nBreaker number: 2\nAMPS: 30\nSize: 0\nA: Lights\nB: Fan",
            "Panel Group: Garage\nPanel Name: Shop\nBreaker number: 1\nAMPS: 15\nSize: 1\nDescription: Fan heater"
        ), search(next(main, SearchAllActivity::class.java), ViewSearchAllActivity::class.java, "fan"))
    }

    @Test
    fun searchInAPanelShowsOnlyThatPanelsBreakers() {
        panel("Main", "House", "", "1,20,1,Kitchen", "2,30,0,Lights,Fan")
        panel("Shop", "Garage", "", "1,15,1,Fan heater")
        // As the expected card shows, row 3 here opens the Main panel, so Shop's Fan heater must
        // not appear.
        val panel = openPanel(3)
        shadowOf(panel).clickMenuItem(R.id.menu_search)
        val search = next(panel, SearchPanelActivity::class.java)

        // Cards from one panel's search leave out the group and panel name lines.
        assertEquals(listOf("Breaker number: 2\nAMPS: 30\nSize: 0\nA: Lights\nB: Fan"),
            search(search, ViewSearchPanelActivity::class.java, "Fan"))
    }

    @Test
    fun searchTakesTheTextAsTypedAndShowsNoCardWithoutAMatch() {
        panel("Main", "House", "", "1,20,1,Kid's room")
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menu_search)
        // The apostrophe passes through unchanged, and the lower-case query still matches Kid's
        // room.
        assertEquals(1, search(next(main, SearchAllActivity::class.java), ViewSearchAllActivity::class.java, "kid's").size)

        // The search screen is opened again from the same main screen for a second query.
        shadowOf(main).clickMenuItem(R.id.menu_search)
        assertEquals(emptyList<String>(), search(next(main, SearchAllActivity::class.java), ViewSearchAllActivity::class.java, "pump"))
    }

    @Test
    fun toolbarTitleAndSearchTextAreReadableOnTheBar() {
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menu_search)
        val search = next(main, SearchAllActivity::class.java)
        idle()
        val mainBar = main.findViewById<Toolbar>(R.id.toolbar)
        val searchBar = search.findViewById<Toolbar>(R.id.toolbar)
        // The first TextView found in the main toolbar is taken as its title.
        val title = find(mainBar, TextView::class.java)!!
        // The SearchView's text field, found by its AppCompat id.
        val field = searchBar.findViewById<TextView>(androidx.appcompat.R.id.search_src_text)
        for ((text, bar) in listOf(title to mainBar, field to searchBar)) {
            // Contrast ratio as in WCAG: each colour's relative luminance plus 0.05, lighter over
            // darker, must reach 4.5; white on black gives 1.05 / 0.05 = 21. The cast requires
            // each toolbar background to be a plain ColorDrawable.
            val light = listOf(text.currentTextColor, (bar.background as ColorDrawable).color).map { Color.luminance(it) + 0.05 }.sorted()
            assertTrue("contrast ${light[1] / light[0]}", light[1] / light[0] >= 4.5)
        }
    }
}
