// Stand-in for the ZBar Java wrapper's net.sourceforge.zbar.Image, written for this project:
// a camera frame whose first width x height bytes are the luminance plane ("Y800"); other formats are not read.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
