/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

public class XDFormProperty extends XDProperty {
    // the pointed primary keys of a pointer, null for a plain property
    final XDFormProperty[] pointedKeys;
    String value;
    XDSortDirectionENC sortDirection;

    XDFormProperty(String label, XDFormProperty[] pointedKeys) {
        super(label);
        this.pointedKeys = pointedKeys;
    }

    public boolean isPointer() {
        return pointedKeys != null;
    }

    public XDProperty[] getPointedPrimaryKeys() {
        return pointedKeys;
    }

    /** Sets the query filter: "@@" matches an empty value, "!@@" a non-empty one, else the value. */
    public void setStringValue(String value, String format) {
        this.value = value;
    }

    public void setSort(int order, XDSortDirectionENC direction) {
        this.sortDirection = direction;
    }

    boolean matches(String column) {
        boolean empty = column == null || column.isEmpty();
        if (value.equals("@@"))
            return empty;
        if (value.equals("!@@"))
            return !empty;
        return value.equals(column);
    }
}
