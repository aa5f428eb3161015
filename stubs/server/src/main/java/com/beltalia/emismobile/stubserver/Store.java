// Part of the server stand-in: the server's data, read from the JSON files in data/ at start and
// changed in memory by uploads, reservations and bookings. ${today}, ${tomorrow} and ${yesterday}
// in the files become dates relative to the day the server starts (${tomorrow:dd-MMM-yyyy}: as a record date).
package com.beltalia.emismobile.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

final class Store {
    final JsonArray users;
    final JsonObject organisation;
    final JsonArray sessions;
    final JsonArray patients;
    final JsonObject reference;
    final JsonArray templates;
    /** Every upload received, in order: {kind, patient, body}. */
    final JsonArray uploads = new JsonArray();
    /** Photos PUT to the pre-signed URLs, by object key. */
    final java.util.Map<String, byte[]> objects = new java.util.HashMap<>();
    private int nextId = 90000;

    Store() {
        users = read("users.json").getAsJsonObject().getAsJsonArray("items");
        organisation = read("organisation.json").getAsJsonObject();
        sessions = read("appointments.json").getAsJsonObject().getAsJsonArray("items");
        patients = read("patients.json").getAsJsonObject().getAsJsonArray("items");
        reference = read("reference.json").getAsJsonObject();
        templates = read("templates.json").getAsJsonObject().getAsJsonArray("items");
    }

    private static JsonElement read(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/data/" + name)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            LocalDate today = LocalDate.now();
            text = text.replace("${today}", today.toString())
                    .replace("${tomorrow}", today.plusDays(1).toString())
                    .replace("${tomorrow:dd-MMM-yyyy}", today.plusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd-MMM-yyyy", java.util.Locale.UK)))
                    .replace("${yesterday}", today.minusDays(1).toString());
            return JsonParser.parseString(text);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Missing data file " + name, e);
        }
    }

    int newId() {
        return nextId++;
    }

    JsonObject user(String userName) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("userName").getAsString().equalsIgnoreCase(userName)) return u.getAsJsonObject();
        }
        return null;
    }

    JsonObject userByRole(int userInRoleId) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("userInRoleId").getAsInt() == userInRoleId) return u.getAsJsonObject();
        }
        return null;
    }

    /** A patient by guid, or by internal id given as digits. */
    JsonObject patient(String key) {
        for (JsonElement p : patients) {
            JsonObject o = p.getAsJsonObject();
            if (key.equalsIgnoreCase(o.get("id").getAsString()) || key.equals(o.get("internalId").getAsString())) return o;
        }
        return null;
    }

    JsonObject patient(int internalId) {
        return patient(String.valueOf(internalId));
    }

    JsonObject slot(int slotId) {
        for (JsonElement s : sessions) {
            for (JsonElement slot : s.getAsJsonObject().getAsJsonArray("slots")) {
                if (slot.getAsJsonObject().get("slotId").getAsInt() == slotId) return slot.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject sessionOf(JsonObject slot) {
        for (JsonElement s : sessions) {
            if (s.getAsJsonObject().get("sessionId").getAsInt() == slot.get("sessionId").getAsInt()) return s.getAsJsonObject();
        }
        return null;
    }

    JsonObject template(String id) {
        for (JsonElement t : templates) {
            JsonObject o = t.getAsJsonObject();
            if (id.equalsIgnoreCase(o.get("identifier").getAsString()) || id.equals(o.get("headerId").getAsString())) return o;
        }
        return null;
    }

    static JsonArray array(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) o.add(name, new JsonArray());
        return o.getAsJsonArray(name);
    }

    static JsonObject object(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonObject()) o.add(name, new JsonObject());
        return o.getAsJsonObject(name);
    }
}
