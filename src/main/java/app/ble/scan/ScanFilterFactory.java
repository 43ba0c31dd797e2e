/*
 * Turns BLE filter specs into Android ScanFilters, one for each manufacturer id of each spec. Each
 * filter matches either a 16-bit service UUID, when the spec has one, or the manufacturer id plus
 * masked manufacturer data built from the spec's value and bit range. A spec with no manufacturer
 * ids yields no filters.
 */
package app.ble.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import app.beacon.model.BleFilterSpec;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class ScanFilterFactory {
	
	public class FilterEntry {
		public Long serviceUuid = null;
		public int manufacturerId;
		public byte[] manufacturerData;
		public byte[] manufacturerMask;
	}

	public List<ScanFilter> toScanFilters(List<BleFilterSpec> specs) {
		ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		
		for(BleFilterSpec spec : specs) {
			ArrayList<FilterEntry> entries = new ArrayList<FilterEntry>();
			for( int manuid : spec.manufacturerIds ) {
				Long srvUuid = spec.serviceUuid;
				long specValue = spec.getValue();
				
				int minbit = spec.minBit != null ? spec.minBit : -1;
				int maxbit = spec.maxBit != null ? spec.maxBit : -1;
				// The arrays cover spec offsets 2..maxBit, so offset i lands at index i-2; with no
				// maxBit the length is negative and both arrays stay empty.
				int len_bits = (maxbit+1)-2;
				
				byte[] manu_data = new byte[0];
				byte[] manu_mask = new byte[0];
				
				if( len_bits > 0 ) {
					manu_data = new byte[len_bits];
					manu_mask = new byte[len_bits];
					byte[] spec_bits = BleFilterSpec.encodeBits(specValue, maxbit-minbit+1, true);
					// Example: minBit 4 and maxBit 7 give six bytes; indices 0 and 1 stay zero
					// with mask 0 and so match anything, while indices 2..5 take spec_bits[0..3]
					// with mask 0xFF.
					for(int i=2;i<=maxbit;i++) {
						if(i < minbit) {
							manu_data[i-2] = 0;
							manu_mask[i-2] = 0;
						} else {
							manu_data[i-2] = spec_bits[i-minbit];
							manu_mask[i-2] = (byte)0xFF;
						}
					}
				}
			
				FilterEntry entry = new FilterEntry(); 
				entry.manufacturerId = manuid;
				entry.manufacturerData = manu_data;
				
				entry.manufacturerMask = manu_mask;
				
				entry.serviceUuid = srvUuid;
				entries.add(entry);
			}
			for(FilterEntry entry : entries ) {
				ScanFilter.Builder builder = new ScanFilter.Builder();
				if(entry.serviceUuid != null) {
					// Expands the 16-bit value into the Bluetooth base UUID, so 0x1234 becomes
					// 00001234-0000-1000-8000-00805f9b34fb, and matches it with an all-ones mask.
					String srvuuid_string = String.format("0000%04X-0000-1000-8000-00805f9b34fb", entry.serviceUuid);
					ParcelUuid srv_uuid = ParcelUuid.fromString(srvuuid_string);
					ParcelUuid srv_uuid_mask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
					builder.setServiceUuid(srv_uuid, srv_uuid_mask);
				} else {
					builder.setServiceUuid(null);
					builder.setManufacturerData(entry.manufacturerId, entry.manufacturerData, entry.manufacturerMask);
					
				}
				
				ScanFilter f = builder.build();
				
				scanFilters.add(f);
			}
		}
		
		return scanFilters;
	}
}
