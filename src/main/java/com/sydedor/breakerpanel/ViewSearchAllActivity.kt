/*
 * Lists the breakers of every panel that match the last stored search. onCreate reads the query
 * from default shared preferences under BREAKER_QUERY and shows it in the title. It then runs
 * DatabaseAdapter.searchAll over the breakers table. Each eight-entry result becomes a text Card
 * in a CardArrayAdapter, which backs the list view.
 */
package com.sydedor.breakerpanel

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.ListView

import com.sydedor.breakerpanel.adapters.CardArrayAdapter
import com.sydedor.breakerpanel.database.DatabaseAdapter
import com.sydedor.breakerpanel.util.BaseActivity
import com.sydedor.breakerpanel.util.Card

class ViewSearchAllActivity : BaseActivity() {
    private lateinit var listView: ListView
    private lateinit var cardArrayAdapter: CardArrayAdapter
    private var searchQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_results)

        activateToolbarWithHomeEnabled()


        val sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(applicationContext)
        // The "" default means an absent key still yields a string, which the !! below relies on.
        searchQuery = sharedPreferences.getString("BREAKER_QUERY", "")

        // The title shows the query as stored.
        setTitle("Results of Search: '" + searchQuery + "'")

        val adapter = DatabaseAdapter(applicationContext)
        adapter.open()

        // Results are flat, eight per match: 0 breaker number, 1 amps, 2 size, 3 and 4 A/B or
        // description, 6 panel name, 7 panel group; entry 5 is never displayed.
        val db_arrayList = adapter.searchAll(PanelActivity.breakersTable, searchQuery!!)

        adapter.close()

        listView = findViewById(R.id.card_listView)
        cardArrayAdapter = CardArrayAdapter(applicationContext, R.layout.list_item_card)


        if (db_arrayList.size > 0) {

            // each result spans 8 consecutive entries
            for (i in 0..db_arrayList.size / 8 - 1) {
                // For example, 16 entries give two cards, built at index 0 and 8; a trailing
                // partial group is skipped.
                val index = i * 8
                var description = ""

                // A size of "0" selects the A/B form, which shows entries 3 and 4; any other size
                // shows entry 3 as the description.
                if (db_arrayList[index + 2] == "0") {
                    description = "Panel Group: " + db_arrayList[index + 7] + "\nPanel Name: " + db_arrayList[index + 6] + "\nBreaker number: " + db_arrayList[index] + "\nAMPS: " + db_arrayList[index + 1] + "\nSize: " + db_arrayList[index + 2] + "\nA: " + db_arrayList[index +
                            3] + "\nB: " + db_arrayList[index + 4]

                    cardArrayAdapter.add(Card(description))
                } else {
                    description = "Panel Group: " + db_arrayList[index + 7] + "\nPanel Name: " + db_arrayList[index + 6] + "\nBreaker number: " + db_arrayList[index] + "\nAMPS: " + db_arrayList[index + 1] + "\nSize: " + db_arrayList[index + 2] + "\nDescription: " + db_arrayList[index + 3]

                    cardArrayAdapter.add(Card(description))
                }
            }
        }
        // With no results the adapter stays empty and the list shows nothing.
        listView.adapter = cardArrayAdapter
    }


}
