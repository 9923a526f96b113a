package com.fenratra.ai.hearing.metadata;

import com.google.gson.annotations.SerializedName;
import com.infoteria.fenratra.util.json.JsonUtil;
import com.infoteria.fenratra.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Platio のアプリケーション定義 JSON を
 * XFP が理解する Collection / Field メタデータに変換するロジック。
 * 副作用を持たない純粋な static 変換のみを提供する。HTTP 取得・キャッシュは
 * {@link com.fenratra.ai.hearing.metadata.PlatioMetadataTool} の責務。
 * </p>
 *
 * <p><b>JSON 形式</b></p>
 * <pre>
 * {
 *   "collections": [
 *     { "id": "...", "name": "見積", "columns": [
 *         { "id": "...", "name": "見積名", "type": "String",
 *           "unique": true, "sortable": true, "searchable": true },
 *         { "id": "...", "name": "詳細", "type": "Object", "scheme": { "keys": [
 *              { "name": "blue", "type": "String" }, ... ] } }
 *       ] }
 *   ]
 * }
 * </pre>
 *
 * <p><b>子 field の展開</b></p>
 * <pre>
 *   Location          → latitude / longitude / altitude
 *   Attachment        → contentType / id / name / size / status
 *   User              → id / name
 *   ReferenceString   → recordId
 *   ReferenceNumber   → recordId
 *   ReferenceUser     → id / name / recordId
 *   Object            → scheme.keys の各 key
 * </pre>
 *
 * <p><b>warpType への対応</b></p>
 * <pre>
 *   Boolean                                  → Boolean
 *   Number / ReferenceNumber                 → Decimal
 *   Location.latitude / longitude / altitude → Decimal
 *   Attachment.size                          → Integer
 *   DateTime                                 → DateTime
 *   その他 (null を含む)                      → String
 * </pre>
 * 戻り値の warpType は {@link Value.Type#toString()} の表記。
 */
public final class PlatioFieldMapper {

	// -------------------------------------------------------------------------
	// Platio の platioType 識別子
	// -------------------------------------------------------------------------

	/**
	 * Platio 側の型識別定数群。<code>switch (platioType)</code> の case と
	 * {@link #warpType(String)} 経由のマッピングで参照する。
	 */
	private static final String TYPE_BOOLEAN = "Boolean";
	private static final String TYPE_NUMBER = "Number";
	private static final String TYPE_REFERENCE_NUMBER = "ReferenceNumber";
	private static final String TYPE_DATETIME = "DateTime";
	private static final String TYPE_REFERENCE_STRING = "ReferenceString";
	private static final String TYPE_REFERENCE_USER = "ReferenceUser";
	private static final String TYPE_LOCATION = "Location";
	private static final String TYPE_ATTACHMENT = "Attachment";
	private static final String TYPE_USER = "User";
	private static final String TYPE_OBJECT = "Object";

	private static final String TYPE_LOCATION_LATITUDE = "Location.latitude";
	private static final String TYPE_LOCATION_LONGITUDE = "Location.longitude";
	private static final String TYPE_LOCATION_ALTITUDE = "Location.altitude";

	private static final String TYPE_ATTACHMENT_SIZE = "Attachment.size";
	private static final String TYPE_ATTACHMENT_ID = "Attachment.id";
	private static final String TYPE_ATTACHMENT_NAME = "Attachment.name";
	private static final String TYPE_ATTACHMENT_CONTENTTYPE = "Attachment.contentType";
	private static final String TYPE_ATTACHMENT_STATUS = "Attachment.status";

	private static final String TYPE_USER_ID = "User.id";
	private static final String TYPE_USER_NAME = "User.name";

	private static final String TYPE_REFERENCE_NUMBER_RECORD_ID = "ReferenceNumber.recordId";
	private static final String TYPE_REFERENCE_STRING_RECORD_ID = "ReferenceString.recordId";
	private static final String TYPE_REFERENCE_USER_ID = "ReferenceUser.id";
	private static final String TYPE_REFERENCE_USER_NAME = "ReferenceUser.name";
	private static final String TYPE_REFERENCE_USER_RECORD_ID = "ReferenceUser.recordId";

	private static final String NAME_LATITUDE = "latitude";
	private static final String NAME_LONGITUDE = "longitude";
	private static final String NAME_ALTITUDE = "altitude";
	private static final String NAME_CONTENTTYPE = "contentType";
	private static final String NAME_ID = "id";
	private static final String NAME_NAME = "name";
	private static final String NAME_SIZE = "size";
	private static final String NAME_STATUS = "status";
	private static final String NAME_RECORD_ID = "recordId";

	/** 子 field の name を組み立てる際の区切り (半角スペース)。 */
	private static final String NAME_SEPARATOR = " ";

	private PlatioFieldMapper() {
	}

	/**
	 * Collection の id と name のペア。
	 * <code>listPlatioCollections</code> の戻り値の要素。
	 */
	public record CollectionEntry(String id, String name) {
	}

	/**
	 * Field 一覧の 1 エントリ。
	 * <code>getPlatioFields</code> の戻り値の要素。
	 * <ul>
	 *   <li>親 row: id=col.id, dataName=null, parentId=null。
	 *       sortable / searchable / unique は列定義の値 (未指定は false)。</li>
	 *   <li>複合型の子 row: id=null, name="&lt;親名&gt; &lt;子名&gt;", dataName=子名,
	 *       parentId=親の <code>columns[].id</code>。sortable / searchable / unique は false。</li>
	 * </ul>
	 * searchable な列は Put の更新キーに使える。
	 */
	public record FieldEntry(String id, String name, String dataName, String parentId, String platioType,
			String warpType, boolean sortable, boolean searchable, boolean unique) {
	}

	/**
	 * Application 定義 JSON から Collection 一覧を抽出する。
	 *
	 * @param appJson Application 定義 JSON
	 * @return Collection の id と name のリスト（出現順）。JSON が空・不正な場合は空リスト
	 */
	public static List<CollectionEntry> collections(String appJson) {
		// Unlike fields, this never returns null. If JsonUtil yields no object, or the object has
		// no collections array, the result is an empty list.
		List<CollectionEntry> ret = new ArrayList<>();

		App app = JsonUtil.fromJson(appJson, App.class);
		if (app == null || app._collections == null) {
			return ret;
		}

		for (Coll c : app._collections) {
			// Entries are copied as they stand and in JSON order, so a collection without an id or
			// name still yields an entry with null in that slot.
			ret.add(new CollectionEntry(c._id, c._name));
		}

		return ret;
	}

	/**
	 * 指定 collection の field 一覧を抽出する。複合型列は子 field も展開する。
	 *
	 * @param appJson Application 定義 JSON
	 * @param collectionIdOrName 対象 collection の id もしくは name。
	 *        id 完全一致を優先し、無ければ name 完全一致で検索する
	 * @return field 一覧。Application が空/不正、または該当 collection が無ければ null
	 */
	public static List<FieldEntry> fields(String appJson, String collectionIdOrName) {
		App app = JsonUtil.fromJson(appJson, App.class);
		// This null and the null for an unknown collection are the same signal, and the tool
		// reports both as "collection not found".
		if (app == null || app._collections == null) {
			return null;
		}

		// idOrName must be non-null because findCollection calls equals on it. The tool rejects an
		// empty collection before reaching here.
		Coll target = findCollection(app, collectionIdOrName);
		if (target == null) {
			return null;
		}

		List<FieldEntry> ret = new ArrayList<>();
		// A matched collection with no columns gives an empty list, not null, so the caller sees
		// success with zero fields.
		if (target._columns == null) {
			return ret;
		}

		for (Col col : target._columns) {
			addColumn(col, ret);
		}

		return ret;
	}

	/** id 完全一致を優先して collection を引く。無ければ name 完全一致。 */
	private static Coll findCollection(App app, String idOrName) {
		// The id pass runs over every collection before any name is compared. A value that is one
		// collection's id and another's name therefore picks the id match. Within a pass the first
		// match in JSON order wins, e.g. two collections both named "見積" resolve to the earlier
		// one.
		for (Coll c : app._collections) {
			if (idOrName.equals(c._id)) {
				return c;
			}
		}
		for (Coll c : app._collections) {
			if (idOrName.equals(c._name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * 1 個の column から FieldEntry を生成する。type の無い column は無視する。
	 * <ul>
	 *   <li>親 row: id=col.id, parentId=null, unique=col.unique</li>
	 *   <li>子 row (複合型展開): id=null, parentId=col.id, unique=false</li>
	 * </ul>
	 */
	private static void addColumn(Col col, List<FieldEntry> out) {
		// A column without a type produces neither a parent row nor children, so it is absent from
		// the output. This check also keeps childrenOf from switching on a null String, which
		// throws NullPointerException.
		if (col == null || col._type == null) {
			return;
		}

		// The flags are boxed, so a missing or null JSON value becomes false here.
		boolean unique = Boolean.TRUE.equals(col._unique);
		boolean sortable = Boolean.TRUE.equals(col._sortable);
		boolean searchable = Boolean.TRUE.equals(col._searchable);

		// 親 row (id は常に出力)
		out.add(new FieldEntry(col._id, col._name, null, null,
			col._type, warpType(col._type), sortable, searchable, unique));

		// 子 row があれば展開。name は "<親名> <子名>"、dataName は子名、親は parentId で参照。
		for (Child child : childrenOf(col)) {
			// For example, a Location column named "場所" yields "場所 latitude", "場所 longitude" and
			// "場所 altitude". Each carries the parent's id as parentId, and children follow their
			// parent directly in the list.
			out.add(new FieldEntry(null,
				col._name + NAME_SEPARATOR + child.dataName,
				child.dataName, col._id,
				child.platioType, warpType(child.platioType),
				false, false, false));
		}
	}

	/** Platio 子要素の (型, dataName) のペア。 */
	private record Child(String platioType, String dataName) {
	}

	/**
	 * col の複合型から展開すべき子 row のリストを返す。単純型なら空リスト。
	 */
	private static List<Child> childrenOf(Col col) {
		List<Child> ret = new ArrayList<>();

		// This is reached only with a non-null type, which addColumn checks. Children are added in
		// the order listed here and appear in that order in the output.
		switch (col._type) {
		case TYPE_LOCATION:
			ret.add(new Child(TYPE_LOCATION_LATITUDE, NAME_LATITUDE));
			ret.add(new Child(TYPE_LOCATION_LONGITUDE, NAME_LONGITUDE));
			ret.add(new Child(TYPE_LOCATION_ALTITUDE, NAME_ALTITUDE));
			break;
		case TYPE_ATTACHMENT:
			ret.add(new Child(TYPE_ATTACHMENT_CONTENTTYPE, NAME_CONTENTTYPE));
			ret.add(new Child(TYPE_ATTACHMENT_ID, NAME_ID));
			ret.add(new Child(TYPE_ATTACHMENT_NAME, NAME_NAME));
			ret.add(new Child(TYPE_ATTACHMENT_SIZE, NAME_SIZE));
			ret.add(new Child(TYPE_ATTACHMENT_STATUS, NAME_STATUS));
			break;
		case TYPE_USER:
			ret.add(new Child(TYPE_USER_ID, NAME_ID));
			ret.add(new Child(TYPE_USER_NAME, NAME_NAME));
			break;
		case TYPE_REFERENCE_STRING:
			ret.add(new Child(TYPE_REFERENCE_STRING_RECORD_ID, NAME_RECORD_ID));
			break;
		case TYPE_REFERENCE_NUMBER:
			ret.add(new Child(TYPE_REFERENCE_NUMBER_RECORD_ID, NAME_RECORD_ID));
			break;
		case TYPE_REFERENCE_USER:
			ret.add(new Child(TYPE_REFERENCE_USER_ID, NAME_ID));
			ret.add(new Child(TYPE_REFERENCE_USER_NAME, NAME_NAME));
			ret.add(new Child(TYPE_REFERENCE_USER_RECORD_ID, NAME_RECORD_ID));
			break;
		case TYPE_OBJECT:
			// Object children take type and name straight from scheme.keys, and a key without a
			// type maps to String in warpType. A missing scheme or keys list gives a parent with
			// no children.
			if (col._scheme != null && col._scheme._keys != null) {
				for (Key k : col._scheme._keys) {
					ret.add(new Child(k._type, k._name));
				}
			}
			break;
		// Scalar and unrecognised types have no children.
		default:
			break;
		}

		return ret;
	}

	/**
	 * Platio の field 型識別子 (例: {@code "String"}, {@code "Location.latitude"}) を
	 * XFP の <code>Value.Type#toString()</code> の文字列表記に変換する。
	 *
	 * @param platioType Platio の型識別子。null は "String" に fallback
	 * @return "String" / "Decimal" / "Integer" / "Boolean" / "DateTime"
	 */
	static String warpType(String platioType) {
		return warpValueType(platioType).toString();
	}

	/**
	 * {@link #warpType(String)} の {@link Value.Type} 版。
	 */
	private static Value.Type warpValueType(String platioType) {
		// This check must stay ahead of the switch, because switching on a null String throws
		// NullPointerException.
		if (platioType == null) {
			return Value.TYPE_STRING;
		}

		// Matching is exact and case-sensitive, so "number" or any unlisted type falls through to
		// String.
		switch (platioType) {
		case TYPE_DATETIME:
			return Value.TYPE_DATETIME;
		case TYPE_BOOLEAN:
			return Value.TYPE_BOOLEAN;
		case TYPE_NUMBER:
		// Only the ReferenceNumber column itself is Decimal. Its ReferenceNumber.recordId child is
		// not listed and maps to String, and likewise User.id and Attachment.id stay String.
		case TYPE_REFERENCE_NUMBER:
		case TYPE_LOCATION_LATITUDE:
		case TYPE_LOCATION_LONGITUDE:
		case TYPE_LOCATION_ALTITUDE:
			return Value.TYPE_DECIMAL;
		// Attachment.size is the only Integer mapping.
		case TYPE_ATTACHMENT_SIZE:
			return Value.TYPE_INTEGER;
		default:
			return Value.TYPE_STRING;
		}
	}

	// ---- Application 定義 JSON のマッピングモデル ----

	private static final class App {
		@SerializedName("collections")
		private List<Coll> _collections;
	}

	private static final class Coll {
		@SerializedName("id")
		private String _id;

		@SerializedName("name")
		private String _name;

		@SerializedName("columns")
		private List<Col> _columns;
	}

	private static final class Col {
		@SerializedName("id")
		private String _id;

		@SerializedName("name")
		private String _name;

		@SerializedName("type")
		private String _type;

		@SerializedName("scheme")
		private Scheme _scheme;

		/**
		 * A wrapper Boolean lets an absent key stay null, and addColumn reads null as false.
		 */
		@SerializedName("unique")
		private Boolean _unique;

		@SerializedName("sortable")
		private Boolean _sortable;

		@SerializedName("searchable")
		private Boolean _searchable;
	}

	private static final class Scheme {
		@SerializedName("keys")
		private List<Key> _keys;
	}

	private static final class Key {
		@SerializedName("name")
		private String _name;

		@SerializedName("type")
		private String _type;
	}
}
