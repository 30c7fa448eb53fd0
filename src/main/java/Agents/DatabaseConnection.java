package Agents;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads its settings from the "Agents" resource bundle and wraps one JDBC connection, which stays
 * null until createConnection succeeds.
 */
public class DatabaseConnection {
    //Declaring a connection instance
    Connection conn = null;

    // variables holding connection related information
    private String host;
    private String port;
    private String sid;
    private String userName;
    private String passWd;
    private String _dbDriver;
    private String _dbConnectURL;
    private String _dbAliasName;
    public  int _dbVendor;

    public static final int ORACLE = 1;
    public static final int DB2    = 2;

    // connection settings are read from the "Agents" resource bundle
    public DatabaseConnection()
    throws SQLException {

        // get the resource bundle file
        ResourceBundle prpObj;

        // getBundle throws MissingResourceException when no "Agents" bundle is found, and
        // getString does the same for each missing key.
        prpObj =  ResourceBundle.getBundle("Agents",Locale.getDefault());

        // retrieve connection information
        userName = prpObj.getString("DB_USRNAME");
        passWd   = prpObj.getString("DB_PASSWD");
        //see if the password is encrypted
        if (passWd.length() == Password.MAX_EPWD_LEN) {
            // Only a 30-character value is passed to Password.decryptPassword, and the result
            // replaces the stored value used for the login.
            passWd = Password.decryptPassword(passWd);
        } else {
            System.err.println("Password is not encrypted");
            System.err.println("Please use AdminUtil utility to encrypt Password");
            // Returning here leaves _dbDriver null, so createConnection later returns without
            // connecting and every statement method returns null.
            return;
        }

        String vendor = prpObj.getString("DB_VENDOR");

        if (vendor.equalsIgnoreCase("oracle")) {
            host     = prpObj.getString("DB_HOST");
            port     = prpObj.getString("DB_PORT");
            sid      = prpObj.getString("DB_SID");

            _dbVendor = ORACLE;
            _dbDriver = "oracle.jdbc.driver.OracleDriver";
            // For example, host dbhost, port 1600 and sid ORCL give
            // "jdbc:oracle:thin:@dbhost:1600:ORCL".
            _dbConnectURL = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
            //note that DB_ALIAS is used only by db2 and not by oracle
        } else if (vendor.equalsIgnoreCase("db2")) {
            _dbAliasName = prpObj.getString("DB_ALIAS");

            _dbVendor = DB2;
            _dbDriver = "COM.ibm.db2.jdbc.app.DB2Driver";
            // For example, alias SAMPLE gives "jdbc:db2:SAMPLE".
            _dbConnectURL = "jdbc:db2:" + _dbAliasName;
        } else {
            // Vendor names are matched ignoring case, so "Oracle" and "DB2" are accepted too.
            throw new SQLException("The database vendor '" +
                                   vendor + "' is not supported.");
        }
    }

    public void createConnection()
    throws SQLException {
        try {
            // A null driver means the constructor stopped at the password check.
            if (_dbDriver == null)
                return;
            //Loading the driver for the connection
            Class.forName(_dbDriver);

            //Creating a connection for the given database URL
            conn = DriverManager.getConnection(this._dbConnectURL,
                                               this.userName,
                                               this.passWd);
        } catch (SQLException e) {
            //failures are printed and passed on to the caller
            e.printStackTrace();
            throw e;
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            throw new SQLException(e1.toString());
        }
    }

    /**
     * Callers must check for null, because null is returned whenever no connection was made.
     */
    public Statement createStatement()
    throws SQLException {
        if (conn != null)
            //Creating a statement object that we can use for running various
            //SQL statements commands against the database.
            return conn.createStatement();
        else return null;
    }

    public PreparedStatement createPreparedStatement (String strSQL) throws SQLException {
        if (conn != null)
            return conn.prepareStatement (strSQL);
        else return null;
    }

    /**
     * Without a connection the statement is not executed and nothing is reported.
     */
    public void executePreparedStmt (PreparedStatement preparedStmt) throws SQLException {
        if (conn != null)
            preparedStmt.executeUpdate ();
    }

    public void closeConn()
    throws SQLException {
        if (conn != null)
            //Closing the connection.
            conn.close();
    }

    /**
     * Closes the connection at garbage collection if closeConn was never called.
     */
    protected void finalize()
    throws Throwable {
        if (conn != null)
            this.conn.close();
    }

    public int getDbVendor () {
        return _dbVendor;
    }
}
