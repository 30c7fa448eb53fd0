/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

import java.util.LinkedHashMap;
import java.util.Map;

public class XDObject {
    final XDConnection conn;
    final String className;
    final String name;
    // column label to value; an empty value stands for no value
    final Map<String, String> columns = new LinkedHashMap<>();

    XDObject(XDConnection conn, String className, String name) {
        this.conn = conn;
        this.className = className;
        this.name = name;
    }

    public XDClass getBottomXDClass() {
        return new XDClass(conn, className);
    }
}
