/*
 * Settings as a properties file: values, booleans, enums and lists of strings (kept one item per
 * line under one key). Every change is written to the file at once.
 */
package cz.cytefen.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ConfigStore {
	private final File file;
	private final Properties properties = new Properties();

	public ConfigStore(File file) {
		this.file = file;
		if (file.isFile()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read settings " + file, e);
			}
		}
	}

	public synchronized String getValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public synchronized void putValue(String key, String value) {
		properties.setProperty(key, value);
		save();
	}

	public boolean getBoolValue(String key, boolean defaultValue) {
		return Boolean.parseBoolean(getValue(key, Boolean.toString(defaultValue)));
	}

	public void putBoolValue(String key, boolean value) {
		putValue(key, Boolean.toString(value));
	}

	/**
	 * An unknown stored name gives the default.
	 */
	public Enum<?> getEnumValue(String key, Enum<?> defaultValue) {
		String name = getValue(key, defaultValue.name());
		for (Enum<?> constant : defaultValue.getDeclaringClass().getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return defaultValue;
	}

	public void putEnumValue(String key, Enum<?> value) {
		putValue(key, value.name());
	}

	public synchronized ArrayList<String> getList(String key) {
		String joined = properties.getProperty(key, "");
		return joined.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(joined.split("\n")));
	}

	public synchronized void setList(String key, List<String> list) {
		putValue(key, String.join("\n", list));
	}

	/**
	 * Moves the value to the front (removing an equal item further down) and keeps at most limit
	 * items.
	 */
	public synchronized void addAtBeginningOfListAndLimit(String key, String value, int limit) {
		ArrayList<String> list = getList(key);
		list.remove(value);
		list.add(0, value);
		setList(key, list.subList(0, Math.min(limit, list.size())));
	}

	private void save() {
		try {
			Files.createDirectories(file.toPath().getParent());
			try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				properties.store(writer, null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write settings " + file, e);
		}
	}
}
