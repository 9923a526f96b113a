// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of a kintone connection, read from a file of app definitions:
 * [{"id":"1","name":"..","fields":[{"code":"..","type":".."}, {"code":"..","type":"SUBTABLE","fields":[..]}]}].
 * Record lists add the system fields $id and $revision; the put modes leave out fields that cannot be written.
 */
public class MetadataProvider {
	private static final Set<String> NOT_WRITABLE = Set.of("CALC", "STATUS", "STATUS_ASSIGNEE", "CATEGORY");
	private static final List<Field> RECORD_KEYS = List.of(new Field("$id", "__ID__", null), new Field("$revision", "__REVISION__", null));

	private final File _appsFile;

	private record App(String id, String name, List<Field> fields) {}
	private record Field(String code, String type, List<Field> fields) {}

	public MetadataProvider(File appsFile) {
		_appsFile = appsFile;
	}

	/** {"tables":[{"properties":{"id":..,"name":..}}]} */
	public String getTableList(Map<String, String> params) throws IOException {
		List<Object> tables = new ArrayList<>();
		for (App app : apps()) tables.add(Map.of("properties", Map.of("id", app.id(), "name", app.name())));
		return JsonUtil.toJsonString(Map.of("tables", tables));
	}

	/** {"fields":[{"properties":{"name":..,"type":..}}]} for params mode get, put, subtableget or subtableput (id = the subtable). */
	public String getFieldList(String appId, Map<String, String> params) throws IOException {
		App app = apps().stream().filter(a -> a.id().equals(appId)).findFirst()
				.orElseThrow(() -> new IOException("no kintone app " + appId));
		String mode = params.get("mode");
		List<Field> fields = new ArrayList<>();
		switch (mode) {
			case "get", "put" -> {
				fields.addAll(RECORD_KEYS);
				app.fields().stream().filter(f -> !"SUBTABLE".equals(f.type())).forEach(fields::add);
			}
			case "subtableget", "subtableput" -> fields.addAll(app.fields().stream()
					.filter(f -> "SUBTABLE".equals(f.type()) && f.code().equals(params.get("id"))).findFirst()
					.orElseThrow(() -> new IOException("no subtable " + params.get("id") + " in app " + appId)).fields());
			default -> throw new IOException("unknown mode " + mode);
		}
		List<Object> out = new ArrayList<>();
		for (Field f : fields) {
			if (mode.endsWith("put") && NOT_WRITABLE.contains(f.type())) continue;
			out.add(Map.of("properties", Map.of("name", f.code(), "type", f.type())));
		}
		return JsonUtil.toJsonString(Map.of("fields", out));
	}

	private List<App> apps() throws IOException {
		return List.of(JsonUtil.fromJson(Files.readString(_appsFile.toPath(), StandardCharsets.UTF_8), App[].class));
	}
}
