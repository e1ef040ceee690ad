/*
 * Holds the package-specific C2D_MESSAGE permission name as one constant.
 */
package com.solrafen.snappii;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evosmart.icat.permission.C2D_MESSAGE";
  }
}
