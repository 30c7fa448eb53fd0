/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

import java.util.ArrayList;
import java.util.Map;

public class XDItem {
    final XDForm form;
    final XDObject object;
    XDEditOperationENC editOperation;

    XDItem(XDForm form, XDObject object) {
        this.form = form;
        this.object = object;
    }

    public int getNumberOfColumns() {
        return object.columns.size();
    }

    public String getColumnLabel(int column) throws XDException {
        return column(column).getKey();
    }

    /** The column's value, null where it is empty. */
    public String getStringValue(int column) throws XDException {
        String value = column(column).getValue();
        return value.isEmpty() ? null : value;
    }

    public XDForm getXDForm() {
        return form;
    }

    public void setEditOperation(XDEditOperationENC operation) {
        editOperation = operation;
    }

    /**
     * DELETE removes the object from the store. MODIFY in evaluate mode evaluates the form's current
     * expressions on the object, or all of its class's expressions where none are set.
     */
    public boolean executeEdit() throws XDException {
        XDConnection conn = object.conn;
        if (editOperation == XDEditOperationENC.DELETE)
            return conn.objects.remove(object);
        if (editOperation != XDEditOperationENC.MODIFY)
            throw new XDException("no edit operation set");
        if (form.evaluateExpressionMode) {
            String[] expressions = form.currentExpressions != null ? form.currentExpressions
                : conn.expressions.getOrDefault(object.className, new String[0]);
            for (String expression : expressions)
                conn.evaluations.add(expression + "|" + object.name);
        }
        return true;
    }

    private Map.Entry<String, String> column(int column) throws XDException {
        if (column < 0 || column >= object.columns.size())
            throw new XDException("no column " + column + " in " + object.name);
        return new ArrayList<>(object.columns.entrySet()).get(column);
    }
}
