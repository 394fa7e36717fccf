/*
 * Abstract ContentProvider base whose only member is a private per-thread Boolean flag.
 */
package com.ixlevan.usanewyork;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}//SQLiteContentProvider
