/*
 * Declares the same permission-name constant as the other two Manifest classes, under this
 * package.
 */
package com.comscore;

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
