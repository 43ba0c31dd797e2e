/*
 * Exercises library parts under Robolectric: beacon parceling and equality, advertising-record
 * parsing, scan filters built from a layout, adapter enabling, main-thread dispatch and the
 * constraint-worker hand-off. Each test builds its own objects. The only shared state is the
 * static Beacon.compareLabel flag, which a finally block restores.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.beacon.model.Beacon;
import app.beacon.model.BleFilterSpec;
import app.ble.adv.AdRecord;
import app.ble.adv.AdvertisingParser;
import app.ble.adv.BleController;
import app.ble.adv.BluetoothEnabler;
import app.ble.scan.ScanFilterFactory;
import app.concurrent.dispatch.MainThreadTaskRunner;
import app.pellelia.ble.PelleLiaUtils;
import app.util.futures.ValueFuture;
import app.work.tracking.ConstraintWorkerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
  static final String LAYOUT = "i:2-14,m:15-19=FFFF,i:20-21,i:22-23,p:24-24";

  /**
   * Every call yields the same identifiers and power, so the beacons it returns differ only by
   * label.
   */
  static Beacon phoneBeacon(String label) {
    Beacon beacon = PelleLiaUtils.createBeacon(PelleLiaUtils.buildPaddedId("01012345678", false), -59);
    beacon.label = label;
    return beacon;
  }

  @Test
  public void beaconSurvivesAParcelRoundTrip() {
    Beacon beacon = phoneBeacon("door");
    Parcel parcel = Parcel.obtain();
    beacon.writeToParcel(parcel, 0);
    // Writing leaves the parcel position at the end, so it must be rewound to 0 before reading.
    parcel.setDataPosition(0);
    Beacon copy = Beacon.CREATOR.createFromParcel(parcel);

    assertEquals(beacon, copy);
    assertEquals("id1: 0x01012345678f0fffffffffffffffffff id2: 0 id3: 0", copy.toString());
    assertEquals(-1.0, copy.distance, 0.0);
    assertEquals(0xFFFE, copy.mfgType);
    assertEquals("door", copy.label);
  }

  @Test
  public void beaconEqualityFollowsIdentifiersAndLabelWhenCompared() {
    try {
      assertEquals(phoneBeacon("a"), phoneBeacon("b"));
      assertEquals(phoneBeacon("a").hashCode(), phoneBeacon("b").hashCode());
      // Changing the second buildPaddedId argument changes the identifiers, so the beacons differ
      // even with labels ignored.
      assertNotEquals(phoneBeacon("a"), PelleLiaUtils.createBeacon(PelleLiaUtils.buildPaddedId("01012345678", true), -59));

      Beacon.compareLabel = true;
      assertNotEquals(phoneBeacon("a"), phoneBeacon("b"));
      assertNotEquals(phoneBeacon("a").hashCode(), phoneBeacon("b").hashCode());
      assertEquals(phoneBeacon("a"), phoneBeacon("a"));
    } finally {
      Beacon.compareLabel = false;
    }
    // An identifier that does not parse gives no beacon.
    assertNull(PelleLiaUtils.createBeacon("not-an-id", -59));
  }

  /**
   * Narrows each int to its low byte so unsigned hex such as 0xfe can be written without casts.
   */
  static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
    return out;
  }

  @Test
  public void advertisingParserSplitsStructuresAndClampsACutRecord() {
    // Each structure is length, type, data: 02 01 06, then 03 03 aa fe, then 05 ff fe ff 01 02,
    // whose data spans indexes 9 to 12 inclusive. The trailing zeros add no record, which leaves
    // three records.
    List<AdRecord> records = new AdvertisingParser(
        bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0xaa, 0xfe, 0x05, 0xff, 0xfe, 0xff, 0x01, 0x02, 0x00, 0x00)).adRecords;
    assertEquals(3, records.size());
    assertEquals(0x01, records.get(0).adType);
    assertEquals(0x03, records.get(1).adType);
    AdRecord manufacturer = records.get(2);
    assertEquals((byte) 0xff, manufacturer.adType);
    assertEquals(9, manufacturer.dataStart);
    assertEquals(12, manufacturer.dataEnd);

    // The second structure claims 10 bytes but the array ends at index 6, so its end is clamped to
    // 6, the last index.
    List<AdRecord> cut = new AdvertisingParser(bytes(0x02, 0x01, 0x06, 0x0a, 0xff, 0x01, 0x02)).adRecords;
    assertEquals(2, cut.size());
    assertEquals(6, cut.get(1).dataEnd);
  }

  @Test
  public void scanFiltersFollowTheSpec() {
    BleFilterSpec spec = new BleFilterSpec().parse(LAYOUT);
    List<ScanFilter> filters = new ScanFilterFactory().toScanFilters(Collections.singletonList(spec));
    assertEquals(1, filters.size());
    ScanFilter filter = filters.get(0);
    assertEquals(0xFFFE, filter.getManufacturerId());
    // The expected arrays run to offset 19 less the 2 company-code bytes. The mask covers the five
    // matching bytes at 13 to 17, the data carries FFFF big-endian in 16 and 17, and identifiers
    // and power stay unmasked.
    byte[] data = new byte[18];
    byte[] mask = new byte[18];
    for (int i = 13; i < 18; i++) mask[i] = (byte) 0xFF;
    data[16] = (byte) 0xFF;
    data[17] = (byte) 0xFF;
    assertArrayEquals(data, filter.getManufacturerData());
    assertArrayEquals(mask, filter.getManufacturerDataMask());

    // With a service UUID set, the filter is expected to match the 16-bit UUID expanded into the
    // Bluetooth base UUID and to carry no manufacturer data.
    spec.serviceUuid = 0xFEAAL;
    ScanFilter byUuid = new ScanFilterFactory().toScanFilters(Collections.singletonList(spec)).get(0);
    assertEquals(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805f9b34fb"), byUuid.getServiceUuid());
    assertNull(byUuid.getManufacturerData());
  }

  @Test
  public void bluetoothEnablerTurnsTheAdapterOn() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    new BluetoothEnabler(new BleController()).run();
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void mainThreadTaskRunnerRunsOnMainAndInOrder() throws Exception {
    MainThreadTaskRunner runner = new MainThreadTaskRunner(Runnable::run);
    List<Thread> ranOn = new ArrayList<>();
    Thread background = new Thread(() -> runner.mainExecutor.execute(() -> ranOn.add(Thread.currentThread())));
    background.start();
    background.join();
    // Nothing runs until the main looper is idled, which proves the task was posted rather than
    // run on the background thread.
    assertTrue(ranOn.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), ranOn);

    List<Runnable> queued = new ArrayList<>();
    List<String> order = new ArrayList<>();
    // Collecting tasks instead of running them shows that the delegate holds the second task back
    // until the first has run.
    MainThreadTaskRunner serial = new MainThreadTaskRunner(queued::add);
    serial.delegate.execute(() -> order.add("first"));
    serial.delegate.execute(() -> order.add("second"));
    assertEquals(1, queued.size());
    queued.get(0).run();
    assertEquals(2, queued.size());
    queued.get(1).run();
    assertEquals(List.of("first", "second"), order);
  }

  /**
   * Joins CompletableFuture with ValueFuture so the test can complete the handed future itself.
   */
  static class Done extends CompletableFuture<Object> implements ValueFuture<Object> {
  }

  @Test
  public void constraintWorkerTaskRetriesOrHandsOnTheFuture() throws Exception {
    ConstraintTrackingWorker unmet = new ConstraintTrackingWorker();
    // The first case sets j and expects RETRY. The second leaves j unset and expects k to stay
    // pending until the handed future completes, then to carry its value.
    unmet.j = true;
    new ConstraintWorkerTask(unmet, new Done()).run();
    assertEquals(ConstraintTrackingWorker.RETRY, unmet.k.get(5, TimeUnit.SECONDS));

    ConstraintTrackingWorker met = new ConstraintTrackingWorker();
    Done future = new Done();
    new ConstraintWorkerTask(met, future).run();
    assertFalse(met.k.isDone());
    future.complete("success");
    assertEquals("success", met.k.get(5, TimeUnit.SECONDS));
  }
}
