/*
 * Holds the app's custom cloud-to-device message permission name as a constant.
 */
package com.renroto.tsb2;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.renroto.tsb2.permission.C2D_MESSAGE";
  }
}
