// Stand-in for the support library's android.support.v7.app.ActionBar (outside code), with its
// short obfuscated member names exactly as AndromoAboutActivity calls them, mapped onto the
// framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/**
	 * No-argument call whose meaning the call site does not show; no framework setter takes no
	 * argument apart from show()/hide(), so it leaves the bar as it is.
	 */
	public void a() {
	}

	/**
	 * Second no-argument call; like a(), it leaves the bar as it is.
	 */
	public void b() {
	}

	/**
	 * Shows the Up arrow.
	 */
	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/**
	 * Shows the title.
	 */
	public void b(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	/**
	 * Uses the logo instead of the icon.
	 */
	public void c(boolean useLogo) {
		bar.setDisplayUseLogoEnabled(useLogo);
	}

	/**
	 * Sets the title.
	 */
	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
