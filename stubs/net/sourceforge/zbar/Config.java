// Stand-in for the ZBar Java wrapper's net.sourceforge.zbar.Config, written for this project:
// the scanner settings the app passes to ImageScanner.setConfig.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
