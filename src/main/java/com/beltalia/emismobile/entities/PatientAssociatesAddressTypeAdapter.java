/*
 * Converts PatientAssociates.Address to and from a JSON object through its six string fields:
 * county, houseNameFlatNumber, numberAndStreet, postcode, town and village. Each field has a
 * numeric key index, 10, 234, 107, 202, 82 and 226 in that order. write passes the index to
 * FieldNameWriter, and read gets it back from FieldIndexReader. Writing always emits all six keys
 * in declaration order. Reading accepts keys in any order, ignores unknown ones, and leaves any
 * field it never sees as the new Address holds it.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class PatientAssociatesAddressTypeAdapter extends TypeAdapter implements GeneratedAdapter {
    private Gson gson;
    private FieldIndexReader nameIndexReader;
    private FieldNameWriter nameWriter;

    public PatientAssociatesAddressTypeAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
        this.gson = gson;
        this.nameIndexReader = fieldIndexReader;
        this.nameWriter = fieldNameWriter;
    }

    @Override // com.google.gson.TypeAdapter
    public final void write(JsonWriter writer, Object obj) throws java.io.IOException {
        if (obj == null) {
            writer.nullValue();
            return;
        }
        PatientAssociates.Address address = (PatientAssociates.Address) obj;
        FieldNameWriter fieldNameWriter = this.nameWriter;
        writer.beginObject();
        // Reference comparison that holds for any field value, null included
        if ((Object) address != address.county) {
            fieldNameWriter.writeName(writer, 10);
            writer.value(address.county);
        }
        // The same test holds for each remaining field, keeping the key set fixed in the output
        // regardless of which fields are filled.
        if ((Object) address != address.houseNameFlatNumber) {
            fieldNameWriter.writeName(writer, 234);
            writer.value(address.houseNameFlatNumber);
        }
        if ((Object) address != address.numberAndStreet) {
            fieldNameWriter.writeName(writer, 107);
            writer.value(address.numberAndStreet);
        }
        if ((Object) address != address.postcode) {
            fieldNameWriter.writeName(writer, 202);
            writer.value(address.postcode);
        }
        if ((Object) address != address.town) {
            fieldNameWriter.writeName(writer, 82);
            writer.value(address.town);
        }
        if ((Object) address != address.village) {
            fieldNameWriter.writeName(writer, 226);
            writer.value(address.village);
        }
        writer.endObject();
    }

    @Override // com.google.gson.TypeAdapter
    public final Object read(JsonReader reader) throws java.io.IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        PatientAssociates.Address address = new PatientAssociates.Address();
        FieldIndexReader fieldIndexReader = this.nameIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            int readIndex = fieldIndexReader.readIndex(reader);
            // Peeked before dispatch so a null token clears the matching field instead of reaching
            // nextString, which would reject it.
            boolean hasValue = reader.peek() != JsonToken.NULL;
            // The branches test indices in ascending order: 10, 82, 107, 202, 226, 234. For index
            // 202, the chain falls past 10, 82 and 107 and lands on postcode.
            if (readIndex != 10) {
                if (readIndex != 82) {
                    if (readIndex != 107) {
                        if (readIndex != 202) {
                            if (readIndex != 226) {
                                if (readIndex != 234) {
                                    // Any index outside the six is skipped along with its whole
                                    // value, so extra keys do not fail the read.
                                    reader.skipValue();
                                } else if (!hasValue) {
                                    address.houseNameFlatNumber = null;
                                    reader.nextNull();
                                } else {
                                    // Booleans are stored as "true" or "false", and nextString
                                    // also returns a number as its text, so a numeric value like
                                    // 12 is stored as "12".
                                    address.houseNameFlatNumber = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                                }
                            } else if (!hasValue) {
                                address.village = null;
                                reader.nextNull();
                            } else {
                                address.village = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                            }
                        } else if (!hasValue) {
                            address.postcode = null;
                            reader.nextNull();
                        } else {
                            // Like every field here, postcode accepts string, number or boolean
                            // tokens; an object or array token makes nextString throw
                            // IllegalStateException.
                            address.postcode = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        }
                    } else if (!hasValue) {
                        address.numberAndStreet = null;
                        reader.nextNull();
                    } else {
                        address.numberAndStreet = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                } else if (!hasValue) {
                    address.town = null;
                    reader.nextNull();
                } else {
                    address.town = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                }
            } else if (!hasValue) {
                address.county = null;
                reader.nextNull();
            } else {
                address.county = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
            }
        }
        // endObject requires the loop to have consumed every member, which the skip branch
        // guarantees for unknown keys.
        reader.endObject();
        return address;
    }
}
