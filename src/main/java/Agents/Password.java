package Agents;

public class Password
{
	private final static int MIN_UPWD_LEN = 4;			// Minimum user password length
	private final static int MAX_UPWD_LEN = 20;			// Maximum user password length
	final static int MAX_EPWD_LEN = 30;					// Max encrypted password string
	private final static int ASCII_VAL_WIDTH = 62; 		// alphabet+numbers
	private final static int LEN_SCRMBLD_PWD = 27;		// Length of temporary, scrambled password format
	
	public final static int KEY1 = 75;					// Key - static value
	public final static int KEY2 = 11;					// Key - static value
	public final static int KEY3 = 39;					// Key - static value

	public static String encryptPassword(String sPassword) throws Exception
	{
		StringBuffer sbHeader = new StringBuffer(64);
		StringBuffer sbScrambledPassword = new StringBuffer(64);
		StringBuffer sbTmp;
		StringBuffer sbTmp1;
		String sTmp;
		String sTmp1;
		int iTmp, iSecondsHalf, iPwdSize;

		iPwdSize = sPassword.length();
		
		//  Validate password
		if (iPwdSize < MIN_UPWD_LEN || iPwdSize > MAX_UPWD_LEN) throw new Exception(); 
		for (int i = 0; i< iPwdSize; i++) {
			// Only numbers and letters(upper + lower) are allowed for password 
			if (!Character.isLetterOrDigit(sPassword.charAt(i))) throw new Exception();  
		}	

		// Add LENGTH indicator to the string header, offset by the first key
		sbTmp = new StringBuffer();
		iTmp = (KEY1 % ASCII_VAL_WIDTH + iPwdSize) % ASCII_VAL_WIDTH;
		sbHeader.append(intToChar(iTmp));

		// Add SECOND indicator to the string header
		iTmp = (int) (System.currentTimeMillis() / 1000 % 60);
		iSecondsHalf = iTmp + KEY2;
		
		if (iSecondsHalf < 10) sbTmp.append('0');
		sbTmp.append(iSecondsHalf);	
		iTmp = (KEY1 % ASCII_VAL_WIDTH + charToInt(sbTmp.charAt(0))) % ASCII_VAL_WIDTH;
		sbHeader.append(intToChar(iTmp));
		iTmp = (KEY1 % ASCII_VAL_WIDTH + charToInt(sbTmp.charAt(1))) % ASCII_VAL_WIDTH;
		sbHeader.append(intToChar(iTmp));

		// Scramble the password
		sbTmp = new StringBuffer();
		sbTmp.append(scramble(sPassword, iSecondsHalf));

		// Rotate the password
		iTmp = (iSecondsHalf % LEN_SCRMBLD_PWD);		
		if (iTmp > 0) {
			sTmp = sbTmp.toString().substring(iTmp);
			sbScrambledPassword.append(sTmp) ;
			for (int i = 0; i < iTmp; i++) sbScrambledPassword.append(sbTmp.charAt(i));
		}
		else sbScrambledPassword.append(sbTmp);

		// Concatenate the scrambled password with header and reverse it
		sbTmp = new StringBuffer();
		sbTmp.append(sbHeader).append(sbScrambledPassword);
		sbTmp = sbTmp.reverse();

		// Apply shared key
		sbScrambledPassword = new StringBuffer();
		for (int i = 0; i<MAX_EPWD_LEN; i++) {
			sbScrambledPassword.append(intToChar(((charToInt(sbTmp.charAt(i)) + KEY2)% ASCII_VAL_WIDTH)));	
		}

		// Rotate/rearrange the password
		sTmp = sbScrambledPassword.toString();
		iTmp = KEY3 % MAX_EPWD_LEN;
		if (iTmp > 0) {
			sTmp1 = sTmp.substring(iTmp);
			sbTmp1 = new StringBuffer();
			sbTmp1.append(sTmp1);
			for (int i = 0; i < iTmp; i++) sbTmp1.append(sTmp.charAt(i));
			sTmp = sbTmp1.toString();
		}		

		return sTmp;		
	}
	
