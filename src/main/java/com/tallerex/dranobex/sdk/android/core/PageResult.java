/*
 * Plain holder for one page of items, with its page number, page size and total count.
 */
package com.tallerex.dranobex.sdk.android.core;

import java.util.ArrayList;

public final class PageResult {
    public ArrayList items;
    public int pageNumber;
    public int pageSize;
    public int totalCount;
}
