/*
 * Wraps one writable SQLite database holding the panels and breakers tables and turns their rows
 * into flat string lists for callers. open() must run before any other method, because every query
 * goes through the database field it sets and the non-null assertions throw while that field is
 * still null. Panels are keyed by panel_number, and breaker rows point to their panel through
 * p_id. Each fetch or search method walks its cursor once and appends every column of a row in
 * order. A caller reads the result in fixed-size strides: seven strings per breaker, four per
 * panel, eight per searchAll hit.
 */
package com.sydedor.breakerpanel.database

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

class DatabaseAdapter(private val context: Context) {

    /**
     * Null until open() runs, and still set after close().
     */
    private var database: SQLiteDatabase? =null
    private var dbHelper: DatabaseOpenHelper? = null

    /**
     * Creating the helper is cheap; the schema is built by DatabaseOpenHelper only when
     * writableDatabase first opens the file.
     */
    @Throws(SQLException::class)
    fun open() {
        dbHelper = DatabaseOpenHelper(context)
        database = dbHelper!!.writableDatabase
    }

    fun close() {
        // Closing the helper also closes the database it handed out, so no query can run after
        // this call.
        dbHelper!!.close()
    }

    fun recordCount(tableName: String, panelId: Int): Int {
        // The table name is formatted into the SQL text, while the panel id goes in as a bound
        // argument.
        val sql = String.format("SELECT * FROM %s where p_id=?", tableName)
        val cursor = database!!.rawQuery(sql, arrayOf(panelId.toString()))
        // The count comes from the cursor's full result set rather than from COUNT(*).
        val count = cursor.count
        cursor.close()
        return count
    }

    /**
     * A new record in the breakers table
     */
    fun createRecord(tableName: String, p_id: Int) {
        // Adds a blank breaker row for the panel: number and amperage 0, size 1, and empty
        // descriptions. The caller fills the row in later through updateRecord.
        val initialValues = ContentValues()

        initialValues.put("p_id", p_id)
        initialValues.put("breaker_number", 0)
        initialValues.put("breaker_amp", 0)
        initialValues.put("breaker_size", 1)
        initialValues.put("breaker_description", "")
        initialValues.put("tandem_description", "")
        // The return value of insert, which is the new row id or -1, is discarded.
        database!!.insert(tableName, null, initialValues)
    }

    fun deletePanel(panelNumber: Int) {
        // Only the panel row is removed; its breakers stay until deleteBreakers is called with the
        // same number.
        database!!.delete(
            "panels",
            "panel_number = ?", arrayOf(panelNumber.toString())
        )
    }

    fun deleteBreakers(panelNumber: Int) {
        database!!.delete(
            "breakers",
            "p_id = ?", arrayOf(panelNumber.toString())
        )
    }

    /**
     * Matching on both p_id and _id limits the delete to that one breaker, and only if it belongs
     * to the given panel.
     */
    fun deleteRecord(tableName: String, p_id: Int, _id: Int) {
        database!!.delete(
            tableName,
            "p_id = ? AND _id = ?", arrayOf(p_id.toString(), _id.toString())
        )
    }

    fun createPanel() {
        val initialValues = ContentValues()

        // panel_number is not supplied, so SQLite assigns it as the integer primary key. The text
        // values are placeholders for the user to edit.
        initialValues.put("panel_name", "Change Me")
        initialValues.put("group_name", "--->Click Here<---")
        initialValues.put("description", "None")
        database!!.insert("panels", null, initialValues)
    }

    fun updateRecord(
        tableName: String, rowId: Int, p_id: Int, breakerNumber: Int, breakerAmp: Int, breakerSize: Int,
        breakerDescription: String, tandemDescription: String
    ): Boolean {
        val args = ContentValues()

        args.put("p_id", p_id)
        args.put("breaker_number", breakerNumber)
        args.put("breaker_amp", breakerAmp)
        args.put("breaker_size", breakerSize)
        args.put("breaker_description", breakerDescription)
        args.put("tandem_description", tandemDescription)
        // The same p_id is used in the SET values and in the WHERE clause, so this call cannot
        // move a breaker to another panel. The result is true when at least one row changed.
        return database!!.update(tableName, args, "p_id = ? AND _id = ?", arrayOf(p_id.toString(), rowId.toString())) > 0
    }

