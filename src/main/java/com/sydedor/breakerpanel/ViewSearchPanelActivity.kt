/*
 * Lists the breakers of the current panel that match the last stored search. It reads
 * BREAKER_QUERY from default shared preferences as ViewSearchAllActivity does. It calls
 * searchPanel, restricted to PanelActivity.panelId, instead of searchAll. Each result spans seven
 * entries without panel fields, and each becomes a text Card in the list.
 */
package com.sydedor.breakerpanel

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.ListView

import com.sydedor.breakerpanel.adapters.CardArrayAdapter
import com.sydedor.breakerpanel.database.DatabaseAdapter
import com.sydedor.breakerpanel.util.BaseActivity
import com.sydedor.breakerpanel.util.Card

class ViewSearchPanelActivity : BaseActivity() {
    private lateinit var listView: ListView
    private lateinit var cardArrayAdapter: CardArrayAdapter
    private var searchQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_results)

        activateToolbarWithHomeEnabled()


        val sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(applicationContext)
        searchQuery = sharedPreferences.getString("BREAKER_QUERY", "")

        // The title shows the query as stored.
        setTitle("Results of Search: '" + searchQuery + "'")

        val adapter = DatabaseAdapter(applicationContext)
        adapter.open()

        // Per match: 2 breaker number, 3 amps, 4 size, 5 and 6 A/B or description; entries 0 and 1
        // are not displayed.
        val db_arrayList = adapter.searchPanel(PanelActivity.breakersTable, PanelActivity.panelId, searchQuery!!)

        adapter.close()

        listView = findViewById(R.id.card_listView)
        cardArrayAdapter = CardArrayAdapter(applicationContext, R.layout.list_item_card)


        if (db_arrayList.size > 0) {

            // each result spans 7 consecutive entries
            for (i in 0..db_arrayList.size / 7 - 1) {
                // For example, 14 entries give cards at index 0 and 7; leftovers under seven are
                // dropped.
                val index = i * 7
                var description = ""

                // A size of "0" shows entries 5 and 6 as A and B; any other size shows entry 5
                // alone as the description.
                if (db_arrayList[index + 4] == "0") {
                    description = "Breaker number: " + db_arrayList[index + 2] + "\nAMPS: " + db_arrayList[index + 3] + "\nSize: " + db_arrayList[index + 4] + "\nA: " + db_arrayList[index + 5] + "\nB: " + db_arrayList[index + 6]

                    cardArrayAdapter.add(Card(description))

                } else {
                    description = "Breaker number: " + db_arrayList[index + 2] + "\nAMPS: " + db_arrayList[index + 3] + "\nSize: " + db_arrayList[index + 4] + "\nDescription: " + db_arrayList[index + 5]

                    cardArrayAdapter.add(Card(description))
                }
            }

        }
        // If the search found nothing, the list is bound to an empty adapter.
        listView.adapter = cardArrayAdapter
    }

}
