/*
 * Stand-in for the DB2 JDBC driver, which cannot be had here: the Oracle stand-in's code, for
 * jdbc:db2:ALIAS, the database ./ALIAS on the H2 server on this machine at H2's default port (9092).
 * Besides the hierarchical query it carries the DB2 forms the agents use into H2: DATE(x), the date
 * part, and S_CIS_UTIL_PA.STR_DATE(text, format), text to date.
 */
package COM.ibm.db2.jdbc.app;

import oracle.jdbc.driver.OracleDriver;

public class DB2Driver extends OracleDriver {
    private static final String PREFIX = "jdbc:db2:";

    static {
        register(new DB2Driver());
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    protected String h2Url(String url) {
        return "jdbc:h2:tcp://localhost:9092/./" + url.substring(PREFIX.length()) + ";MODE=Oracle";
    }

    protected String toH2(String sql) {
        return super.toH2(sql).replace("S_CIS_UTIL_PA.STR_DATE(", "TO_DATE(").replaceAll("\\bDATE\\s*\\(", "TRUNC(");
    }
}
