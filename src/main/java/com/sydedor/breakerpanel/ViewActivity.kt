/*
 * Shows one breaker of the current panel and lets the user edit it or blank it out. onCreate takes
 * idNumber from the launching intent. viewBreaker then loads every record of PanelActivity.panelId
 * from DatabaseAdapter as a flat string list, fills the four text views from the record whose
 * first entry equals idNumber, and installs the button handlers. Edit passes idNumber on to
 * EditActivity. Delete asks for confirmation, writes fixed values over the record with
 * updateRecord, and returns to PanelActivity.
 */
package com.sydedor.breakerpanel

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.widget.TextView
import android.widget.Toast

import com.sydedor.breakerpanel.database.DatabaseAdapter
import com.sydedor.breakerpanel.util.BaseActivity

class ViewActivity : BaseActivity(), OnClickListener {

    private lateinit var textBreakerNumber: TextView
    private lateinit var textBreakerDescription: TextView
    private lateinit var textBreakerAmp: TextView
    private lateinit var textBreakerSize: TextView

    /**
     * Holds the result of the last updateRecord call from the delete dialog; it is read right
     * after that call to choose which toast to show.
     */
    internal var success: Boolean = false
    /**
     * Breaker id kept as a string; it is matched against entry 0 of each fetched record and parsed
     * to an Int for the delete update, so it must be numeric for that update to run.
     */
    internal lateinit var idNumber: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_view)

        activateToolbarWithHomeEnabled()


        // The extra must be present, because it is read before viewBreaker, which needs it for
        // both the lookup and the button actions.
        idNumber = intent.getStringExtra("idNumber")

        viewBreaker()

    }

    private fun viewBreaker() {

        textBreakerNumber = findViewById(R.id.textBreakerNumber)
        textBreakerAmp = findViewById(R.id.textBreakerAmp)
        textBreakerDescription = findViewById(R.id.textBreakerDescription)
        textBreakerSize = findViewById(R.id.textBreakerSize)

        val btnEdit = findViewById<View>(R.id.btnEdit)
        // These registrations point at the empty onClick below, and the anonymous listeners
        // further down replace them.
        btnEdit.setOnClickListener(this)
        val btnDelete = findViewById<View>(R.id.btnDelete)
        btnDelete.setOnClickListener(this)


        val adapter = DatabaseAdapter(applicationContext)
        adapter.open()
        // Entries come back flat, seven per record: 0 id, 2 breaker number, 3 amps, 4 size, 5 and
        // 6 description text.
        val db_arrayList = adapter.fetchAllRecords(PanelActivity.breakersTable, PanelActivity.panelId)


        if (db_arrayList.size > 0) {
            // each breaker record spans 7 consecutive entries
            for (i in 0..db_arrayList.size / 7 - 1) {
                val index = i * 7

                // If no record matches, the views keep their layout text; if several match, the
                // last one wins.
                if (db_arrayList[index] == idNumber) {
                    textBreakerNumber.text = db_arrayList[index + 2]
                    textBreakerAmp.text = db_arrayList[index + 3]
                    textBreakerSize.text = db_arrayList[index + 4]

                    if (db_arrayList[index] + "4" == "0") {
                        textBreakerDescription.text = db_arrayList[index + 5]
                    } else {
                        // Shows entries 5 and 6 on separate lines.
                        textBreakerDescription.text = String.format("%s\n%s", db_arrayList[index + 5], db_arrayList[index + 6])
                    }
                }
            }
        }
        // The adapter is closed before the listeners are set, so the delete handler opens its own
        // adapter.
        adapter.close()

        btnEdit.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(this@ViewActivity, EditActivity::class.java)
                i.putExtra("idNumber", idNumber)
                startActivity(i)
            }
        })

        btnDelete.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val adb = AlertDialog.Builder(this@ViewActivity)
                adb.setCancelable(true)
                adb.setMessage("Are you sure you want to delete this breaker?")
                adb.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        try {
                            val adapter = DatabaseAdapter(applicationContext)
                            adapter.open()
                            // The breaker is cleared by an update with fixed values, keyed on the
                            // parsed id and the current panel, rather than by a separate delete
                            // call.
                            success = adapter.updateRecord(PanelActivity.breakersTable, Integer.parseInt(idNumber), PanelActivity.panelId,
                                    0, 0, 1, "", "")
                            adapter.close()

                            if (success) {
                                Toast.makeText(this@ViewActivity,
                                        getString(R.string.breaker_Deleted), Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@ViewActivity,
                                        getString(R.string.breaker_Not_Deleted), Toast.LENGTH_LONG).show()
                            }
                            // This shared list is emptied whether or not the update succeeded.
                            PanelActivity.breakerArray.clear()


                            // CLEAR_TOP finishes any activities above an existing PanelActivity in
                            // the back stack, and finish() ends this one, so Back does not return
                            // to the cleared breaker.
                            val i = Intent(this@ViewActivity, PanelActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(i)
                            finish()

                        } catch (e: Exception) {

                            // Any failure, including a non-numeric idNumber in parseInt, is only
                            // printed; no toast is shown and the activity stays open.
                            e.printStackTrace()
                        }

                    }
                })
                // No does nothing beyond the dialog dismissing itself.
                adb.setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {

                    }
                })
                adb.show()
            }
        })


    }


    /**
     * This is needed to satisfy OnClickListener; actual clicks go to the listeners installed in
     * viewBreaker.
     */
    override fun onClick(v: View) {

    }
}
