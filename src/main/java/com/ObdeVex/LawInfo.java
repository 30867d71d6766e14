package com.ObdeVex;

/**
 * Holds a table name, the title shown for it and an order value. The strings start empty,
 * not null.
 */
final class LawInfo {
    public String name = "";
    public String title = "";
    public int order = 0;
}