    fun updatePanel(panel_id: Int, panelName: String, groupName: String, description: String) {
        val args = ContentValues()
        // This writes back the same number the WHERE clause matches, so the key stays unchanged.
        args.put("panel_number", panel_id)
        args.put("panel_name", panelName)
        args.put("group_name", groupName)
        args.put("description", description)
        database!!.update(
            "panels", args,
            "panel_number = ?", arrayOf(panel_id.toString())
        )
    }

    /**
     * Renames a group for every panel that carries the old name, so the whole group moves at once.
     */
    fun updateGroupName(newName: String, oldName: String) {
        val args = ContentValues()
        args.put("group_name", newName)
        database!!.update(
            "panels", args,
            "group_name = ?", arrayOf(oldName)
        )
    }

    /**
     * The first projection entry holds three comma-separated names, and SQLite expands them into
     * three columns. Each row therefore yields seven strings. For two breakers the list has 14
     * entries, and the second breaker's description is at index 7*1+5 = 12.
     */
    fun fetchAllRecords(tableName: String, panelId: Int): ArrayList<String> {
        val cursor = database!!
            .query(
                tableName,
                arrayOf(
                    "_id, p_id, breaker_number",
                    "breaker_amp",
                    "breaker_size",
                    "breaker_description",
                    "tandem_description"
                ),
                "p_id = ?", arrayOf<String>(panelId.toString()), null, null, "_id"
            )

        val tempList = ArrayList<String>()

        // On an empty result, moveToFirst fails, but the count is 0, so the loop never reads a
        // row.
        cursor.moveToFirst()
        val recordCount = cursor.getCount()
        for (i in 0 until recordCount) {
            tempList.add(cursor.getString(0))
            tempList.add(cursor.getString(1))
            tempList.add(cursor.getString(2))
            tempList.add(cursor.getString(3))
            tempList.add(cursor.getString(4))
            tempList.add(cursor.getString(5))
            tempList.add(cursor.getString(6))
            cursor.moveToNext()
        }
        cursor.close()
        return tempList
    }

    fun fetchGroups(): ArrayList<String> {
        // Grouping by group_name returns one row per group. The other three columns come from one
        // of that group's panels.
        val cursor = database!!
            .query(
                "panels",
                arrayOf("panel_number", "panel_name", "group_name", "description"),
                null, null, "group_name", null, null
            )
        val tempList = ArrayList<String>()

        cursor.moveToFirst()
        val recordCount = cursor.getCount()
        for (i in 0 until recordCount) {
            tempList.add(cursor.getString(0))
            tempList.add(cursor.getString(1))
            tempList.add(cursor.getString(2))
            tempList.add(cursor.getString(3))
            cursor.moveToNext()
        }
        cursor.close()
        return tempList
    }

    fun fetchAllPanels(): ArrayList<String> {
        // Rows are sorted by group and then by name, and each panel adds four strings: number,
        // name, group and description.
        val cursor = database!!
            .query(
                "panels",
                arrayOf("panel_number", "panel_name", "group_name", "description"),
                null, null, null, null, "group_name, panel_name"
            )
        val tempList = ArrayList<String>()

        cursor.moveToFirst()
        val recordCount = cursor.getCount()
        for (i in 0 until recordCount) {
            tempList.add(cursor.getString(0))
            tempList.add(cursor.getString(1))
            tempList.add(cursor.getString(2))
            tempList.add(cursor.getString(3))
            cursor.moveToNext()
        }
        cursor.close()
        return tempList
    }

    fun fetchRecord(tableName: String, p_id: Int, rowId: Int): String? {
        // This is a DISTINCT query on the panel and row id, but only column 0, the _id, is read
        // and returned. use closes the cursor afterwards.
        return database!!
            .query(
                true,
                tableName,
                arrayOf(
                    "_id, p_id, breaker_number",
                    "breaker_amp",
                    "breaker_size",
                    "breaker_description",
                    "tandem_description"
                ),
                "p_id = ? AND _id = ?", arrayOf(p_id.toString(), rowId.toString()), null, null, null, null
            )?.use {
                it.moveToFirst()
                it.getString(0)
            }
    }

