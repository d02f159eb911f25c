package com.squareup.a;

/** Stand-in for the shrunk event bus class that the application holds: one shared instance. */
public class a {
	public static final a a = new a();
}
