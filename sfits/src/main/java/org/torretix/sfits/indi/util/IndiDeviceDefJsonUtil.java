/*
 * Converts lists of DeviceDef to and from JSON strings and files, and rethrows Jackson failures as
 * RuntimeExceptions with readable messages. The strict mapper reads and writes fields directly
 * rather than through accessors. A tolerant mapper, chosen through loadFromFile's flag, ignores
 * unknown JSON properties.
 */
package org.torretix.sfits.indi.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.torretix.sfits.indi.def.DeviceDef;

public class IndiDeviceDefJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ObjectMapper MAPPER_TOLERANT;
    
    static {
    	MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    	// Fields of any visibility are used, and getters, is-getters and setters are switched off.
    	// As a result the JSON keys follow the field names (deviceName, properties) and not the
    	// accessor names.
    	MAPPER.setVisibility(MAPPER.getSerializationConfig().getDefaultVisibilityChecker()
    		    .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
    		    .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
    		    .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
    		    .withSetterVisibility(JsonAutoDetect.Visibility.NONE));
        
        MAPPER_TOLERANT = new ObjectMapper();
        MAPPER_TOLERANT.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This mapper keeps Jackson's default accessor detection and only relaxes the handling of
        // unknown properties.
        MAPPER_TOLERANT.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String toJson(List<DeviceDef> devices) {
        try {
            return MAPPER.writeValueAsString(devices);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Cannot save as JSON", e);
        }
    }

    public static List<DeviceDef> fromJson(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<List<DeviceDef>>() {});
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Cannot load JSON", e);
        }
    }

    public static void saveToFile(List<DeviceDef> devices, File file) {
        try {
            // Pretty-printed output, whereas toJson produces a compact single-line string.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, devices);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write data to file: " + file, e);
        }
    }

    public static List<DeviceDef> loadFromFile(File file) {
        // Strict loading by default: any unknown property in the file causes a failure.
        return loadFromFile(file, false);
    }

    public static List<DeviceDef> loadFromFile(File file, boolean tolerant) {
        try {
            return (tolerant ? MAPPER_TOLERANT : MAPPER).readValue(file, new TypeReference<List<DeviceDef>>() {});
        } catch (UnrecognizedPropertyException e) {
            throw new RuntimeException("Reading " + file + " failed. File contains unknown property " + e.getPropertyName() + ". You can enable more tolerant reading in settings.");
        } catch (JsonMappingException e) {
            throw new RuntimeException("Reading " + file + " failed. " + e.getOriginalMessage());
        } catch (IOException e) {
            throw new RuntimeException("Reading " + file + " failed.");
        }
    }
}
