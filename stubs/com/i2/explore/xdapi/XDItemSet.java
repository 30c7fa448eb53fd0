/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class XDItemSet {
    static final int PAGE_SIZE = 2;

    final XDForm form;
    // set for a full detail set: its one row
    final XDObject detailObject;
    List<XDObject> rows = new ArrayList<>();
    int page;

    XDItemSet(XDForm form, XDObject detailObject) {
        this.form = form;
        this.detailObject = detailObject;
    }

    /** Finds the records of the form's class that match every filter set; returns how many. */
    public int executeQuery() {
        rows = new ArrayList<>();
        page = 0;
        if (detailObject != null) {
            rows.add(detailObject);
            return 1;
        }
        Comparator<XDObject> order = null;
        List<XDFormProperty> properties = form.columnProperties();
        for (XDObject object : form.xdClass.conn.objects) {
            boolean match = object.className.equals(form.xdClass.name);
            for (XDFormProperty p : properties)
                if (p.value != null)
                    match &= p.matches(object.columns.get(p.label));
            if (match)
                rows.add(object);
        }
        for (XDFormProperty p : properties) {
            if (p.sortDirection != null && order == null) {
                order = Comparator.comparing(o -> o.columns.getOrDefault(p.label, ""));
                if (p.sortDirection == XDSortDirectionENC.DESCENDING)
                    order = order.reversed();
            }
        }
        if (order != null)
            rows.sort(order);
        return rows.size();
    }

    /** Rows on the current page. */
    public int getNumberOfRows() {
        return Math.max(0, Math.min(PAGE_SIZE, rows.size() - page * PAGE_SIZE));
    }

    /** The row of the current page, or null past its last row. */
    public XDItem getXDItem(int row) {
        if (row < 0 || row >= getNumberOfRows())
            return null;
        return new XDItem(form, rows.get(page * PAGE_SIZE + row));
    }

    /** Moves to the next page and returns its row count, or 0 when no page follows. */
    public int getNextPage() {
        if ((page + 1) * PAGE_SIZE >= rows.size())
            return 0;
        page++;
        return getNumberOfRows();
    }
}