    fun fetchPanel(panel: String, group: String): ArrayList<String> {
        // Panel names need not be unique within a group, so several panels can match. Each match
        // adds four strings.
        val cursor = database!!
            .query(
                "panels", arrayOf("panel_number", "panel_name", "group_name", "description"),
                "panel_name = ? AND group_name = ?", arrayOf<String>(panel, group),
                null, null, null
            )
        val tempList = ArrayList<String>()

        cursor.moveToFirst()
        val recordCount = cursor.getCount()
        for (i in 0 until recordCount) {
            tempList.add(cursor.getString(0))
            tempList.add(cursor.getString(1))
            tempList.add(cursor.getString(2))
            tempList.add(cursor.getString(3))
            cursor.moveToNext()
        }
        cursor.close()
        return tempList
    }


    /**
     *  Searches the breakers of one panel whose breaker or tandem description
     *  contains the given text, ordered by breaker number.
     *
     * @return the seven breaker columns of every match, flattened into one list
     */
    fun searchPanel(tableName: String, p_id: Int, description: String): ArrayList<String> {
        // The search text is wrapped in % on both sides, so it may appear anywhere in either
        // description. Any % or _ in the text also acts as a wildcard.
        val cursor = database!!.query(
            tableName,
            arrayOf(
                "_id, p_id, breaker_number",
                "breaker_amp",
                "breaker_size",
                "breaker_description",
                "tandem_description"
            ),
            "p_id = ? AND (breaker_description LIKE ? " +
                    "OR tandem_description LIKE ?)",
            arrayOf<String>(p_id.toString(), "%$description%", "%$description%"), null, null, "breaker_number"
        )

        val tempList = ArrayList<String>()

        cursor.moveToFirst()
        val recordCount = cursor.getCount()
        for (i in 0 until recordCount) {

            tempList.add(cursor.getString(0))
            tempList.add(cursor.getString(1))
            tempList.add(cursor.getString(2))
            tempList.add(cursor.getString(3))
            tempList.add(cursor.getString(4))
            tempList.add(cursor.getString(5))
            tempList.add(cursor.getString(6))
            cursor.moveToNext()
        }
        cursor.close()
        return tempList
    }

    /**
     * Basic search query Returning the search result for Panel details AND  breaker details
     */
    fun searchAll(tableName: String, description: String): ArrayList<String> {

        // Each hit yields eight strings: the five breaker fields, then panel number, name and
        // group. The inner join drops breakers whose p_id matches no panel. The search spans every
        // panel, so a text such as pump matches Sump Pump in any of them.
        val sql =
            "SELECT breakers.breaker_number, breakers.breaker_amp, breakers.breaker_size, breakers.breaker_description, breakers.tandem_description, " +
                    "panels.panel_number, panels.panel_name, panels.group_name " +
                    "FROM $tableName " +
                    "INNER JOIN panels on panels.panel_number = p_id\n" +      // INNER JOIN on panel_id = p_id (panel number)
                    "WHERE breakers.breaker_description like ? " +   //search breaker description
                    "OR breakers.tandem_description like ?" //search sub-breaker description

        // Both placeholders receive the same pattern, one for each description column.
        val cursor = database!!.rawQuery(sql, arrayOf("%$description%", "%$description%"))

        val tempList = ArrayList<String>()

        cursor.moveToFirst()
        val recordCount = cursor.getCount()
        for (i in 0 until recordCount) {

            tempList.add(cursor.getString(0))
            tempList.add(cursor.getString(1))
            tempList.add(cursor.getString(2))
            tempList.add(cursor.getString(3))
            tempList.add(cursor.getString(4))
            tempList.add(cursor.getString(5))
            tempList.add(cursor.getString(6))
            tempList.add(cursor.getString(7))
            cursor.moveToNext()
        }
        cursor.close()
        return tempList
    }
}
