/*
 * Holds a control's postal address next to its text form. setAddress keeps the address, the empty
 * flag and the text value in step, and clone copies into a new instance with another control id.
 * The JSON value is an object of the six address parts.
 */
package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class SAddressInputValue extends SValue {

    private Address address;

    public SAddressInputValue() {
        super();
    }

    public SAddressInputValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SAddressInputValue other) {
        super.copyTo(other);
        // The Address reference is shared, not copied, so changes made through its setters show in
        // both values.
        other.address = this.address;
    }

    @Override
    public SAddressInputValue clone(String newControlId) {
        SAddressInputValue cloned = new SAddressInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
        setEmpty(address == null);
        // The text is taken now; later changes to the address's parts do not refresh it.
        setTextValue(address == null ? "" : address.toString());
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONObject value = new JSONObject();
        if (address != null) {
            value.put("line1", address.line1).put("line2", address.line2).put("city", address.city)
                    .put("state", address.state).put("country", address.country).put("zip", address.zip);
        }
        jsonObject.put("value", value);
    }

    public static class Address implements Serializable {
        private String line1;
        private String line2;
        private String city;
        private String state;
        private String country;
        private String zip;

        public String getLine1() {
            return line1;
        }

        public Address setline1(String line1) {
            this.line1 = line1;
            return this;
        }

        public String getLine2() {
            return line2;
        }

        public Address setline2(String line2) {
            this.line2 = line2;
            return this;
        }

        public String getCity() {
            return city;
        }

        public Address setCity(String city) {
            this.city = city;
            return this;
        }

        public String getState() {
            return state;
        }

        public Address setState(String state) {
            this.state = state;
            return this;
        }

        public String getCountry() {
            return country;
        }

        public Address setCountry(String country) {
            this.country = country;
            return this;
        }

        public String getZip() {
            return zip;
        }

        public Address setZip(String zip) {
            this.zip = zip;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Zip comes before country; blank parts are skipped and the rest are trimmed and
            // joined with ", ", so line1 "A", city "B", zip "9" gives "A, B, 9".
            for (String part : new String[]{line1, line2, city, state, zip, country}) {
                if (part != null && !part.trim().isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(part.trim());
                }
            }
            return sb.toString();
        }
    }
}
