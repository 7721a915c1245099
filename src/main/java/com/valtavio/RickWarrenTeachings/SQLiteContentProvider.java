/*
 * Declares an abstract content provider base that holds a per-thread Boolean flag, which is null
 * on each thread until set.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
