// Stand-in for the form platform: a data set over rows held in memory.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class RowsDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public RowsDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** A data set over query rows, one column per property of the rows' type, in order. */
    public static RowsDataSet of(List<DynamicObject> records, List<String> columns) {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            // Every column is typed as text here whatever its values hold, while the platform's
            // data sets report each column's real data type.
            fields[i] = new Field(columns.get(i), DataType.StringType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = record.get(columns.get(i));
            }
            rows.add(row);
        }
        return new RowsDataSet(new RowMeta(fields), rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String field) {
                return values[rowMeta.getFieldIndex(field)];
            }

            @Override
            public String getString(String field) {
                Object value = get(field);
                return value == null ? null : value.toString();
            }

            @Override
            public Long getLong(String field) {
                return get(field) == null ? null : Values.toLong(get(field));
            }

            @Override
            public Integer getInteger(String field) {
                return get(field) == null ? null : (int) Values.toLong(get(field));
            }

            @Override
            public Boolean getBoolean(String field) {
                return Values.toBoolean(get(field));
            }

            @Override
            public BigDecimal getBigDecimal(String field) {
                return Values.toDecimal(get(field));
            }

            @Override
            public Date getDate(String field) {
                return Values.toDate(get(field));
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new RowsDataSet(rowMeta, rows);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return () -> {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            Field[] keys = new Field[fields.length];
            for (int i = 0; i < fields.length; i++) {
                keys[i] = rowMeta.getFields()[rowMeta.getFieldIndex(fields[i])];
            }
            for (Object[] row : rows) {
                Object[] key = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    key[i] = row[rowMeta.getFieldIndex(fields[i])];
                }
                groups.putIfAbsent(Arrays.asList(key), key);
            }
            return new RowsDataSet(new RowMeta(keys), new ArrayList<>(groups.values()));
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
