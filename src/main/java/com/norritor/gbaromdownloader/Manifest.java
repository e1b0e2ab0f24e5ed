package com.norritor.gbaromdownloader;

/**
 * Holds permission name constants for this app.
 */
public final class Manifest {

  public static final class permission {
    /**
     * The permission to receive the system's C2D messages.
     */
    public static final String C2D_MESSAGE="com.norritor.gbaromdownloader.permission.C2D_MESSAGE";
  }
}
