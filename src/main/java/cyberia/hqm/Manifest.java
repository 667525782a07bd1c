/*
 * Holds the package's custom permission name as a string constant.
 */
package cyberia.hqm;

public final class Manifest
{
	public static final class permission
	{
		public static final String JPUSH_MESSAGE = "cyberia.hqm.permission.JPUSH_MESSAGE";
	}
}
