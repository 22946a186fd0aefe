// Stand-in for the ZBar Java wrapper's net.sourceforge.zbar.Symbol, written for this project:
// one decoded code and its text.
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
