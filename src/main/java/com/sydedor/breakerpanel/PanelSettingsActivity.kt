/*
 * Lets the user edit the current panel's name, group, breaker count and description, prefilled
 * from PanelActivity's static fields unless they still hold placeholder text. Save validates the
 * input, writes name, group and description through DatabaseAdapter, then adds or deletes breaker
 * rows until the panel's row count equals the entered total. It then returns to PanelActivity and
 * copies the trimmed values back into those static fields, which the two screens share as state.
 */
package com.sydedor.breakerpanel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.sydedor.breakerpanel.database.DatabaseAdapter
import com.sydedor.breakerpanel.util.BaseActivity

/**
 * Panel Settings Allows for changes to panel name, group name, total number of breakers, and description.
 */
class PanelSettingsActivity() : BaseActivity(), View.OnClickListener {

    /**
     * Bound in settingsForPanel, which onCreate calls right after setContentView; reading any of
     * these four before then throws UninitializedPropertyAccessException.
     */
    private lateinit var groupName:EditText
    private lateinit var panelName:EditText
    private lateinit var totalNumber:EditText
    private lateinit var description:EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_panelsettings)
        activateToolbarWithHomeEnabled()
        settingsForPanel()
    }

    override fun onClick(v: View) {
    }


    private fun settingsForPanel() {
        totalNumber = findViewById(R.id.totalNumber)

        panelName = findViewById(R.id.panelName)
        groupName = findViewById(R.id.groupName)
        description = findViewById(R.id.description)
        val btnCancel: View = findViewById(R.id.btnCancel)
        btnCancel.setOnClickListener(this)
        val btnSave: View = findViewById(R.id.btnSave)
        btnSave.setOnClickListener(this)
        // The placeholder marks a group that has not been named yet, so the field stays empty
        // instead of showing it.
        if (PanelActivity.groupName != "--->Click Here<---") {
            groupName.setText(PanelActivity.groupName)
        }
        // Count and description are prefilled only alongside a real panel name, so a new panel
        // starts with all three blank.
        if (PanelActivity.panelName != "Change Me") {
            panelName.setText(PanelActivity.panelName)
            totalNumber.setText(PanelActivity.numBreakers.toString())
            description.setText(PanelActivity.description)
        }
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Checks stop at the first failure, in order: count (a whole number that fits an Int),
                // panel name, group name.
                // Trimming drops spaces and control characters.
                if (totalNumber.getText().toString().toIntOrNull() == null) {
                    Toast.makeText(
                        this@PanelSettingsActivity,
                        getString(R.string.all_Fields_Required),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (panelName.getText().toString().trim({ it <= ' ' }).isEmpty()) {
                    Toast.makeText(
                        this@PanelSettingsActivity,
                        getString(R.string.all_Fields_Required),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (groupName.getText().toString().trim({ it <= ' ' }).isEmpty()) {
                    Toast.makeText(
                        this@PanelSettingsActivity,
                        getString(R.string.all_Fields_Required),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (panelName.getText().toString().trim({ it <= ' ' })
                        .equals("New Panel", ignoreCase = true)
                ) {
                    // A filled-in name is still refused when it equals the default name in any
                    // letter case, e.g. "new panel", with its own message.
                    Toast.makeText(
                        this@PanelSettingsActivity,
                        getString(R.string.different_Name),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Stored before any database work, because the resize below reads the new
                    // total from this field.
                    PanelActivity.numBreakers = totalNumber.getText().toString().toInt()
                    val adapter = DatabaseAdapter(applicationContext)
                    adapter.open()
                    // The count is not passed here; the steps below bring the panel's breaker rows
                    // to it instead.
                    adapter.updatePanel(
                        PanelActivity.panelId,
                        panelName.getText().toString().trim({ it <= ' ' }),
                        groupName.getText().toString().trim({ it <= ' ' }),
                        description.getText().toString().trim({ it <= ' ' })
                    )
                    val cursorCount =
                        adapter.recordCount(PanelActivity.breakersTable, PanelActivity.panelId)
                    if (cursorCount > 0) {
                        // Remove surplus breakers or add missing ones to match the new total
                        if (PanelActivity.numBreakers <= cursorCount) {
                            // Deletes this panel's rows past the new total by their own row ids;
                            // e.g. 20 down to 12 deletes its 13th to 20th rows.
                            val records = adapter.fetchAllRecords(PanelActivity.breakersTable, PanelActivity.panelId)
                            // records holds seven values per row with the row id first, so row i's
                            // id sits at 7 * i; e.g. i = 12 reads index 84. Equal counts give an
                            // empty range and delete nothing.
                            for (i in PanelActivity.numBreakers until cursorCount) {
                                adapter.deleteRecord(
                                    PanelActivity.breakersTable,
                                    PanelActivity.panelId,
                                    records[7 * i].toInt()
                                )
                            }
                        } else {
                            // Creates only the shortfall: 12 rows raised to 20 runs i from 13 to
                            // 20, adding 8 rows.
                            for (i in cursorCount + 1..PanelActivity.numBreakers) {
                                adapter.createRecord(
                                    PanelActivity.breakersTable,
                                    PanelActivity.panelId
                                )
                            }
                        }
                    } else {
                        // A panel with no rows yet gets the full count; a total of 0 gives an
                        // empty range and creates none.
                        for (i in 1..PanelActivity.numBreakers) {
                            adapter.createRecord(PanelActivity.breakersTable, PanelActivity.panelId)
                        }
                    }
                    adapter.close()
                    PanelActivity.breakerArray.clear()
                    // CLEAR_TOP removes the activities stacked above an existing PanelActivity in
                    // the task instead of adding a second copy on top.
                    val intent =
                        Intent(
                            this@PanelSettingsActivity,
                            PanelActivity::class.java
                        ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                    // Runs only after a Save that passed the checks above and was written.
                    PanelActivity.panelName = panelName.getText().toString().trim({ it <= ' ' })
                    PanelActivity.groupName = groupName.getText().toString().trim({ it <= ' ' })
                    PanelActivity.description = description.getText().toString().trim({ it <= ' ' })
                }
            }
        })
    }
}
