/*
 * Finds parts whose notification flag is set in the life cycle analysis table, clears each flag,
 * and walks the bill of materials up to the top-level assemblies. It then finds the project
 * workspaces that hold those assemblies and writes one "address|project|item" line per project
 * manager into temp.proj under the log directory, and finally reads that file back and mails each
 * line. The constructor loads Agents.properties and opens four log writers and the database
 * connection. main then reads the stage config, chooses the "ALL" mode from the first argument,
 * and calls searchAndSendEmails followed by cleanUp. State is shared through fields: assignValue
 * feeds the query parameters, projlogWriter and projFile are the write and read ends of temp.proj,
 * and projectName is set both while collecting and while mailing.
 */
package Agents;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

/****************************************************************************************************

 Notify Designer when a part has been completely changed i.e. no remance in project, by searching
 for parts that have a notification flage set

*****************************************************************************************************/

public class LifeCycleNotify {

	/**
	 * Set once by main so the static entry point can reach the instance's private fields.
	 */
	private static LifeCycleNotify _lifeCycleNotify;

	
    /* Variable declararion.*/
    
	private File  omnlogFile; 
	private File  omnerrFile;	
	/**
	 * Filled by readCfgFile with one non-comment config line per slot; slots 0 and 1 become the
	 * two life cycle stages bound into the search query.
	 */
	private StringBuffer [] assignValue;
 
	//PrintWriter
	private PrintWriter omnlogWriter;
	/**
	 * Holds error output; emaillogWriter writes email.log and projlogWriter writes temp.proj, the
	 * recipient list that sendIndividualEmails later reads.
	 */
	private PrintWriter omnerrWriter;
	private PrintWriter emaillogWriter;
	private PrintWriter projlogWriter;
		
	private DatabaseConnection dbConn;
	
	private ResourceBundle cfgInfo;
	/**
	 * Loaded from the ErrorConfiguration bundle; its "ERROR3" entry prefixes every database error
	 * message.
	 */
	private ResourceBundle errorCfgInfo;
 
	/**
	 * logDir gets a trailing separator in the constructor so file names can be concatenated to it;
	 * dir is where readCfgFile looks for the config file.
	 */
	private String logDir,dir;

	/**
	 * Set from the DEBUG property; it gates most of the log output.
	 */
	private boolean  debug = false;	

	private String expUserName;
	private String projectName;
	/**
	 * First command-line argument, when one is given.
	 */
	private String opt;
	private String notifySubject;
    private String updateNotifyProjSubject;
	private String updateNotifyCommSubject;	
	private String smtp_server;
	private String smtp_port;
	private String from_addr;	
	
	private SimpleDateFormat sdf;
	
	/**
	 * True only when the first argument equals "ALL" ignoring case; the search then accepts any
	 * non-null stage instead of the two configured ones.
	 */
	private boolean notifyAll = false;
	private File projFile;
	private static final String propFileName = "Agents.properties";

	/****************************************************************************************************
	* <b>Constructor</b> initialises stream variables,property file properties and also database connection.
	*****************************************************************************************************/
		
