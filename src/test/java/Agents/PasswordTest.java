/*
 * Checks Password through AdminUtil: the printed value is 30 characters long and decrypts back to
 * the input, and encryption throws for inputs shorter than 4, longer than 20, or with other than
 * letters and digits.
 */
package Agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PasswordTest {

    @Test
    public void adminUtilPrintsAValueThatDecryptsToThePassword() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped so the printed value can be captured; finally restores it even
        // when main throws.
        System.setOut(new PrintStream(out));
        try {
            AdminUtil.main(new String[] {"secret1"});
        } finally {
            System.setOut(stdout);
        }
        String encrypted = out.toString().trim();

        assertEquals(30, encrypted.length());
        assertEquals("secret1", Password.decryptPassword(encrypted));
    }

    @Test
    public void refusesPasswordsOutOfLengthOrWithOtherThanLettersAndDigits() {
        assertThrows(Exception.class, () -> Password.encryptPassword("abc"));
        // This input is 21 characters, one more than the limit of 20.
        assertThrows(Exception.class, () -> Password.encryptPassword("abcdefghij0123456789x"));
        assertThrows(Exception.class, () -> Password.encryptPassword("sec ret1"));
    }
}
