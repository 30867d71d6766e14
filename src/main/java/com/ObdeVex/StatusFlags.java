package com.ObdeVex;

/**
 * Plain result holder whose string fields start empty.
 */
public final class StatusFlags {
  public boolean success = false;
  public boolean finished = false;
  public String errorMsg = "";
  public String filePath = "";

  public String url = "";
  public String hash = "";
}
