/*
 * Builds and runs one parameterised SQL select over the tables of one or more metadata entities,
 * then enriches each result row with fields read from referenced base data records. query resolves
 * each entity id to a Table through MetadataUtil and builds the select list, the FROM/JOIN clause
 * and the WHERE clause in that order, because getSelectSql rewrites the QueryParam in place: it
 * appends entry sub-table ids to the entity list and adds their join filters to the relation
 * filters, which getFromSql then reads. Filter values become bind parameters, except "in" lists,
 * which are inlined as escaped literals. Operators, brackets, logic words and raw column names are
 * checked against fixed rules before they reach the SQL text.
 */
package kd.imc.irew.common.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.irew.common.constant.ErrorCodeConstant;
import kd.imc.irew.common.query.model.BaseDataField;
import kd.imc.irew.common.query.model.Column;
import kd.imc.irew.common.query.model.QueryFilter;
import kd.imc.irew.common.query.model.QueryParam;
import kd.imc.irew.common.query.model.Table;
import kd.imc.irew.common.utils.BigDecimalUtil;
import kd.imc.irew.common.utils.DBUtils;
import kd.imc.irew.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QueryService {

	/**
	 * Whitelist used by checkOperator; entries are lowercase, and the input is trimmed and
	 * lowercased before the lookup.
	 */
	private static final Set<String> COMPARE_OPERATORS = new HashSet<>(Arrays.asList("=", "<>", "!=", ">", ">=", "<",
			"<=", "like", "not like", "in", "not in", "is null", "is not null"));

	/**
	 * Returns one map per row, keyed by the requested field keys, which are used as column
	 * aliases, plus "baseField.subField" keys filled by queryBaseData. Throws KDException when the
	 * entity, field or filter lists are empty.
	 */
	public List<Map<String, Object>> query(QueryParam param,boolean isTest) {
		verifyParam(param);
		List<String> entitys = param.getEntityIds();
		Map<String, Table> tableMap = new LinkedHashMap<>(8);
		for (String entity : entitys) {
			Table table = MetadataUtil.getTable(entity);
			tableMap.put(entity, table);
		}
		StringBuilder sqlBuilder = new StringBuilder();
		List<BaseDataField> baseDataField = new ArrayList<>(8);
		setBaseDataField(baseDataField, param, tableMap);
		// Must run before getFromSql: it expands param's entity ids with "entity.entry" sub-table
		// ids and adds their id-to-fid relation filters, so the entry tables get left-joined.
		String selectColumn = getSelectSql(param, tableMap);
		String fromSql = getFromSql(param, tableMap);
		Pair<String, Object[]> whereSql = getWhereSql(param, tableMap);
		sqlBuilder.append("select ").append(selectColumn);
		sqlBuilder.append(" from ").append(fromSql);
		sqlBuilder.append(" where (").append(whereSql.getLeft()).append(')');
		// The appended "1=2" makes the database parse and run the statement but return no rows,
		// which also leaves queryBaseData with nothing to do.
		if (isTest) {
			sqlBuilder.append(" and 1=2");
		}
		// The parameter array holds the bind values in the order getWhereSql emitted its "?"
		// placeholders.
		List<Map<String, Object>> resultData = DBUtils.query("taxc", sqlBuilder.toString(), whereSql.getRight());

		queryBaseData(resultData, baseDataField);

		return resultData;
	}

	/**
	 * Groups requested base data sub-fields by the base entity they come from. Example: keys
	 * "bill.customer" (a BasedataProp column whose base entity is bd_customer) and
	 * "bill.customer.name" (no column) give one BaseDataField with entity bd_customer and map
	 * {"bill.customer": ["name"]}. A sub-field is only collected when its parent base data key is
	 * requested too, because the parent's selected value is the primary key used later.
	 */
	private void setBaseDataField(List<BaseDataField> baseDataField, QueryParam param, Map<String, Table> tableMap) {
		List<String> fieldKeys = param.getFieldKeys();
		Map<String, Column> map = new HashMap<>(8);
		List<String> noneColumnKeys = new ArrayList<>();
		for (String fieldKey : fieldKeys) {
			String[] field = fieldKey.split("\\.");
			// The first segment is the entity id and the remainder after the first dot is the
			// field path, so each key needs at least one dot.
			Column column = getColumn(field[0], fieldKey.substring(field[0].length() + 1), tableMap);
			if (column != null && "BasedataProp".equals(column.getDataType())) {
				map.put(fieldKey, column);
			} else if (column == null) {
				noneColumnKeys.add(fieldKey);
			}
		}
		Map<String, BaseDataField> baseMap = new HashMap<>(8);
		for (Entry<String, Column> entry : map.entrySet()) {
			String mapKey = entry.getKey();
			Column column = entry.getValue();
			BaseDataField baseField = baseMap.get(column.getBaseEntityKey());
			Map<String, List<String>> baseFieldMap = null;
			if (baseField == null) {
				baseField = new BaseDataField();
				baseField.setEntityId(column.getBaseEntityKey());
				baseFieldMap = new HashMap<>(8);
			} else {
				baseFieldMap = baseField.getBaseFieldMap();
			}
			List<String> fieldList = baseFieldMap.get(entry.getKey());
			if (fieldList == null) {
				fieldList = new ArrayList<>(8);
			}
			// Keys with no column become sub-fields of the base data key they start with; only the
			// leading "mapKey." prefix is meant to be removed.
			for (String field : noneColumnKeys) {
				if (field.startsWith(mapKey + '.')) {
					fieldList.add(field.replace(mapKey + '.', ""));
				}
			}
			baseFieldMap.put(mapKey, fieldList);
			baseField.setBaseFieldMap(baseFieldMap);
			// Base data fields that point to the same base entity share one BaseDataField, so that
			// entity is queried once.
			baseMap.put(column.getBaseEntityKey(), baseField);
		}
		for (Entry<String, BaseDataField> entry : baseMap.entrySet()) {
			baseDataField.add(entry.getValue());
		}

	}

	/**
	 * Runs in three passes: it gathers the distinct primary keys per base entity from all rows,
	 * loads each base entity once with those keys, then copies the wanted fields into each row.
	 */
	private void queryBaseData(List<Map<String, Object>> resultData, List<BaseDataField> baseDataFieldList) {
		if (CollectionUtils.isEmpty(resultData) || CollectionUtils.isEmpty(baseDataFieldList)) {
			return;
		}
		Map<String, Set<Object>> basePkMap = new HashMap<>(8);
		Map<String, String> entityMap = new HashMap<>(8);
		Map<String, List<String>> baseFieldNames = new HashMap<>(8);
		for (Map<String, Object> result : resultData) {
			for (BaseDataField baseDataField : baseDataFieldList) {
				Map<String, List<String>> baseFieldMap = baseDataField.getBaseFieldMap();
				for (Entry<String, List<String>> baseFieldEntry : baseFieldMap.entrySet()) {
					// The row value under the base data field's own key is the referenced record's
					// id; null or empty values are skipped.
					Object pk = result.get(baseFieldEntry.getKey());
					if (pk != null && !StringUtils.isEmpty(pk.toString())) {
						Set<Object> pkset = basePkMap.get(baseDataField.getEntityId());
						if (pkset == null) {
							pkset = new HashSet<>(16);
						}
						pkset.add(pk);
						entityMap.put(baseFieldEntry.getKey(), baseDataField.getEntityId());
						baseFieldNames.put(baseFieldEntry.getKey(), baseFieldEntry.getValue());
						basePkMap.put(baseDataField.getEntityId(), pkset);
					}
				}
			}
		}
		Map<String, DynamicObject> baseResultMap = new HashMap<>(16);
		for (BaseDataField baseDataField : baseDataFieldList) {
			Set<Object> pkset = basePkMap.get(baseDataField.getEntityId());
			if (CollectionUtils.isEmpty(pkset)) {
				continue;
			}
			Map<String, List<String>> baseFieldMap = baseDataField.getBaseFieldMap();
			Set<String> queryFieldSet = new HashSet<>(8);
			// The id is always loaded so the fetched records can be matched back to rows.
			queryFieldSet.add("id");
			for (Entry<String, List<String>> baseFieldEntry : baseFieldMap.entrySet()) {
				queryFieldSet.addAll(baseFieldEntry.getValue());
			}
			// One QueryServiceHelper call per base entity, limited to ids that actually occur in
			// the result.
			QFilter filter = new QFilter("id", "in", pkset);
			DynamicObjectCollection collect = QueryServiceHelper.query(baseDataField.getEntityId(),
					String.join(",", queryFieldSet), new QFilter[] { filter });
			for (DynamicObject obj : collect) {
				// The lookup key is the entity id concatenated with the id text, e.g.
				// "bd_customer" and 1001 give "bd_customer1001"; both sides use string
				// concatenation, so the row value and the record id match by their text form.
				baseResultMap.put(baseDataField.getEntityId() + obj.get("id"), obj);
			}
		}
		for (Map<String, Object> result : resultData) {
			for (Entry<String, List<String>> fieldEntry : baseFieldNames.entrySet()) {
				Object pk = result.get(fieldEntry.getKey());
				if (pk != null && !StringUtils.isEmpty(pk.toString())) {
					String entity = entityMap.get(fieldEntry.getKey());
					DynamicObject dy = baseResultMap.get(entity + pk);
					// referenced base data record no longer exists
					if (dy == null) {
						continue;
					}
					for (String name : fieldEntry.getValue()) {
						// Example: key "bill.customer" with sub-field "name" writes
						// row["bill.customer.name"] = record.get("name").
						result.put(fieldEntry.getKey() + '.' + name, dy.get(name));
					}
				}
			}
		}

	}

	/**
	 * Builds the select list as "alias.column as \"fieldKey\"" items joined with " , ", silently
	 * dropping keys that resolve to no column. As a side effect it registers every entry sub-table
	 * used by selected fields, query filters or relation filters, adds their join filters to
	 * param's relation filters and rewrites param's entity id list.
	 */
	private String getSelectSql(QueryParam param, Map<String, Table> tableMap) {
		StringBuilder selectColumn = new StringBuilder();
		List<String> fieldKeys = param.getFieldKeys();
		Set<String> subSet = new HashSet<>(4);
		Map<String, Set<String>> subTableMap = new HashMap<>(8);
		List<QueryFilter> subFilterList = new ArrayList<>(8);
		for (String fieldKey : fieldKeys) {
			String[] field = fieldKey.split("\\.");
			Column column = getColumn(field[0], fieldKey.substring(field[0].length() + 1), tableMap);
			if (column != null) {
				if (selectColumn.length() > 0) {
					selectColumn.append(" , ");
				}
				// The alias must match the one getFromSql gives: the entity id for main-table
				// columns, and entity key plus entry key for entry columns, e.g. "bill" and
				// "entry" give "billentry".
				if (StringUtils.isEmpty(column.getEntryKey())) {
					selectColumn.append(field[0]);
				} else {
					selectColumn.append(column.getEntityKey()).append(column.getEntryKey());
				}
				selectColumn.append(".").append(column.getColumnName());
				// The field key becomes a double-quoted alias, so a key containing a double quote
				// is rejected instead of ending the alias early.
				if (fieldKey.indexOf('"') >= 0) {
					throw new IllegalArgumentException("Invalid field key: " + fieldKey);
				}
				selectColumn.append(" as \"").append(fieldKey).append('"');
				// subSet makes each entity/entry pair register only once, however many fields come
				// from the same entry.
				if (!StringUtils.isEmpty(column.getEntryKey()) && subSet.add(field[0] + "." + column.getEntryKey())) {
					addSubTable(subTableMap, subFilterList, column.getEntityKey(), column.getEntryKey());
				}
			}
		}

		// Entry columns referenced only in filters need their sub-table joined too, or the WHERE
		// or ON clause would name an alias missing from FROM.
		List<QueryFilter> queryFilters = param.getQueryFilters();
		if (!CollectionUtils.isEmpty(queryFilters)) {
			for (QueryFilter filter : queryFilters) {
				Column column = getColumn(filter.getLeftEntity(), filter.getLeftField(), tableMap);
				if (column != null && !StringUtils.isEmpty(column.getEntryKey())) {
					if (subSet.add(column.getEntityKey() + "." + column.getEntryKey())) {
						addSubTable(subTableMap, subFilterList, column.getEntityKey(), column.getEntryKey());
					}
				}
				column = getColumn(filter.getRightEntity(), filter.getRightField(), tableMap);
				if (column != null && !StringUtils.isEmpty(column.getEntryKey())) {
					if (subSet.add(column.getEntityKey() + "." + column.getEntryKey())) {
						addSubTable(subTableMap, subFilterList, column.getEntityKey(), column.getEntryKey());
					}
				}
			}
		}
		queryFilters = param.getRelationFilters();
		if (!CollectionUtils.isEmpty(queryFilters)) {
			for (QueryFilter filter : queryFilters) {
				Column column = getColumn(filter.getLeftEntity(), filter.getLeftField(), tableMap);
				if (column != null && !StringUtils.isEmpty(column.getEntryKey())) {
					if (subSet.add(column.getEntityKey() + "." + column.getEntryKey())) {
						addSubTable(subTableMap, subFilterList, column.getEntityKey(), column.getEntryKey());
					}
				}
				column = getColumn(filter.getRightEntity(), filter.getRightField(), tableMap);
				if (column != null && !StringUtils.isEmpty(column.getEntryKey())) {
					if (subSet.add(column.getEntityKey() + "." + column.getEntryKey())) {
						addSubTable(subTableMap, subFilterList, column.getEntityKey(), column.getEntryKey());
					}
				}
			}
		}

		// The join filters are appended to the list returned by getRelationFilters, which must
		// therefore accept additions.
		if (!subFilterList.isEmpty()) {
			param.getRelationFilters().addAll(subFilterList);
		}
		
		// Each sub-table id is placed right after its main entity, e.g. ["bill", "bill.entry",
		// "org"], so getFromSql joins the main table before the entry table that joins against it.
		List<String> newEntityIds = new ArrayList<>(8);
		List<String> list = param.getEntityIds();
		for (String entity : list) {
			newEntityIds.add(entity);
			Set<String> sub = subTableMap.get(entity);
			if (sub != null && !sub.isEmpty()) {
				newEntityIds.addAll(sub);
			}
		}
		param.setEntityIds(newEntityIds);

		return selectColumn.toString();
	}

	/**
	 * 添加子表
	 * 
	 * @param subTableMap
	 * @param subFilterList
	 * @param entity
	 * @param entry
	 */
	private void addSubTable(Map<String, Set<String>> subTableMap, List<QueryFilter> subFilterList, String entity,
			String entry) {
		// Records "entity.entry" under its main entity in insertion order and creates the join
		// filter main.id = entry.fid. The right side is resolved through getColumn as "entry.id"
		// to find the entry table, while the explicit right column "fid" is what is written into
		// the ON clause.
		Set<String> list = subTableMap.get(entity);
		if (list == null) {
			list = new LinkedHashSet<>(4);
		}
		list.add(entity + '.' + entry);
		subTableMap.put(entity, list);

		QueryFilter filter = new QueryFilter();
		filter.setLeftEntity(entity);
		filter.setLeftField("id");
		filter.setRightEntity(entity);
		filter.setRightField(entry + ".id");
		filter.setRightColumn("fid");
		filter.setCp("=");
		subFilterList.add(filter);
	}

	/**
	 * Returns the WHERE body and its bind values in placeholder order. Each filter renders as left
	 * bracket, left side, operator, right side, right bracket, and the logic word stored from the
	 * previous filter joins it to the one before. An empty logic word means "and".
	 */
	private Pair<String, Object[]> getWhereSql(QueryParam param, Map<String, Table> tableMap) {
		List<Object> paramObject = new ArrayList<>(8);
		List<QueryFilter> filters = param.getQueryFilters();
		StringBuilder whereSql = new StringBuilder();
		String logic = "and";
		for (QueryFilter filter : filters) {
			// 第一个元素不需要拼接逻辑
			if (whereSql.length() > 1) {
				// The logic word comes from the previous filter, so the last filter's logic is
				// never emitted.
				whereSql.append(' ').append(logic).append(' ');
			}
			// Brackets are written as given after trimming, so balancing them across filters is up
			// to the caller.
			whereSql.append(checkBracket(filter.getLeftBracket()));
			Column rightColumn = getColumn(filter.getRightEntity(), filter.getRightField(), tableMap);
			Column leftColumn = getColumn(filter.getLeftEntity(), filter.getLeftField(), tableMap);
			checkDataType(rightColumn, leftColumn);
			// An "=" between a date column and a value becomes a half-open range. Example: value
			// TODAY gives "col >= ? and col < ?" with today 00:00 and tomorrow 00:00, so every
			// time within the day matches.
			if ("=".equals(filter.getCp())) {
				if (rightColumn != null && isDate(rightColumn) && StringUtils.isEmpty(filter.getRightValue())
						&& !StringUtils.isEmpty(filter.getLeftValue())) {
					// Alias is the entity key plus the entry key, with a missing entry key treated
					// as empty, matching getFromSql's aliases.
					whereSql.append(rightColumn.getEntityKey()).append(StringUtils.trimToEmpty(rightColumn.getEntryKey())).append('.')
							.append(rightColumn.getColumnName()).append(">= ? and ");
					whereSql.append(rightColumn.getEntityKey()).append(StringUtils.trimToEmpty(rightColumn.getEntryKey())).append('.')
							.append(rightColumn.getColumnName()).append("< ? ");
					paramObject.add(createDateParam(filter.getLeftValue(), "start"));
					paramObject.add(createDateParam(filter.getLeftValue(), "end"));
					whereSql.append(checkBracket(filter.getRightBracket())).append(' ');
					logic = StringUtils.isEmpty(filter.getLogic()) ? "and" : checkLogic(filter.getLogic());
					continue;
				} else if (leftColumn != null && isDate(leftColumn) && StringUtils.isEmpty(filter.getLeftValue())
						&& !StringUtils.isEmpty(filter.getRightValue())) {
					whereSql.append(leftColumn.getEntityKey()).append(StringUtils.trimToEmpty(leftColumn.getEntryKey())).append('.')
							.append(leftColumn.getColumnName()).append(">= ? and ");
					whereSql.append(leftColumn.getEntityKey()).append(StringUtils.trimToEmpty(leftColumn.getEntryKey())).append('.')
							.append(leftColumn.getColumnName()).append("< ? ");
					paramObject.add(createDateParam(filter.getRightValue(), "start"));
					paramObject.add(createDateParam(filter.getRightValue(), "end"));
					whereSql.append(checkBracket(filter.getRightBracket())).append(' ');
					logic = StringUtils.isEmpty(filter.getLogic()) ? "and" : checkLogic(filter.getLogic());
					continue;
				}
			} else if ("like".equals(filter.getCp()) || "not like".equals(filter.getCp())) {
				if (leftColumn != null && !StringUtils.isEmpty(leftColumn.getEntryKey())) {
					whereSql.append(leftColumn.getEntityKey()).append(leftColumn.getEntryKey()).append('.').append(leftColumn.getColumnName());
				} else if (leftColumn != null) {
					whereSql.append(leftColumn.getEntityKey()).append('.').append(leftColumn.getColumnName());
				}
				whereSql.append(' ').append(filter.getCp()).append(" ? ");
				// The right value is wrapped in '%' on both sides, so like and not like always
				// test for a substring.
				paramObject.add('%' + filter.getRightValue() + '%');
				whereSql.append(checkBracket(filter.getRightBracket())).append(' ');
				logic = StringUtils.isEmpty(filter.getLogic()) ? "and" : checkLogic(filter.getLogic());
				continue;
			}
			// 左侧字段
			if (!StringUtils.isEmpty(filter.getLeftValue())) {
				// A literal on the left is bound as a parameter converted to the right column's
				// type, e.g. a BigDecimal for a number column.
				whereSql.append(" ? ");
				if (rightColumn != null) {
					paramObject.add(createParamObject(filter.getLeftValue(), filter.getCp(), rightColumn.getDataType()));
				}
			} else if (!StringUtils.isEmpty(filter.getLeftColumn())) {
				// An explicit left column is written raw as entity.column, so both parts are
				// restricted to identifier characters.
				whereSql.append(checkIdentifier(filter.getLeftEntity())).append('.');
				whereSql.append(checkIdentifier(filter.getLeftColumn()));
			} else if (leftColumn != null) {
				// A resolved field uses the filter's entity id, plus the entry key for entry
				// columns, as the alias.
				if (StringUtils.isEmpty(leftColumn.getEntryKey())) {
					whereSql.append(filter.getLeftEntity()).append('.');
				} else {
					whereSql.append(filter.getLeftEntity()).append(leftColumn.getEntryKey()).append('.');
				}
				whereSql.append(leftColumn.getColumnName());
			}
			// 运算符号
			whereSql.append(' ').append(checkOperator(filter.getCp())).append(' ');
			// 右侧字段
			if (leftColumn != null && ("in".equals(filter.getCp()) || "not in".equals(filter.getCp()))) {
				// For "in" and "not in", the converted values are inlined as a literal list, e.g.
				// "a,b" on a text column gives " ( 'a','b' ) ". These branches compare exact
				// lowercase operators, although checkOperator accepts any case.
				whereSql.append(" (");
				whereSql.append(createParamObject(filter.getRightValue(), filter.getCp(), leftColumn.getDataType()));
				whereSql.append(" ) ");
			} else if ("is null".equals(filter.getCp()) || "is not null".equals(filter.getCp())) {
				// 判空,空指针不拼接右侧
			} else if (!StringUtils.isEmpty(filter.getRightValue())) {
				// A literal on the right is converted by the left column's type when that
				// resolves, otherwise it is bound as the raw string.
				whereSql.append(" ? ");
				if (leftColumn != null) {
					paramObject.add(createParamObject(filter.getRightValue(), filter.getCp(), leftColumn.getDataType()));
				} else {
					paramObject.add(filter.getRightValue());
				}
			} else if (!StringUtils.isEmpty(filter.getRightEntity())) {
				// A column on the right is written either as the explicit raw column or as the
				// resolved field's alias and column name, the same way as the left side.
				if (!StringUtils.isEmpty(filter.getRightColumn())) {
					whereSql.append(checkIdentifier(filter.getRightEntity())).append('.');
					whereSql.append(checkIdentifier(filter.getRightColumn()));
				} else if (rightColumn != null) {
					if (StringUtils.isEmpty(rightColumn.getEntryKey())) {
						whereSql.append(filter.getRightEntity()).append('.');
					} else {
						whereSql.append(filter.getRightEntity()).append(rightColumn.getEntryKey()).append('.');
					}
					whereSql.append(rightColumn.getColumnName());
				}
			}
			// The logic word is validated now but only written before the next filter.
			whereSql.append(checkBracket(filter.getRightBracket())).append(' ');
			if (StringUtils.isEmpty(filter.getLogic())) {
				logic = "and";
			} else {
				logic = checkLogic(filter.getLogic());
			}
		}
		// The placeholder array is sized by the values actually collected.
		return Pair.of(whereSql.toString(), paramObject.toArray(new Object[0]));

	}

	/**
	 * Walks the expanded entity ids and emits each physical table once, "join" for main entities
	 * and "left join" for "entity.entry" sub-tables. After each added table beyond the first, it
	 * writes an ON clause from every relation filter whose two columns' tables are already present
	 * and that has not been used yet.
	 */
	private String getFromSql(QueryParam param, Map<String, Table> tableMap) {
		List<String> entityIds = param.getEntityIds();
		StringBuilder fromSql = new StringBuilder();
		Map<String, String> tableSet = new HashMap<>(entityIds.size());
		Set<String> joinedFilters = new HashSet<>(entityIds.size());
		for (String entity : entityIds) {
			Table table = null;
			boolean subFlag = false;
			// Sub-table ids look like "bill.entry" and resolve through the main table's sub-table
			// map.
			if (entity.indexOf('.') > 0) {
				String[] field = entity.split("\\.");
				Table mainTable = tableMap.get(field[0]);
				table = mainTable.getSubTableMap().get(field[1]);
				subFlag = true;
			} else {
				table = tableMap.get(entity);
			}
			if (table != null) {
				// Tables are de-duplicated by physical table name, so a second entity on the same
				// table adds nothing and conditions use the alias of the first entity that brought
				// it in.
				String existingAlias = tableSet.get(table.getTableName());
				if (existingAlias == null) {
					if (fromSql.length() > 0) {
						if (subFlag) {
							fromSql.append(" left join ");
						} else {
							fromSql.append(" join ");
						}
					}
					// The alias is the entity id with dots removed, e.g. "bill.entry" gives
					// "billentry", the same form getSelectSql and getWhereSql write.
					String alias = entity.replace(".", "");
					fromSql.append(table.getTableName());
					fromSql.append(" as ").append(alias);
					// 记录已查询表
					tableSet.put(table.getTableName(), alias);
					// 拼接表关联条件
					if (tableSet.size() > 1) {
						// Filters are matched by their columns' table names, so a condition is
						// placed on the first join at which both of its tables are available.
						fromSql.append(" on (");
						int count = 0;
						List<QueryFilter> relationFilters = param.getRelationFilters();
						for (QueryFilter filter : relationFilters) {
							Column rightColumn = getColumn(filter.getRightEntity(), filter.getRightField(), tableMap);
							Column leftColumn = getColumn(filter.getLeftEntity(), filter.getLeftField(), tableMap);
							if (rightColumn != null && leftColumn != null) {
								String ralias = tableSet.get(rightColumn.getTableName());
								String lalias = tableSet.get(leftColumn.getTableName());
								// joinedFilters keys on filter.toString(), so a filter already
								// used for an earlier join is not repeated in a later ON clause.
								if (ralias != null && lalias != null && joinedFilters.add(filter.toString())) {
									checkDataType(rightColumn, leftColumn);
									if (count > 0) {
										fromSql.append(" and ");
									}
									fromSql.append(lalias).append('.');
									// An explicit column, such as "fid" from addSubTable, is
									// written instead of the resolved column name.
									if (!StringUtils.isEmpty(filter.getLeftColumn())) {
										fromSql.append(checkIdentifier(filter.getLeftColumn()));
									} else if (leftColumn != null) {
										fromSql.append(leftColumn.getColumnName());
									}
									fromSql.append(' ').append(checkOperator(filter.getCp())).append(' ');
									fromSql.append(ralias).append('.');
									if (!StringUtils.isEmpty(filter.getRightColumn())) {
										fromSql.append(checkIdentifier(filter.getRightColumn()));
									} else if (rightColumn != null) {
										fromSql.append(rightColumn.getColumnName());
									}
									count++;
								}
							}
						}
						fromSql.append(" ) ");

					}
				}

			}
		}
		return fromSql.toString();
	}

	/**
	 * Resolves "entity" plus "field path" to a Column, returning null when the entity or field is
	 * unknown. The main table is looked up first with key "entity.fieldKey". Otherwise the first
	 * segment of a dotted path is dropped and each sub-table is tried with "entity.sub.field", the
	 * first match in sub-table map order winning. Example: ("bill", "entry.qty") tries
	 * "bill.entry.qty" in the main table, then "bill.<sub>.qty" in each sub-table.
	 */
	public Column getColumn(String entityId, String fieldKey, Map<String, Table> tableMap) {
		if (tableMap == null) {
			return null;
		}
		Table table = tableMap.get(entityId);
		if (table != null) {
			Column column = table.getColumnMap().get(entityId + "." + fieldKey);
			if (column == null) {
				Map<String, Table> subTableMap = table.getSubTableMap();
				// Undotted keys are kept whole, so an unqualified name can still match a column in
				// any entry table.
				int index = fieldKey.indexOf('.');
				if (index > 0) {
					fieldKey = fieldKey.substring(index + 1);
				}
				for (Map.Entry<String, Table> mapEntry : subTableMap.entrySet()) {
					String newKey = entityId + '.' + mapEntry.getKey() + '.' + fieldKey;
					column = mapEntry.getValue().getColumnMap().get(newKey);
					if (column != null) {
						return column;
					}
				}
			}
			return column;
		}
		return null;
	}

	/**
	 * 校验查询参数
	 * 
	 * @param param
	 */
	private void verifyParam(QueryParam param) {
		// Table ids, field keys and query filters must each be non-empty; each failure has its own
		// error code, so the WHERE clause always has at least one filter.
		List<String> tableList = param.getEntityIds();
		if (CollectionUtils.isEmpty(tableList)) {
			throw new KDException(ErrorCodeConstant.TABLE_EMPTY);
		}
		List<String> columns = param.getFieldKeys();
		if (CollectionUtils.isEmpty(columns)) {
			throw new KDException(ErrorCodeConstant.COLUMN_EMPTY);
		}
		List<QueryFilter> filters = param.getQueryFilters();
		if (CollectionUtils.isEmpty(filters)) {
			throw new KDException(ErrorCodeConstant.FILTER_EMPTY);
		}
	}

	/**
	 * Returns the operator as given, untrimmed and in its original case, once its normalised form
	 * is whitelisted; null throws.
	 */
	private static String checkOperator(String cp) {
		if (cp == null || !COMPARE_OPERATORS.contains(cp.trim().toLowerCase(Locale.ROOT))) {
			throw new IllegalArgumentException("Unsupported compare operator: " + cp);
		}
		return cp;
	}

	/**
	 * Null or blank returns an empty string; anything other than parentheses after trimming
	 * throws.
	 */
	private static String checkBracket(String bracket) {
		String value = StringUtils.trimToEmpty(bracket);
		if (!StringUtils.containsOnly(value, '(', ')')) {
			throw new IllegalArgumentException("Invalid bracket: " + bracket);
		}
		return value;
	}

	/**
	 * Returns the trimmed word in its original case; callers only pass non-empty values.
	 */
	private static String checkLogic(String logic) {
		String value = logic.trim();
		if (!"and".equalsIgnoreCase(value) && !"or".equalsIgnoreCase(value)) {
			throw new IllegalArgumentException("Unsupported logic: " + logic);
		}
		return value;
	}

	/**
	 * Allows only letters, digits and underscores, with letters and digits judged by
	 * Character.isLetterOrDigit, so non-ASCII letters also pass.
	 */
	private static String checkIdentifier(String name) {
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Invalid identifier: " + name);
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				throw new IllegalArgumentException("Invalid identifier: " + name);
			}
		}
		return name;
	}

	/**
	 * For "in" and "not in", returns a comma-joined SQL literal list instead of a bind value.
	 * Numbers as BigDecimal are written bare, anything else is quoted with single quotes doubled,
	 * e.g. text "x,o'k" gives "'x','o''k'". Values converted to null are dropped.
	 */
	private Object createParamObject(String varStr, String cp, String dataType) {
		if ("in".equals(cp) || "not in".equals(cp)) {
			String[] params = varStr.split(",");
			if (params != null) {
				StringBuilder sb = new StringBuilder();
				for (String str : params) {
					Object obj = createObjectByType(str, dataType);
					if (obj != null) {
						if (sb.length() > 0) {
							sb.append(',');
						}
						if (obj instanceof BigDecimal) {
							sb.append(obj);
						} else {
							// escape quotes so the value stays a single SQL literal
							sb.append('\'').append(obj.toString().replace("'", "''")).append('\'');
						}
					}
				}
				return sb.toString();
			}
		}
		return createObjectByType(varStr, dataType);
	}

	/**
	 * 根据字段类型返回具体的参数对象
	 * 
	 * @param varStr   变量值
	 * @param dataType 字段类型
	 * @return
	 */
	public Object createObjectByType(String varStr, String dataType) {
		// Date types get the start of the given day or period, number types, base data ids
		// included, go through BigDecimalUtil.transDecimal, and anything else stays the raw
		// string.
		String columnType = getColumnType(dataType);
		if ("Date".equals(columnType)) {
			return createDateParam(varStr, "start");
		} else if ("Number".equals(columnType)) {
			return BigDecimalUtil.transDecimal(varStr);
		}
		return varStr;
	}

	/**
	 * 判断字段类型是否为时间类型
	 * 
	 * @param rightColumn
	 * @return
	 */
	public boolean isDate(Column rightColumn) {
		// Null counts as not a date, which lets callers pass unresolved columns.
		if (rightColumn == null) {
			return false;
		}
		return "Date".equals(getColumnType(rightColumn.getDataType()));
	}

	/**
	 * Collapses metadata property types into three coarse kinds, Date, Number and String, for
	 * conversion and for checkDataType; any unlisted type is String.
	 */
	public static String getColumnType(String dataType) {
		if ("ModifyDateProp".equals(dataType) || "DateTimeProp".equals(dataType) || "CreateDateProp".equals(dataType)
				|| "DateProp".equals(dataType)) {
			return "Date";
		} else if ("LongProp".equals(dataType) || "IntegerProp".equals(dataType) || "DecimalProp".equals(dataType)
				|| "BasedataProp".equals(dataType)) {
			return "Number";
		}
		return "String";
	}

	/**
	 * 创建日期对象
	 * 
	 * @param valueStr
	 * @param scope start 大于等于时间范围起始 end 小于时间范围终止
	 * @return 创建的日期对象
	 */
	public static Date createDateParam(String valueStr, String scope) {
		// "end" gives the exclusive upper bound matching "start" for the same value, e.g.
		// THISMONTH gives the first day of next month and NEXTMONTH gives two months after the
		// current month's first day.
		if ("end".equals(scope)) {
			if (CompareTypeEnum.TODAY.getId().equals(valueStr)) {
				return DateUtils.getTomorrow();
			} else if (CompareTypeEnum.YESTERDAY.getId().equals(valueStr)) {
				return DateUtils.getToday();
			} else if (CompareTypeEnum.TOMORROW.getId().equals(valueStr)) {
				return DateUtils.trunc(DateUtils.addDay(new Date(), 2));
			} else if (CompareTypeEnum.THISWEEK.getId().equals(valueStr)) {
				// One week after this week's start, so THISWEEK spans seven days from getThisWeek.
				return DateUtils.addDay(DateUtils.getThisWeek(), 7);
			} else if (CompareTypeEnum.LASTWEEK.getId().equals(valueStr)) {
				return DateUtils.getThisWeek();
			} else if (CompareTypeEnum.NEXTWEEK.getId().equals(valueStr)) {
				return DateUtils.addDay(DateUtils.getThisWeek(), 14);
			} else if (CompareTypeEnum.THISMONTH.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfMonth(), 1);
			} else if (CompareTypeEnum.LASTMONTH.getId().equals(valueStr)) {
				return DateUtils.getFirstDateOfMonth();
			} else if (CompareTypeEnum.LASTTHREEMONTH.getId().equals(valueStr)) {
				// LASTTHREEMONTH ends at tomorrow's start, so its range reaches back three months
				// from today and includes today.
				return DateUtils.getTomorrow();
			} else if (CompareTypeEnum.NEXTMONTH.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfMonth(), 2);
			} else if (CompareTypeEnum.THISYEAR.getId().equals(valueStr)) {
				return DateUtils.addYear(DateUtils.getFirstDateOfYear(), 1);
			} else if (CompareTypeEnum.LASTYEAR.getId().equals(valueStr)) {
				return DateUtils.getFirstDateOfYear();
			} else if (CompareTypeEnum.NEXTYEAR.getId().equals(valueStr)) {
				return DateUtils.addYear(DateUtils.getFirstDateOfYear(), 2);
			} else if (CompareTypeEnum.THISQUARTER.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfQuarter(), 3);
			} else if (CompareTypeEnum.LASTQUARTER.getId().equals(valueStr)) {
				return DateUtils.getFirstDateOfQuarter();
			} else if (CompareTypeEnum.NEXTQUARTER.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfQuarter(), 6);
			} else {
				// Any other value is parsed as a date through fastjson by wrapping it in a JSON
				// object; the end is the following day at 00:00.
				JSONObject obj = JSONObject.parseObject("{\"date\":\"" + valueStr + "\"}");
				return DateUtils.trunc(DateUtils.addDay(obj.getDate("date"), 1));
			}
		} else if ("start".equals(scope)) {
			// "start" gives the inclusive lower bound, usually a day, week, month, quarter or year
			// start relative to now.
			if (CompareTypeEnum.TODAY.getId().equals(valueStr)) {
				return DateUtils.getToday();
			} else if (CompareTypeEnum.YESTERDAY.getId().equals(valueStr)) {
				return DateUtils.trunc(DateUtils.addDay(new Date(), -1));
			} else if (CompareTypeEnum.TOMORROW.getId().equals(valueStr)) {
				return DateUtils.trunc(DateUtils.addDay(new Date(), 1));
			} else if (CompareTypeEnum.THISWEEK.getId().equals(valueStr)) {
				return DateUtils.getThisWeek();
			} else if (CompareTypeEnum.LASTWEEK.getId().equals(valueStr)) {
				return DateUtils.addDay(DateUtils.getThisWeek(), -7);
			} else if (CompareTypeEnum.NEXTWEEK.getId().equals(valueStr)) {
				return DateUtils.addDay(DateUtils.getThisWeek(), 7);
			} else if (CompareTypeEnum.THISMONTH.getId().equals(valueStr)) {
				return DateUtils.getFirstDateOfMonth();
			} else if (CompareTypeEnum.LASTMONTH.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfMonth(), -1);
			} else if (CompareTypeEnum.LASTTHREEMONTH.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getToday(), -3);
			} else if (CompareTypeEnum.NEXTMONTH.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfMonth(), 1);
			} else if (CompareTypeEnum.THISYEAR.getId().equals(valueStr)) {
				return DateUtils.getFirstDateOfYear();
			} else if (CompareTypeEnum.LASTYEAR.getId().equals(valueStr)) {
				return DateUtils.addYear(DateUtils.getFirstDateOfYear(), -1);
			} else if (CompareTypeEnum.NEXTYEAR.getId().equals(valueStr)) {
				return DateUtils.addYear(DateUtils.getFirstDateOfYear(), 1);
			} else if (CompareTypeEnum.THISQUARTER.getId().equals(valueStr)) {
				return DateUtils.getFirstDateOfQuarter();
			} else if (CompareTypeEnum.LASTQUARTER.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfQuarter(), -3);
			} else if (CompareTypeEnum.NEXTQUARTER.getId().equals(valueStr)) {
				return DateUtils.addMonth(DateUtils.getFirstDateOfQuarter(), 3);
			} else {
				JSONObject obj = JSONObject.parseObject("{\"date\":\"" + valueStr + "\"}");
				// A literal date is truncated, so "=" ranges cover the whole day.
				return DateUtils.trunc(obj.getDate("date"));
			}
		} else {
			// Any other scope parses the value without truncating it.
			JSONObject obj = JSONObject.parseObject("{\"date\":\"" + valueStr + "\"}");
			return obj.getDate("date");
		}
	}

	/**
	 * 检查字段类型是否一致
	 * 
	 * @param rightColumn
	 * @param leftColumn
	 */
	private void checkDataType(Column rightColumn, Column leftColumn) {
		// Comparing columns of different coarse kinds throws a localised error naming both
		// entity.field pairs. Since BasedataProp and LongProp both count as Number, a base data
		// field may be compared with a long column.
		if (rightColumn != null && leftColumn != null) {
			if (!getColumnType(rightColumn.getDataType()).equals(getColumnType(leftColumn.getDataType()))) {
				throw new KDException(new ErrorCode("0022",
						String.format(
								ResManager.loadKDString("%1$s.%2$s与%3$s.%4$s字段类型不一致", "QueryService_0", "imc-irew-common", new Object[0]),
								leftColumn.getEntityKey(), leftColumn.getFieldKey(), rightColumn.getEntityKey(),
								rightColumn.getFieldKey())));
			}

		}
	}
}
