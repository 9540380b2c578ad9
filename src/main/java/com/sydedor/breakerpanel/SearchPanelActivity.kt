/*
 * Opens a search box already expanded, and on submit stores the query in the default shared
 * preferences under BREAKER_QUERY before starting ViewSearchPanelActivity. Both a submit and
 * closing the search view finish this activity, so back navigation skips it.
 */
package com.sydedor.breakerpanel

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu

import androidx.appcompat.widget.SearchView

import com.sydedor.breakerpanel.util.BaseActivity

/**
 * search for breaker choice item in Panel Activity
 */
class SearchPanelActivity : BaseActivity() {

    private var mSearchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_search)
        activateToolbarWithHomeEnabled()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        // Assigned when the menu is inflated; every later !! here depends on that order.
        mSearchView = menu.findItem(R.id.search_view).actionView as SearchView
        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        mSearchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Not iconified means the field is open for typing as soon as the screen shows.
        mSearchView!!.isIconified = false
        mSearchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The query travels through preferences, not the intent, so the started screen has
                // to read it from there.
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .edit()
                    .putString("BREAKER_QUERY", query)
                    .apply()
                mSearchView!!.clearFocus()
                val intent = Intent(
                    this@SearchPanelActivity,
                    ViewSearchPanelActivity::class.java
                )
                startActivity(intent)
                finish()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Returning true while ignoring the text makes edits have no effect until submit.
                return true
            }
        })
        mSearchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                finish()
                return false
            }
        })
        return true
    }
}
