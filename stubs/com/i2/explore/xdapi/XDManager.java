/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

import java.io.File;

public class XDManager {
    /** Opens the store file that the entry's label names; there is no sign-in to pass. */
    public static XDConnection createXDConnectionWithAutologin(XDConfigEntry entry, String loginName)
    throws XDException {
        return new XDConnection(new File(entry.label));
    }
}
