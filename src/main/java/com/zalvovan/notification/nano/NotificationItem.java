/*
 * Holds one notification entry as a protobuf nano message: a sequence number, a type, a service
 * code and data key, start and end dates, a string-keyed map of FilterValues, extra data and a
 * deleted flag. writeTo and computeSerializedSize skip the same defaults that clear sets, so the
 * computed size matches the bytes written. mergeFrom reads tags until the input ends and merges
 * each field into this object. Map entries accumulate into filter, while each scalar field keeps
 * the last value read.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Map;

public final class NotificationItem extends MessageNano {
    private static volatile NotificationItem[] _emptyArray;
    public boolean deleted;
    public long endDate;
    public String extraData;
    /**
     * Null until a map entry is read or a map is assigned; a null map is skipped on output.
     */
    public Map<String, FilterValues> filter;
    public long sequence;
    public String serviceCode;
    public String serviceDataKey;
    public long startDate;
    public int type;

    public static NotificationItem[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationItem[0];
                }
            }
        }
        return _emptyArray;
    }

    public NotificationItem() {
        clear();
    }

    public NotificationItem clear() {
        this.sequence = 0;
        this.type = 0;
        this.serviceCode = "";
        this.serviceDataKey = "";
        this.startDate = 0;
        this.endDate = 0;
        // Reset to null rather than an empty map, so a cleared item carries no map field.
        this.filter = null;
        this.extraData = "";
        this.deleted = false;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each field is written only when it differs from its default, in field-number order.
        if (this.sequence != 0) {
            output.writeInt64(1, this.sequence);
        }
        if (this.type != 0) {
            output.writeInt32(2, this.type);
        }
        if (!this.serviceCode.equals("")) {
            output.writeString(3, this.serviceCode);
        }
        if (!this.serviceDataKey.equals("")) {
            output.writeString(4, this.serviceDataKey);
        }
        if (this.startDate != 0) {
            output.writeInt64(5, this.startDate);
        }
        if (this.endDate != 0) {
            output.writeInt64(6, this.endDate);
        }
        if (this.filter != null) {
            // Writes each map entry as its own field-7 message; 9 and 11 are the key and value
            // field types handed to the library.
            InternalNano.serializeMapField(output, this.filter, 7, 9, 11);
        }
        if (!this.extraData.equals("")) {
            output.writeString(8, this.extraData);
        }
        if (this.deleted) {
            output.writeBool(9, this.deleted);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.sequence != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, this.sequence);
        }
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.type);
        }
        if (!this.serviceCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.serviceCode);
        }
        if (!this.serviceDataKey.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.serviceDataKey);
        }
        if (this.startDate != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(5, this.startDate);
        }
        if (this.endDate != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(6, this.endDate);
        }
        if (this.filter != null) {
            size += InternalNano.computeMapFieldSize(this.filter, 7, 9, 11);
        }
        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(8, this.extraData);
        }
        if (this.deleted) {
            // Returns early with the flag's size added; the result matches the fall-through path.
            return size + CodedOutputByteBufferNano.computeBoolSize(9, this.deleted);
        }
        return size;
    }

    public NotificationItem mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // Fetched once per parse, so every map entry read below uses the same factory to create
        // the filter map.
        MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();
        while (true) {
            // A tag is the field number shifted left by three plus the wire type: 8, 16, 40, 48
            // and 72 are varints for fields 1, 2, 5, 6 and 9, while 26, 34, 58 and 66 are
            // length-delimited fields 3, 4, 7 and 8.
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            switch (tag) {
                case 8:
                    this.sequence = input.readInt64();
                    break;
                case 16:
                    int value = input.readInt32();
                    // Only 0 and 1 are accepted as the type; any other value is consumed and then
                    // dropped by continue, keeping the previous type.
                    switch (value) {
                        case 0:
                        case 1:
                            this.type = value;
                            break;
                        default:
                            continue;
                    }
                    break;
                case 26:
                    this.serviceCode = input.readString();
                    break;
                case 34:
                    this.serviceDataKey = input.readString();
                    break;
                case 40:
                    this.startDate = input.readInt64();
                    break;
                case 48:
                    this.endDate = input.readInt64();
                    break;
                case 58:
                    // Each field-7 record is one key/value entry merged into filter, and the map
                    // is created if it is null. 10 and 18 are the entry's key and value tags
                    // (fields 1 and 2, length-delimited), and a new FilterValues is passed for
                    // each entry as its value default.
                    this.filter = InternalNano.mergeMapEntry(input, this.filter, mapFactory, 9, 11, new FilterValues(), 10, 18);
                    break;
                case 66:
                    this.extraData = input.readString();
                    break;
                case 72:
                    this.deleted = input.readBool();
                    break;
                default:
                    // Unrecognised tags are skipped by the library; a false result ends parsing of
                    // this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Malformed bytes surface as InvalidProtocolBufferNanoException.
     */
    public static NotificationItem parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new NotificationItem(), data);
    }

    public static NotificationItem parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new NotificationItem().mergeFrom(input);
    }
}
