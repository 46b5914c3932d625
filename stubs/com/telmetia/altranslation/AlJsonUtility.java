// Stand-in for the Telmetia translation library (com.telmetia.altranslation), which is not served:
// JSON (de)serialization handed on to Jackson, which reads the models' @JsonProperty names.
package com.telmetia.altranslation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

public class AlJsonUtility {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public String toJson(Serializable data) throws JsonProcessingException {
        return MAPPER.writeValueAsString(data);
    }

    public <T> T fromJson(String json, Class<T> type) throws JsonProcessingException {
        return MAPPER.readValue(json, type);
    }
}
