/*
 * Reads a Jackson Boolean from the parser's current token, accepting JSON booleans, integers and
 * strings. Any token the switch does not list goes to the context's unexpected-token handling.
 */
package com.solrafen.snappii.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Lenient Jackson Boolean reader, with the rules of the Gson BooleanAdapter: true, "1" or "true"
 * in any case, or a nonzero integer.
 */
public class BooleanDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonToken token = p.getCurrentToken();
        switch (token) {
            case VALUE_TRUE:
                return true;
            case VALUE_FALSE:
                return false;
            case VALUE_NUMBER_INT:
                // Read as a long, so integers beyond the int range still compare with zero.
                return p.getLongValue() != 0;
            case VALUE_STRING:
                // Spaces are trimmed first, so " True " reads true and "yes" reads false.
                String raw = p.getText().trim();
                return raw.equalsIgnoreCase("1") || raw.equalsIgnoreCase("true");
            case VALUE_NULL:
                return null;
            default:
                return (Boolean) ctxt.handleUnexpectedToken(Boolean.class, p);
        }
    }
}
