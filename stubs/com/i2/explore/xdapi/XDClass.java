/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

public class XDClass {
    final XDConnection conn;
    final String name;

    XDClass(XDConnection conn, String name) {
        this.conn = conn;
        this.name = name;
    }

    public String getLabel() {
        return name;
    }

    public XDForm getXDFormByName(String formName) throws XDException {
        String[] properties = conn.forms.get(name + "|" + formName);
        if (properties == null)
            throw new XDException("class " + name + " has no form " + formName);
        return new XDForm(this, properties);
    }

    /** An item set whose one row is the object, on a form of the object's class. */
    public XDItemSet getFullDetail(XDObject object) {
        return new XDItemSet(new XDForm(this, new String[0]), object);
    }
}
