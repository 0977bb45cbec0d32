/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.cytavex.cdmwizard;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="co.uk.citb.cdmwizard.permission.C2D_MESSAGE";
  }
}
