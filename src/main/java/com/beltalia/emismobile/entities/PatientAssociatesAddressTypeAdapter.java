package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Adapter for six string fields, indexed as county 10, town 82, numberAndStreet 107, postcode 202,
 * village 226 and houseNameFlatNumber 234. Writes follow alphabetical field order; reads test
 * indices in ascending order but accept keys in any order.
 */
public final class PatientAssociatesAddressTypeAdapter extends TypeAdapter implements TypeAdapterFactory {
    private Gson gson;
    private FieldIndexReader nameIndexReader;
    private FieldNameWriter nameWriter;

    public PatientAssociatesAddressTypeAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
        this.gson = gson;
        this.nameIndexReader = fieldIndexReader;
        this.nameWriter = fieldNameWriter;
    }

    @Override // com.google.gson.TypeAdapter
    public final void write(JsonWriter writer, Object obj) {
        if (obj == null) {
            writer.e();
            return;
        }
        PatientAssociates.Address address = (PatientAssociates.Address) obj;
        FieldNameWriter fieldNameWriter = this.nameWriter;
        writer.c();
        // Reference comparison that holds for any field value, null included
        if ((Object) address != address.county) {
            // The check always holds, so all six names are always written, each with its value
            // even when null. No empty address line is dropped from the output.
            fieldNameWriter.writeName(writer, 10);
            writer.b(address.county);
        }
        if ((Object) address != address.houseNameFlatNumber) {
            fieldNameWriter.writeName(writer, 234);
            writer.b(address.houseNameFlatNumber);
        }
        if ((Object) address != address.numberAndStreet) {
            fieldNameWriter.writeName(writer, 107);
            writer.b(address.numberAndStreet);
        }
        if ((Object) address != address.postcode) {
            fieldNameWriter.writeName(writer, 202);
            writer.b(address.postcode);
        }
        if ((Object) address != address.town) {
            fieldNameWriter.writeName(writer, 82);
            writer.b(address.town);
        }
        if ((Object) address != address.village) {
            fieldNameWriter.writeName(writer, 226);
            writer.b(address.village);
        }
        writer.d();
    }

    @Override // com.google.gson.TypeAdapter
    public final Object read(JsonReader reader) {
        if (reader.f() == JsonToken.NULL) {
            reader.o();
            return null;
        }
        PatientAssociates.Address address = new PatientAssociates.Address();
        FieldIndexReader fieldIndexReader = this.nameIndexReader;
        reader.c();
        // A repeated key overwrites the earlier value. An index outside the six takes the
        // innermost branch and leaves the address unchanged.
        while (reader.e()) {
            int readIndex = fieldIndexReader.readIndex(reader);
            boolean hasValue = reader.f() != JsonToken.NULL;
            if (readIndex != 10) {
                if (readIndex != 82) {
                    if (readIndex != 107) {
                        if (readIndex != 202) {
                            if (readIndex != 226) {
                                if (readIndex != 234) {
                                    reader.o();
                                } else if (!hasValue) {
                                    // An explicit JSON null clears the field to null; the other
                                    // five fields follow the same rule.
                                    address.houseNameFlatNumber = null;
                                    reader.k();
                                } else {
                                    // A JSON boolean is kept as text, so "houseNameFlatNumber":
                                    // true reads back as "true"; any other non-null token takes
                                    // the other branch. All six fields convert the same way.
                                    address.houseNameFlatNumber = reader.f() != JsonToken.BOOLEAN ? reader.i() : Boolean.toString(reader.j());
                                }
                            } else if (!hasValue) {
                                address.village = null;
                                reader.k();
                            } else {
                                address.village = reader.f() != JsonToken.BOOLEAN ? reader.i() : Boolean.toString(reader.j());
                            }
                        } else if (!hasValue) {
                            address.postcode = null;
                            reader.k();
                        } else {
                            address.postcode = reader.f() != JsonToken.BOOLEAN ? reader.i() : Boolean.toString(reader.j());
                        }
                    } else if (!hasValue) {
                        address.numberAndStreet = null;
                        reader.k();
                    } else {
                        address.numberAndStreet = reader.f() != JsonToken.BOOLEAN ? reader.i() : Boolean.toString(reader.j());
                    }
                } else if (!hasValue) {
                    address.town = null;
                    reader.k();
                } else {
                    address.town = reader.f() != JsonToken.BOOLEAN ? reader.i() : Boolean.toString(reader.j());
                }
            } else if (!hasValue) {
                address.county = null;
                reader.k();
            } else {
                address.county = reader.f() != JsonToken.BOOLEAN ? reader.i() : Boolean.toString(reader.j());
            }
        }
        reader.d();
        return address;
    }
}
