/*
 * Holds a notifications response as a protobuf nano message: an error code, an error message and a
 * list of NotificationItem entries. The message is written to and read from the protobuf wire
 * format. writeTo and computeSerializedSize apply the same field rules, so the reported size
 * matches the bytes written, and both skip the defaults that clear sets. mergeFrom reads tags
 * until the input ends and merges values into the current object. The parseFrom helpers always
 * start it from a freshly cleared instance.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class GetNotificationsRes extends MessageNano {
    /**
     * Shared zero-length array, created lazily; volatile so the double-checked locking in
     * emptyArray publishes it correctly to other threads.
     */
    private static volatile GetNotificationsRes[] _emptyArray;
    public int errorCode;
    public String errorMessage;
    public NotificationItem[] notification;

    public static GetNotificationsRes[] emptyArray() {
        // Checked once without the lock for the common case, then again inside it, so two racing
        // threads cannot each create an array.
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetNotificationsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetNotificationsRes() {
        clear();
    }

    public GetNotificationsRes clear() {
        this.errorCode = 0;
        this.errorMessage = "";
        this.notification = NotificationItem.emptyArray();
        // -1 marks the cached size as unknown, so the next size query recomputes it after the
        // reset.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Fields equal to their defaults (0, empty string, no items) are left off the wire; a
        // reader's clear restores them.
        if (this.errorCode != 0) {
            output.writeInt32(1, this.errorCode);
        }
        if (!this.errorMessage.equals("")) {
            output.writeString(2, this.errorMessage);
        }
        if (this.notification != null && this.notification.length > 0) {
            for (int i = 0; i < this.notification.length; i++) {
                NotificationItem element = this.notification[i];
                // Null slots in the array are skipped rather than written as empty messages.
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        // The base class then writes any extra bytes it holds, after the known fields.
        super.writeTo(output);
    }

    /**
     * Must add exactly what writeTo emits, field for field, or callers would get a wrong buffer
     * length.
     */
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.errorCode != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.errorCode);
        }
        if (!this.errorMessage.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.errorMessage);
        }
        if (this.notification != null && this.notification.length > 0) {
            for (int i = 0; i < this.notification.length; i++) {
                NotificationItem element = this.notification[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        return size;
    }

    public GetNotificationsRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tags combine field number and wire type: 8 is field 1 as a varint, while 18 and 26
            // are fields 2 and 3 as length-delimited; 0 means the input has ended.
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            switch (tag) {
                case 8:
                    int value = input.readInt32();
                    // Only the listed codes are stored; any other value is read and then dropped
                    // by continue, leaving the previous errorCode in place.
                    switch (value) {
                        case 0:
                        case 10000:
                        case 11000:
                        case 13000:
                        case 13001:
                        case 20000:
                            this.errorCode = value;
                            break;
                        case 12000:
                        case 12001:
                            this.errorCode = value;
                            break;
                        default:
                            continue;
                    }
                    break;
                case 18:
                    this.errorMessage = input.readString();
                    break;
                case 26:
                    // Counts the field-3 entries that follow in a row, so the array grows once;
                    // new items are appended after any already merged.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.notification == null ? 0 : this.notification.length;
                    NotificationItem[] newArray = new NotificationItem[(i + arrayLength)];
                    if (i != 0) {
                        System.arraycopy(this.notification, 0, newArray, 0, i);
                    }
                    // Each item but the last is followed by reading the next tag, which is the
                    // repeated 26; the last item's trailing tag is left for the outer loop. For
                    // example, 2 existing items and 3 incoming give an array of 5: indices 2 and 3
                    // are read here and index 4 below.
                    while (i < newArray.length - 1) {
                        newArray[i] = new NotificationItem();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        i++;
                    }
                    newArray[i] = new NotificationItem();
                    input.readMessage(newArray[i]);
                    this.notification = newArray;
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

    public static GetNotificationsRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetNotificationsRes(), data);
    }

    public static GetNotificationsRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new GetNotificationsRes().mergeFrom(input);
    }
}
