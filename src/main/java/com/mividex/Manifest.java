/*
 * Exposes two custom permission name strings as constants inside a nested permission class.
 */
package com.mividex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.mividex.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.mividex.permission.MAPS_RECEIVE";
  }
}
