package com.sydedor.breakerpanel.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseOpenHelper(context: Context) :
    SQLiteOpenHelper(context, databaseName, null, databaseVersion) {


    /**
     * Runs only when the database file does not yet exist. The table order does not matter because
     * no foreign key is declared.
     */
    override fun onCreate(sqLiteDB: SQLiteDatabase) {
        sqLiteDB.execSQL(breakersTable)
        sqLiteDB.execSQL(panelsTable)
    }

    /**
     * Raising databaseVersion calls this method; since it changes nothing, any new schema must be
     * added here.
     */
    override fun onUpgrade(sqLiteDB: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only one schema version exists, so there is nothing to migrate
    }


    companion object {

        private const val databaseName = "dbbreakerpanel.db"
        private const val databaseVersion = 1

        /*
			_id - the record row id of the breaker (not the breaker number)
			p_id - the panel number the breaker belongs to
		*/
        private const val breakersTable = ("CREATE TABLE breakers ("
                + "_id integer primary key, "
                + "p_id integer not null, "
                + "breaker_number integer not null, "
                + "breaker_amp integer not null, "
                + "breaker_size integer not null, "
                + "breaker_description text not null, "
                + "tandem_description text"
                + ");")


        /**
         * panel_number is the rowid alias, so it is assigned when omitted; breakers.p_id holds
         * this value without an enforced link.
         */
        private const val panelsTable = ("CREATE TABLE panels ("
                + "panel_number integer primary key, "
                + "panel_name text not null, "
                + "group_name text not null, "
                + "description text"
                + ");")
    }
}
