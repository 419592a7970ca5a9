/*
 * Holds the settings of an input that uploads a document into a data source, read from JSON: the
 * target data source id, the document type, append or overwrite mode, and mappings from formula
 * fields to data source fields. At lookup time a formula field is resolved to its mapped field id,
 * then to that field's type in the application config's data source, and then to a DataType.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.List;

public class FileUploadInput extends FormInput {

    /**
     * Stays 0 when the JSON has no dataSourceId.
     */
    private int datasourceId;
    private AddType addType;
    private DocumentType documentType;
    private List<DataMapping> fieldsMappings;

    public FileUploadInput(SnappiiButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json, config);
    }

    public FileUploadInput() {
    }

    private void parseFromJson(JsonObject jsonObject, Config config) {
        if (jsonObject.get("dataSourceId") != null) {
            datasourceId = jsonObject.get("dataSourceId").getAsInt();
        }
        if (jsonObject.get("documentType") != null) {
            String jsonDocumentType = jsonObject.get("documentType").getAsString();
            // Any value other than exactly "XLS" becomes NOT_DEFINED; a missing key leaves
            // documentType null.
            documentType = jsonDocumentType.equals("XLS") ? DocumentType.XLS : DocumentType.NOT_DEFINED;
        }
        JsonElement jsonAddType = jsonObject.get("addType");
        if (jsonAddType != null) {
            // An addType other than "append" or "overwrite", or a missing key, leaves addType
            // null.
            switch (jsonAddType.getAsString()) {
                case "append":
                    addType = AddType.APPEND;
                    break;
                case "overwrite":
                    addType = AddType.OVERWRITE;
                    break;
            }
        }
        JsonElement fieldsMapping = jsonObject.get("fieldsMapping");
        // fieldsMapping may be one object or an array of objects; one object becomes a one-item
        // list. Any other JSON form gives an empty mapping list.
        if (fieldsMapping != null) {
            List<JsonObject> dataMappings = new ArrayList<>();
            if (fieldsMapping.isJsonArray()) {
                JsonArray jsonArray = fieldsMapping.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    dataMappings.add(jsonObjectItem);
                }
            } else if (fieldsMapping.isJsonObject()) {
                dataMappings.add(fieldsMapping.getAsJsonObject());
            }
            fieldsMappings = parseFieldsMappings(dataMappings, config);
        }
    }

    private List<DataMapping> parseFieldsMappings(List<JsonObject> dataMappingsJson, Config config) {
        List<DataMapping> dataMappings = new ArrayList<>();
        for (JsonObject dataMappingItemJson : dataMappingsJson) {
            DataMapping dataMappingItem = new DataMapping();
            if (dataMappingItemJson.get("formulaField") != null) {
                dataMappingItem.setInputFieldId(dataMappingItemJson.get("formulaField").getAsString());
            }
            if (dataMappingItemJson.get("dataSourceField") != null) {
                // Angle brackets are removed anywhere in the value, so "<price>" becomes "price".
                dataMappingItem.setFieldId(dataMappingItemJson.get("dataSourceField").getAsString()
                        .replace("<", "")
                        .replace(">", ""));
            }
            dataMappings.add(dataMappingItem);
        }
        return dataMappings;
    }

    public AddType getAddType() {
        return addType;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public List<DataMapping> getFieldsMappings() {
        return fieldsMappings;
    }

    /**
     * Returns the data source field id of the first mapping whose input field id equals
     * formulaField. Returns "" when formulaField is empty or nothing matches. A non-empty
     * formulaField needs fieldsMapping to have been present in the JSON, because otherwise the
     * list is null.
     */
    public String getFieldIdByFormulaField(String formulaField) {
        if (!formulaField.isEmpty()) {
            for (DataMapping item : getFieldsMappings()) {
                if (formulaField.equals(item.getInputFieldId())) {
                    return item.getFieldId();
                }
            }
        }
        return "";
    }

    /**
     * An unmapped formula field gives null instead of a data source lookup.
     */
    public DataType getFieldDataType(String formulaField) {
        String fieldId = getFieldIdByFormulaField(formulaField);
        return fieldId.isEmpty() ? null : getDataTypeByFieldId(fieldId);
    }

    public DataType getDataTypeByFieldId(String fieldId) {
        DataType type;
        if (fieldId.isEmpty()) {
            type = null;
        } else {
            // Looks up the data source in the application-wide config, not in the Config passed at
            // parse time, so the data source must exist there with the given field.
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
            String fieldType = dataSource.getFieldById(fieldId).getFieldType();
            type = getDataTypeByFieldType(fieldType);
        }
        return type;
    }

    /**
     * numeric and location both give NUMBER, address gives EMAIL, and any type not listed gives
     * null.
     */
    private DataType getDataTypeByFieldType(String fieldType) {
        DataType dataType = null;
        switch (fieldType) {
            case "boolean":
                dataType = DataType.BOOLEAN;
                break;
            case "numeric":
            case "location":
                dataType = DataType.NUMBER;
                break;
            case "datetime":
                dataType = DataType.DATETIME;
                break;
            case "date":
                dataType = DataType.DATE;
                break;
            case "time":
                dataType = DataType.TIME;
                break;
            case "text":
                dataType = DataType.TEXT;
                break;
            case "address":
                dataType = DataType.EMAIL;
                break;
        }
        return dataType;
    }

    public enum DocumentType {
        XLS,
        NOT_DEFINED
    }

    public enum AddType {
        OVERWRITE,
        APPEND
    }
}
