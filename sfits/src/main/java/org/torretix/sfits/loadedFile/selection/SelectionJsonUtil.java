/*
 * Converts a MainAndSecSelection to and from JSON text or files with Jackson, and wraps each
 * failure in a RuntimeException. The static block builds two shared mappers once. The strict
 * mapper handles all writing and default reading. The tolerant mapper is used only when
 * loadFromFile is asked for it, and it skips unknown keys.
 */
package org.torretix.sfits.loadedFile.selection;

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

public class SelectionJsonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final ObjectMapper MAPPER_TOLERANT;
	static {
		MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Only fields are detected, private ones included, and getters and setters are ignored, so
		// the JSON keys are the field names of MainAndSecSelection and Roi; null fields, such as
		// an unset name, are left out.
		MAPPER.setVisibility(MAPPER.getSerializationConfig().getDefaultVisibilityChecker()
				.withFieldVisibility(JsonAutoDetect.Visibility.ANY).withGetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withSetterVisibility(JsonAutoDetect.Visibility.NONE));		
		// Keeps Jackson's default visibility rules instead of field-only detection, and ignores
		// keys it cannot bind instead of failing.
		MAPPER_TOLERANT = new ObjectMapper();
		MAPPER_TOLERANT.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		MAPPER_TOLERANT.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
		
	public static String toJson(MainAndSecSelection selection) {
		try {
			return MAPPER.writeValueAsString(selection);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Cannot save as JSON", e);
		}
	}
	
	public static MainAndSecSelection fromJson(String json) {
		try {
			return MAPPER.readValue(json, new TypeReference<MainAndSecSelection>() {});
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Cannot load JSON", e);
		}
	}
	
	public static void saveToFile(MainAndSecSelection selection, File file) {
		try {
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, selection);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write data to file: " + file, e);
		}
	}
	
	/**
	 * Reads strictly, so an unknown key fails with the hint about tolerant reading.
	 */
	public static MainAndSecSelection loadFromFile(File file) {
		return loadFromFile(file, false);
	}
	
	public static MainAndSecSelection loadFromFile(File file, boolean tolerant) {
		try {
			return (tolerant? MAPPER_TOLERANT : MAPPER).readValue(file, new TypeReference<MainAndSecSelection>() {});
		} catch (UnrecognizedPropertyException e) {
			throw new RuntimeException("Reading " + file + " failed. File contains unknown property " + e.getPropertyName() + ". You can enable more tolerant reading in settings.");
		} catch (JsonMappingException e) {
			throw new RuntimeException("Reading " + file + " failed. " + e.getOriginalMessage());
		} catch (IOException e) {
			throw new RuntimeException("Reading " + file + " failed.");
		}
	}
}
