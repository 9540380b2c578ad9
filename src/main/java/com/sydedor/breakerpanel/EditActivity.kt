/*
 * Loads one breaker's stored values into edit fields, checks the user's changes and writes them
 * back through DatabaseAdapter. onCreate reads the "idNumber" extra and then calls editBreaker,
 * which binds the views, fills them from the current panel's records and installs the cancel and
 * update handlers. Before saving, the update handler requires four non-blank fields, a size of 0
 * to 4, and a number and amp that parse as integers. After a save attempt, whether it succeeded or
 * not, it returns to PanelActivity. The database is opened and closed separately for the initial
 * read and for each save attempt.
 */
package com.sydedor.breakerpanel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.sydedor.breakerpanel.database.DatabaseAdapter

class EditActivity : Activity(), View.OnClickListener {
    private lateinit var editBreakerNumber:EditText
    private lateinit var editBreakerAmp:EditText
    private lateinit var editBreakerDescription:EditText
    private lateinit var editBreakerSize:EditText
    private lateinit var editBreakerDescriptionTandem:EditText
    private lateinit var idNumber:String
    private var makeBreakerNumber = 0
    private var success = false
    private var makeBreakerAmp = 0
    private lateinit var makeBreakerDescription:String
    private lateinit var makeBreakerDescriptionTandem:String
    private var makeBreakerSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_edit)

        // The !! throws if the activity is started without an "idNumber" string extra. The value
        // is compared as text against record ids and later converted with toInt for the update.
        idNumber = intent.getStringExtra("idNumber")!!

        editBreaker()
    }

    override fun onClick(v: View) {

    }

    private fun editBreaker() {
        editBreakerNumber = findViewById(R.id.editBreakerNumber)
        editBreakerAmp = findViewById(R.id.editBreakerAmp)
        editBreakerDescription = findViewById(R.id.editBreakerDescription)
        editBreakerSize = findViewById(R.id.editBreakerSize)
        editBreakerDescriptionTandem = findViewById(R.id.editBreakerDescriptionTandem)
        val btnCancel = findViewById<View>(R.id.btnCancel)
        btnCancel.setOnClickListener(this)

        val btnUpdate = findViewById<View>(R.id.btnUpdate)
        btnUpdate.setOnClickListener(this)

        val db = DatabaseAdapter(applicationContext)
        db.open()

        val breakerData = db.fetchAllRecords(
            PanelActivity.breakersTable, PanelActivity.panelId )

        // Records come back flattened, 7 values per breaker row
        if (breakerData.size > 0) {
            // lim is the number of whole rows: 21 values give 3 rows, and row i starts at index
            // i*7. Index i*7 holds the id and offsets 2 to 6 hold number, amp, size, description
            // and tandem description; offset 1 is not read.
            val lim = breakerData.size/7

            for (i in 0 until lim) {
                // Every row is scanned, so if several rows share the id, the fields end up showing
                // the last one.
                if (breakerData.get(i*7) == idNumber) {
                    editBreakerNumber.setText(breakerData.get(2 + i*7))
                    editBreakerAmp.setText(breakerData.get(3 + i*7))
                    editBreakerSize.setText(breakerData.get(4 + i*7))
                    editBreakerDescription.setText(breakerData.get(5 + i*7))
                    editBreakerDescriptionTandem.setText(breakerData.get(6 + i*7 ))
                }
            }
        }
        db.close()
        btnCancel.setOnClickListener {
            finish()
        }

        btnUpdate.setOnClickListener(View.OnClickListener {
            //Check All Fields Are Populated
            if (editBreakerNumber.text.toString().trim { it <= ' '} == ""
                || editBreakerAmp.text.toString().trim { it <= ' '} == ""
                || editBreakerDescription.text.toString().trim { it <= ' '} == ""
                || editBreakerSize.text.toString().trim { it <= ' '} == ""
            ) {
                Toast.makeText(
                    this@EditActivity,
                    getString(R.string.all_Fields_Required),
                    Toast.LENGTH_LONG
                )
                    .show()
                return@OnClickListener
            } else if (! (editBreakerSize.text.toString().toIntOrNull() in 0..4)) {
                Toast.makeText( this@EditActivity,
                    getString(R.string.breaker_Size), Toast.LENGTH_LONG)
                    .show()
                return@OnClickListener
            } else if (editBreakerNumber.text.toString().toIntOrNull() == null || editBreakerAmp.text.toString().toIntOrNull() == null) {
                Toast.makeText( this@EditActivity,
                    getString(R.string.breaker_Update_Fail), Toast.LENGTH_LONG)
                    .show()
                return@OnClickListener
            } else {
                // toInt cannot throw at this point, because the branches above already rejected
                // any text that is not an integer.
                makeBreakerNumber = editBreakerNumber.text.toString().toInt()
                makeBreakerAmp = editBreakerAmp.text.toString().toInt()
                makeBreakerDescription = editBreakerDescription.text.toString()
                makeBreakerSize = editBreakerSize.getText().toString().toInt()
                makeBreakerDescriptionTandem = editBreakerDescriptionTandem.getText().toString()
                val db = DatabaseAdapter(getApplicationContext())
                db.open()
                // The row is matched by idNumber converted to Int together with panelId. The
                // returned flag only chooses which toast is shown.
                success = db.updateRecord( PanelActivity.breakersTable,
                        idNumber.toInt(),
                        PanelActivity.panelId,
                        makeBreakerNumber,
                        makeBreakerAmp,
                        makeBreakerSize,
                        makeBreakerDescription,
                        makeBreakerDescriptionTandem
                    )

                if (success) {
                    Toast.makeText(
                        this@EditActivity,
                        getString(R.string.breaker_Updated),
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else {
                    Toast.makeText(
                        this@EditActivity,
                        getString(R.string.breaker_Update_Fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
                db.close()
                PanelActivity.breakerArray.clear()
                val i =
                    Intent(
                        this@EditActivity,
                        PanelActivity::class.java
                    ).setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing PanelActivity instance has the
                // activities above it finished and comes to the front. finish() also closes this
                // screen, and this happens after both success and failure.
                startActivity(i)
                finish()
            }

        })


    }

}
