/*
 * Builds a MyRecord from JSON of the form {"valueMap": {key: {"typedValue": v}}} and flattens each
 * entry into a plain map. Numbers become Float, and any other scalar becomes its text.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.evmero.agcampo.MyRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("serial")
public class MyRecordDeserializer extends StdDeserializer<MyRecord> {

    public MyRecordDeserializer() {
        this(null);
    }

    public MyRecordDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public MyRecord deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        HashMap<String, Object> valueMap = new HashMap<>();
        JsonNode node = jp.getCodec().readTree(jp);
        // "valueMap" must be present; otherwise node is null and fieldNames throws.
        node = node.get("valueMap");

        String key;
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            key = it.next();
            // An object or array here throws ClassCastException. A missing typedValue throws
            // NullPointerException on the next line.
            ValueNode vn = (ValueNode) node.get(key).get("typedValue");

            if (vn.isNumber()) {
                // {"ph":{"typedValue":5.5},"obs":{"typedValue":"ok"}} gives ph=5.5f and obs="ok";
                // a boolean true becomes "true".
                valueMap.put(key, vn.floatValue());
            } else {
                valueMap.put(key, vn.asText());
            }
        }

        return new MyRecord(valueMap);
    }
}
