/*
 * Converts lists of DeviceDef to and from JSON, either as strings or as files. Jackson failures
 * are rethrown as unchecked RuntimeExceptions. File loading can choose between a strict mapper and
 * a tolerant one.
 */
package org.torretix.sfits.indi.def.util;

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

public class IndiDefJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ObjectMapper MAPPER_TOLERANT;
    
    static {
    	// NON_NULL leaves null fields out of the output, so a DeviceDef with a null name is
    	// written with only its properties.
    	MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        MAPPER_TOLERANT = new ObjectMapper();
        MAPPER_TOLERANT.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown JSON properties are skipped instead of causing an error, which is what the
        // tolerant flag of loadFromFile selects.
        MAPPER_TOLERANT.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    
    public static String toJson(List<DeviceDef> defs) {
        try {
            return MAPPER.writeValueAsString(defs);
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
    
    public static void saveToFile(List<DeviceDef> defs, File file) {
		try {
			// Pretty-printed, unlike toJson, which writes a compact string.
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, defs);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write data to file: " + file, e);
		}
    }
    
    public static List<DeviceDef> loadFromFile(File file) {
    	// Strict by default, so a file containing any unknown property fails to load.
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
