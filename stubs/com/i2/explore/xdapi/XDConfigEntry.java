/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

public class XDConfigEntry {
    // the label names the store file of the stand-in server; the server values are not used here
    String label;

    public void setAllServerValues(String label, String serverName, int httpPort, String appServer,
                                   String appProtocol, String dataServer, int dataPort, String dataProtocol) {
        this.label = label;
    }
}
