/*
 * Supplies, under this package, a nested class holding one permission-name string constant.
 */
package com.evtetec.mcadslibrary;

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
