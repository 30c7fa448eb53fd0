/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XDForm {
    final XDClass xdClass;
    final XDFormProperty[] properties;
    boolean evaluateExpressionMode;
    String[] currentExpressions;

    /** Each spec is a property label, or "Label>Key>Key..." for a pointer and its pointed keys. */
    XDForm(XDClass xdClass, String[] specs) {
        this.xdClass = xdClass;
        properties = new XDFormProperty[specs.length];
        for (int i = 0; i < specs.length; i++) {
            String[] parts = specs[i].split(">");
            XDFormProperty[] keys = null;
            if (parts.length > 1) {
                keys = new XDFormProperty[parts.length - 1];
                for (int k = 1; k < parts.length; k++)
                    keys[k - 1] = new XDFormProperty(parts[k], null);
            }
            properties[i] = new XDFormProperty(parts[0], keys);
        }
    }

    public XDFormProperty[] getXDFormProperties() {
        return properties;
    }

    public XDItemSet getXDItemSet() {
        return new XDItemSet(this, null);
    }

    public void setEvaluateExpressionMode(boolean mode) {
        evaluateExpressionMode = mode;
    }

    public void setCurrentExpressions(String[] expressions) {
        currentExpressions = expressions;
    }

    /** The plain properties and the pointed keys: each names the record column it filters or sorts. */
    List<XDFormProperty> columnProperties() {
        List<XDFormProperty> list = new ArrayList<>();
        for (XDFormProperty property : properties)
            list.addAll(property.isPointer() ? Arrays.asList(property.pointedKeys) : List.of(property));
        return list;
    }
}
