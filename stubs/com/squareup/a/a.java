package com.squareup.a;

/**
 * Stand-in for a Square SDK entry point that the application keeps a reference to. Not rebuilt.
 */
public final class a {
    public static final a a = new a();
}