	public LifeCycleNotify ()
	{
		// These names are relative and are joined to logDir only when the writers are opened, by
		// string concatenation.
		omnlogFile = new File("LifeCycleNotify.log");
		omnerrFile = new File("LifeCycleNotify.err");
		File emailLogFile = new File("email.log");
				
		// Removes any email.log left in the current working directory before the run starts.
		if(emailLogFile.exists())
	       (emailLogFile).delete();
			
		//Assigns the local variable with logDir property		
		try
		{	
		  Properties props = new Properties();
		  InputStream is   = null;
		  is = ClassLoader.getSystemResourceAsStream(propFileName);
		  // getSystemResourceAsStream returns null when the file is not on the classpath; the
		  // exception thrown here lands in the generic catch, which prints to System.err.
		  if(is == null)
		      throw new Exception("Unable to read " + propFileName + " file, check CLASSPATH ");
		  props.load(is); 
		  // Uses the default locale; a missing bundle throws MissingResourceException, which the
		  // generic catch handles.
		  errorCfgInfo = ResourceBundle.getBundle("ErrorConfiguration",Locale.getDefault());

	 	  logDir     = props.getProperty("LOG_DIR");
		  dir        = props.getProperty("DIR");		  
		  expUserName= props.getProperty("USERNAME");
		  // For example, "logs" becomes "logs/" on Unix, so "logs/" + "temp.proj" names a file
		  // inside that directory.
		  logDir     = logDir + System.getProperty("file.separator");
		  notifySubject = props.getProperty("NOTIFY_SUBJECT");
		  updateNotifyProjSubject = props.getProperty("UPDATE_NOTIFY_PROJ_SUBJECT");		  
		  updateNotifyCommSubject = props.getProperty("UPDATE_NOTIFY_COMM_SUBJECT");				  		  		  		  
		  smtp_server = props.getProperty("SMTP_SERVER");		  
		  smtp_port = props.getProperty("SMTP_PORT");
		  from_addr = props.getProperty("FROM_ADDR");
		  
		  String str = props.getProperty("DEBUG");
		  
	   	  // Any value other than true or false leaves debug at its initial false.
	   	  if(str.equalsIgnoreCase("true"))
	   		debug = true;
	   	  else if(str.equalsIgnoreCase("false"))
	   		debug = false;
	   	  
	   	  
		  File tempProjFile = new File("temp.proj");	   	  	   	  	   	  
	   	
 	   	  // FileWriter truncates existing files, so each run starts with empty logs and an empty
 	   	  // temp.proj.
 	   	  omnlogWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir + omnlogFile)));		  
		  omnerrWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir + omnerrFile)));
		  emaillogWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir + emailLogFile)));
		  projlogWriter = new PrintWriter(new BufferedWriter(new FileWriter(logDir + tempProjFile)));		  
    	  
		  dbConn            = new DatabaseConnection(); 
		  dbConn.createConnection();	
		  
		  if(debug)
		       omnlogWriter.println("user.timezone : " + System.getProperty("user.timezone"));
		  // The pattern gives day, abbreviated month and two-digit year; the formatter is only
		  // used for the debug line below.
		  sdf = new SimpleDateFormat("dd-MMM-yy");
		  sdf.setTimeZone(TimeZone.getDefault() );
		  if(debug)
		    omnlogWriter.println(sdf.format(new Date()));

		  // Names the same file projlogWriter writes, so sendIndividualEmails reads exactly what
		  // emailUsers wrote.
		  projFile = new File(logDir, "temp.proj");
		  
		}
		catch(IOException IOe)
		{   
			// The error writer is still null if opening the log files failed, so the message then
			// goes to System.err.
			if(omnerrWriter != null)
				omnerrWriter.println(IOe.toString());
			else
				System.err.println(IOe.toString());
			cleanUp();
			// The process exits with status 0 even after a failure.
			System.exit(0);
		}
		catch(SQLException SQLe)
		{
			omnerrWriter.println(SQLe.toString());
			cleanUp();
			System.exit(0);
		}				
		catch(Exception e)
		{
			System.err.println(e.getLocalizedMessage());
		    cleanUp();
		    System.exit(0);
		}
	}
	
/**
 * Reads the config file from dir and stores its non-comment lines, in order, into assignValue.
 */
public void readCfgFile(String cfgFileName)	{
		 // Indexes the next free slot and advances once per stored line.
		 int i= 0;
		String s1 = System.getProperty("file.separator");
		File fileName = new File(dir + s1 + cfgFileName);
		if (debug)
		       omnlogWriter.println("fileName is" +  fileName);
		    // The five slots are pre-filled with empty buffers so the debug loop and the query
		    // binding never meet a null.
		    assignValue = new   StringBuffer[5];
		   
		    for(int k=0; k<5; k++)
		    	assignValue[k] = new StringBuffer();
		    	
		    try {	        
		      BufferedReader reader = new BufferedReader (new FileReader (fileName));		        
		      String line = "";
			 
		      while ((line=reader.readLine()) != null)
			      {
			        // Lines starting with # are skipped, but blank lines still take a slot. The
			        // file must hold no more than five non-comment lines, because a sixth throws
			        // and the catch below logs it and exits.
			        if(!line.startsWith("#"))
			           assignValue[i] = assignValue[i++].append(line);
			      }
			      
			    for(int j=0; j< 5; j++) {
			   		if (debug)
			    		omnlogWriter.println("assign Value is " + assignValue[j].toString());
			    }
			    if (reader != null)
			   		reader.close();
		 }
	  	catch (Exception e)
			{
			   	// Errors here go to the normal log, not the error log.
			   	omnlogWriter.println(e.toString());
				cleanUp();
				System.exit(0);
			}
	}

	 public static void main(String[] args)
	 {
	        // The constructor exits the process itself if setup fails, so the code below runs only
	        // with open writers and a connection.
	        _lifeCycleNotify = new LifeCycleNotify(); 
		
		for(int i=0; i<args.length; i++)
		{
			System.out.println("args[" + i + "] " +args[i]);
			if(_lifeCycleNotify.debug)
		 	   _lifeCycleNotify.omnlogWriter.println("args[" + i + "] " +args[i]);
		}
		 // The file name is fixed and is resolved against the DIR property.
		 _lifeCycleNotify.readCfgFile("omNotifyAgent.cfg");
		 // With no argument, notifyAll keeps its false default and the two configured stages are
		 // used.
		 if(args.length > 0)
		 {
		         _lifeCycleNotify.opt = args[0];
		         System.out.println("_lifeCycleNotify.opt " + _lifeCycleNotify.opt);		 	
			 if(_lifeCycleNotify.opt.equalsIgnoreCase("ALL"))
	         	  _lifeCycleNotify.notifyAll = true;
	          else
	      		  _lifeCycleNotify.notifyAll = false;
	      } 
	      // Mailing happens inside searchAndSendEmails; cleanUp then closes the connection and
	      // writers and removes the temporary files.
	      _lifeCycleNotify.searchAndSendEmails();
	      _lifeCycleNotify.cleanUp();		
	 
	}  //end

