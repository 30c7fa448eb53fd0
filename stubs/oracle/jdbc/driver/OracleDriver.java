/*
 * Stand-in for the Oracle JDBC driver, which cannot be had here: it hands the SQL on to an H2 server
 * run in Oracle mode. jdbc:oracle:thin:@HOST:PORT:SID connects to the H2 database ./SID at HOST:PORT.
 * H2 runs the agents' SQL as written but for the one hierarchical query form they use,
 * SELECT DISTINCT x FROM t CONNECT BY PRIOR a = b START WITH c=?, which is rewritten into WITH RECURSIVE.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern CONNECT_BY = Pattern.compile(
        "SELECT\\s+DISTINCT\\s+(\\w+)\\s+FROM\\s+(\\w+)\\s+CONNECT\\s+BY\\s+PRIOR\\s+(\\w+)\\s*=\\s*(\\w+)"
        + "\\s+START\\s+WITH\\s+(\\w+)\\s*=\\s*\\?", Pattern.CASE_INSENSITIVE);

    static {
        register(new OracleDriver());
    }

    protected static void register(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    /** The H2 server URL for an accepted URL. */
    protected String h2Url(String url) {
        String[] hostPortSid = url.substring(PREFIX.length()).split(":");
        return "jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1] + "/./" + hostPortSid[2] + ";MODE=Oracle";
    }

    /** The statement as H2 runs it. */
    protected String toH2(String sql) {
        Matcher m = CONNECT_BY.matcher(sql);
        if (!m.find())
            return sql;
        // PRIOR a = b: the next row's b is the previous row's a
        Set<String> columns = new LinkedHashSet<>();
        columns.add(m.group(3));
        columns.add(m.group(4));
        columns.add(m.group(1));
        String list = String.join(", ", columns);
        String prefixed = "T." + String.join(", T.", columns);
        String recursive = "WITH RECURSIVE H(" + list + ") AS (SELECT " + list + " FROM " + m.group(2)
            + " WHERE " + m.group(5) + " = ? UNION ALL SELECT " + prefixed + " FROM " + m.group(2) + " T, H WHERE T."
            + m.group(4) + " = H." + m.group(3) + ") SELECT DISTINCT " + m.group(1) + " FROM H";
        return sql.substring(0, m.start()) + recursive + sql.substring(m.end());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Connection h2 = new org.h2.Driver().connect(h2Url(url), info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                if (method.getName().equals("prepareStatement"))
                    args[0] = toH2((String) args[0]);
                try {
                    return method.invoke(h2, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
