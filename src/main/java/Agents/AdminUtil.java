package Agents;

/**
 * Prints the encrypted form of a password, the value DB_PASSWD in Agents.properties takes.
 */
public class AdminUtil
{
	public static void main(String args[])
	{
		if(args.length != 1)
		{
			System.out.println("Usage: AdminUtil <password>");
			return;
		}
		try
		{
			System.out.println(Password.encryptPassword(args[0]));
		}
		catch(Exception e)
		{
			System.out.println("The password must be 4 to 20 letters and digits.");
		}
	}
}