//----------------------------------------------------------------------------	
	   private void sendIndividualEmails(File projFile)
	   {  
	   	   try {
	   		  
	   	   String heading;
	       String prepMessage;
	       String msg = "";
	       
	       // read in a list of users and send them mail
		   BufferedReader  reader = new BufferedReader (new FileReader (projFile));
		   String line = "";
		    while ((line=reader.readLine()) != null)
		    {
		        System.out.println("line " + line);
		   	  	int delim = line.indexOf("|");
		   	  	String emailAddr = line.substring(0,delim);   	  
		   	  	line = line.substring(delim+1,line.length());   // rest of line
		   	    delim = line.indexOf("|");
		   	   	projectName = line.substring(0,delim);
		   	   	String to_addr = null;
		   	   	
		   	   	String subject =  notifySubject + " : " + projectName;
		   	  	// Every mail body starts with this fixed heading line, followed by the item id
		   	  	// taken from the rest of the line.
		   	  	heading = "CORPORATE PART" + "|";
		   	  	msg = line.substring(delim+1,line.length());
		   	  	prepMessage = heading + "\n" + msg;  // email message
		   	  	to_addr = emailAddr;
		   		if(debug)  
		   			omnlogWriter.println("recipient ->->" + to_addr);
		   		System.out.println( to_addr.indexOf(","));
		   		// Appends a comma when none is present, e.g. "u" becomes "u,", so the recipient
		   		// string always holds at least one comma when passed to SendEmail.
		   		if( to_addr.indexOf(",") ==  -1 )
		   			to_addr = to_addr + ",";
		   		if(debug) 		   			
		   			emaillogWriter.println("recipient ->" + to_addr);
		   		if(debug)
		   			emaillogWriter.println("message ->" + prepMessage);	
		   		if(debug)
		   			emaillogWriter.println("subject ->" + subject);
		   		if(debug)
		   			emaillogWriter.println("from_addr ->" + from_addr);

		   		// send the mail
		   		   SendEmail mailer      = new SendEmail(smtp_server, smtp_port, from_addr, to_addr,null,subject);
				   boolean isEmailSent  = mailer.send(prepMessage);
				   // The send result is logged whether or not debug is on.
				   emaillogWriter.println( "The email has been sent : " + isEmailSent );
 	  	   }  
 	  	   if(reader != null)
	   		reader.close();
	   	  	   
	   	   }
	   	   catch(IOException IOe)  {	
	   		   // This handler does not call System.exit, so control returns to searchAndSendEmails
	   		   // after cleanUp.
	   		   omnerrWriter.println(IOe.toString());
	   		   cleanUp();
	   		}  
	   }  //end
		
	/**
	 * Selects flagged rows, clears each flag, gathers recipients per part through emailUsers and,
	 * once all rows are done, mails the collected list.
	 */
	public void searchAndSendEmails() {
			
		ResultSet projSet = null;
		PreparedStatement  stmt1 = null;
        PreparedStatement  stmt2 = null;
        String whereClause = null;
        
		
		try {
			
			//select all records that need notification in the configured life cycle stages
			
			String queryString = "";
			 
			 // In stage mode the clause has two placeholders, bound below from assignValue[0] and
			 // assignValue[1].
			 if(!notifyAll)
			 {
			   
			  whereClause = " ( SPD_LIFE_CYCLE_STAGE = ? OR " 
				   		  + "SPD_LIFE_CYCLE_STAGE = ? )";
			 }
			else
			{
			  whereClause = " SPD_LIFE_CYCLE_STAGE IS NOT NULL";
			} 	
			
			queryString = "SELECT OBJ_ID, SPD_CORPORATE_PART FROM SPD_LIFE_CYCLE_ANALYSIS "  +
			            " WHERE SPD_NEED_NOTIFICATION = 1 " +
      			        " AND " + whereClause; 	
			               		
			stmt1 = dbConn.createPreparedStatement(queryString);
			if(!notifyAll)
			{
			  stmt1.setString(1, assignValue[0].toString());
			  stmt1.setString(2, assignValue[1].toString());
			}
			if(debug)
			    omnlogWriter.println("Query is " + queryString);
		   	projSet = stmt1.executeQuery();
			// For each flagged part, the flag is cleared first, and only then are its recipients
			// gathered.
			while(projSet.next()) {
			       String itemObjId = projSet.getString("SPD_CORPORATE_PART");
			       if(debug)
			   		  omnlogWriter.println("itemObjId is " + itemObjId);
 			       String objectID = projSet.getString("OBJ_ID");
			       if(debug)   
			         omnlogWriter.println("objectID is "+objectID);	
			        
			       // Setting SPD_NEED_NOTIFICATION to 0 takes the row out of the search on the
			       // next run; this happens before any mail is sent for it.
			       String updateStmt = "UPDATE SPD_LIFE_CYCLE_ANALYSIS "  +   
   		         	            	   " SET SPD_NEED_NOTIFICATION = 0 " +
                                   " WHERE OBJ_ID=?";
			        		
			       // A fresh statement is prepared and closed for each row.
			       stmt2 = dbConn.createPreparedStatement(updateStmt);
			       stmt2.setString(1, objectID);
			       if(debug)
			        	omnlogWriter.println("newQuery " + updateStmt);
			      	 
			       int i = stmt2.executeUpdate();
			       stmt2.close();
			       if(debug)
			        	omnlogWriter.println("Number of Rows Updated "+i);  
			      
			     // Passes the corporate part value, which emailUsers looks up as an OBJ_ID in
			     // CDM_ITEM.
			     emailUsers(itemObjId);
			}//end while
			// Runs once after the loop, so every recipient line from every part is mailed in one
			// pass.
			sendIndividualEmails(projFile);
			projSet.close();
			stmt1.close();
				
		}
		catch (SQLException e) {
			omnerrWriter.println(errorCfgInfo.getString( "ERROR3" ) + e.toString());
	        cleanUp();
	    	System.exit(0);
		}	
	}
	
	/**
	 * Chains lookups from item, to top-level assemblies, to project workspaces, to manager
	 * members, to user addresses, and appends one line per manager found to temp.proj.
	 */
	public void emailUsers(String objId) {
		
		PreparedStatement  stmt1 = null;
        PreparedStatement  stmt2 = null;
        PreparedStatement  stmt3 = null;
        PreparedStatement  stmt5 = null;
        PreparedStatement  stmt6 = null;
        PreparedStatement  stmt7 = null;
        ResultSet          resSet = null;
        ResultSet          resSet2 = null;
        ResultSet          resSet3 = null;
        ResultSet          resSet5 = null;
        ResultSet          resSet6 = null;
        ResultSet          resSet7 = null;
        String  projectWkspHdrObjId = null;
        String  userObjId = null;
        boolean isManager = false;
        
        try {

	    	// The item's CDM_ITEM_ID becomes the message body for every line written for this
	    	// part.
	    	String    	 query = " SELECT CDM_ITEM_ID FROM CDM_ITEM "  +
	                  		 	 " WHERE OBJ_ID=?";
				
			if (debug)
					omnlogWriter.println("query is " + query);
		    	
			stmt1 = dbConn.createPreparedStatement(query);
			stmt1.setString(1, objId);
			resSet = stmt1.executeQuery();
			while(resSet.next())
			{
				String itemId = resSet.getString("CDM_ITEM_ID");
				if(debug)
		    		omnlogWriter.println("itemId " + itemId);
		    	
				// top level parents of the part in the BOM
				query = "SELECT CDM_PARENT_PTR FROM ( " +
		    			"SELECT DISTINCT CDM_PARENT_PTR  FROM CDM_BOM CONNECT BY " +
		    			"PRIOR CDM_PARENT_PTR = CDM_CHILD_PTR  START WITH CDM_CHILD_PTR="
		      			+ "?" + ") A " +
		      			" WHERE NOT EXISTS (SELECT 'x' FROM CDM_BOM B " +
		      			" WHERE B.CDM_CHILD_PTR=A.CDM_PARENT_PTR )";
		    	
				if(debug)
		    		omnlogWriter.println("query is " + query);
				
				stmt2  = dbConn.createPreparedStatement(query);
				// Binds the part's object id, the same value the outer query used, not the item
				// id.
				stmt2.setString(1, objId);
				resSet2 = stmt2.executeQuery();
				while(resSet2.next())
				{
					String itemObjectID = resSet2.getString("CDM_PARENT_PTR");
					if(debug)
						omnlogWriter.println("itemObjectID " + itemObjectID);

								// Finds every project workspace that contains this top-level
								// assembly.
								query = "SELECT SPD_PROJ_WKSP_HDR FROM  SPD_DESIGNS_PROJ_WKSP WHERE SPD_ITEM=?";
								if(debug)
									omnlogWriter.println("query is " + query);
								stmt3  = dbConn.createPreparedStatement(query);
								stmt3.setString(1, itemObjectID);
								resSet3 = stmt3.executeQuery();
								while(resSet3.next())
								{
									projectWkspHdrObjId = resSet3.getString("SPD_PROJ_WKSP_HDR");
									if(debug)
										omnlogWriter.println("projectWkspHdrObjId " + projectWkspHdrObjId );

				                    	
				                    		// A null header skips the name and member lookups, and
				                    		// with them the manager check.
				                    		if(projectWkspHdrObjId != null)
				                    		{
				                    			query = "SELECT SPD_PROJECT_NAME  FROM  SPD_PROJECT_WORKSPACE_HEADER " +
				                    			"WHERE OBJ_ID =?";
				                    			if(debug)
				                    				omnlogWriter.println("query is " + query);			

				                    
				                    			stmt5  = dbConn.createPreparedStatement(query);
				                    			stmt5.setString(1, projectWkspHdrObjId);
				                    			resSet5 = stmt5.executeQuery();
				                    			while(resSet5.next())
				                    			{
				                    				// If several header rows match, the last one wins.
				                    				// If none match, projectName keeps whatever value it
				                    				// held before.
				                    				projectName = resSet5.getString("SPD_PROJECT_NAME");
				                    				if(debug)
				                    					omnlogWriter.println("projectName " + projectName);			
				                    			}//end while i.e resSet5
				                    			if (resSet5 != null)
				                    				resSet5.close();
				                    			if (stmt5 != null)
			                    					stmt5.close();  
				                    			
				                    			query = "SELECT SPD_USER, SPD_IS_MANAGER  FROM  SPD_PROJECT_WORKSPACE_MEMBER " +
				                    			"WHERE SPD_PROJECT_WORKSPACE_HEADER =?";
				                    			if(debug)
				                    				omnlogWriter.println("query is " + query);			

				                    			stmt6  = dbConn.createPreparedStatement(query);
				                    			stmt6.setString(1, projectWkspHdrObjId);
				                    			resSet6 = stmt6.executeQuery();
				                    			// Every member row is checked, so each manager of the
				                    			// project gets a line.
				                    			while(resSet6.next())
												{
				                    				userObjId = resSet6.getString("SPD_USER");
				                    				if(debug)
				                    					omnlogWriter.println("memberObjId " + userObjId );			
				                    				// Only members flagged as manager and having a user
				                    				// id get an address lookup.
				                    				isManager = resSet6.getBoolean("SPD_IS_MANAGER");
				                    				if(debug)
				                    					omnlogWriter.println("isManager " + isManager);			
				                    				//if the userObjId is a manager, then get the email id
				                    				if((userObjId != null) && isManager)
				                    				{	
				                    					query = "SELECT S_USR_MAILADDR, S_USR_NAME FROM  S_USR_CLASS WHERE OBJ_ID =?";
				                    					if(debug)
				                    						omnlogWriter.println("query is " + query);				
		                    
				                    					stmt7  = dbConn.createPreparedStatement(query);
				                    					stmt7.setString(1, userObjId);
				                    					resSet7 = stmt7.executeQuery();
				                    					while(resSet7.next())
				                    					{   
				                    						String emailAddr = resSet7.getString("S_USR_MAILADDR");
				                    						if(debug)
				                    							omnlogWriter.println("emailAddr "+emailAddr);		
				                    						String userName = resSet7.getString("S_USR_NAME");
				                    						if(debug)
				                    							omnlogWriter.println("userName "+userName);		

				                    						// This line format is what sendIndividualEmails
				                    						// parses: address, then project, then the item id as
				                    						// the message.
				                    						String content = emailAddr + "|" + projectName + 
																					"|" + itemId;
				                    						if(debug)
				                    							omnlogWriter.println("Content -> " + content);
				                    						projlogWriter.println(content);
				                    						// checkError also flushes the writer, so each line
				                    						// reaches temp.proj before the file is read back for
				                    						// mailing.
				                    						boolean	writeFailed = projlogWriter.checkError();
				                    						if(debug)
   							   		   							omnlogWriter.println("prores " + writeFailed);
				                    					}//end while
				                    					// Inner statements and result sets are closed on
				                    					// each pass, because the same variables are
				                    					// reassigned for the next parent or member.
				                    					if (resSet7 != null)
				                    						resSet7.close();
				                    					if (stmt7 != null)
				                    						stmt7.close();
				                    				}//end if
				                    			}//end while
				                    			
				                    			if (resSet6 != null)
				                    					resSet6.close();
				                    			if (stmt6 != null)
			                    						stmt6.close();
				                    			
				                    		}

				                    }//end while
				                    if (resSet3 != null)
				                    	resSet3.close();
				                    if (stmt3 != null)
				                    	stmt3.close();  
				         }//end while
				    if (resSet2 != null)
					  resSet2.close();
				  if (stmt2 != null)
					  stmt2.close();  
			  }//end while i.e resSet
			if (resSet != null)
			  resSet.close();
		    	
		    if (stmt1 != null)
				stmt1.close();  
			} //end try
			
			catch(SQLException SQLe)  {	
				// Either failure prints a stack trace, writes the error log, releases resources
				// and exits.
				SQLe.printStackTrace();
				omnerrWriter.println(errorCfgInfo.getString( "ERROR3" ) + SQLe.toString());
				cleanUp();
				System.exit(0);
			}  
			catch(Exception e)  {	
				e.printStackTrace();
				omnerrWriter.println(errorCfgInfo.getString( "ERROR3" ) + e.toString());
				cleanUp();
				System.exit(0);
			}
    } //end method    	
			
	// closes the database connection, removes the temporary files and closes the writers
	public void cleanUp()	{
    	try { 
	        // The connection is closed before the temporary files and writers are handled.
	        if(dbConn != null)
	           dbConn.closeConn();

	        File projFile = new File(logDir, "temp.proj");
	       	
	        if(projFile.exists())   {
	       		if(debug)
	       			omnlogWriter.println("projFile exists");
	       		// delete is only attempted inside this debug call. Without debug, deleteOnExit
	       		// removes the file when the JVM ends.
	       		if(debug) 
	       			omnlogWriter.println("Deletion is " + projFile.delete());
	       		projFile.deleteOnExit();
	       	}
	       	// Refers to the email.log under logDir, the one emaillogWriter writes, not the copy in
	       	// the working directory.
	       	File emailFile = new File(logDir, "email.log");
	       	if(debug)
	       		omnlogWriter.println("email.log " + emailFile.exists());
	       	if(emailFile.exists())  {
	       		if(debug)	       			
	       			omnlogWriter.println("Deletion is " + emailFile.delete());
	       		emailFile.deleteOnExit();
	       	}
	        // Each writer is checked for null because cleanUp can run from the constructor's error
	        // path before all writers exist.
	        if(omnlogWriter != null) {
	        	omnlogWriter.flush();
	        	omnlogWriter.close();
	        } 
	       	if(omnerrWriter != null) {
	        	omnerrWriter.flush();
	        	omnerrWriter.close();
	        } 
	       	if(emaillogWriter != null) {
	        	emaillogWriter.flush();
	        	emaillogWriter.close();
	        } 
	       	if(projlogWriter != null) {
	        	projlogWriter.flush();
	        	projlogWriter.close();
	        }
		}
	    catch(Exception ee) {
		   	// Errors during cleanup are only printed; the caller continues or exits as it would
		   	// have anyway.
		   	System.err.println(errorCfgInfo.getString("ERROR3") + ee.toString());
	    }
}


}  //end program
