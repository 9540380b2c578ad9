/*
 * Shows the user's breaker panels in an expandable list, grouped by group name, and acts as the
 * hub for editing, backup, restore and sharing. The list is built from DatabaseAdapter queries
 * that return flat string lists with four entries per row; the entry at offset 1 is the panel name
 * and the entry at offset 2 is the group. Tapping a panel copies its fields into PanelActivity's
 * companion properties and opens the next screen. Most changes to data end by finishing this
 * activity and starting it again with its own intent, so the list is rebuilt from the database.
 * Dropbox state comes from a token kept in shared preferences, and a BillingProcessor created in
 * onCreate and released in onDestroy handles a donation purchase.
 */
package com.sydedor.breakerpanel

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.sydedor.breakerpanel.PanelActivity.Companion.description
import com.sydedor.breakerpanel.PanelActivity.Companion.groupName
import com.sydedor.breakerpanel.PanelActivity.Companion.panelId
import com.sydedor.breakerpanel.PanelActivity.Companion.panelName
import com.sydedor.breakerpanel.adapters.ExpandableListAdapter
import com.sydedor.breakerpanel.database.DatabaseAdapter
import com.sydedor.breakerpanel.tasks.DownloadFileTask
import com.sydedor.breakerpanel.tasks.UploadFileTask
import com.sydedor.breakerpanel.util.BaseActivity
import com.sydedor.breakerpanel.util.DropboxClientFactory
import com.dropbox.core.android.Auth
import com.dropbox.core.v2.files.FileMetadata
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class MainActivity : BaseActivity(), BillingProcessor.IBillingHandler, View.OnClickListener {

    /**
     * Dropbox OAuth token. It is read from preferences in onCreate and refreshed by getAccessToken
     * on resume; both Dropbox actions return silently while it is null.
     */
    private var accessToken: String? = null
    /**
     * Sets the title of the Dropbox menu item and gates both Dropbox actions; onResume resets it
     * from whether a token is stored.
     */
    private var isDropboxLoggedIn: Boolean = false
    /**
     * Nullable only because it is built in onCreate; every later use dereferences it with !!, so
     * it must not be used before onCreate runs.
     */
    private var bp: BillingProcessor? = null

    /**
     * Maps each group name to the panel names in that group; the adapter and both click handlers
     * index it through listDataHeader.
     */
    private lateinit var listDataChild: HashMap<String, List<String>>
    private lateinit var expListView: ExpandableListView
    private lateinit var btnAddPanel: FloatingActionButton

    /**
     * Group names in display order; a group position from the list view is an index into this
     * list.
     */
    private lateinit var listDataHeader: MutableList<String>
    private lateinit var listAdapter: ExpandableListAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_main)

        // Runtime permission requests only exist from API 23; the request is asynchronous, so the
        // rest of onCreate continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ActivityCompat.requestPermissions(this, permissions, 1)
            }
        }

        activateToolbar()

        // breakerArray lives in the companion object and outlives this activity, so it is emptied
        // each time the main screen is created.
        breakerArray.clear()

        // Must follow setContentView, because loadPanels looks up views from the inflated layout.
        loadPanels()

        // Sets the flag and invalidates the menu, so the Dropbox item is titled correctly from the
        // first time it is shown.
        if (!tokenExists()) loggedInDropbox(false)
        else  loggedInDropbox(true)

        // May be null here; onResume calls getAccessToken, which overwrites it once a new token is
        // available.
        accessToken = retrieveAccessToken()

        // This activity is passed as the IBillingHandler, so purchase results and errors come back
        // through the overrides below.
        bp = BillingProcessor(this, getString(R.string.base64_key), this)

        bp!!.initialize()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.menu_backup -> {
                // Neutral chooses a plain file copy on external storage; negative chooses an
                // upload through Dropbox.
                val builder = AlertDialog.Builder(this@MainActivity)
                        .setTitle("Backup Breaker Panel")
                        .setMessage("Backup your Breakers? This will overwrite any previously backed up breakers")
                        .setNeutralButton("Local") { _, _ -> backupDatabase() }
                        .setNegativeButton("Dropbox") { _, _ -> backupDropbox() }
                builder.show()
                return true
            }

            R.id.menu_dropbox -> {
                // The flag is flipped at once in both branches; onResume later recomputes it from
                // the stored token, which settles the state after the OAuth flow returns.
                if (isDropboxLoggedIn) {
                    isDropboxLoggedIn = false
                    // Storing null removes the key, so tokenExists becomes false and later Dropbox
                    // actions are refused.
                    getSharedPreferences("com.sydedor.breakerpanel", Context.MODE_PRIVATE).edit().putString("dropbox-token", null).apply()

                } else {
                    // Starts the external Dropbox sign-in; the token is collected in onResume
                    // through Auth.getOAuth2Token when the user comes back.
                    Auth.startOAuth2Authentication(applicationContext, getString(R.string.APP_KEY))
                    isDropboxLoggedIn = true
                }
                return true
            }

            R.id.menu_iap -> {
                iap()
                return true
            }

            R.id.menu_restore -> {
                val builder = AlertDialog.Builder(this@MainActivity)
                        .setTitle("Restore Breaker Panel")
                        .setMessage("Restore your Breakers? This will overwrite your current breaker panel!")
                        .setNeutralButton("Local") { _, _ -> restoreDatabase() }
                        .setNegativeButton("Dropbox") { _, _ -> restoreDropbox() }
                builder.show()
                return true
            }

            R.id.menu_search -> {
                startActivity(Intent(this, SearchAllActivity::class.java))
                return true
            }

            R.id.menu_settings -> {
                startActivity(Intent(this, MainSettingsActivity::class.java))
                return true
            }

            R.id.menu_sharepanel -> {
                sharePanel()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs after each invalidateOptionsMenu call from loggedInDropbox, so the item title always
     * follows the current flag.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (isDropboxLoggedIn) {
            val item = menu.findItem(R.id.menu_dropbox)
            item.title = "Disconnect from Dropbox"
        } else {
            val item = menu.findItem(R.id.menu_dropbox)
            item.title = "Connect to Dropbox"
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /*** IAB  */
    private fun iap() {
        // The purchase result comes back through onActivityResult, which hands it to bp before
        // onProductPurchased or onBillingError is called.
        bp!!.purchase(this@MainActivity, SKU_DONATION)
    }

    private fun loadPanels() {

        // A view keeps one click listener, so this one is replaced by the lambda set at the end of
        // this method.
        btnAddPanel = findViewById(R.id.btnAddPanel)
        btnAddPanel.setOnClickListener(this)

        expListView = findViewById(R.id.lvExp)

        // Must run before the adapter is built, because it creates the header list and the child
        // map passed to it.
        prepareListData()
        listAdapter = ExpandableListAdapter(this@MainActivity, listDataHeader, listDataChild)

        expListView.let {
            it.setAdapter(listAdapter)

            // Finds the tapped panel by panel name plus group name; fetchPanel returns id, name,
            // group and description in that order, or an empty list.
            it.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->


                val db = DatabaseAdapter(applicationContext)
                db.open()

                // The !! holds because prepareListData adds a map entry for every header it adds.
                val groupsArrayList: ArrayList<String>  = db.fetchPanel(listDataChild[listDataHeader[groupPosition]]!![childPosition], listDataHeader[groupPosition])

                // These companion properties of PanelActivity carry the selected panel to the next
                // screen.
                if (groupsArrayList.isNotEmpty()) {
                    panelId = groupsArrayList[0].toInt()
                    panelName = groupsArrayList[1]
                    groupName = groupsArrayList[2]
                    description = groupsArrayList[3]
                }

                db.close()

                // An empty lookup sends the user to PanelSettingsActivity instead of the panel; in
                // both cases this screen is finished.
                if (groupsArrayList.isEmpty()) {
                    startActivity(Intent(this, PanelSettingsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()

                } else {
                    startActivity(Intent(this, PanelActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()

                }
                // Returning false means the click is not reported as consumed.
                false
            }

            it.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
                override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {

                    // The id is treated as a packed position, which tells whether a group header
                    // or a panel row was long-pressed.
                    when (ExpandableListView.getPackedPositionType(id)) {
                        ExpandableListView.PACKED_POSITION_TYPE_CHILD -> {
                            // The child text is the panel name, and the group text comes from the
                            // header list; together they form the lookup key that fetchPanel
                            // needs.
                            val childText = listAdapter.getChild(ExpandableListView.getPackedPositionGroup(id), ExpandableListView.getPackedPositionChild(id)) as String
                            val groupText = listDataHeader[ExpandableListView.getPackedPositionGroup(id)]
                            val builder = AlertDialog.Builder(this@MainActivity)
                                    .setTitle("Delete Panel")
                                    .setMessage("This will delete the panel: $childText")
                                    .setPositiveButton("Ok") { _, _ ->

                                        val db = DatabaseAdapter(applicationContext)
                                        db.open()

                                        val groupsArrayList: ArrayList<String>  = db.fetchPanel(childText, groupText)

                                        if (groupsArrayList.isNotEmpty()) {
                                            panelId = groupsArrayList[0].toInt()
                                            panelName = groupsArrayList[1]
                                            groupName = groupsArrayList[2]

                                            // The panel row is removed first and then its
                                            // breakers, both keyed by the id just fetched.
                                            db.deletePanel(panelId)
                                            db.deleteBreakers(panelId)
                                        }
                                        db.close()

                                        Toast.makeText(this@MainActivity, String.format(getString(R.string.panel_Deleted), childText), Toast.LENGTH_LONG).show()

                                        // Restarting with the same intent rebuilds the list
                                        // without the deleted panel.
                                        this@MainActivity.finish()
                                        this@MainActivity.startActivity(intent)

                                        // These companion properties are shared, and groupName is
                                        // also the filter in fillGroups, so they are cleared to
                                        // keep the deleted panel's names out of them.
                                        panelName = ""
                                        groupName = ""
                                    }
                                    .setNegativeButton("Cancel") { _, _ -> }
                            builder.show()
                            return true
                        }
                        ExpandableListView.PACKED_POSITION_TYPE_GROUP -> {
                            val groupText = listDataHeader[ExpandableListView.getPackedPositionGroup(id)]
                            val builder = AlertDialog.Builder(this@MainActivity)
                            builder.setTitle("Change Group Name?")
                            builder.setMessage("This will change the group name for all panels in the current group: $groupText")

                            // Text Input
                            val input = EditText(this@MainActivity)
                            builder.setView(input)
                            // Every panel in the old group is moved to the typed name; the input
                            // is passed on without any check, so an empty box gives an empty group
                            // name.
                            builder.setPositiveButton("Change Name") { _, _ ->
                                        // rename the current group
                                        val db = DatabaseAdapter(applicationContext)
                                        db.open()
                                        db.updateGroupName(input.text.toString(), groupText)
                                        db.close()

                                        Toast.makeText(this@MainActivity, String.format(getString(R.string.change_Group_Name), groupText, input.text.toString()), Toast.LENGTH_SHORT).show()
                                        this@MainActivity.finish()
                                        this@MainActivity.startActivity(intent)
                                    }
                                    .setNegativeButton("Cancel") { _, _ -> }
                            builder.show()
                            return true
                        }
                        else -> {}
                    }
                    // Any other position type is left to the default long-press handling.
                    return false
                }
            })
        }

        btnAddPanel.setOnClickListener {

            val db = DatabaseAdapter(applicationContext)
            db.open()
            // Inserts a new panel with whatever defaults createPanel applies; the restart below
            // makes it show up in the list.
            db.createPanel()
            db.close()

            // Finish and restart is the refresh mechanism used throughout this screen.
            this@MainActivity.finish()
            this@MainActivity.startActivity(intent)

            Toast.makeText(this@MainActivity, getString(R.string.new_Panel), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the names of every panel whose group equals the companion property groupName, which
     * prepareListData sets just before each call.
     */
    private fun fillGroups(): List<String> {
        val list = ArrayList<String>()

        val db = DatabaseAdapter(applicationContext)
        db.open()

        val records: ArrayList<String>  = db.fetchAllPanels()

        if (records.size > 0) {
            // Records come four per panel, with the name at 4i+1 and the group at 4i+2. Example:
            // [1, Main, House, x, 2, Sub, Garage, y] with groupName Garage gives [Sub]. Integer
            // division drops any incomplete trailing record.
            for (i in 0 until records.size / 4) {
                if (records[4 * i + 2] == groupName) {
                    list.add(records[4 * i + 1])
                }
            }
        }
        db.close()
        return list
    }

    /*
         * Preparing the list data
         */
    private fun prepareListData() {
        // Both structures are replaced rather than cleared, so the adapter only ever sees lists
        // built in this pass.
        listDataHeader = ArrayList()
        listDataChild = HashMap()

        val db = DatabaseAdapter(applicationContext)
        db.open()

        // Group rows also come four entries per row, with the group name at offset 2. A repeated
        // group name would add a second header but would overwrite the same map key.
        val records: ArrayList<String>  = db.fetchGroups()

        if (records.size > 0) {
            for (i in 0 until records.size / 4) {
                // Must be assigned before fillGroups, which reads it as its filter; after the loop
                // it still holds the last group.
                groupName = records[4 * i + 2]
                listDataHeader.add(records[4 * i + 2])

                // listDataHeader[i] is the entry just added, because each pass adds exactly one
                // header.
                listDataChild[listDataHeader[i]] = fillGroups()
            }
        }
        db.close()
    }

    /**
     * Auth.getOAuth2Token only has a value right after a Dropbox sign-in, so this runs on every
     * resume to catch the return from the browser.
     */
    private fun getAccessToken() {
        val accessToken = Auth.getOAuth2Token()
        // A null result leaves any stored token in place, so an ordinary resume does not log the
        // user out.
        if (accessToken != null) {
            getSharedPreferences("com.sydedor.breakerpanel", Context.MODE_PRIVATE).edit().putString("dropbox-token", accessToken).apply()
            this.accessToken = accessToken
        }
    }

    private fun tokenExists(): Boolean {
        // True when any non-null token is stored; the token itself is not checked against Dropbox.
        return getSharedPreferences("com.sydedor.breakerpanel", Context.MODE_PRIVATE).getString("dropbox-token", null) != null
    }

    private fun retrieveAccessToken(): String? {
        return getSharedPreferences("com.sydedor.breakerpanel", Context.MODE_PRIVATE).getString("dropbox-token", null)
    }

    private fun loggedInDropbox(isLoggedin: Boolean) {
        // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which retitles
        // the Dropbox item.
        isDropboxLoggedIn = isLoggedin
        invalidateOptionsMenu()
    }

    /*** Share Panel  */
    private fun sharePanel() {

        //Copy Database to a backup location
        try {
            // Copies the live database to BreakerPanel/dbbreakerpanel.db on external storage, the
            // same file a local backup writes, and then attaches that copy.
            val sd = Environment.getExternalStorageDirectory()
            val data = Environment.getDataDirectory()

            // If external storage is not writable, the copy is skipped without a message and any
            // older file already in the folder is shared.
            if (sd.canWrite()) {
                // java.io.File collapses the doubled separators, so this resolves under the data
                // directory to the app's databases folder.
                val currentDB = File(data, "//data//com.sydedor.breakerpanel//databases//dbbreakerpanel.db")
                val backupDB = File(sd, "BreakerPanel/dbbreakerpanel.db")
                if (currentDB.exists()) {
                    val src = FileInputStream(currentDB).channel
                    val dst = FileOutputStream(backupDB).channel
                    // Copies src.size() bytes starting at position 0. FileOutputStream creates no
                    // directories, so a missing BreakerPanel folder throws, and the catch below
                    // shows it.
                    dst.transferFrom(src, 0, src.size())
                    src.close()
                    dst.close()
                    // The activity is finished once the copy is made, but the share chooser below
                    // is still started.
                    this@MainActivity.finish()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this@MainActivity, "Bad $e", Toast.LENGTH_LONG).show()
        }

        val shareIt = Intent(Intent.ACTION_SEND)

        // attachment
        shareIt.type = "vnd.android.cursor.dir/email"
        shareIt.putExtra(Intent.EXTRA_SUBJECT, "Sharing Breaker Panel")
        shareIt.putExtra(Intent.EXTRA_TEXT, "Attached is my shared breaker panel.  Save this file to your phone.  The location should be your phone's main storage in a folder called 'BreakerPanel.'  The file name should not be changed.  Once you saved the file, open Breaker Panel app and click on 'Restore' then 'Local'")

        // Set the sending file name and type, using external stored data
        val filename = "dbbreakerpanel.db"
        val folderName = "BreakerPanel"
        val root = Environment.getExternalStorageDirectory()
        // The same path the copy above wrote to, built again from the external storage root.
        val sdfile = File(root, "$folderName/$filename")

        // If the file to send does not exist or cannot be read, show an error and return
        if (!sdfile.exists() || !sdfile.canRead()) {
            Toast.makeText(this@MainActivity, "Attachment Error", Toast.LENGTH_SHORT).show()
            return
        }

        // Allow us to use a file in an email
        val builder = StrictMode.VmPolicy.Builder()
        // setVmPolicy replaces the VM policy for the whole process, not just for this intent.
        StrictMode.setVmPolicy(builder.build())

        // Add the attachment to the intent
        shareIt.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://$sdfile"))

        // Get the email clients to allow for share
        startActivity(Intent.createChooser(shareIt, "Share Panel..."))
    }


    /*** Restore database  */
    private fun restoreDatabase() {

        // Runs in the opposite direction to backupDatabase, overwriting the live database file
        // with the copy on external storage; a restart then reloads the list from it.
        try {
            val sd = Environment.getExternalStorageDirectory()
            val data = Environment.getDataDirectory()

            // When storage is not writable, nothing happens and no message is shown.
            if (sd.canWrite()) {
                val backupDB = File(sd, "BreakerPanel/dbbreakerpanel.db")
                val currentDB = File(data, "//data//com.sydedor.breakerpanel//databases//dbbreakerpanel.db")

                if (backupDB.exists()) {
                    val src = FileInputStream(backupDB).channel
                    val dst = FileOutputStream(currentDB).channel
                    dst.transferFrom(src, 0, src.size())
                    src.close()
                    dst.close()
                    Toast.makeText(this@MainActivity, getString(R.string.restore_Success), Toast.LENGTH_LONG).show()
                    finish()
                    startActivity(intent)
                } else {
                    Toast.makeText(this@MainActivity, "Breaker Panel does not exist in local folder", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this@MainActivity, "Bad $e", Toast.LENGTH_LONG).show()
        }

    }

    /*** Restore Dropbox  */
    private fun restoreDropbox() {
        // The flag can be true before sign-in finishes, so the null check on the token below is
        // still needed.
        if (isDropboxLoggedIn == false) {
            Toast.makeText(this@MainActivity, getString(R.string.link_Dropbox), Toast.LENGTH_LONG).show()
            return
        } else {
            // Returns with no message when the token is null.
            if (accessToken == null) return

            // The bar is shown for the transfer; on success the restart replaces the whole screen.
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            // The download is written straight onto the live database file; File normalizes the
            // doubled separators.
            val dbLocation = "//data//data//com.sydedor.breakerpanel//databases//dbbreakerpanel.db"
            val file = File(dbLocation)

            val mDbxClient = DropboxClientFactory.getClient(accessToken!!)
            val receiver = object : DownloadFileTask.Callback {
                override fun onDownloadComplete(result: File) {
                    Toast.makeText(this@MainActivity, getString(R.string.restore_Success), Toast.LENGTH_SHORT).show()
                    this@MainActivity.finish()
                    this@MainActivity.startActivity(intent)
                }

                override fun onError(e: Exception) {
                    Toast.makeText(this@MainActivity, "An error has occurred", Toast.LENGTH_SHORT).show()
                }
            }

            // Starts the download; the result comes back through receiver, whose success path
            // restarts the screen so the restored data is listed.
            DownloadFileTask(applicationContext, mDbxClient, file, receiver).execute()
        }
    }

    /*** Backup Database  */
    private fun backupDatabase() {

        // Copies the live database file to BreakerPanel/dbbreakerpanel.db, replacing any earlier
        // local backup; nothing happens when storage is not writable.
        try {
            val sd = Environment.getExternalStorageDirectory()
            val data = Environment.getDataDirectory()

            if (sd.canWrite()) {
                val currentDB = File(data, "//data//com.sydedor.breakerpanel//databases//dbbreakerpanel.db")
                val backupDB = File(sd, "BreakerPanel/dbbreakerpanel.db")
                // A missing database file, for example before any panel exists, gives a failure
                // toast instead of an empty backup.
                if (currentDB.exists()) {
                    val src = FileInputStream(currentDB).channel
                    val dst = FileOutputStream(backupDB).channel
                    dst.transferFrom(src, 0, src.size())
                    src.close()
                    dst.close()
                    Toast.makeText(this@MainActivity, getString(R.string.backup_Success), Toast.LENGTH_LONG).show()
                    finish()
                    this@MainActivity.startActivity(intent)
                } else {
                    Toast.makeText(this@MainActivity, "Breaker Panel did not back up", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this@MainActivity, "Bad $e", Toast.LENGTH_LONG).show()
        }

    }

    /*** Backup Dropbox  */
    private fun backupDropbox() {
        if (isDropboxLoggedIn == false) {
            Toast.makeText(this@MainActivity, getString(R.string.link_Dropbox), Toast.LENGTH_LONG).show()
        } else {
            // Same gate as restoreDropbox: a flag without a stored token returns with no message.
            if (accessToken == null) return

            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            val dbLocation = "//data//data//com.sydedor.breakerpanel//databases//dbbreakerpanel.db"
            val file = File(dbLocation)

            val mDbxClient = DropboxClientFactory.getClient(accessToken!!)
            val callback = object : UploadFileTask.Callback {

                override fun onUploadComplete(result: FileMetadata) {
                    Toast.makeText(this@MainActivity, getString(R.string.backup_Success), Toast.LENGTH_SHORT).show()
                    this@MainActivity.finish()
                    this@MainActivity.startActivity(intent)
                }

                override fun onError(e: Exception?) {
                    Toast.makeText(this@MainActivity, "An error has occurred", Toast.LENGTH_SHORT).show()
                }
            }
            // Uploads the live database file; success restarts the screen and errors only show a
            // toast.
            UploadFileTask(mDbxClient, file, callback).execute()
        }
    }

    override fun onResume() {
        super.onResume()
        // The order matters: getAccessToken must store a fresh token before tokenExists checks for
        // it, or a new sign-in would show as disconnected.
        getAccessToken()
        loggedInDropbox(tokenExists())
    }

    override fun onDestroy() {
        // The billing processor is released before the activity is torn down.
        bp?.release() // IAB
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing processor sees every result first; only results it does not handle go on to
        // the default handling.
        if (!bp!!.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        Toast.makeText(this@MainActivity, getString(R.string.donation_Thanks), Toast.LENGTH_SHORT).show()
        // Consuming the purchase lets the same donation be bought again; the literal matches
        // SKU_DONATION, and productId is not checked.
        bp!!.consumePurchase("donate_1")
    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingInitialized() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Toast.makeText(this@MainActivity, getString(R.string.donation_Error), Toast.LENGTH_SHORT).show()
    }


    override fun onClick(v: View) {
    }

    companion object {

        /**
         * Product id passed to purchase; it must match the literal consumed in onProductPurchased.
         */
        const val SKU_DONATION = "donate_1"

        const val DATABASE = "dbbreakerpanel.db"

        const val PACKAGE_NAME = "com.sydedor.breakerpanel"

        /**
         * Shared mutable list that outlives any single activity instance; onCreate here empties
         * it.
         */
        var breakerArray = ArrayList<String>()
    }
}
