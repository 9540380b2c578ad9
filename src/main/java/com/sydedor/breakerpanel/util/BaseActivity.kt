package com.sydedor.breakerpanel.util

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.sydedor.breakerpanel.R

/**
 * Base of the app's screens: the layout's Toolbar serves as the action bar.
 */
open class BaseActivity : AppCompatActivity() {

    fun activateToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }

    // Home shows as Up, which goes to the parent activity named in the manifest.
    fun activateToolbarWithHomeEnabled() {
        activateToolbar()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
