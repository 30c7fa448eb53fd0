/*
 * Plays a minimal SMTP server on a free local port, in a thread of its own, to check how SendEmail
 * reports a refused recipient. The server greets, answers 550 to any RCPT naming "nobody" and 250
 * to every other command, and closes on QUIT. With one address refused, send must return false;
 * the refused address is reported as invalid and the accepted one as unsent, each with its
 * trailing comma.
 */
package Agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SendEmailRefusedTest {

    @Test
    public void refusedRecipientMakesSendReturnFalse() throws Exception {
        // Port 0 lets the system pick a free port, which is then passed to SendEmail.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread smtp = new Thread(() -> answer(server));
            smtp.start();
            SendEmail mail = new SendEmail("localhost", String.valueOf(server.getLocalPort()), "agents@localhost",
                                           "ann@example.test,nobody@example.test,", null, "Parts alert");

            assertFalse(mail.send("body"));
            assertEquals("nobody@example.test,", mail.getInvalidAddresses());
            assertEquals("ann@example.test,", mail.getUnsentAddresses());
            // The join is bounded, so the test cannot hang if the client never sends QUIT.
            smtp.join(5000);
        }
    }

    // a few lines of SMTP that refuse the recipient "nobody"
    private static void answer(ServerSocket server) {
        try (Socket socket = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // The SMTP client waits for the 220 greeting before it sends anything.
            out.print("220 test\r\n");
            out.flush();
            String line;
            // readLine returns null once the client closes the connection, which ends the loop.
            while ((line = in.readLine()) != null) {
                if (line.startsWith("RCPT") && line.contains("nobody"))
                    out.print("550 no such user\r\n");
                else if (line.startsWith("QUIT")) {
                    out.print("221 bye\r\n");
                    out.flush();
                    return;
                } else
                    out.print("250 ok\r\n");
                out.flush();
            }
        } catch (Exception e) {
            // An exception on this thread does not fail the test by itself; only the assertions
            // do.
            throw new RuntimeException(e);
        }
    }
}
