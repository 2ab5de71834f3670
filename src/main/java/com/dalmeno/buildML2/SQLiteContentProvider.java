/*
 * Abstract content provider base that keeps a per-thread transaction flag.
 */
package com.dalmeno.buildML2;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
