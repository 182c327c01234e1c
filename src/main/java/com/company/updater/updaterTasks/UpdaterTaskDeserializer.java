/*
 * A Gson deserializer that picks the concrete UpdaterTask subclass from the JSON object's taskType
 * string, then has Gson fill that subclass's fields from the same element.
 */
package com.company.updater.updaterTasks;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class UpdaterTaskDeserializer implements JsonDeserializer<UpdaterTask> {

    /**
     * This is the JSON property name that holds the discriminator, not an UpdaterTaskType value.
     */
    private static final String taskType = "taskType";

    @Override
    public UpdaterTask deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        UpdaterTask result = null;
        // Gson throws here if the element is not a JSON object, such as an array or a bare string.
        JsonObject  jsonObject = json.getAsJsonObject();
        // Throws if the field is not a primitive (failed cast); a missing field matches no type.
        JsonPrimitive prim = (JsonPrimitive)jsonObject.get(taskType);
        String taskTypeName = (prim == null) ? "" : prim.getAsString();

        // Matching against the enum names is exact and case-sensitive: "UPDATE_FITO" selects
        // UpdateFitoTask, while "update_fito" falls through to null.
        if (taskTypeName.equals(UpdaterTaskType.UPDATE_COMPROXY.toString())) {
            result = context.deserialize(json, UpdateComProxyTask.class);
        } else if (taskTypeName.equals(UpdaterTaskType.UPDATE_FIRMWARE.toString())) {
            result = context.deserialize(json, UpdateFirmwareTask.class);
        } else if (taskTypeName.equals(UpdaterTaskType.UPDATE_FITO.toString())) {
            result = context.deserialize(json, UpdateFitoTask.class);
        }

        // Null when taskType is missing or matches no known constant.
        return result;
    }
}
