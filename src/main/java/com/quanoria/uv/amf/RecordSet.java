/*
 * Converts between a RecordSet and the ClassObject form it is sent in. toClassObject packs the
 * columns and rows into an ordered serverInfo map alongside fixed paging fields. toRecordSet reads
 * them back, skipping anything with the wrong type.
 */
package com.quanoria.uv.amf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A remoting record set: column names and rows of values, sent as class "RecordSet" whose
 * "serverInfo" property holds them.
 */
public final class RecordSet {

    public List<String> columnNames = new ArrayList<String>();
    public List<List<Object>> rows = new ArrayList<List<Object>>();

    public static ClassObject toClassObject(final RecordSet recordSet) {
        // LinkedHashMap keeps the properties in insertion order, so they are always written in
        // this order.
        final Map<String, Object> serverInfo = new LinkedHashMap<String, Object>();
        serverInfo.put("totalCount", recordSet.rows.size());
        // The rows list is passed as it is, not copied, and totalCount is its size at this moment.
        serverInfo.put("initialData", recordSet.rows);
        serverInfo.put("cursor", 1);
        serverInfo.put("serviceName", "PageAbleResult");
        serverInfo.put("columnNames", recordSet.columnNames);
        serverInfo.put("version", 1);
        serverInfo.put("id", "");
        final ClassObject co = new ClassObject("RecordSet");
        co.propertyValues.put("serverInfo", serverInfo);
        return co;
    }

    @SuppressWarnings("unchecked")
    public static RecordSet toRecordSet(final RecordSet recordSet, final Map<String, Object> properties) {
        final Object serverInfo = properties.get("serverInfo");
        if (!(serverInfo instanceof Map)) {
            return recordSet;
        }
        final Map<String, Object> info = (Map<String, Object>) serverInfo;
        if (info.get("columnNames") instanceof List) {
            for (final Object name : (List<Object>) info.get("columnNames")) {
                // String.valueOf turns a null column name into "null" instead of failing.
                recordSet.columnNames.add(String.valueOf(name));
            }
        }
        if (info.get("initialData") instanceof List) {
            for (final Object row : (List<Object>) info.get("initialData")) {
                // Each row is copied; a row that is not a list becomes an empty row, so the row
                // count is kept: [[1, "a"], "x"] gives [[1, "a"], []].
                recordSet.rows.add(row instanceof List ? new ArrayList<Object>((List<Object>) row) : new ArrayList<Object>());
            }
        }
        return recordSet;
    }
}
