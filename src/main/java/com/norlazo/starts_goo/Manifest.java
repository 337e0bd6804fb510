/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.norlazo.starts_goo;

public final class Manifest {
  public static final class permission {
    /**
     * Value starts with this package name.
     */
    public static final String C2D_MESSAGE="com.norlazo.starts_goo.permission.C2D_MESSAGE";
  }
}
