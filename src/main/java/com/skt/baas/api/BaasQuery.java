package com.skt.baas.api;

import com.skt.baas.callback.BaasCountCallback;
import com.skt.baas.callback.BaasListCallback;
import com.skt.baas.callback.BaasQueryCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaasQuery는 테이블 Row를 조작할 수 있는 쿼리 명령 클래스로 {@link #get(String)},
 * {@link #getInBackground(String,BaasQueryCallback)},{@link #find()},
 * {@link #findInBackground(BaasListCallback)},{@link #findFirst()},
 * {@link #findFirstInBackground(BaasQueryCallback)},
 * {@link #count()},{@link #countInBackground(BaasCountCallback)} 형태로
 * Row를 조작할 수 있다.<br>
 * Row를 조작할 수 있는 Query ({@code ==, !=, exists, <=, <, >, >=, in, nin, all, startWith, endWith, contains, matchesInQuery, dont_matchesInQuery, matchesKeyInQuery, dont_matchesKeyInQuery, relatedTo, near, nearWithinMiles, nearWithinKilometers,
 * nearWithinRadians, withinGeoBox})<br>
 * Row의 특정 Column만을 조회할 수 있다.<br>
 * Row를 가져올 때 오름차순 or 내림차순으로 정렬할 수 있다.<br>
 * Row를 특정 갯수 만큼만 가져올 수 있다.
 * 
 * @param <T>
 *            {@link BaasObject}
 */
public class BaasQuery<T extends BaasObject> {
	/**
	 * Table name sent to the server as "dataName"; queries combined by or() must all share it.
	 */
	String dataName;
	/**
	 * Set only by get and getInBackground, and left in place afterwards, so a later call on the
	 * same query still carries it.
	 */
	String objectId;
	Baas.ObjectType objectType;
	String order;
	String include;
	Collection<String> keys;
	
	/**
	 * Returns a raw query over a custom table; rows come back as plain BaasObject.
	 */
	public static BaasQuery<BaasObject> makeQuery(String dataName)
	{
		return new BaasQuery(dataName,Baas.ObjectType.CUSTOM);
	}
	
	/**
	 * Makes a throwaway instance only to read its data name, so the subclass needs an accessible
	 * no-argument constructor; if it has none, the reflection error is rethrown as an unchecked
	 * BaasRuntimeException.
	 */
	public static <Z extends BaasObject> BaasQuery<Z> makeQuery(Class<Z> subClass)
	{
		try {
			return new BaasQuery (subClass.newInstance().getDataName(),Baas.ObjectType.CUSTOM);
		} catch (InstantiationException e) {
			throw new BaasRuntimeException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new BaasRuntimeException(e.getMessage());
		} 
	}

	/**
	 * 서버로 전달되는 where 조건
	 */
	JSONObject where;
	/**
	 * -1 means unset, and the operations leave skip and limit out of the request; 0 counts as set
	 * and is sent.
	 */
	Integer skip;
	Integer limit;

	/**
	 * Package-private, so callers go through makeQuery; both counters start at -1, the unset
	 * value.
	 */
	BaasQuery(String dataName, Baas.ObjectType objectType) {
		this.objectType = objectType;
		this.dataName = dataName;
		where = new JSONObject();
		this.skip = -1;
		this.limit = -1;
	}
	
	/**
	 * Blocking fetch of one row by id; the operation records a failure in baasException instead of
	 * throwing it, so it is rethrown here.
	 */
	public T get(String objectid) throws BaasException
	{	
		this.objectId=objectid;
		BaasQueryOperation<T> bqo = new BaasQueryGetOperation<T>();
		bqo.setQuery(this);		
		bqo.apply();
		if(bqo.baasException != null){
			throw bqo.baasException;
		}else{
			return (T)bqo.result;
		}
	}
	
	/**
	 * Returns at once; the result or the failure reaches the callback, and nothing is thrown here.
	 */
	public void getInBackground(String objectid,BaasQueryCallback<T> callback)
	{
		this.objectId=objectid;
		BaasQueryOperation<T> bqo = new BaasQueryGetOperation<T>();
		bqo.setQuery(this,callback);
		bqo.apply();
	}
	
	/**
	 * Blocking list fetch; the result is cast unchecked from the operation's Object result.
	 */
	public List<T> find() throws BaasException
	{
		BaasQueryOperation<T> bqo = new BaasQueryFindOperation<T>();
		bqo.setQuery(this);		
		bqo.apply();
		if(bqo.baasException != null){
			throw bqo.baasException;
		}else{
			return (List<T>)bqo.result;
		}
	}
	
	public void findInBackground(BaasListCallback<T> callback)
	{
		BaasQueryOperation<T> bqo = new BaasQueryFindOperation<T>();
		bqo.setQuery(this,callback);
		bqo.apply();
	}
	
	/**
	 * Asks for at most one row and returns null when nothing matches.
	 */
	public T findFirst() throws BaasException
	{
		BaasQueryOperation<T> bqo = new BaasQueryFindFirstOperation<T>();
		bqo.setQuery(this);		
		bqo.apply();
		if(bqo.baasException != null){
			throw bqo.baasException;
		}else{
			return (T)bqo.result;
		}
	}
	
	public void findFirstInBackground(BaasQueryCallback<T> callback)
	{
		BaasQueryOperation<T> bqo = new BaasQueryFindFirstOperation<T>();
		bqo.setQuery(this,callback);
		bqo.apply();
	}
	
	/**
	 * Unboxes the operation's result, so a null result here would throw NullPointerException.
	 */
	public int count() throws BaasException
	{
		BaasQueryCountOperation<T> bqo = new BaasQueryCountOperation<T>();
		bqo.setQuery(this);		
		bqo.apply();
		if(bqo.baasException != null){
			throw bqo.baasException;
		}else{
			return (Integer)bqo.result;
		}
	}
	
	public void countInBackground(BaasCountCallback callback)
	{
		BaasQueryCountOperation<T> bqo = new BaasQueryCountOperation<T>();
		bqo.setQuery(this,callback);
		bqo.apply();
	}

	public String getDataName()
	{
		return this.dataName;
	}
	
	Baas.ObjectType getType()
	{
		return this.objectType;
	}

	/**
	 * BaasQuery의 return job의 수를 설정한다.
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param limit
	 *            설정할 Job의 갯수
	 */
	public BaasQuery<T> setLimit(int limit) {
		// No range check here; the operations refuse values over 1000 at run time, and -1 is the
		// same as removeLimit.
		this.limit = limit;
		return this;
	}

	/**
	 * BaasQuery의 return job의 수를 얻어 온다.
	 * 
	 * @return return job의 수, 설정되지 않은 경우 -1
	 */
	public int getLimit() {
		return this.limit;
	}

	/**
	 * BaasQuery의 return job의 수 설정을 해제한다(-1).
	 */
	public void removeLimit() {
		this.limit = -1;
	}

	/**
	 * BaasQuery Job의 시작할 위치를 설정한다.
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param skip
	 *            이 후 return job의 시작할 위치 설정
	 */
	public BaasQuery<T> setSkip(int skip) {
		// -1 is the same as removeSkip; any other value, 0 included, is sent as given.
		this.skip = skip;
		return this;
	}

	/**
	 * job의 시작할 위치를 얻어 온다.
	 * 
	 * @return job의 시작할 위치
	 */
	public int getSkip() {
		return this.skip;
	}

	/**
	 * 시작 위치를 BaasQuery 생성시의 값(-1)으로 초기화 한다.
	 */
	public void removeSkip() {
		this.skip = -1;
	}

	/**
	 * return job의 오름차순 기준을 생성한다. key는 column name이며 기존 생성되었던 기준이
	 * 삭제된다.
	 * 
	 * @param key
	 *            columnName
	 * @return 자신의 query
	 */
	public BaasQuery<T> orderByAscending(String key) {
		order = key;
		return this;
	}

	/**
	 * return job의 내림차순 기준을 생성한다. key는 column name이며 기존 생성되었던 기준이
	 * 삭제된다.
	 * "-key" 로 order 를 String 하나만 가지며 내림차순 기준을 간략하게 표시 함
	 * 
	 * @param key
	 *            columnName
	 * @return 자신의 query
	 */
	public BaasQuery<T> orderByDescending(String key) {
		// A leading "-" marks a descending key, e.g. "score" becomes "-score"; this replaces any
		// earlier order.
		order = new StringBuilder().append("-").append(key).toString();
		return this;
	}

	/**
	 * return job의 내림차순 기준을 추가한다. key는 column name이며 "," 연산자 형태로 추가 된다.
	 * "key1,-key2,..." 형태로 ','를 이용하여 orderBy String을 생성
	 * 
	 * @param key
	 *            columnName
	 * @return 자신의 query
	 */
	public BaasQuery<T> addDescendingOrder(String key) {
		// Appends to the existing order, e.g. "name" then "score" gives "name,-score"; with no
		// order yet, it acts like orderByDescending.
		if (order != null) {
			order = new StringBuilder().append(order).append(",").append("-")
					.append(key).toString();
		} else
			order = new StringBuilder().append("-").append(key).toString();
		return this;
	}

	/**
	 * return job의 오름차순 기준을 추가한다. key는 column name이며 "," 연산자 형태로 추가 된다.
	 * "key1,key2,key3,..." 형태로 ','를 이용하여 orderBy String을 생성
	 * 
	 * @param key
	 *            columnName
	 * @return 자신의 query
	 */
	public BaasQuery<T> addAscendingOrder(String key) {
		// Same joining as addDescendingOrder but with no "-" prefix, e.g. "name,score".
		if (order != null)
			order = new StringBuilder().append(order).append(",").append(key)
					.toString();
		else
			order = key;
		return this;
	}

	/**
	 * orderBy의 설정을 초기화 한다.
	 */
	public void removeOrderBy() {
		order = null;
	}

	/**
	 * Row의 Select Column을 설정한다.
	 */
	public void setSelectColumn(Collection<String> columns) {
		// Kept by reference and joined with "," when the request is built, so later changes to the
		// collection reach requests built afterwards.
		keys = columns;
	}

	/**
	 * Row의 Select Column을 초기화 한다.
	 */
	public void removeSelectColumn() {
		keys = null;
	}

	/**
	 * getting the value of a relation field
	 */
	public void include(String columnName) {
		// Holds a single column; a second call replaces the first.
		this.include = columnName;
	}

	/**
	 * List<BaasQuery>를 전달 받으면 각 쿼리의 where 만을 이용해서 하나의 json array 형태로
	 * "$or" 쿼리를 생성한다. 이 때 각 쿼리들은 dataName이 동일해야 한다.
	 * 
	 * @param <Z>
	 *            {@link BaasObject}
	 * @param baasquery
	 *            설정될 BaasQuery의 리스트
	 * @return 하나의 BaasQuery로 생성
	 */
	static public <Z extends BaasObject> BaasQuery<Z> or(List<BaasQuery<Z>> baasquery) {
		// Only each query's where goes into the array; limit, skip, order, keys and include of the
		// inputs are dropped.
		JSONArray queryArray = new JSONArray();
		String dataName = null;
		for (int i = 0; i < baasquery.size(); i++) {
			// The first query sets the expected dataName; each later one must match it or
			// IllegalArgumentException is thrown.
			if (dataName != null) {
				if (!baasquery.get(i).dataName.equals(dataName))
					throw new IllegalArgumentException("쿼리들의 data는 동일하여야 합니다.");
			}
			dataName = baasquery.get(i).dataName;
			queryArray.put(baasquery.get(i).where);
		}
		// An empty list is rejected here, after the loop, since dataName would still be null.
		if (queryArray.length() == 0)
			throw new IllegalArgumentException("쿼리 리스트가 존재하지 않습니다.");
		// The result is always a CUSTOM query, even when the inputs are of another type.
		BaasQuery value = makeQuery(dataName);
		return value.whereCompoundQuery(queryArray);
	}

	/**
	 * JSONArray에 담긴 쿼리를 "$or" 조건으로 where에 담는다.
	 * 
	 * @param queries
	 *            각 쿼리의 where 목록
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 */
	private BaasQuery<T> whereCompoundQuery(JSONArray queries) {
		// Replaces any earlier "$or" key on this query.
		try {
			where.put("$or", queries);
		} catch (JSONException e) {
			throw new BaasRuntimeException("잘못된 쿼리 입니다.");
		}
		return this;
	}

	/**
	 * 각 column value가 존재하지 않는지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 */
	public BaasQuery<T> whereDoesNotExist(String columnName) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$exists",
				false);
		return this;
	}

	/**
	 * 각 column value가 존재하는지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 */
	public BaasQuery<T> whereDoesExist(String columnName) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$exists", true);
		return this;
	}

	/**
	 * 대상 columnName의 값이 value값 보다 작은지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param value
	 *            비교값
	 */
	public BaasQuery<T> whereLessThen(String columnName, Object value) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$lt", value);
		return this;
	}

	/**
	 * 대상 columnName의 값이 value값 보다 작거나 같은지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param value
	 *            비교값
	 */
	public BaasQuery<T> whereLessThenOrEqual(String columnName, Object value) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$lte", value);
		return this;
	}

	/**
	 * 대상 columnName의 값이 value 값 보다 큰지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param value
	 *            비교값
	 */
	public BaasQuery<T> whereGreaterThen(String columnName, Object value) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$gt", value);
		return this;
	}
	
	/**
	 * {@link #whereGreaterThenOrEqual(String, Object)}와 동일하다.
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param value
	 *            비교값
	 */
	@Deprecated
	public BaasQuery<T> whereGreateThenOrEqual(String columnName, Object value) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$gte", value);
		return this;
	}

	/**
	 * 대상 columnName의 값이 value값 보다 크거나 같은지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param value
	 *            비교값
	 */
	public BaasQuery<T> whereGreaterThenOrEqual(String columnName, Object value) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$gte", value);
		return this;
	}

	/**
	 * 대상 columnName의 값이 value와 같지 않은지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param value
	 *            비교값
	 */
	public BaasQuery<T> whereNotEqual(String columnName, Object value) {
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$ne", value);
		return this;
	}

	/**
	 * 대상 columnName의 값이 value와 같은지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param value
	 *            비교값
	 */
	public BaasQuery<T> whereEqual(String columnName, Object value) {
		// Puts the value straight under the column name, with no operator, so a second whereEqual
		// on the same column replaces the first.
		BaasJSONUtil.putOnJSONObject(where, columnName, value);
		return this;
	}

	/**
	 * 대상 columnName의 값이 배열 value에 포함 되어 있는지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param values
	 *            비교값의 집합
	 */
	public BaasQuery<T> whereContainedIn(String columnName,
			Collection<? extends Object> values) {
		// Copies the values into a JSONArray; an empty collection sends an empty "$in" list.
		JSONArray containedInValue = new JSONArray();
		for (Object val : values) {
			containedInValue.put(val);
		}
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$in",
				containedInValue);
		return this;
	}

	/**
	 * 대상 columnName의 값이 배열 value에 포함 되어 있지 않은지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param values
	 *            비교값의 집합
	 */
	public BaasQuery<T> whereNotContainedIn(String columnName,
			Collection<? extends Object> values) {
		JSONArray notContainedInValue = new JSONArray();
		for (Object val : values) {
			notContainedInValue.put(val);
		}
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$nin",
				notContainedInValue);
		return this;
	}

	/**
	 * 대상 columnName의 값이 배열 value에 전부 포함 되어 있는지의 쿼리를 삽입
	 * 
	 * @return 자신 BaasQuery. 연이은 처리를 위함
	 * @param columnName
	 *            대상 column의 이름
	 * @param values
	 *            비교값의 집합
	 */
	public BaasQuery<T> whereContainedAll(String columnName,
			Collection<? extends Object> values) {
		JSONArray ContainedAllValue = new JSONArray();
		for (Object val : values) {
			ContainedAllValue.put(val);
		}
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$all",
				ContainedAllValue);
		return this;
	}

	/**
	 * The prefix goes inside a "$like" object under "__startWith"; the suffix and contains
	 * variants use the same "$like" key, so how several of them on one column combine is left to
	 * putOnJSONObjectForWhere.
	 */
	public BaasQuery<T> whereStartWith(String columnName, String value) {
		JSONObject startWithObj = new JSONObject();
		BaasJSONUtil.putOnJSONObject(startWithObj, "__startWith", value);
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$like",
				startWithObj);
		return this;
	}

	public BaasQuery<T> whereEndWith(String columnName, String value) {
		JSONObject endWithObj = new JSONObject();
		BaasJSONUtil.putOnJSONObject(endWithObj, "__endWith", value);
		BaasJSONUtil
				.putOnJSONObjectForWhere(where, columnName, "$like", endWithObj);
		return this;
	}

	public BaasQuery<T> whereContainsWith(String columnName, String value) {
		JSONObject containsWithObj = new JSONObject();
		BaasJSONUtil.putOnJSONObject(containsWithObj, "__contains", value);
		BaasJSONUtil.putOnJSONObjectForWhere(where, columnName, "$like",
				containsWithObj);
		return this;
	}

	/**
	 * Snapshot of only the subquery's dataName and where; its limit, order and keys are not sent.
	 * The where object is put by reference, so later conditions on that query may still appear.
	 */
	public BaasQuery<T> whereMatchesKeyInQuery(String key, String keyInQuery,
			BaasQuery<T> query) {
		JSONObject select = new JSONObject();
		JSONObject selectQuery = new JSONObject();
		BaasJSONUtil.putOnJSONObject(select, "dataName", query.getDataName());
		BaasJSONUtil.putOnJSONObject(select, "where", query.where);
		BaasJSONUtil.putOnJSONObject(select, "key", keyInQuery);
		BaasJSONUtil.putOnJSONObject(selectQuery, "$select", select);
		// Written straight onto the key, so it replaces any other condition already on that
		// column.
		BaasJSONUtil.putOnJSONObject(where, key, selectQuery);
		return this;
	}

	public BaasQuery<T> whereDoesNotMatchesKeyInQuery(String key,
			String keyInQuery, BaasQuery<T> query) {
		JSONObject select = new JSONObject();
		JSONObject selectQuery = new JSONObject();
		BaasJSONUtil.putOnJSONObject(select, "dataName", query.getDataName());
		BaasJSONUtil.putOnJSONObject(select, "where", query.where);
		BaasJSONUtil.putOnJSONObject(select, "key", keyInQuery);
		BaasJSONUtil.putOnJSONObject(selectQuery, "$dontSelect", select);
		BaasJSONUtil.putOnJSONObject(where, key, selectQuery);
		return this;
	}

	/**
	 * Unlike the key-in-query variants, this writes to the top-level "$inQuery", with key inside
	 * it; a second call replaces the first.
	 */
	public BaasQuery<T> whereMatchesInQuery(String key, BaasQuery<T> query) {
		JSONObject inQuery = new JSONObject();
		JSONObject queryObj = new JSONObject();
		BaasJSONUtil.putOnJSONObject(queryObj, "dataName", query.getDataName());
		BaasJSONUtil.putOnJSONObject(queryObj, "where", query.where);
		BaasJSONUtil.putOnJSONObject(inQuery, "query", queryObj);
		BaasJSONUtil.putOnJSONObject(inQuery, "key", key);
		BaasJSONUtil.putOnJSONObject(where, "$inQuery", inQuery);
		return this;
	}

	public BaasQuery<T> whereDoesNotMatchesInQuery(String key,
			BaasQuery<T> query) {
		JSONObject inQuery = new JSONObject();
		JSONObject queryObj = new JSONObject();
		BaasJSONUtil.putOnJSONObject(queryObj, "dataName", query.getDataName());
		BaasJSONUtil.putOnJSONObject(queryObj, "where", query.where);
		BaasJSONUtil.putOnJSONObject(inQuery, "query", queryObj);
		BaasJSONUtil.putOnJSONObject(inQuery, "key", key);
		// Uses the top-level "$notInQuery", which is separate from "$inQuery", so both can be
		// present.
		BaasJSONUtil.putOnJSONObject(where, "$notInQuery", inQuery);
		return this;
	}

	/**
	 * Package-private; needs a parent with a data name and an object id, sent as a "Relation"
	 * pointer.
	 */
	BaasQuery<T> whereRelatedTo(String key, BaasObject parent) {
		JSONObject object = new JSONObject();
		JSONObject relatedTo = new JSONObject();
		BaasJSONUtil.putOnJSONObject(object, "__type", "Relation");
		BaasJSONUtil.putOnJSONObject(object, "dataName", parent.getDataName());
		BaasJSONUtil.putOnJSONObject(object, "objectId", parent.getObjectId());
		BaasJSONUtil.putOnJSONObject(relatedTo, "key", key);
		BaasJSONUtil.putOnJSONObject(relatedTo, "object", object);
		BaasJSONUtil.putOnJSONObject(where, "$relatedTo", relatedTo);
		return this;
	}

	// geopoint
	public BaasQuery<T> whereNear(String key, BaasGeoPoint geoPoint) {
		// Each near variant replaces the whole condition on key, so only the last geo condition on
		// a column takes effect.
		JSONObject jo = new JSONObject();
		BaasJSONUtil.putOnJSONObject(jo, "$nearSphere",
				geoPoint.getGeoPointToJSONObject());
		BaasJSONUtil.putOnJSONObject(where, key, jo);
		return this;
	}

	public BaasQuery<T> whereNearWithinMiles(String key, BaasGeoPoint geoPoint,
			double maxDistanceInMiles) {
		JSONObject jo = new JSONObject();
		BaasJSONUtil.putOnJSONObject(jo, "$nearSphere",
				geoPoint.getGeoPointToJSONObject());
		BaasJSONUtil
				.putOnJSONObject(jo, "$maxDistanceInMiles", maxDistanceInMiles);
		BaasJSONUtil.putOnJSONObject(where, key, jo);
		return this;
	}

	public BaasQuery<T> whereNearWithinKilometers(String key,
			BaasGeoPoint geoPoint, double maxDistanceInKilometers) {
		JSONObject jo = new JSONObject();
		BaasJSONUtil.putOnJSONObject(jo, "$nearSphere",
				geoPoint.getGeoPointToJSONObject());
		BaasJSONUtil.putOnJSONObject(jo, "$maxDistanceInKilometers",
				maxDistanceInKilometers);
		BaasJSONUtil.putOnJSONObject(where, key, jo);
		return this;
	}

	public BaasQuery<T> whereNearWithinRadians(String key,
			BaasGeoPoint geoPoint, double maxDistanceInRadians) {
		JSONObject jo = new JSONObject();
		BaasJSONUtil.putOnJSONObject(jo, "$nearSphere",
				geoPoint.getGeoPointToJSONObject());
		BaasJSONUtil.putOnJSONObject(jo, "$maxDistanceInRadians",
				maxDistanceInRadians);
		BaasJSONUtil.putOnJSONObject(where, key, jo);
		return this;
	}

	public BaasQuery<T> whereWhithinGeoBox(String key, BaasGeoPoint southAndwest,
			BaasGeoPoint northAndeast) {
		JSONObject box = new JSONObject();
		JSONObject geoWithin = new JSONObject();
		JSONArray geoPointList = new JSONArray();
		// The order matters: south-west corner first, then north-east.
		geoPointList.put(southAndwest.getGeoPointToJSONObject());
		geoPointList.put(northAndeast.getGeoPointToJSONObject());
		BaasJSONUtil.putOnJSONObject(box, "$box", geoPointList);
		BaasJSONUtil.putOnJSONObject(geoWithin, "$geoWithin", box);
		BaasJSONUtil.putOnJSONObject(where, key, geoWithin);
		return this;
	}
}
