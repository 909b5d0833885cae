/*
 * Holds the permission name for cloud-to-device messaging under this application id.
 */
package com.jalberix.wialon_client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ae.sellforce.startracker.permission.C2D_MESSAGE";
  }
}
