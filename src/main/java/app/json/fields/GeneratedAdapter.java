package app.json.fields;

/**
 * Marks the Gson adapters written for the entities, which read and write their JSON keys as
 * indices into the field-name table.
 */
public interface GeneratedAdapter {
}
