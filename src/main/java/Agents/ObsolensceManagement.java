/*
 * Batch agent for part obsolescence data, run once with a mode in its first argument. UPDATE reads
 * a config file and sets the configured status on every row of SPD_MI_TO_ED whose last-time-buy
 * deadline has passed. NOTIFY selects parts with events newer than their last alert, fills
 * per-part instance fields, stamps the alert date, then follows each part through enterprise
 * items, top-level BOM parents and project workspaces to their managers, writing one bar-separated
 * line per manager to temp.proj. Once all parts are done, those lines are read back and each
 * becomes one email. Every database failure logs, runs cleanUp and exits the JVM.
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
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * main builds a single instance and every method works through its fields, so the per-part fields
 * below only ever describe the part currently being processed.
 */
public class ObsolensceManagement 
{
	/**
	 * Set only by main; the constructor either finishes or exits, so it is never seen half built.
	 */
	private static ObsolensceManagement 	_obsolensceManagement;

	/**
	 * Bare file names; the constructor joins their text to logDir, so only the name part of each
	 * is used.
	 */
	private File 			omnlogFile;
	private File 			omnerrFile;
	private PrintWriter 	omnlogWriter;
	private PrintWriter 	omnerrWriter;
	/**
	 * Receives a record of every email attempt in sendIndividualEmails; its file email.log sits
	 * under logDir and cleanUp deletes it.
	 */
	private PrintWriter	emaillogWriter;
	/**
	 * Buffered writer for temp.proj under logDir; emailUsers appends one line per manager and
	 * sendIndividualEmails reads the same file back through projFile.
	 */
	private PrintWriter	projlogWriter;
	private DatabaseConnection 	dbConn;

	private ResourceBundle 	cfgInfo, errorCfgInfo;
	private String 			logDir;
	private String 			dir;
	/**
	 * Formatted text of the chosen latest event date of the current part; set in
	 * searchAndUpdateLastAlertNotified, written back as SPD_ALERT_SENT and copied into each
	 * temp.proj line.
	 */
	private String 			maxDate = null;
	/**
	 * Item id of the manufacturer part in process, set per row by notifyManagers and copied into
	 * the temp.proj lines.
	 */
	private String 			manuPartNum = null;
	/**
	 * Set from the DEBUG property; when true, each step writes its queries and values to the main
	 * log.
	 */
	private boolean			debug = false;
	private	String			expUserName;
	private	String			notifySubject;
	private	String			updateNotifyProjSubject;
	private	String			updateNotifyCommSubject;
	private	String			opt;
	/**
	 * Locale id and date pattern of the user named by USERNAME; dateFormat drives both the TO_CHAR
	 * formatting of dates and the later parse of maxDate, so both sides use one pattern.
	 */
	private	String			localeID = null;
	private	String			dateFormat = null;
	private	String			smtp_server;
	private	String			smtp_port;
	private	String			from_addr;
	private	RandomAccessFile	projOut;

	/**
	 * Per-part values filled by searchAndUpdateLastAlertNotified and read by emailUsers; as
	 * instance fields, the call order in notifyManagers decides which part they describe.
	 */
	private	String			yearsToObsolescence;
	private	String			deadlineForLastTimeBuy;
	private	String			deadlineForLastTimeDelivary;
	private	String			projectName;
	private	String			itemId;
	private	String			obsolescenceDataSource;
	private	String			numberOfAlternates;
	private	String			status;
	private	File			projFile;
	/**
	 * Non-comment lines of the config file in reading order, five slots; only the first slot is
	 * read, as the status value used by updateStatus.
	 */
	private	StringBuffer	assignValue[];
	/**
	 * Used only to print the current date into the debug log at startup.
	 */
	private	SimpleDateFormat	sdf;

	/**
	 * Loaded through the system class loader, so the file must sit at a classpath root.
	 */
	private	final	static	String  propFileName 	= "Agents.properties"; 

