/*
 * Sends through SendEmail to a GreenMail SMTP server on port 3525, a new one for each test. An
 * address list with or without a trailing comma must reach every address. A single message carries
 * all the addresses in its TO header, and GreenMail stores one copy per recipient. Each copy keeps
 * the subject, the sender and the text body, whose CRLF line ends are turned back into \n before
 * comparing.
 */
package Agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

public class SendEmailTest {

    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(3525, "127.0.0.1", "smtp"));

    @Test
    public void sendsToEveryAddressOfTheList() throws Exception {
        SendEmail mail = new SendEmail("localhost", "3525", "agents@localhost",
                                       "ann@example.test,bob@example.test,", null, "Parts alert");

        // send returns true when every recipient was accepted.
        assertTrue(mail.send("CORPORATE PART|\nP-1"));

        MimeMessage[] received = greenMail.getReceivedMessages();
        // Two copies of the same message, one for each recipient.
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            assertEquals("Parts alert", message.getSubject());
            assertEquals("agents@localhost", message.getFrom()[0].toString());
            // Both addresses are in the TO header, in the order given, with the trailing comma
            // dropped.
            assertEquals("[ann@example.test, bob@example.test]",
                         Arrays.toString(message.getRecipients(Message.RecipientType.TO)));
            // The body is the first part of a multipart message.
            assertEquals("CORPORATE PART|\nP-1",
                         ((String) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent()).replace("\r\n", "\n"));
        }
    }

    @Test
    public void sendsToTheLastAddressWithoutATrailingComma() throws Exception {
        // Without a trailing comma the last address must still be sent to.
        assertTrue(new SendEmail("localhost", "3525", "agents@localhost", "ann@example.test,bob@example.test", null,
                                 "Parts alert").send("P-1"));

        assertEquals("[ann@example.test, bob@example.test]",
                     Arrays.toString(greenMail.getReceivedMessages()[0].getRecipients(Message.RecipientType.TO)));
    }
}
