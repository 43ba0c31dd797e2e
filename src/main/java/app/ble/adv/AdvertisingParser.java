/*
 * Splits a raw BLE scan record into length-type-data structures, reading the first 31 bytes and
 * then any remaining bytes, and keeps them in order in adRecords.
 */
package app.ble.adv;

import java.util.ArrayList;
import java.util.List;

public class AdvertisingParser {
	public List<AdRecord> adRecords;
	public byte[] scanRecord;
	
	public final void parseStructures(int start_pos, int end_pos, ArrayList<AdRecord> target_list) {
		int pos = start_pos;
		AdRecord adR;
		do {
			adR = null;
			// The walk stops on a length byte of zero or of 0x80 and above (negative as a Java
			// byte), or when fewer than three bytes remain from pos.
			if(scanRecord.length-pos >= 2 && scanRecord[pos] > 0 &&
					pos+2 < scanRecord.length) {
				adR = new AdRecord();
				adR.length = scanRecord[pos] & 0xFF;
				// dataEnd is inclusive and clamped to the last index: at pos 0 with length 2, the
				// data sits at index 2 only, and the next record starts at 3.
				adR.dataEnd = pos+adR.length;
				if(adR.dataEnd >= scanRecord.length) adR.dataEnd = scanRecord.length-1;
				adR.adType = scanRecord[pos+1];
				adR.dataStart = pos+2;
			}
			if(adR != null) {
				pos += (1+adR.length);
				target_list.add(adR);
			}
		} while(adR != null && pos < end_pos);
	}
	
	public AdvertisingParser(byte[] scanRecord) {
		this.scanRecord = scanRecord;
		ArrayList<AdRecord> list = new ArrayList<AdRecord>();
		int l1 = (scanRecord.length >= 31) ? 31 : scanRecord.length;
		parseStructures(0,l1, list);
		if( scanRecord.length > 31) {
			parseStructures(31, scanRecord.length, list);
		}
		this.adRecords = list;
	}
}
