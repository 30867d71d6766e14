/*
 * Plain data holder of flags and text fields with no behavior.
 */
package com.ObdeVex;

public final class StatusFlags {
  public boolean zipped = false;
  public boolean finished = false;
  public String tableName = "";
  public String title = "";

  public String url = "";
  public String info = "";
}
