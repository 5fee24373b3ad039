// Stand-in for the Realtime Database client's transaction data: the value a transaction may change.
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return DataSnapshot.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
