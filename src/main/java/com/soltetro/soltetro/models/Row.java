/*
 * Plain holder of a title, a value and a new value.
 */
package com.soltetro.soltetro.models;

public class Row {
    public String title;
    public String value;
    public String newValue;
}
