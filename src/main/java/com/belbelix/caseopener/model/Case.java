/*
 * Defines the stored case record and a Cupboard converter that saves a long array as one
 * comma-separated TEXT column and reads it back. Writing and reading match, so an array written by
 * toContentValue comes back with the same values from fromCursorValue.
 */
package com.belbelix.caseopener.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.belbelix.caseopener.model.types.CaseType;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

public class Case implements BaseColumns {

    public static final FieldConverter<long[]> CONVERTER_GUN_LIST = new FieldConverter<long[]>() {
        @Override
        public long[] fromCursorValue(Cursor cursor, int columnIndex) {
            String str = cursor.getString(columnIndex);
            // Splitting an empty string yields one empty element, and this check turns that back
            // into an empty array. For example "4,9" gives {4, 9}, while a non-numeric piece makes
            // parseLong throw NumberFormatException.
            String[] arr = str.split(",");
            if (arr.length == 1 && arr[0].isEmpty())
                return new long[0];
            long[] array = new long[arr.length];
            for (int i = 0; i < arr.length; i++) {
                array[i] = Long.parseLong(arr[i]);
            }
            return array;
        }

        @Override
        public EntityConverter.ColumnType getColumnType() {
            return EntityConverter.ColumnType.TEXT;
        }

        @Override
        public void toContentValue(long[] value, String key, ContentValues values) {
            // Empty arrays are written as "" so the reader's empty check restores them.
            if (value.length == 0) {
                values.put(key, "");
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (long val : value) {
                sb.append(val);
                sb.append(",");
            }
            // Drops the trailing comma, so {4, 9} is stored as "4,9".
            sb.setLength(sb.length() - 1);
            values.put(key, sb.toString());
        }
    };

    /**
     * Maps id onto the _id column name that BaseColumns declares.
     */
    @Column("_id")
    public Long id;
    public String name;
    public CaseType type;
    public float price;
    public String icon;
    public long[] knife;
    public long[] guns;

    public Case() {
    }

    public Case(String name, String icon, CaseType type, float price, long[] knife, long[] guns) {
        this.name = name;
        this.icon = icon;
        this.type = type;
        this.price = price;
        this.knife = knife;
        this.guns = guns;
    }
}
