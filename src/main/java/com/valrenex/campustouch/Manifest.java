/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.valrenex.campustouch;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.valrenex.campustouch.pkp.permission.C2D_MESSAGE";
  }
}