	/**
	 * Loads settings, opens the four log writers and the database connection; any failure prints
	 * the error, runs cleanUp and exits with status 0.
	 */
	public ObsolensceManagement()
	{
		this.omnlogFile = new File("ObsolenceManagement.log");
		this.omnerrFile = new File("ObsolenceManagement.err");
		// Resolved against the working directory rather than logDir, so this is a different file
		// from the email.log that cleanUp removes.
		File emailLogFile = new File("email.log");
		if(emailLogFile.exists()) {
			emailLogFile.delete();
		}

		try
		{
			Properties	prop = new Properties();
			InputStream	is = null;
			is = ClassLoader.getSystemResourceAsStream(this.propFileName);
			if(is == null)
			{
				// Thrown as a plain Exception so it lands in the last catch, which prints to
				// standard error; none of the writers is open yet at this point.
				throw new Exception("Unable to read Agents.properties file, check CLASSPATH ");
			}
			prop.load(is);
			this.errorCfgInfo = ResourceBundle.getBundle("ErrorConfiguration", Locale.getDefault());
			this.logDir = prop.getProperty("LOG_DIR");
			this.dir = prop.getProperty("DIR");
			this.expUserName = prop.getProperty("USERNAME");
			// LOG_DIR gets a trailing separator so the file names below can be appended directly
			// to it.
			this.logDir = this.logDir + System.getProperty("file.separator");
			this.notifySubject = prop.getProperty("NOTIFY_SUBJECT");
			this.updateNotifyProjSubject = prop.getProperty("UPDATE_NOTIFY_PROJ_SUBJECT");
			this.updateNotifyCommSubject = prop.getProperty("UPDATE_NOTIFY_COMM_SUBJECT");
			this.smtp_server = prop.getProperty("SMTP_SERVER");
			this.smtp_port	 = prop.getProperty("SMTP_PORT");
			this.from_addr = prop.getProperty("FROM_ADDR");
			// DEBUG must be present, since a missing key makes this call throw and the generic
			// catch then ends the run; any value other than true or false leaves debug off.
			String get_debug = prop.getProperty("DEBUG");
			if(get_debug.equalsIgnoreCase("true")) {
				this.debug = true;
			}
			else if(get_debug.equalsIgnoreCase("false")) {
				this.debug = false;
			}
			File tempProjFile = new File("temp.proj");
			// FileWriter without the append flag truncates each file, so every run starts with
			// empty logs and an empty temp.proj.
			this.omnlogWriter = new PrintWriter(new BufferedWriter(new FileWriter(this.logDir+ this.omnlogFile)));	
			this.omnerrWriter = new PrintWriter(new BufferedWriter(new FileWriter(this.logDir+ this.omnerrFile)));	
			this.emaillogWriter = new PrintWriter(new BufferedWriter(new FileWriter(this.logDir+ emailLogFile)));	
			this.projlogWriter = new PrintWriter(new BufferedWriter(new FileWriter(this.logDir+ tempProjFile)));	
			// The connection is made after the writers, so the SQLException handler below always
			// finds omnerrWriter open.
			this.dbConn = new DatabaseConnection();
			this.dbConn.createConnection();
			if(this.debug) {
				this.omnlogWriter.println("user.timezone : " + System.getProperty("user.timezone"));
			}
			this.sdf = new SimpleDateFormat("dd-MMM-yy");
			this.sdf.setTimeZone(TimeZone.getDefault());
			if(this.debug) {
				this.omnlogWriter.println(this.sdf.format(new Date()));
			}
			// Same path the project writer uses, kept as a File so sendIndividualEmails can read
			// the lines back.
			this.projFile = new File(this.logDir, "temp.proj");
		}
		catch(IOException ie)
		{
			// An IOException may come from opening one of the writers, so the error writer can
			// still be null here.
			if(this.omnerrWriter != null)
				this.omnerrWriter.println(ie.toString());
			else
				System.err.println(ie.toString());
			cleanUp();
			System.exit(0);
		}
		catch(SQLException sqe)
		{
			this.omnerrWriter.println(sqe.toString());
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

	public static void main(String args[])
	{
		_obsolensceManagement =  new ObsolensceManagement();
		for(int i = 0; i < args.length; i++)
		{
			System.out.println("args[" + i + "] " + args[i]);
			if(_obsolensceManagement.debug) {
				_obsolensceManagement.omnlogWriter.println("args[" + i + "] " + args[i]);
			}
		}
		// At least one argument is required; only the first selects the mode, compared without
		// regard to letter case, and any other value does nothing but clean up.
		_obsolensceManagement.opt =  args[0];
		System.out.println("_obsolenceManagement.opt " + _obsolensceManagement.opt);
		if(_obsolensceManagement.opt.equalsIgnoreCase("UPDATE"))
		{
			String filename = "omUpdateAgent.cfg";
			// updateStatus reads assignValue, so the config file must be read first.
			_obsolensceManagement.readCfgFile(filename);
			_obsolensceManagement.updateStatus();
		}
		else if(_obsolensceManagement.opt.equalsIgnoreCase("NOTIFY"))
		{
			_obsolensceManagement.notifyManagers();
		}
		_obsolensceManagement.cleanUp();
	}

	/**
	 * Releases everything the run opened and removes the two scratch files; it is also called from
	 * the error handlers before exit, so resources are null-checked first.
	 */
	public void cleanUp()
	{
		try
		{
			if(this.dbConn != null) this.dbConn.closeConn();
			if(this.projOut != null) this.projOut.close();
			// The project file is deleted while its writer is still open; deleteOnExit registers a
			// second attempt at JVM exit in case the immediate delete fails.
			File projFile = new File(this.logDir, "temp.proj");
			if(projFile.exists())
			{
				if(this.debug) this.omnlogWriter.println("projFile exists");
				if(this.debug) this.omnlogWriter.println("Deletion is " + projFile.delete());
				projFile.deleteOnExit();
			}
			File emailLogFile = new File(this.logDir, "email.log");
			if(this.debug) this.omnlogWriter.println("email.log " + emailLogFile.exists());
			if(emailLogFile.exists())
			{
				if(this.debug) this.omnlogWriter.println("Deletion is " + emailLogFile.delete());
				emailLogFile.deleteOnExit();
			}
			// Closing the writers last lets the debug lines above still reach the main log.
			if(this.omnlogWriter != null) { 
				this.omnlogWriter.flush();
				this.omnlogWriter.close();
			}
			if(this.omnerrWriter != null) { 
				this.omnerrWriter.flush();
				this.omnerrWriter.close();
			}
			if(this.emaillogWriter!= null) { 
				this.emaillogWriter.flush();
				this.emaillogWriter.close();
			}
			if(this.projlogWriter!= null) { 
				this.projlogWriter.flush();
				this.projlogWriter.close();
			}
		}
		catch(Exception e)
		{
			// Uses the same ERROR3 message prefix as the database error handlers.
			System.err.println(this.errorCfgInfo.getString("ERROR3") + e.toString());
		}
	}

	/**
	 * Gives every row whose last-time-buy deadline has passed the configured status from
	 * assignValue[0] and moves that deadline to the current database date.
	 */
	private void updateStatus() 
	{
		String query = null;
		PreparedStatement pStatement = null;
		ResultSet rSet = null;
		try
		{
			String status = null;
			String deadlineForLastTimeBuy = null;

			// This first query only feeds the debug log; the loop keeps nothing beyond the last
			// row's values.
			query = "SELECT SPD_STATUS, SPD_DEADLINE_FOR_LAST_TIME_BUY FROM " + "SPD_MI_TO_ED " +
					" WHERE SPD_DEADLINE_FOR_LAST_TIME_BUY < " +
					"SYSDATE AND  SPD_STATUS != ?";

			pStatement = this.dbConn.createPreparedStatement(query); 
			pStatement.setString(1, this.assignValue[0].toString());
			if(this.debug) this.omnlogWriter.println("Query is " + query);
			rSet = pStatement.executeQuery();
			while(rSet.next())
			{
				status = rSet.getString("SPD_STATUS");
				if(this.debug) this.omnlogWriter.println("status is " + status);
				deadlineForLastTimeBuy = rSet.getString("SPD_DEADLINE_FOR_LAST_TIME_BUY");
				if(this.debug) this.omnlogWriter.println("deadlineForLastTimeBuy is " +
					deadlineForLastTimeBuy);
			}
			rSet.close();
			pStatement.close();

			// Same row condition as the first query; matched rows then hold the target status, so
			// a second run leaves them alone even though their new deadline soon lies in the past
			// again.
			query = "UPDATE SPD_MI_TO_ED SET SPD_STATUS = " + 
					"?, " + 
					" SPD_DEADLINE_FOR_LAST_TIME_BUY = " + "SYSDATE " +
					"WHERE SPD_DEADLINE_FOR_LAST_TIME_BUY < SYSDATE AND " + 
					" SPD_STATUS != ?" ;
			pStatement = this.dbConn.createPreparedStatement(query); 
			// Parameter 1 sets the new status and parameter 2 excludes rows that already have it;
			// both take the first config line.
			pStatement.setString(1, this.assignValue[0].toString());
			pStatement.setString(2, this.assignValue[0].toString());
			if(this.debug) this.omnlogWriter.println("Query for updation " + query);
			int updSt = pStatement.executeUpdate();
			if(this.debug) this.omnlogWriter.println("result of updation " + updSt);
		}
		catch(SQLException sqe)
		{
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + sqe.toString());
			cleanUp();
			System.exit(0);
		}
	}

	/**
	 * Drives the NOTIFY run: loads the date format, selects parts with news since their last
	 * alert, fills the per-part fields, stamps SPD_ALERT_SENT and writes project lines for each,
	 * then sends the emails once all parts are done.
	 */
	private void notifyManagers()
	{
		String query = null;
		PreparedStatement pStatement = null;
		ResultSet rSet = null;
		try
		{
			// Must run first, because searchAndUpdateLastAlertNotified binds dateFormat into its
			// TO_CHAR calls.
			getLocaleData();

			if(dbConn.getDbVendor() == DatabaseConnection.ORACLE)
			{
				// A part qualifies when it has a status, at least one of the three event dates is
				// set, and either no alert was sent yet or the day of the last alert is before the
				// day of some event; TRUNC compares whole days, so an event later on the same day
				// as the alert does not count.
				query = "SELECT " +
					"OBJ_ID, SPD_MANUFACTURER_ITEM " +
					" FROM SPD_MI_TO_ED WHERE  SPD_STATUS " +
					" IS NOT NULL AND ( " +
					" TRUNC( SPD_ALERT_SENT " +
					" ) < TRUNC( SPD_ASPECT_ALERT_RECEIVED ) OR " +
					" TRUNC( SPD_ALERT_SENT " +
					" ) < TRUNC( SPD_NEW_LC_DATA_RECEIVED ) OR " +
					" TRUNC( SPD_ALERT_SENT  " +
					" ) < TRUNC( SPD_STATUS_DATE ) OR " +
					" SPD_ALERT_SENT  IS NULL) "+
					" and ((  SPD_STATUS_DATE is not null) OR ( "+
					" SPD_NEW_LC_DATA_RECEIVED is not null)" +
					" OR ( SPD_ASPECT_ALERT_RECEIVED is not null)) ";
			}
			else if(dbConn.getDbVendor() == DatabaseConnection.DB2)
			{
				// Same selection for DB2, with DATE() dropping the time of day in place of
				// TRUNC.
				query = "SELECT " +
					"\tOBJ_ID, SPD_MANUFACTURER_ITEM " +
					" FROM SPD_MI_TO_ED WHERE " +
					"\tSPD_STATUS IS NOT NULL AND ( " +
					"\tDATE( SPD_ALERT_SENT )" +
					" < DATE( SPD_ASPECT_ALERT_RECEIVED ) OR " +
					"\tDATE( SPD_ALERT_SENT )" +
					" < DATE( SPD_NEW_LC_DATA_RECEIVED ) OR " +
					"\tDATE(SPD_ALERT_SENT )" +
					" < DATE( SPD_STATUS_DATE ) OR " +
					"\tSPD_ALERT_SENT IS NULL) " +
					" and (( SPD_STATUS_DATE is not null) OR ( "+
					" SPD_NEW_LC_DATA_RECEIVED is not null)" +
					" OR ( SPD_ASPECT_ALERT_RECEIVED is not null)) ";
			}

			if(this.debug) this.omnlogWriter.println("Query is " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			rSet = pStatement.executeQuery();
			while(rSet.next())
			{
				if(this.debug) this.omnlogWriter.println("objid is " + rSet.getString("OBJ_ID"));
				String	manufacturerObjId = rSet.getString("SPD_MANUFACTURER_ITEM");
				if(this.debug) this.omnlogWriter.println("manufacturerObjId " + manufacturerObjId);
				// Sets the manuPartNum field that emailUsers copies into each line.
				manuPartNum = getManufacturerItemID(manufacturerObjId);
				if(this.debug) this.omnlogWriter.println(" Manufacturer part being processed is " + manuPartNum);

				// Cleared so that a missing detail row cannot carry the previous part's values
				// into this part's lines.
				deadlineForLastTimeDelivary = null;
				deadlineForLastTimeBuy = null;
				yearsToObsolescence = null;
				status = null;
				numberOfAlternates = null;
				obsolescenceDataSource = null;

				// The open result set is passed in, but the callee reassigns only its own
				// parameter, so this loop's cursor stays open and keeps advancing.
				searchAndUpdateLastAlertNotified(rSet, rSet.getString("OBJ_ID"));

				// Must follow the previous call, which fills the fields emailUsers writes out.
				emailUsers(manufacturerObjId);
			}
			// Runs once after all parts, reading back every line written to temp.proj during the
			// loop.
			sendIndividualEmails(this.projFile);
			if(rSet != null) rSet.close();
			if(pStatement != null) pStatement.close();
		}
		catch(SQLException sqe)
		{
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + sqe.toString());
			cleanUp();
			System.exit(0);
		}
	}

	/**
	 * Sends one email per line of the project file, so a manager gets a separate mail for each
	 * pair of part and project.
	 */
	private void sendIndividualEmails(File projFile)
	{
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(projFile));
			String line = null;
			while((line = br.readLine()) != null)
			{
				// Each line is recipient, project, then the data columns, split on the first two
				// bars; e.g. R|P1|I9|M7|... gives recipient R, project P1 and body row I9|M7|...
				// Every line must hold at least two bars.
				int index = line.indexOf("|");
				String recipient = line.substring(0,index);
				line = line.substring(index+1);
				index = line.indexOf("|");
				this.projectName = line.substring(0, index);
					String subject = this.updateNotifyProjSubject + " : " + this.projectName;
					// The nine heading columns line up with the nine values after the project
					// name: item id, manufacturer part number, status, maxDate, years,
					// last-time-buy date, last-time-delivery date, data source and alternates.
					String heading = "CORPORATE PART|ITEM SPECIFICATION NUMBER|PART STATUS|LAST ALERT RECEIVED DATE"
				+"|YEARS TO OBSOLESCENCE|LTB DATE|LTD DATE|OBSOLESECENCE DATA SOURCE|NUMBER OF ALTERNATE|";
					line = line.substring(index+1);
					String message = heading + "\n" + line ;
					if(this.debug) this.omnlogWriter.println("recipient ->->" +  recipient);
					// A single recipient gets a trailing comma, so R becomes R, before it is
					// passed to SendEmail.
					if(recipient.indexOf(",") == -1) recipient = recipient + ",";
					line = message;
					this.emaillogWriter.println("recipient ->" +  recipient);
					this.emaillogWriter.println("message ->" +  line);
					this.emaillogWriter.println("subject ->" + subject);
					this.emaillogWriter.println("from_addr ->" + this.from_addr);
					this.emaillogWriter.println();
					SendEmail mailer = new SendEmail(this.smtp_server, this.smtp_port, this.from_addr, 
					   recipient, null, subject);
					// The send result is only logged; a failed send neither stops the loop nor is
					// retried.
					boolean isEmailSent = mailer.send(line);
					this.emaillogWriter.println("The email has been sent : "+ isEmailSent);
			}
			if(br != null) br.close();
		}
		catch(IOException ioe)
		{
			this.omnerrWriter.println(ioe.toString());
			// Unlike the database handlers, this one does not exit; control returns to
			// notifyManagers after cleanUp.
			cleanUp();
		}
	}

	/*
	 * Follows the manufacturer item to its enterprise items, their top level
	 * BOM parents and the projects using them, and writes one line per project
	 * manager to the project log for sendIndividualEmails.
	 */
	public void emailUsers(String manufacturerObjId)
	{
		PreparedStatement pStatement = null;
		ResultSet rSet = null;
		String query = null;
		try
		{
			String enterpriseObjId = null;
			String itemObjectId = null;
			String memberObjId = null;
			String projectWkspHdrObjId = null;
			boolean isManager = false;

			// One manufacturer item can map to several enterprise items; each is followed
			// separately through the nested loops.
			query = "SELECT CDM_EI_PTR " +
				"FROM CDM_EI_TO_MI " +
				" WHERE CDM_MI_PTR=?";
			if(this.debug) this.omnlogWriter.println("query is " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			pStatement.setString(1, manufacturerObjId);
			rSet = pStatement.executeQuery();
			while(rSet.next())
			{
				enterpriseObjId = rSet.getString("CDM_EI_PTR");
				if(this.debug) this.omnlogWriter.println("enterpriseObjId " + enterpriseObjId);

				query = "SELECT CDM_ITEM_ID " +
					"FROM CDM_ITEM " +
					" WHERE OBJ_ID=?";
				if(this.debug) this.omnlogWriter.println("query is " + query);
				PreparedStatement pStatement1 = this.dbConn.createPreparedStatement(query);
				pStatement1.setString(1, enterpriseObjId);
				ResultSet rs1 = pStatement1.executeQuery();
				while(rs1.next())
				{
					// Last row wins; if no row matches, itemId keeps whatever value it held
					// before.
					this.itemId = rs1.getString("CDM_ITEM_ID");
					if(this.debug) this.omnlogWriter.println("itemId " + this.itemId);
				}
				if(rs1 != null) rs1.close();
				if(pStatement1 != null) pStatement1.close();

				// top level parents of the item in the BOM
				query = "SELECT CDM_PARENT_PTR FROM ( SELECT DISTINCT CDM_PARENT_PTR "+
					" FROM CDM_BOM CONNECT BY PRIOR CDM_PARENT_PTR"+
					" = CDM_CHILD_PTR  START WITH CDM_CHILD_PTR=?" +")" + " A " +
					" WHERE NOT EXISTS (SELECT 'x' FROM CDM_BOM B " +
					" WHERE B.CDM_CHILD_PTR=A.CDM_PARENT_PTR )";
				if(this.debug) this.omnlogWriter.println("query is " + query);
				// CONNECT BY walks upward from the enterprise item and the outer filter keeps only
				// ancestors that are nobody's child; with rows A over B and B over C, starting at
				// C yields B and A, and only A survives. An item with no parent rows yields
				// nothing, so no project lines are written for it.
				PreparedStatement pStatement2 = this.dbConn.createPreparedStatement(query);
				pStatement2.setString(1, enterpriseObjId);
				ResultSet rs2 = pStatement2.executeQuery();
				while(rs2.next())
				{
					itemObjectId = rs2.getString("CDM_PARENT_PTR");
					if(this.debug) this.omnlogWriter.println("itemObjectID " + itemObjectId);

					query = "SELECT SPD_PROJ_WKSP_HDR " +
						"FROM  SPD_DESIGNS_PROJ_WKSP " +
						"WHERE SPD_ITEM=?";
					if(this.debug) this.omnlogWriter.println("query is " + query);
					PreparedStatement pStatement3 = this.dbConn.createPreparedStatement(query);
					pStatement3.setString(1, itemObjectId);
					ResultSet rs3 = pStatement3.executeQuery();
					while(rs3.next())
					{
						projectWkspHdrObjId = rs3.getString("SPD_PROJ_WKSP_HDR");
						if(this.debug) this.omnlogWriter.println("projectWkspHdrObjId " + projectWkspHdrObjId);
						// A null header names no project, so there is nothing to look up.
						if(projectWkspHdrObjId != null)
						{
							query = "SELECT SPD_PROJECT_NAME " +
								" FROM  SPD_PROJECT_WORKSPACE_HEADER " +
								"WHERE OBJ_ID =?";
							if(this.debug) this.omnlogWriter.println("query is " + query);
							PreparedStatement pStatement4 = this.dbConn.createPreparedStatement(query);
							pStatement4.setString(1, projectWkspHdrObjId);
							ResultSet rs4 = pStatement4.executeQuery();
							while(rs4.next())
							{
								// Last row wins; projectName is an instance field and is
								// overwritten again in sendIndividualEmails.
								this.projectName = rs4.getString("SPD_PROJECT_NAME");
								if(this.debug) this.omnlogWriter.println("projectName " + this.projectName);
							}
							if(rs4 != null) rs4.close();
							if(pStatement4 != null) pStatement4.close();

							query = "SELECT SPD_USER, SPD_IS_MANAGER " +
								" FROM  SPD_PROJECT_WORKSPACE_MEMBER " +
								"WHERE SPD_PROJECT_WORKSPACE_HEADER =?";
							if(this.debug) this.omnlogWriter.println("query is " + query);
							PreparedStatement pStatement5 = this.dbConn.createPreparedStatement(query);
							pStatement5.setString(1, projectWkspHdrObjId);
							ResultSet rs5 = pStatement5.executeQuery();
							while(rs5.next())
							{
								memberObjId = rs5.getString("SPD_USER");
								if(this.debug) this.omnlogWriter.println("memberObjId " + memberObjId);
								// Only members flagged as managers and holding a user reference
								// are looked up; other members get no line.
								isManager = rs5.getBoolean("SPD_IS_MANAGER");
								if(this.debug) this.omnlogWriter.println("isManager " + isManager);
								if(memberObjId != null && isManager)
								{
									String email = null;
									query = "SELECT S_USR_MAILADDR, S_USR_NAME " +
										"FROM  S_USR_CLASS " +
										"WHERE OBJ_ID =?";
									if(this.debug) this.omnlogWriter.println("query is " + query);
									PreparedStatement pStatement6 = this.dbConn.createPreparedStatement(query);
									pStatement6.setString(1, memberObjId);
									ResultSet rs6 = pStatement6.executeQuery();
									while(rs6.next())
									{
										email = rs6.getString("S_USR_MAILADDR");
										if(this.debug) this.omnlogWriter.println("emailAddr " + email);
										String managerName = rs6.getString("S_USR_NAME");
										if(this.debug) this.omnlogWriter.println("userName " + managerName);

										String content = null;
										// Layout read back by sendIndividualEmails: recipient,
										// project, then the nine data columns, each followed by a
										// bar; null values are written as the text null.
										content = email +  "|" +
											this.projectName + "|" +
											this.itemId + "|" + manuPartNum + "|" +
											status + "|" +
											maxDate + "|" +
											yearsToObsolescence + "|" +
											deadlineForLastTimeBuy + "|" +
											deadlineForLastTimeDelivary + "|" +
											obsolescenceDataSource + "|" +
											this.numberOfAlternates + "|";
										if(this.debug) this.omnlogWriter.println("Content -> " +  content);
										this.projlogWriter.println(content);
										// checkError flushes the PrintWriter before reporting its
										// error state, which pushes each line out to temp.proj so
										// sendIndividualEmails can read it while the writer is
										// still open.
										boolean writeFailed = this.projlogWriter.checkError();
										if(this.debug) this.omnlogWriter.println("prores " +  writeFailed);
									}
									if(rs6 != null) rs6.close();
									if(pStatement6 != null) pStatement6.close();
								}
							}
							if(rs5 != null) rs5.close();
							if(pStatement5 != null) pStatement5.close();
						}
					}
					if(rs3 != null) rs3.close();
					if(pStatement3 != null) pStatement3.close();
				}
				if(rs2 != null) rs2.close();
				if(pStatement2 != null) pStatement2.close();
			}
			if(rSet!= null) rSet.close();
			if(pStatement != null) pStatement.close();
		}
		catch(SQLException sqe)
		{
			// Any failure in the lookup chain ends the run, and cleanUp deletes temp.proj, so
			// lines already written there are never emailed.
			sqe.printStackTrace();
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + sqe.toString());
			cleanUp();
			System.exit(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + e.toString());
			cleanUp();
			System.exit(0);
		}
	}

	/**
	 * Returns the item id of the last matching row, or null when nothing matches; a failed query
	 * ends the run.
	 */
	public String getManufacturerItemID(String objId)
	{
		String query = null;
		String manufacurerItemId = null;
		PreparedStatement pStatement = null;
		ResultSet rSet = null;
		try
		{
			// The join requires the manufacturer item and its item record to share the same
			// OBJ_ID.
			query = "SELECT CDM_ITEM_ID" +
				" FROM CDM_MANUFACTURER_ITEM A, CDM_ITEM B" +
				" WHERE A.OBJ_ID=?" +
				" AND A.OBJ_ID=B.OBJ_ID";

			if(this.debug) this.omnlogWriter.println("Query is " + query);
			if(this.debug) this.omnlogWriter.println("query " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			pStatement.setString(1, objId);
			rSet = pStatement.executeQuery();
			while(rSet.next())
			{
				manufacurerItemId = rSet.getString("CDM_ITEM_ID");
				if(this.debug) this.omnlogWriter.println("manufacurerItemId " + manufacurerItemId);
			}
			if(rSet != null) rSet.close();
			if(pStatement != null) pStatement.close();
		}
		catch(SQLException sqe)
		{
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + sqe.toString());
			cleanUp();
			System.exit(0);
		}	
		return manufacurerItemId;
	}

	/**
	 * Loads the display values of one part into the per-part fields, picks maxDate from the part's
	 * dates and writes it to SPD_ALERT_SENT through updateLastAlertNotified.
	 */
	private void searchAndUpdateLastAlertNotified(ResultSet rSet, String objId)
	{
		try
		{
			String statusVal = null;
			String lastVal = null;
			String weeklyVal = null;
			String dailyVal = null;
			String pQuery = null;
			PreparedStatement pStatement;

			if(this.debug) this.omnlogWriter.println("rSet " + rSet);

			if(this.dbConn.getDbVendor() == DatabaseConnection.ORACLE)
			{
				// Every date comes back as text in the user's dateFormat; the two vendor branches
				// build identical text.
				pQuery = " SELECT TO_CHAR(SPD_STATUS_DATE, ?) AS SPD_STATUS_DATE, " + 
					" TO_CHAR(SPD_ALERT_SENT, ?) AS SPD_ALERT_SENT, " + 
					" TO_CHAR(SPD_ASPECT_ALERT_RECEIVED, ?) AS SPD_ASPECT_ALERT_RECEIVED, " + 
					" TO_CHAR(SPD_NEW_LC_DATA_RECEIVED, ?) AS SPD_NEW_LC_DATA_RECEIVED, " + 
					" SPD_NUMBER_OF_FUNC_ALTERNATES, SPD_YEARS_TO_OBSOLESCENCE, " + 
					" TO_CHAR(SPD_DEADLINE_FOR_LAST_TIME_BUY, ?) AS SPD_DEADLINE_FOR_LAST_TIME_BUY, " + 
					" TO_CHAR(SPD_LAST_TIME_DELIVERY, ?) AS SPD_LAST_TIME_DELIVERY, " + 
					" SPD_STATUS, SPD_OBSOLESCENCE_DATA_SOURCE " + 
					" FROM SPD_MI_TO_ED WHERE OBJ_ID=?";
			}
			else if(this.dbConn.getDbVendor() == DatabaseConnection.DB2)
			{
				pQuery = " SELECT TO_CHAR(SPD_STATUS_DATE, ?) AS SPD_STATUS_DATE, " + 
					" TO_CHAR(SPD_ALERT_SENT, ?) AS SPD_ALERT_SENT, " + 
					" TO_CHAR(SPD_ASPECT_ALERT_RECEIVED, ?) AS SPD_ASPECT_ALERT_RECEIVED, " + 
					" TO_CHAR(SPD_NEW_LC_DATA_RECEIVED, ?) AS SPD_NEW_LC_DATA_RECEIVED, " + 
					" SPD_NUMBER_OF_FUNC_ALTERNATES, SPD_YEARS_TO_OBSOLESCENCE, " + 
					" TO_CHAR(SPD_DEADLINE_FOR_LAST_TIME_BUY, ?) AS SPD_DEADLINE_FOR_LAST_TIME_BUY, " + 
					" TO_CHAR(SPD_LAST_TIME_DELIVERY, ?) AS SPD_LAST_TIME_DELIVERY, " + 
					" SPD_STATUS, SPD_OBSOLESCENCE_DATA_SOURCE " + 
					" FROM SPD_MI_TO_ED WHERE OBJ_ID=?";
			}

			if(this.debug) this.omnlogWriter.println("pQuery " + pQuery);
			pStatement = this.dbConn.createPreparedStatement(pQuery);
			// Parameters 1 to 6 are the format arguments of the six TO_CHAR calls in column order;
			// parameter 7 is the row id.
			for(int p = 1; p <= 6; p++)
			{
				pStatement.setString(p, this.dateFormat);
			}
			pStatement.setString(7, objId);
			rSet = pStatement.executeQuery();
			while(rSet.next())
			{
				statusVal = rSet.getString("SPD_STATUS_DATE");
				if(this.debug) this.omnlogWriter.println("statusVal " + statusVal);
				lastVal = rSet.getString("SPD_ALERT_SENT");
				if(this.debug) this.omnlogWriter.println("lastVal " + lastVal);
				weeklyVal = rSet.getString("SPD_NEW_LC_DATA_RECEIVED");
				if(this.debug) this.omnlogWriter.println("weeklyVal " + weeklyVal);
				dailyVal = rSet.getString("SPD_ASPECT_ALERT_RECEIVED");
				if(this.debug) this.omnlogWriter.println("dailyVal " + dailyVal);
				numberOfAlternates = rSet.getString("SPD_NUMBER_OF_FUNC_ALTERNATES");
				if(this.debug) this.omnlogWriter.println("numberOfAlternates " + numberOfAlternates);
				yearsToObsolescence = rSet.getString("SPD_YEARS_TO_OBSOLESCENCE");
				if(this.debug) this.omnlogWriter.println("yearsToObsolescence " + yearsToObsolescence);
				deadlineForLastTimeBuy = rSet.getString("SPD_DEADLINE_FOR_LAST_TIME_BUY");
				if(this.debug) this.omnlogWriter.println("deadlineForLastTimeBuy " + deadlineForLastTimeBuy);
				deadlineForLastTimeDelivary = rSet.getString("SPD_LAST_TIME_DELIVERY");
				if(this.debug) this.omnlogWriter.println("deadlineForLastTimeDelivary " + deadlineForLastTimeDelivary);
				status = rSet.getString("SPD_STATUS");
				if(this.debug) this.omnlogWriter.println("status " + status);
				obsolescenceDataSource = rSet.getString("SPD_OBSOLESCENCE_DATA_SOURCE");
				if(this.debug) this.omnlogWriter.println("obsolescenceDataSource " + obsolescenceDataSource);

			}
			if(rSet != null) rSet.close();
			if(pStatement != null) pStatement.close();

			// Starting value: the last alert date itself, kept whenever no branch below assigns
			// maxDate.
			if(lastVal != null)
			{
				maxDate = lastVal;
			}

			ResultSet rsTwo = null;
			ResultSet rsThree = null;
			
			PreparedStatement stmtTwo = null;
			PreparedStatement stmtThree = null;
			PreparedStatement stmtFour = null;

			// maxDate becomes the latest of the alert received, new LC data and status dates
			String query = "SELECT SPD_ASPECT_ALERT_RECEIVED , SPD_NEW_LC_DATA_RECEIVED " +
				" FROM SPD_MI_TO_ED WHERE ";

			// A row comes back only if the aspect alert date is on or after the new LC data date,
			// with nulls counting as one fixed early date; the presence of the row, not its
			// values, chooses the branch.
			if(this.dbConn.getDbVendor() == DatabaseConnection.ORACLE)
			{
				query = query + " NVL( SPD_ASPECT_ALERT_RECEIVED , to_date('01/01/1900','dd/mm/yyyy')) >=  NVL( SPD_NEW_LC_DATA_RECEIVED ,to_date('01/01/1900','dd/mm/yyyy'))";
			}
			else if(this.dbConn.getDbVendor() == DatabaseConnection.DB2)
			{
				query = query + " COALESCE( SPD_ASPECT_ALERT_RECEIVED ,S_CIS_UTIL_PA.STR_DATE('01/01/1900','dd/mm/yyyy')) >=  COALESCE( SPD_NEW_LC_DATA_RECEIVED ,S_CIS_UTIL_PA.STR_DATE('01/01/1900','dd/mm/yyyy'))";
			}
			query += " AND obj_ID =?";
			if(this.debug) this.omnlogWriter.println("query ->1" + query);

			stmtFour = this.dbConn.createPreparedStatement(query);
			stmtFour.setString(1, objId);
			ResultSet rsFour = stmtFour.executeQuery();

			if(rsFour.next())
			{

				// Aspect alert is the later of the two here: it wins if it is also on or after the
				// status date, otherwise the status date is taken; e.g. alert day 10, LC day 5 and
				// status day 12 give the status date.
				if(dailyVal != null)
				{
					query = "SELECT SPD_ASPECT_ALERT_RECEIVED , SPD_STATUS_DATE" +
						" FROM SPD_MI_TO_ED  WHERE ";

					if(this.dbConn.getDbVendor() == DatabaseConnection.ORACLE)
					{
						query = query + " NVL( SPD_ASPECT_ALERT_RECEIVED ,to_date('01/01/1900','dd/mm/yyyy'))"+
							"  >=  NVL( SPD_STATUS_DATE ,to_date('01/01/1900','dd/mm/yyyy')) ";
					}
					else if(this.dbConn.getDbVendor() == DatabaseConnection.DB2)
					{
						query = query + " COALESCE( SPD_ASPECT_ALERT_RECEIVED ,S_CIS_UTIL_PA.STR_DATE('01/01/1900','dd/mm/yyyy'))"+
							"  >=  COALESCE( SPD_STATUS_DATE ,S_CIS_UTIL_PA.STR_DATE('01/01/1900','dd/mm/yyyy')) ";
					}
					query = query + " AND obj_ID = ?";
					if(this.debug) this.omnlogWriter.println("query ->2" + query);
					stmtTwo = this.dbConn.createPreparedStatement(query);
					stmtTwo.setString(1, objId);
					rsTwo = stmtTwo.executeQuery();
					if(rsTwo.next())
					{
						maxDate = dailyVal;
					}
					else
					{
						maxDate = statusVal;
					}
				}
				else
				{
					// With aspect alert null, LC data must also be null for the first test to
					// pass, so only the status date is left to use.
					if(statusVal != null)
					{
						maxDate = statusVal;
					}
				}

			}
			else
			{
				// New LC data is strictly later than the aspect alert here; e.g. alert null, LC
				// day 5 and status null give the LC date.
				query = "SELECT SPD_NEW_LC_DATA_RECEIVED , SPD_STATUS_DATE" +
					" FROM SPD_MI_TO_ED WHERE ";

				if(this.dbConn.getDbVendor() == DatabaseConnection.ORACLE)
				{
					query = query + " NVL( SPD_NEW_LC_DATA_RECEIVED ,to_date('01/01/1900','dd/mm/yyyy')) >=  NVL( SPD_STATUS_DATE ,to_date('01/01/1900','dd/mm/yyyy')) ";
				}
				else if(this.dbConn.getDbVendor() == DatabaseConnection.DB2)
				{
					query = query + " COALESCE( SPD_NEW_LC_DATA_RECEIVED ,S_CIS_UTIL_PA.STR_DATE('01/01/1900','dd/mm/yyyy')) >=  COALESCE( SPD_STATUS_DATE ,S_CIS_UTIL_PA.STR_DATE('01/01/1900','dd/mm/yyyy')) ";
				}
				query = query + " AND obj_ID =?";
				if(this.debug) this.omnlogWriter.println("query ->3" + query);
				stmtThree = this.dbConn.createPreparedStatement(query);
				stmtThree.setString(1, objId);
				rsThree = stmtThree.executeQuery();
				// A row means LC data is on or after the status date; the LC value is used only
				// when it is set.
				if(rsThree.next())
				{
					if(weeklyVal != null)
					{
						maxDate = weeklyVal;
					}
				}
				else
				{
					// The status date is later than the LC data, so it becomes maxDate.
					maxDate = statusVal;
				}

			}
			if(this.debug) this.omnlogWriter.println("Max Date is " + maxDate);

			// maxDate is formatted text; the update parses it back with the same dateFormat.
			updateLastAlertNotified(objId, maxDate);

			// stmtTwo and stmtThree stay null when their branch did not run, hence the null
			// checks.
			if(rsFour != null) rsFour.close();
			if(stmtFour != null) stmtFour.close();

			if(rsTwo != null) rsTwo.close();
			if(stmtTwo != null) stmtTwo.close();

			if(rsThree != null) rsThree.close();
			if(stmtThree != null) stmtThree.close();

		}
		catch(SQLException sqe)
		{
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + sqe.toString());
			cleanUp();
			System.exit(0);
		}
		catch(Exception e)
		{
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + e.toString());
			cleanUp();
			System.exit(0);
		}
	}

	/**
	 * Looks up the locale of the USERNAME user and then that locale's date pattern, storing both
	 * in fields; in each query the last row wins.
	 */
	public void getLocaleData()
	{
		/*User Preferences   */
		String query = null;
		PreparedStatement pStatement = null;
		ResultSet rSet = null;
		try
		{
			query =  " SELECT S_USR_LOC_ID FROM S_USR_CLASS  " +
				"WHERE S_USR_NAME=?";

			if(this.debug) this.omnlogWriter.println("pQuery " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			pStatement.setString(1, this.expUserName);
			rSet =pStatement.executeQuery() ;
			while(rSet.next())
			{
				this.localeID = rSet.getString("S_USR_LOC_ID");
				if(this.debug) this.omnlogWriter.println("localeID " + this.localeID);
			}

			if(rSet != null) rSet.close();
			if(pStatement != null) pStatement.close();

			query = "SELECT S_LOC_DATE_FORMAT FROM S_LOC_CLASS  " +
				"WHERE OBJ_ID=?";

			if(this.debug) this.omnlogWriter.println("pQuery " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			// If the user was not found, localeID keeps its earlier value, null on the first call,
			// and binding null matches no row, so dateFormat then keeps its earlier value too.
			pStatement.setString(1, this.localeID);
			rSet =pStatement.executeQuery() ;
			while(rSet.next())
			{
				this.dateFormat = rSet.getString("S_LOC_DATE_FORMAT");
				if(this.debug) this.omnlogWriter.println("dateFormat " + this.dateFormat);
			}

			if(rSet != null) rSet.close();
			if(pStatement != null) pStatement.close();
		}
		catch(SQLException sqe)
		{
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + sqe.toString());
			cleanUp();
			System.exit(0);
		}
	}

	/**
	 * Writes maxDate into SPD_ALERT_SENT of one part after repeating the locale lookup of
	 * getLocaleData, so the parse pattern is read again for each part.
	 */
	public void updateLastAlertNotified(String objId, String maxDate)
	{
		PreparedStatement pStatement;
		ResultSet rSet;
		try
		{
			String query = " SELECT S_USR_LOC_ID FROM S_USR_CLASS  " +
				"WHERE S_USR_NAME=?";

			if(this.debug) this.omnlogWriter.println("pQuery " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			pStatement.setString(1, this.expUserName);
			rSet =pStatement.executeQuery() ;
			while(rSet.next())
			{
				this.localeID = rSet.getString("S_USR_LOC_ID");
				if(this.debug) this.omnlogWriter.println("localeID " + this.localeID);
			}

			if(rSet != null) rSet.close();
			if(pStatement != null) pStatement.close();

			query = "SELECT S_LOC_DATE_FORMAT FROM S_LOC_CLASS  " +
				"WHERE OBJ_ID=?";

			if(this.debug) this.omnlogWriter.println("pQuery " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			pStatement.setString(1, this.localeID);
			rSet =pStatement.executeQuery() ;
			while(rSet.next())
			{
				this.dateFormat = rSet.getString("S_LOC_DATE_FORMAT");
				if(this.debug) this.omnlogWriter.println("dateFormat " + this.dateFormat);
			}

			if(rSet != null) rSet.close();
			if(pStatement != null) pStatement.close();

			if(this.dbConn.getDbVendor() == DatabaseConnection.ORACLE)
			{
				// TO_DATE parses the text back with the pattern that formatted it; a null maxDate
				// sets SPD_ALERT_SENT to null.
				query = " UPDATE SPD_MI_TO_ED SET " +
					"SPD_ALERT_SENT =  TO_DATE(?, ?) " + 
					" WHERE OBJ_ID=?";
			}
			else if(this.dbConn.getDbVendor() == DatabaseConnection.DB2)
			{
				query = " UPDATE SPD_MI_TO_ED SET " +
					"SPD_ALERT_SENT =  S_CIS_UTIL_PA.STR_DATE(?, ?) " + 
					" WHERE OBJ_ID=?";
			}

			if(this.debug) this.omnlogWriter.println("pQuery " + query);
			pStatement = this.dbConn.createPreparedStatement(query);
			if(this.dbConn.getDbVendor() == DatabaseConnection.ORACLE || this.dbConn.getDbVendor() == DatabaseConnection.DB2)
			{
				// Bind order follows TO_DATE(?, ?) or STR_DATE(?, ?) and then OBJ_ID.
				pStatement.setString(1, maxDate);
				pStatement.setString(2, this.dateFormat);
				pStatement.setString(3, objId);
			}
			else
			{
				pStatement.setString(1, this.localeID);
			}
			int upRows = pStatement.executeUpdate();
			if(this.debug) this.omnlogWriter.println("Num. Of Rows updated " + upRows);
			if(pStatement != null) pStatement.close();

		}
		catch(SQLException sqe)
		{
			this.omnerrWriter.println(this.errorCfgInfo.getString("ERROR3") + sqe.toString());
			cleanUp();
			System.exit(0);
		}
	}

	/**
	 * Reads DIR/filename into assignValue, one slot per non-comment line; on any error it logs to
	 * the main log rather than the error log and exits.
	 */
	public void readCfgFile(String filename)
	{
		String fileSeparator = System.getProperty("file.separator");
		File cfgFile = new File(this.dir + fileSeparator+ filename);
		if(this.debug) this.omnlogWriter.println("fileName is" + cfgFile);
		String line = "";
		// Fresh empty buffers, so missing lines leave empty strings rather than null.
		this.assignValue = new StringBuffer[5];
		for(int j = 0; j < 5 ; j++)
		{
			this.assignValue[j] = new StringBuffer();
		}
		
		try
		{
			int y = 0;
			BufferedReader br = new BufferedReader(new FileReader(cfgFile));
			// each line that is not a '#' comment fills the next entry of assignValue
			while((line = br.readLine()) != null)
			{
				
				// Blank lines do not start with # and so take a slot; a sixth non-comment line
				// overruns the array and ends the run through the catch below.
				if(!line.startsWith("#"))
				{
					this.assignValue[y] = this.assignValue[y].append(line);
					y++;
				}
					
			}
			for(int k = 0; k < 5; k++)
			{
				if(this.debug) this.omnlogWriter.println("assign Value is " + this.assignValue[k].toString());
			}
			if(br != null) br.close();
		}
		catch(Exception e)
		{
			this.omnlogWriter.println(e.toString());
			cleanUp();
			System.exit(0);
		}
	}

}
