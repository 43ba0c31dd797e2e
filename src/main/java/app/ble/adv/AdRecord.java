/*
 * Holds one parsed advertising structure: its type, length byte and inclusive data bounds.
 */
package app.ble.adv;

public class AdRecord {
	public int dataStart;
	public int dataEnd;

	public byte adType;
	public int length;
}
