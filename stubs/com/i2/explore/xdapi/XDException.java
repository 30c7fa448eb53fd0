/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

public class XDException extends Exception {
    public XDException(String message) {
        super(message);
    }
}
