/*
 * Maps rows of a call-log cursor into CallLogDataObject instances, and DesiredColumns lists the
 * columns a query should project so that getDataObject(Cursor) can find each one by name. The
 * position overload moves the cursor to the row first and then hands it to the single-row
 * overload. That overload reads every column and derives the hosted-collab flag.
 */
package com.lanvino.common.controller.commlog.db;

import android.database.Cursor;

import com.lanvino.common.controller.commlog.CallLogDataObject;

public class LocalCallLogConversion {

	public static String[] DesiredColumns = { 
		"_id", 

		"number",
		"commlog_contact_id",
		"name", 
		"account", 
		"number_type", 
		
		"dtime", 
		"action",
		"callstat",

		"transfer",
		"duration",
		
		"recording_file",
		"forwarded_to",
		"account_domain", 
		"account_username", 
		"remote_host",
		"user",
		"remote_name"
	};

	public static CallLogDataObject getDataObject(Cursor cur, final int position) {

		CallLogDataObject cldo = null;

		// Returns null without reading anything when the cursor is closed or moveToPosition fails,
		// for example for a position past the last row.
		if ( !(cur.isClosed()) && cur.moveToPosition(position) ) {
			
			cldo = getDataObject( cur );

		}

		return cldo;
	}
	
	public static CallLogDataObject getDataObject(Cursor cur ) {
		// Reads the row the cursor already points at and looks up each column by name, so the
		// query must project all of DesiredColumns.
		CallLogDataObject clo = new CallLogDataObject(
				cur.getInt( cur.getColumnIndex( "_id" ) ), 
				cur.getString( cur.getColumnIndex( "number" ) ), 
				cur.getString( cur.getColumnIndex( "commlog_contact_id" ) ), 
				cur.getString( cur.getColumnIndex( "name" ) ), 
				cur.getString( cur.getColumnIndex( "account" ) ), 
				cur.getString( cur.getColumnIndex( "number_type") ), 
				cur.getLong( cur.getColumnIndex( "dtime" ) ) , 
				cur.getInt( cur.getColumnIndex( "action" ) ), 
				cur.getInt( cur.getColumnIndex( "callstat" ) ),
				cur.getInt( cur.getColumnIndex( "transfer" ) ),
				cur.getInt( cur.getColumnIndex( "duration" ) ),
				cur.getString( cur.getColumnIndex( "recording_file") ), 
				cur.getString( cur.getColumnIndex( "forwarded_to") ),
				cur.getString( cur.getColumnIndex( "account_domain" ) ),
				cur.getString( cur.getColumnIndex( "account_username" ) ),
				cur.getString( cur.getColumnIndex( "remote_host" ) ),
				cur.getString( cur.getColumnIndex( "user" ) ),
                cur.getString( cur.getColumnIndex( "remote_name" ) )
		);
		// The flag is set only when the number column holds exactly the literal "#HostedCollab".
		clo.setHostedCollab( "#HostedCollab".equals( clo.getNumber() ) );
		return clo;
	}

}
