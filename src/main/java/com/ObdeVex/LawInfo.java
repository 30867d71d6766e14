package com.ObdeVex;

/**
 * Holds a name, a link and an order value. The strings start empty, not null.
 */
final class LawInfo {
    public String name = "";
    public String link = "";
    public int order = 0;
}
