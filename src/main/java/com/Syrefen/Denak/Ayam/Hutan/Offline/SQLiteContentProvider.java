package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.ContentProvider;

/**
 * A ContentProvider based on a Sqlite database back-end.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * True if the current thread has begun a transaction.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
