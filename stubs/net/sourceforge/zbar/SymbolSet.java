// Stand-in for the ZBar Java wrapper's net.sourceforge.zbar.SymbolSet, written for this project:
// the symbols found by the last ImageScanner.scanImage.
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;

public class SymbolSet implements Iterable<Symbol> {
	private final ArrayList<Symbol> symbols = new ArrayList<Symbol>();

	void add(Symbol symbol) {
		symbols.add(symbol);
	}

	public int size() {
		return symbols.size();
	}

	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
