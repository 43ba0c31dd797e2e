/*
 * Defines a detected beacon record that holds its identifier list, signal readings, and radio
 * metadata. It can be moved between components as a Parcel. The static flag compareLabel and the
 * static distanceCalculator are shared by every instance. Equality is based on the identifier
 * list, and on the label when the flag is set. hashCode and toString are both built from the text
 * that buildDescription produces. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. Writing a beacon also fills in and caches distance when it is still
 * null.
 */
package app.beacon.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.beacon.model.distance.DistanceCalculator;

import app.util.strings.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Beacon implements Parcelable, Serializable {

    /**
     * Static, so switching it changes equals and hashCode for all beacons at once; when true, the
     * label also takes part in both.
     */
    public static boolean compareLabel = false;
    public List<Identifier> identifiers;
    /**
     * Used only for its runtime class in getIdentifiers, to tell whether a list is already an
     * unmodifiable wrapper.
     */
    public static final List<Identifier> emptyIdentifiers =
            Collections.unmodifiableList(new ArrayList<Identifier>());
    public List<Long> dataIds;
    public static final List<Long> emptyDataIds =
            Collections.unmodifiableList(new ArrayList<Long>());
    public List<Long> extraIds;
    public Double distance;
    /**
     * Nullable. It is written with writeValue so that null survives a parcel round trip. When set,
     * writeToParcel passes it to the calculator in place of defaultTxPower.
     */
    public Double explicitDistance = null;
    public int defaultTxPower;
    public String label;
    public int bleFlags;
    public int bleType = -1;
    public int rssiValue;
    /**
     * Shared by every instance. While it is null, writeToParcel stores -1.0 as the distance.
     */
    public static DistanceCalculator distanceCalculator = null;
    public int mfgType;
    public String bluetoothAddress;
    public String type;
    public boolean usesCompact = false;
    public int txPower = 0;
    public int manufacturerCode = 0;
    public long firstDetected = 0;
    public long lastDetected = 0;

    /**
     * Starts with empty, mutable lists so callers such as PelleLiaUtils.createBeacon can add
     * identifiers directly.
     */
    public Beacon() {
        identifiers = new ArrayList<Identifier>(1);
        dataIds = new ArrayList<Long>(1);
        extraIds = new ArrayList<Long>(1);
    }

    /**
     * Getter for the Identifier at the given position.
     *
     * @param i The position of the identifier
     * @return the Identifier
     */
    public Identifier getIdentifier(int i) {
        return identifiers.get(i);
    }

    /**
     * Getter for all Identifiers
     */
    public List<Identifier> getIdentifiers() {
        // If the list already has the class of the unmodifiable empty list, it is returned as is,
        // which avoids wrapping a wrapper. Otherwise a read-only view over the live list is
        // returned.
        if (identifiers.getClass().isInstance(emptyIdentifiers)) {
            return identifiers;
        } else {
            return Collections.unmodifiableList(identifiers);
        }
    }

    /**
     * Getter for all DataIds
     */
    public List<Long> getDataIds() {
        if (dataIds.getClass().isInstance(emptyDataIds)) {
            return dataIds;
        } else {
            return Collections.unmodifiableList(dataIds);
        }
    }

     @Override
    public boolean equals(Object that) {
        if (!(that instanceof Beacon)) {
            return false;
        }
        Beacon thatBeacon = (Beacon) that;
        List<Identifier> thoseIdentifiers = thatBeacon.identifiers;
        // List.equals needs the same size and pairwise-equal elements in the same order.
        if (!identifiers.equals(thoseIdentifiers)) {
            return false;
        }
        if (compareLabel) {
            return label.equals(thatBeacon.label);
        }
        return true;
    }

    /**
     * Example: identifiers [A, B] with type "x" give "id1: A id2: B type x". Numbering starts at
     * 1, and a space separates entries.
     */
    public final StringBuilder buildDescription() {
        StringBuilder builder = new StringBuilder();
        int i = 1;
        for (Identifier identifier : identifiers) {
            if (i > 1) {
                builder.append(" ");
            }
            builder.append("id");
            builder.append(i);
            builder.append(": ");
            builder.append((identifier == null) ? "null" : identifier.toString());
            i++;
        }
        if (type != null) {
            builder.append(StringUtils.newBuilder(" type ").append(type).toString());
        }
        return builder;
    }

    @Override
    public int hashCode() {
        // Uses the same text as toString, with the label appended only while compareLabel is true.
        StringBuilder builder = buildDescription();
        if (compareLabel) {
            builder.append(label);
        }
        String string = builder.toString();
        return string.hashCode();
    }

    @Deprecated
    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    /**
     * Initializes a Beacon object from a Parcel
     */
    @Deprecated
    public Beacon(Parcel in) {
        // Reads must mirror writeToParcel exactly in order and type. A field added, removed or
        // moved in one place shifts every later value in the other.
        int identifierCount = in.readInt();
        identifiers = new ArrayList<Identifier>(identifierCount);
        for (int i = 0; i < identifierCount; i++) {
            identifiers.add(Identifier.parse(in.readString()));
        }
        distance = in.readDouble();
        defaultTxPower = in.readInt();
        rssiValue = in.readInt();
        label = in.readString();
        bleFlags = in.readInt();
        bleType = in.readInt();
        int dataIdCount = in.readInt();
        dataIds = new ArrayList<Long>(dataIdCount);
        for (int i = 0; i < dataIdCount; i++) {
            dataIds.add(in.readLong());
        }
        int extraIdCount = in.readInt();
        extraIds = new ArrayList<Long>(extraIdCount);
        for (int i = 0; i < extraIdCount; i++) {
            extraIds.add(in.readLong());
        }
        mfgType = in.readInt();
        bluetoothAddress = in.readString();
        type = in.readString();
        usesCompact = in.readByte() != 0;
        // readValue returns either the boxed Double or null, matching what writeValue stored.
        explicitDistance = (Double) in.readValue(null);
        txPower = in.readInt();
        manufacturerCode = in.readInt();
        firstDetected = in.readLong();
        lastDetected = in.readLong();
    }

    @Override
    @Deprecated
    public int describeContents() {
        return 0;
    }

    @Override
    @Deprecated
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(identifiers.size());
        for (Identifier identifier : identifiers) {
            dest.writeString((identifier == null) ? null : identifier.toString());
        }
        // The distance is computed lazily before it is written.
        if (distance == null) {
            // Example: with distance and explicitDistance both null, defaultTxPower -59 and
            // rssiValue -70, the calculator receives (-70, -59.0).
            double effectiveTxPower = defaultTxPower;
            if (explicitDistance != null) {
                effectiveTxPower = explicitDistance;
            }
            double calc_distance;
            if (distanceCalculator != null) {
                calc_distance = distanceCalculator.calculateDistance(rssiValue, effectiveTxPower);
            } else {
                Log.e("Beacon", "Distance calculator not set.  Distance will bet set to -1");
                calc_distance = -1.0;
            }
            // Caching the result means later writes reuse it, and distance is no longer null once
            // this beacon has been parcelled.
            distance = calc_distance;
        }
        dest.writeDouble(distance);
        dest.writeInt(defaultTxPower);
        dest.writeInt(rssiValue);
        dest.writeString(label);
        dest.writeInt(bleFlags);
        dest.writeInt(bleType);
        dest.writeInt(dataIds.size());
        for (Long dataId : dataIds) {
            dest.writeLong(dataId);
        }
        dest.writeInt(extraIds.size());
        for (Long extraId : extraIds) {
            dest.writeLong(extraId);
        }
        dest.writeInt(mfgType);
        dest.writeString(bluetoothAddress);
        dest.writeString(type);
        // Stored as 1 or 0. The constructor treats any nonzero byte as true.
        dest.writeByte((byte) (usesCompact ? 1 : 0));
        dest.writeValue(explicitDistance);
        dest.writeInt(txPower);
        dest.writeInt(manufacturerCode);
        dest.writeLong(firstDetected);
        dest.writeLong(lastDetected);
    }

    @Override
    public String toString() {
        return buildDescription().toString();
    }
}
