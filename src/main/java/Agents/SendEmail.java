package Agents;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendEmail
{
	Session session;
	MimeMessage msg;

	//These will hold the e-mail ids of sent, unsent and invalid mails
	String _sSentAddresses = "";
	String _sUnsentAddresses = "";
	String _sInvalidAddresses = "";
	
	/**
	* Initialize properties and set it to Java e-mail object
	*/
	public SendEmail(String sMailHost, String sMailPort, String sFrom, String sTo, String sCc, String sSubject)
	{
		boolean bDebug = true;
		System.out.println("host "+ sMailHost);
		System.out.println("from "+ sFrom);
		System.out.println("to "+ sTo);
		System.out.println("Subject "+ sSubject);
		
		// Create properties for the Session
		Properties props = new Properties();
		props.put("mail.smtp.host", sMailHost);
		props.put("mail.smtp.port", sMailPort);
			
		// Get a session of its own, so that this host and port are used
		session = Session.getInstance(props,null);
		session.setDebug(bDebug);
		try {
			// Create a new message
			msg = new MimeMessage(session);
			// Set the from address 
			msg.setFrom(new InternetAddress(sFrom));
		
			InternetAddress[] address = null;
			int nEndIndex;
			int nStartIndex = 0;
			Vector vecEmailList = new Vector(10);

			// Collect every address that is followed by a comma
			while((nEndIndex = sTo.indexOf(",",nStartIndex))<sTo.length() && nEndIndex!=-1)
			{		
				String sEmailAddrs =sTo.substring(nStartIndex,nEndIndex);
				vecEmailList.addElement(sEmailAddrs);
				nStartIndex = nEndIndex + 1;
			}
			// and the last address, where no comma follows it
			if(nStartIndex < sTo.length())
				vecEmailList.addElement(sTo.substring(nStartIndex));
			System.out.println("emails address list "+ vecEmailList);
			 // Array of email addresses
			
			address = new InternetAddress[vecEmailList.size()];
			for(int j = 0;j<vecEmailList.size();j++)
				address[j] = new InternetAddress((String)vecEmailList.elementAt(j));
			
			// Set the recipients of the message
			msg.setRecipients(Message.RecipientType.TO, address);
			if(sCc!=null) {
				// Set the CC recipients. This is optional. 
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(sCc, false));	
			}	
			String sHeader = "msgsend";	 // name of the mailer
			msg.setSubject(sSubject);
			msg.setHeader("X-Mailer", sHeader);// mailer name
			msg.setSentDate(new Date());// Set the Date
		}
		catch (MessagingException mex) {
			mex.printStackTrace();
		}
	}
	
	/**
	* Sends the mail
	*/
	public boolean send(String sMsgText)
	{
		boolean bStatus = false;
		MimeBodyPart mbp = null;
		Multipart mp = null;
		Address[] unsentAddress = null;
		Address[] InvalidAddress =null;
		Address[] SentAddress = null;

		try {
			// fill message  
			mbp = new MimeBodyPart();
			mbp.setText(sMsgText);
			
			mp = new MimeMultipart();
			mp.addBodyPart(mbp);
			msg.setContent(mp);
				
			// Send mail
			Transport.send(msg);
			
			// return true if send mail succeeds 
			bStatus = true;
		}catch(SendFailedException sfe) {
			_sSentAddresses = "";
			_sUnsentAddresses = "";
			_sInvalidAddresses = "";
			// If the message is not sent due to some reason then this
			// exception handles them and gives the unsent, sent and 
			// invalid address in the string format.
			InvalidAddress =sfe.getInvalidAddresses();
			unsentAddress =sfe.getValidUnsentAddresses();
			SentAddress =sfe.getValidSentAddresses();

			//This will get the sent adrress
			if(SentAddress!=null && SentAddress.length > 0)
				for(int i = 0;i<SentAddress.length;i++)
				_sSentAddresses = ( _sSentAddresses) + 
							(((InternetAddress)SentAddress[i]).getAddress() + ",");

			//This will get the unsent address
			if(unsentAddress!=null && unsentAddress.length > 0)
				for(int i = 0;i<unsentAddress.length;i++)
				 _sUnsentAddresses = (_sUnsentAddresses) +
					 (((InternetAddress)unsentAddress[i]).getAddress() + ",");

			//This will get the invalid address
			if(InvalidAddress!=null && InvalidAddress.length > 0)
				 for( int i = 0;i<InvalidAddress.length;i++)
					_sInvalidAddresses = (_sInvalidAddresses) + 
					(((InternetAddress)InvalidAddress[i]).getAddress() + ",");
			System.out.println("Error in SendMail routine: " + sfe.toString());
			bStatus = false;
		}catch(Exception e) {
			System.out.println(e.toString());
			bStatus = false;
		}	
		
		return bStatus;
	}
	
//Setting for the unsent address

	public void setUnsentAddresses(String unsentAddrs)
	{
		 _sUnsentAddresses = unsentAddrs;
	}
	
//Setting for the sent address
	public void setSentAddresses(String SentAddrs)
	{
		 _sSentAddresses = SentAddrs;
	}
//setting for the invalid address
	
	public void  setInvalidAddresses(String invalidAddrs)
	{
		_sInvalidAddresses = invalidAddrs;
	}
	
//getting the unsent address 
	public String  getUnsentAddresses()
	{
		return  _sUnsentAddresses;
	}

//getting the sent address
	public String  getSentAddresses()
	{
		return  _sSentAddresses;
	}
//Getting the invalid address
	public String  getInvalidAddresses()
	{
		return _sInvalidAddresses;
	}

	public static void main(String args[])
	{

		boolean status = 
			(new SendEmail("mailhost.example", "25", "jdoe@company.example", "jdoe@company.example,",null,"This is a check email")).send("This is the content of the email that is being sent.\n Does this make any sense?\n  John");
			System.out.println("The email has been sent : "+status);
				
	}


}
