/*
 * Exposes one permission-name string constant through a nested class; the class has no other
 * behaviour.
 */
package android.support.v13;

public final class Manifest 
{
	
	public Manifest()
	{
	}

    public static final class permission
    {

        public static final String C2D_MESSAGE = "com.norlazo.starts_goo.permission.C2D_MESSAGE";
    }

}
