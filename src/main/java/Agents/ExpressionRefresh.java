/*
 * Processes queued refresh requests. The constructor reads Agents.properties and opens four log
 * writers. main then logs in to the application server with MakeConnection and runs
 * processRefreshObjects twice. Each pass sets a filter on the "Expression Name" key and sorts the
 * "Refresh Class" DETAIL form by last-modified date, then pages through the matching rows. For
 * each row, showRecordDetails loads the expression and affected object into shared fields. The
 * row's expression is evaluated on the object or on the connection, and then the row is deleted.
 * Any XDException writes to the error log, closes everything and ends the process with status 1.
 */
package Agents;

import com.i2.explore.xdapi.XDClass;
import com.i2.explore.xdapi.XDConfigEntry;
import com.i2.explore.xdapi.XDConnection;
import com.i2.explore.xdapi.XDEditOperationENC;
import com.i2.explore.xdapi.XDException;
import com.i2.explore.xdapi.XDForm;
import com.i2.explore.xdapi.XDFormProperty;
import com.i2.explore.xdapi.XDItem;
import com.i2.explore.xdapi.XDItemSet;
import com.i2.explore.xdapi.XDManager;
import com.i2.explore.xdapi.XDObject;
import com.i2.explore.xdapi.XDProperty;
import com.i2.explore.xdapi.XDSortDirectionENC;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class ExpressionRefresh
{
    /**
     * Single instance created by main; its catch block also uses it to close files and the
     * connection.
     */
    private static ExpressionRefresh _expressionRefresh;
    private XDForm             _resultForm = null;
    private XDItemSet _itemSet;
    private SimpleDateFormat sdf;
    /**
     * Pass codes given to processRefreshObjects; each picks a different filter value for the
     * expression key.
     */
    private static int EXP_OBJ = 1;
    private static int OBJ_ONLY = 2;
    /**
     * Bare file names; the constructor joins them to logDir before opening them.
     */
    private File explogFile = new File ("expressionAgent.log");
    private File experrFile = new File ("expressionAgent.err");
    /**
     * Static so that main's catch block can reach the expression error log even without going
     * through the instance.
     */
    private static PrintWriter explogWriter;
    private static PrintWriter experrWriter;
    /**
     * Both are set by showRecordDetails for the current row and read by processRefreshObjects
     * right after; null means the column was absent or the row could not be read.
     */
    private String expressionName;
    private String objName;

    // main connection object
    protected XDConnection   _ConnectObj;

    // variable holding connection related information
    private String szLoginName ;
    protected String szFile;
    protected String dbUserName;
    protected String dbPasswd;

    protected StringBuffer[] assignValue;

    // variables holding e-mail information
    protected  String smtp_server;
    protected  String smtp_port;
    protected  String from_addr;

    protected String logDir;

    protected String appHostName;
    protected String appPort;

    protected String dbLabel;
    /**
     * Static and false unless the DEBUG property is "true"; it gates every trace line written to
     * the logs.
     */
    protected static boolean debug = false;

    private ResourceBundle cfgInfo;
    private ResourceBundle errorCfgInfo;
    //this is where the logs will be sent
    private File logFile;
    private File errFile;
    private PrintWriter logWriter;
    private PrintWriter errWriter;
    //notify email content must contain this string
    protected String notifySubject;
    //update notify proj email content must contain this string
    protected String updateNotifyProjSubject;
    //update notify comm email content must contain this string
    protected String updateNotifyCommSubject;

    /**
     * Loaded through the system class loader, so the file must be on the classpath root.
     */
    private static final String propFileName = "Agents.properties";
    public ExpressionRefresh () {
        //Use Properties to read the settings file from the classpath
        Properties prpObj = new Properties();
        InputStream is   = null;
        try {
            is = ClassLoader.getSystemResourceAsStream(propFileName);
            // The else branch loads the stream, so is is never null when it is closed below.
            if (is == null)
                throw new Exception("Unable to read Agents.properties file, check CLASSPATH ");
            else prpObj.load(is);
            is.close();

            this.errorCfgInfo = ResourceBundle.getBundle("ErrorConfiguration",Locale.getDefault());
            // retrieve the directory where the logfiles are generated
            logDir       = prpObj.getProperty("LOG_DIR");
            // The trailing separator lets bare file names be appended directly; for example,
            // LOG_DIR "logs" gives "logs/connection.log" on Unix.
            logDir+=System.getProperty("file.separator");
            this.notifySubject  = prpObj.getProperty("NOTIFY_SUBJECT");
            this.updateNotifyProjSubject  = prpObj.
            getProperty("UPDATE_NOTIFY_PROJ_SUBJECT");
            this.updateNotifyCommSubject  = prpObj.
            getProperty("UPDATE_NOTIFY_COMM_SUBJECT");

            //this is for the printing of traces
           String trace =    prpObj.getProperty("DEBUG");

            // A missing DEBUG property makes trace null, and the resulting NullPointerException
            // reaches the generic catch and exits; values other than true or false leave debug
            // unchanged.
            if (trace.equalsIgnoreCase("true"))
                debug = true;
            else if (trace.equalsIgnoreCase("false"))
                debug = false;

                //we need to get the user to create a database connection
            this.dbLabel      = prpObj.getProperty("LABEL");
            szLoginName = prpObj.getProperty("USERNAME");
            this.dbUserName = prpObj.getProperty("DB_USRNAME");
            this.dbPasswd   = prpObj.getProperty("DB_PASSWD");
            this.appHostName = prpObj.getProperty("APPSERVER_HOST_NAME");
            this.appPort     = prpObj.getProperty("APPSERVER_PORT");

            logFile = new File ("connection.log");
            errFile = new File ("connection.err");

            // FileWriter truncates any existing file, so each run starts with fresh connection.*
            // and expressionAgent.* logs in logDir.
            logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir+logFile)));
            errWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir+errFile)));
            explogWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir+explogFile)));
            experrWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir+experrFile)));


        } catch (IOException iException) {
            // Falls back to standard error when the expression error log was not opened before the
            // failure.
            if (experrWriter != null)
                experrWriter.println(iException.toString());
            else
                System.err.println(iException.toString());
            // Flushes whichever writers did open; _ConnectObj is still null here, so
            // closeConnection only closes the connection logs.
            this.closeLogFiles();
            //since we would not have done the connection
            //we have to check for null
            this.closeConnection();
             System.exit(1);
        } catch(Exception ex)
        {
            System.err.println(ex.getLocalizedMessage());
            this.closeLogFiles();
            this.closeConnection();
            System.exit(1);

        }
    }

    /**
     * Closes the server connection and then the connection log and error log; both steps are
     * null-checked so the method can run before MakeConnection or after a failed constructor.
     */
    public void closeConnection () {
        //closing the connection
        try
        {
            if (_ConnectObj != null)
                _ConnectObj.close();

               // log that the connection has been closed
                if (logWriter != null){
                if (debug) logWriter.println(" Successfully Closed the Connection");
                logWriter.flush();
                logWriter.close();}
                if( errWriter != null){
                errWriter.flush();
                errWriter.close();}

        }catch (XDException e)
        {
                errWriter.println(errorCfgInfo.getString("ERROR3")+e.toString());
                if( errWriter != null){
                errWriter.flush();
                errWriter.close();
                       }
        }
    }

    /**
     * The order is fixed: construct (reads settings and opens logs), connect, run both passes,
     * then close the expression logs before the connection and its logs.
     */
    public static void main(String[] args)
    {
        try
        {
            _expressionRefresh = new ExpressionRefresh();
            if (debug)
                _expressionRefresh.logWriter.println("Starting ExpressionRefresh ");
            _expressionRefresh.MakeConnection();
            _expressionRefresh.expressionRefreshRun();
            if (debug)
                _expressionRefresh.logWriter.println("Ending ExpressionRefresh");
            _expressionRefresh.closeLogFiles();
            _expressionRefresh.closeConnection();
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
            // The expression error log is static, so it is reachable here even if the instance's
            // own fields were not set up.
            experrWriter.println(ex.toString());
            _expressionRefresh.closeLogFiles();
            _expressionRefresh.closeConnection();
             System.exit(1);
}
    }

    public void closeLogFiles() {
           if (explogWriter != null) {
                explogWriter.flush();
                explogWriter.close();
            }
            if (experrWriter != null) {
                experrWriter.flush();
                experrWriter.close();
            }

    }

    private void expressionRefreshRun( ) {
        // The two passes run in sequence, each with its own query; an early return inside the
        // first pass still lets the second pass run.
        this.processRefreshObjects(EXP_OBJ);
        this.processRefreshObjects(OBJ_ONLY);
    }


     /**
      * Builds a server config entry from LABEL, APPSERVER_HOST_NAME and APPSERVER_PORT and logs in
      * automatically as USERNAME, storing the connection in _ConnectObj for the passes.
      */
     public void MakeConnection()
     {
         //create config entry
         XDConfigEntry ce = new XDConfigEntry();
         try
         {

             //set config entry parameters
             ce.setAllServerValues(this.dbLabel,//label
                                   this.appHostName,   //server name
                                   Integer.parseInt(this.appPort),          //http port
                                   "WLS61",     //appln server
                                   "t3",        //appln protocol
                                   this.appHostName,   //xds server
                                   Integer.parseInt(this.appPort),          //ds port
                                   "t3");       //ds protocol

             //create connection with autologin
             this._ConnectObj = XDManager.createXDConnectionWithAutologin(ce,szLoginName);

             if (debug)
                 logWriter.println("Connected Successfully.");
             //retrieve the starting class if the connection is successful
            if (debug)
                 logWriter.println("\nGetting the Root class. Please wait...");
             // Fetched whether or not debug is on, so a failure to reach the root class also ends
             // up in the catch below.
             XDClass xdClass = this._ConnectObj.getStartingXDClass();

             if (debug)
                 logWriter.println("Root Class : "+ xdClass.getLabel());
        } catch (XDException e)
        {
            errWriter.println(errorCfgInfo.getString("ERROR16"));
            errWriter.println(errorCfgInfo.getString("ERROR3")+e.toString());
            closeConnection();
             System.exit(1);
        }
     }
    /**
     * Reads the "Expression Name" and "Affected Object" columns of row rowId in the current page
     * into the shared fields, matching column labels case-insensitively.
     */
    void showRecordDetails(int rowId)
    {
         try
        {
            XDItem record = _itemSet.getXDItem(rowId);
            // Reset first so a missing column or unreadable row never carries over values from the
            // previous row.
            objName = null;
            expressionName = null;

            if (record == null)
            {
                experrWriter.println(errorCfgInfo.getString("ERROR14"));
                return;
            }
            int numOfColumns = record.getNumberOfColumns();
             for (int k = 0; k < numOfColumns; k++)
            {

                if (record.getColumnLabel(k).equalsIgnoreCase("Expression Name"))
                {
                    expressionName = record.getStringValue(k);
                }
                if (record.getColumnLabel(k).equalsIgnoreCase("Affected Object"))
                {
                    objName = record.getStringValue(k);
                }

            }
       }
       catch(XDException err)
         {

              experrWriter.println(errorCfgInfo.getString("ERROR3")+err.toString());
              this.closeLogFiles();
             this.closeConnection();
             System.exit(1);
         }

    }
    /**
     * Runs one pass for the given type. It sets the query filter and sort on the DETAIL form,
     * executes the query, then handles and deletes each returned row page by page.
     */
    private void processRefreshObjects(int type) {
         try
        {
          if (debug){
              explogWriter.println("user.timezone : " +
                             System.getProperty("user.timezone"));
         }
         // The formatter is only used for the debug trace of today's date.
         sdf = new SimpleDateFormat("dd-MMM-yy");
         sdf.setTimeZone(TimeZone.getDefault());

         if (debug)
              explogWriter.println(sdf.format(new Date()));
          XDClass xdClass = this._ConnectObj.getXDClassByName("Refresh Class");
          if (debug){
              explogWriter.println("Got Class : " + xdClass.getLabel());
          }
         _resultForm = xdClass.getXDFormByName("DETAIL");
          XDFormProperty[] properties = null;
         properties = _resultForm.getXDFormProperties();

         // With no form properties there is nothing to filter or sort, so the pass is skipped
         // after logging ERROR13.
         if (properties == null)
         {
                experrWriter.println(errorCfgInfo.getString("ERROR13"));
                return;
         }
         for(int i =0;i< properties.length;i++){
             XDFormProperty property;
             property = properties[i];
             //if it is a pointer then we need to call the getPointedPrimaryKeys
             if (property.isPointer())
             {
               // For a pointer property, the filter value must be set on the key of the pointed-to
               // item, not on the pointer itself.
               XDProperty [] pkeys = property.getPointedPrimaryKeys();

               //loop to traverse through all
               for(int j =0; j< pkeys.length; j++)
               {
                    String value = "";
                 // Only the "Expression Name" key under the "Expression" pointer gets a filter,
                 // and the value depends on the pass type.
                 if(property.getLabel().equalsIgnoreCase("Expression") && pkeys[j].getLabel().equalsIgnoreCase("Expression Name"))
                 {
                     if(type == OBJ_ONLY){
                         value = "@@";
                     }
                     else if(type == EXP_OBJ){
                         value = "!@@";
                     }
                 }
                 // Keys left with an empty value are not touched, so they add no filter; a type
                 // other than the two codes also leaves the query unfiltered.
                 if (value.length() != 0) {
                     ((XDFormProperty)pkeys[j]).setStringValue (value, null);

                 }
               }
             }//eof
             else {//if it is not a pointer then we will set the value
                String value = "";

                if (property.getLabel().equalsIgnoreCase("Last Modified Date") )
                {
                     // Sort priority 1, ascending, so the oldest refresh requests are handled
                     // first within each page.
                     property.setSort(1,XDSortDirectionENC.ASCENDING);

                }
              if (value.length() != 0) {
                  property.setStringValue (value, null);

                 }
            }//eof
         }

         _itemSet = _resultForm.getXDItemSet();
         // executeQuery returns the total number of matching rows; zero skips the loop entirely.
         int num =_itemSet.executeQuery ();
         if (debug){
              explogWriter.println("\n No of rows returned is -> " +num );
         }

       if(num>0)//if atleast one records has been retrived
       {
           // The do-while handles the first page before asking for the next; getNextPage returning
           // 0 ends the loop.
           do {
               // Row indexes are relative to the current page, so the count is taken afresh for
               // every page.
               int initialRowCount = this._itemSet.getNumberOfRows();
               for (int ite = 0; ite < initialRowCount; ite ++)
               {
                   this.showRecordDetails(ite);
                   // an expression without an affected object is evaluated directly
                   if ((this.expressionName != null) && (this.objName == null)){
                       // An expression with no affected object is evaluated on the connection as a
                       // whole.
                       this._ConnectObj.evaluateExpression(this.expressionName);
                      }

                   XDItem refreshRecord = _itemSet.getXDItem(ite);
                   if (refreshRecord == null)
                   {
                        experrWriter.println(errorCfgInfo.getString("ERROR14"));
                        experrWriter.println();
                        // Returning here abandons the rest of this pass, not the whole run.
                        return;
                   }
                   if (this.objName != null)
                   {
                       XDObject xdObject = this._ConnectObj.getXDObject(this.objName);
                       // Loads the full detail of the named object through its most specific class
                       // so that its main form can be edited.
                       XDItemSet itemSet = xdObject.getBottomXDClass().getFullDetail(xdObject);
                       int res = itemSet.executeQuery();
                       if (debug){
                           logWriter.println("num is "+res);
                       }
                       // Only the first detail row is used.
                       XDItem detailItem = itemSet.getXDItem(0);
                       if (detailItem == null)
                       {
                            experrWriter.println(errorCfgInfo.getString("ERROR14"));
                            experrWriter.println();
                            return;

                       }
                       XDForm mainForm = detailItem.getXDForm();
                       if((this.expressionName != null)&&(this.objName != null)){
                           // Restricts evaluation to this one expression when the request names
                           // both an expression and an object.
                           String[] currExp = new String[1];
                           currExp[0] = this.expressionName;
                           mainForm.setEvaluateExpressionMode(true);
                           mainForm.setCurrentExpressions(currExp);
                           detailItem.setEditOperation(XDEditOperationENC.MODIFY);
                           boolean result = detailItem.executeEdit();
                           if (debug){
                               logWriter.println("return type is "+result);
                           }
                       }
                       if((this.expressionName == null)&&(this.objName != null)){

                           // With only an object named, evaluation mode is switched on without
                           // listing specific expressions before the MODIFY edit.
                           mainForm.setEvaluateExpressionMode(true);
                           detailItem.setEditOperation(XDEditOperationENC.MODIFY);
                           detailItem.executeEdit();
                       }
                   }
                   // the processed refresh record is removed
                   refreshRecord.setEditOperation(XDEditOperationENC.DELETE);
                   // Every row reached here is deleted, including rows where both names were null,
                   // so each request is handled at most once.
                   boolean deleted = refreshRecord.executeEdit();
                   if (debug){
                       explogWriter.print("result of the Update record is "+deleted);
                   }
               }//eofor

           }while (_itemSet.getNextPage() != 0);
       }

       }
        catch(XDException err)
        {
              // Any XDException during the pass is logged with ERROR3, everything is closed and
              // the process exits with status 1.
              experrWriter.println(errorCfgInfo.getString("ERROR3")+err.toString());
              this.closeLogFiles();
              this.closeConnection();
             System.exit(1);
        }
   }
// eof process

}//eofclass
