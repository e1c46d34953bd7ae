/*
 * Creates the transaction database with its two tables: sms, keyed by the app's transaction id,
 * and google, keyed by the server's transaction id. The data sources share no connection; each
 * opens the database for one operation and closes it again.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored payment transactions: SMS ones waiting for their status, and Google purchases that
 * the server has not yet confirmed. Each use opens the database and closes it again.
 */
public class TransactionHelper extends SQLiteOpenHelper {
	static final String TABLE_SMS = "sms";
	static final String TABLE_GOOGLE = "google";

	public TransactionHelper(Context context) {
		// Version 1 of the file "zalosdk_transaction.db". onCreate runs only when the file does
		// not exist yet.
		super(context, "zalosdk_transaction.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// status and amount default to 0, matching a new TransactionSMS before its status is
		// known.
		db.execSQL("CREATE TABLE sms (appTranxID TEXT PRIMARY KEY, zacTranxID TEXT, src TEXT, statusUrl TEXT, "
				+ "expiredTime INTEGER, status INTEGER DEFAULT 0, amount INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE google (zacTranxID TEXT PRIMARY KEY, receipt TEXT, sig TEXT, developerPayload TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The Google purchases charged but not yet confirmed by the server.
	 */
	public int getUncompletedTransactionNumber() {
		try {
			// Counts every row of the google table; the long count is cast to int.
			return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_GOOGLE);
		} finally {
			// Closes the database even if the count throws.
			close();
		}
	}
}