	public static String decryptPassword(String sEncryptedPwd)
	{
		String sPassword;
		int iTmp, iTmp1;
		int iSecondsHalf;
		int iPwdSize;
		StringBuffer sbTmp, sbTmp1;

		int iRotateVal = KEY3 % MAX_EPWD_LEN;
		
		// Undo the final rotation
		sbTmp = new StringBuffer(64);
		if (iRotateVal > 0) {
			sbTmp.append(sEncryptedPwd.substring(MAX_EPWD_LEN - iRotateVal)).
				   append(sEncryptedPwd.substring(0,MAX_EPWD_LEN - iRotateVal));
		}
		else sbTmp.append(sEncryptedPwd);
		
		sEncryptedPwd = sbTmp.toString();
		
		// Remove shared key
		sbTmp = new StringBuffer(); 
		for (int i = 0; i<MAX_EPWD_LEN; i++) {
			iTmp = charToInt(sEncryptedPwd.charAt(i));
			sbTmp.append(intToChar((ASCII_VAL_WIDTH + iTmp - KEY2) % ASCII_VAL_WIDTH));	
		}
		
		// Unscramble to get the scrambled password and header values
		sbTmp.reverse();

		// Get password size
		iPwdSize = (ASCII_VAL_WIDTH + charToInt(sbTmp.charAt(0)) - KEY1 % ASCII_VAL_WIDTH) % ASCII_VAL_WIDTH;

		// Get indicator value for rotation
		iTmp = (ASCII_VAL_WIDTH + charToInt(sbTmp.charAt(1)) - KEY1 % ASCII_VAL_WIDTH) % ASCII_VAL_WIDTH;
		iTmp1 = (ASCII_VAL_WIDTH + charToInt(sbTmp.charAt(2)) - KEY1 % ASCII_VAL_WIDTH) % ASCII_VAL_WIDTH;
		
		// Real password data
		sbTmp = new StringBuffer(sbTmp.toString().substring(3));
		
		iSecondsHalf = iTmp * 10 + iTmp1;

		// Rotate the password
		iTmp = iSecondsHalf % LEN_SCRMBLD_PWD;

		if (iTmp > 0) {
			sbTmp1 = new StringBuffer(sbTmp.toString().substring(LEN_SCRMBLD_PWD - iTmp));
			sbTmp1.append(sbTmp.toString().substring(0, LEN_SCRMBLD_PWD - iTmp));
			sbTmp = sbTmp1;
		}

		// Descramble the password
		sPassword = descramble(sbTmp.toString(), iPwdSize);		

		return sPassword;
	}

	// Scrambles the password using iSecondsHalf
	private static String scramble(String sPassword, int iKey)
	{
		int iTmp;
		int iPwdSize;
		int iGap;
		String sTable = "Ja9j23kJjBcf89Zx02jf0sjdaf93aA";		
		StringBuffer sbTmp, sbTmp1;

		sbTmp = new StringBuffer();
		// Set the number of displacements to be applied
		iTmp = iKey % ASCII_VAL_WIDTH;
		
		// Use a simple free space algorithm
		for (int i = 0; i< MAX_EPWD_LEN; i++) {
			sbTmp.append(intToChar((charToInt(sTable.charAt(i))+ iTmp) % ASCII_VAL_WIDTH));
		}

		iPwdSize = sPassword.length();
		iGap = (LEN_SCRMBLD_PWD / iPwdSize) - 1;
		sbTmp1 = new StringBuffer();
		for (int i = 0; i < iPwdSize; i++) {
			sbTmp1.append(sPassword.charAt(i));	// password
			for (int j = 0; j < iGap; j++)
				sbTmp1.append(sbTmp.charAt(j + (iGap * i)));
		}
		
		iTmp = 0;
			
		// Reached the end. If string is still not 27 characters, add from the algorithm,
		// till the length reaches 27
		while (sbTmp1.length() < LEN_SCRMBLD_PWD) {
			sbTmp1.append(sbTmp.charAt(iTmp));
			iTmp++;
		}
		
		return sbTmp1.toString();
	}
	
	// Extract the password depending on the password length value
	private static String descramble(String sScrambledPassword, int iPwdSize)
	{
		int iGap;
		String sTmp;
		StringBuffer sbTmp;
		
		iGap = LEN_SCRMBLD_PWD / iPwdSize;
		sbTmp = new StringBuffer(iPwdSize);

		// Start from location 0 and keep adding every iGap'th character
		// till we reach pwd length
		for (int i = 0; i<iPwdSize; i++) {
			sbTmp.append(sScrambledPassword.charAt(i * iGap));
		}
		sTmp = sbTmp.toString();		
		return sTmp;
	}

	private static char intToChar(int iVal) {
		char c = ' ';

		if (iVal>=0 && iVal<=9) c = (char) (iVal+48); //Number
		else if (iVal>=10 && iVal<=35) c = (char) (iVal+55); //Capital Letter
		else if (iVal>=36 && iVal<=61) c = (char) (iVal+61); //Small Letter

		return c;
	}	

	private static int charToInt(char c) {
		int iVal = 0;
		
		if ((c >= '0') && (c <= '9')) iVal = c-48; //Number
		else if ((c >= 'A') && (c <= 'Z')) iVal = c-55; //Capital Letter
		else if ((c >= 'a') && (c <= 'z')) iVal = c-61; //Small Letter
		
		return iVal;
	}
	
}
