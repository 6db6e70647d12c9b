/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread.
 */
package net.calsazo.idreesabkar;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
