// Stand-in for the memory-leak watcher class com.squareup.a.a (outside code, short obfuscated
// name as AndromoApplication uses it): only the disabled watcher constant, which watches nothing.
package com.squareup.a;

public final class a {
	public static final a a = new a();

	private a() {
	}
}
