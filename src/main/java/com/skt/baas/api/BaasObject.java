package com.skt.baas.api;

import android.content.Context;

import com.skt.baas.callback.BaasCallback;
import com.skt.baas.callback.BaasDeleteCallback;
import com.skt.baas.callback.BaasGetCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasUpsertCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaasObject {
    String objectId;
    String dataName;
    String targetDataName;
    Baas.ObjectType objectType;
    String columnName;

    Date updatedAt;
    Date createdAt;

    HashMap<String, Object> localData;

    /**
     * dataName is required. The reserved names User, Role, Log, Installation and File map to
     * built-in object types, and any other name is CUSTOM. The comparison is case-sensitive.
     */
    public BaasObject(String dataName) {
        if (dataName == null) {
            throw new IllegalArgumentException("BaasObject constructor must have a String argument");
        }

        this.dataName = dataName;

        if (dataName.equals("User")) {
            objectType = Baas.ObjectType.USER;
        } else if (dataName.equals("Role")) {
            objectType = Baas.ObjectType.ROLE;
        } else if (dataName.equals("Log")) {
            objectType = Baas.ObjectType.LOG;
        } else if (dataName.equals("Installation")) {
            objectType = Baas.ObjectType.INSTALLATION;
        } else if (dataName.equals("File")) {
            objectType = Baas.ObjectType.FILE;
        } else {
            objectType = Baas.ObjectType.CUSTOM;
        }
    }

    /**
     * Returns null for an OpType not listed, and callers would then fail on the next call, so each
     * new OpType needs a branch here.
     */
    private <T extends BaasObject> BaasServerOperation<T> setServerOperation(Baas.OpType baastype) {
        BaasServerOperation<T> baasServerOperation = null;

        if (baastype == Baas.OpType.SAVE) {
            baasServerOperation = new BaasServerSaveOperation<T>();
        } else if (baastype == Baas.OpType.UPSERT) {
            baasServerOperation = new BaasServerUpsertOperation<T>();
        } else if (baastype == Baas.OpType.DELETE) {
            baasServerOperation = new BaasServerDeleteOperation<T>();
        } else if (baastype == Baas.OpType.GET) {
            baasServerOperation = new BaasServerGetOperation<T>();
        } else if (baastype == Baas.OpType.BATCH) {
            baasServerOperation = new BaasServerBatchOperation<T>();
        }

        return baasServerOperation;
    }

    /**
     * Synchronous path: the operation runs inline, and any error it records is rethrown as a
     * checked BaasException.
     */
    private <T extends BaasObject> void serverSyncOp(Class<T> type, Baas.OpType baasType) throws BaasException {
        BaasServerOperation<T> baasServerOperation = setServerOperation(baasType);

        // The true flag selects synchronous execution; the asynchronous paths call the other
        // setOperation overloads.
        baasServerOperation.setOperation((T) this, true);

        baasServerOperation.apply();

        if (baasServerOperation.baasException != null) {
            throw baasServerOperation.baasException;
        }
    }

    private <T extends BaasObject> void serverAsyncOpWOCallback(Class<T> type, Baas.OpType baasType) {
        BaasServerOperation<T> baasServerOperation = setServerOperation(baasType);

        baasServerOperation.setOperation((T) this);

        baasServerOperation.apply();
    }

    private <T extends BaasObject> void serverAsyncOpWithCallback(Class<T> type, Baas.OpType baasType, BaasCallback callback) {
        BaasServerOperation<T> baasServerOperation = setServerOperation(baasType);

        baasServerOperation.setOperation((T) this, callback);

        baasServerOperation.apply();
    }

    /**
     * 데이터를 동기적으로 Server에 전달한다. save 시 Data를 수정할 수 없다. UserACL 에 따라 동기화의 성공여부가
     * 정해진다.
     *
     * @throws BaasException
     */
    public void serverSave() throws BaasException {
        serverSyncOp(this.getClass(), Baas.OpType.SAVE);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. save 시 Data를 수정할 수 없다. UserACL 에 따라 동기화의 성공여부가
     * 정해진다.
     */
    public void serverSaveInBackground() {
        serverAsyncOpWOCallback(this.getClass(), Baas.OpType.SAVE);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. save 시 Data를 수정할 수 없다. e ServerSave() 원격 콜이 끝나면
     * Callback ( 백그라운드 처리 );
     */
    public void serverSaveInBackground(BaasSaveCallback callback) {
        serverAsyncOpWithCallback(this.getClass(), Baas.OpType.SAVE, callback);
    }

    /**
     * 데이터를 동기적으로 Server에 전달한다. localData 의 값으로 데이터를 생성한다. objectId 및 권한 생성한
     * userId 를 포함한다. 코드로 입력된 권한이 있다면 요청자와 Role 정보를 가져와서 권한 확인 후 생성한다.
     *
     * @throws BaasException
     */
    public void serverUpsert() throws BaasException {

        serverSyncOp(this.getClass(), Baas.OpType.UPSERT);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. localData 의 값으로 데이터를 생성한다. objectId 및 권한 생성한
     * userId 를 포함한다. 코드로 입력된 권한이 있다면 요청자와 Role 정보를 가져와서 권한 확인 후 생성한다.
     */
    public void serverUpsertInBackground() {
        serverAsyncOpWOCallback(this.getClass(), Baas.OpType.UPSERT);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. localData 의 값으로 데이터를 생성한다. objectId 및 권한 생성한
     * userId 를 포함한다. 코드로 입력된 권한이 있다면 요청자와 Role 정보를 가져와서 권한 확인 후 생성한다. serverUpsert() 원격
     * 콜이 끝나면 Callback ( 백그라운드 처리 )
     *
     * @param callback
     */
    public void serverUpsertInBackground(BaasUpsertCallback callback) {
        serverAsyncOpWithCallback(this.getClass(), Baas.OpType.UPSERT, callback);
    }

    /**
     * 데이터를 동기적으로 Server에 전달한다. 정해진 데이터에 대해 삭제를 요청한다. data_name 및 objectId 가
     * 동기화 전 유효한 값인지 확인해야 한다. 코드로 입력된 권한이 있다면 요청자와 Role 정보를 가져와서 권한 확인 후 생성한다.
     *
     * @throws BaasException
     */
    public void serverDelete() throws BaasException {
        serverSyncOp(this.getClass(), Baas.OpType.DELETE);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. 정해진 데이터에 대해 삭제를 요청한다. data_name 및 objectId 가
     * 동기화 전 유효한 값인지 확인해야 한다. 코드로 입력된 권한이 있다면 요청자와 Role 정보를 가져와서 권한 확인 후 생성한다.
     */
    public void serverDeleteInBackground() {
        serverAsyncOpWOCallback(this.getClass(), Baas.OpType.DELETE);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. 정해진 데이터에 대해 삭제를 요청한다. data_name 및 objectId 가
     * 동기화 전 유효한 값인지 확인해야 한다. 권한이 존재하면 요청자와 Role 정보를 가져와서 권한 확인 후 요청을 한다. 삭제가 정상적으로
     * 처리되면 호출할 Callback ( 백그라운드 처리 )
     */
    public void serverDeleteInBackground(BaasDeleteCallback callback) {
        serverAsyncOpWithCallback(this.getClass(), Baas.OpType.DELETE, callback);
    }

    /**
     * 데이터를 동기적으로 Server에 요청한다. data_name 및 objectId 가
     * 동기화 전 유효한 값인지 확인해야 한다. 권한이 존재하면 요청자와 Role 정보를 가져와서 권한 확인 후 요청을 한다.
     *
     * @throws BaasException
     */
    public void serverGet() throws BaasException {
        serverSyncOp(this.getClass(), Baas.OpType.GET);
    }

    /**
     * 데이터를 비동기적으로 Server에 요청한다. data_name 및 objectId 가
     * 동기화 전 유효한 값인지 확인해야 한다. 권한이 존재하면 요청자와 Role 정보를 가져와서 권한 확인 후 요청을 한다.
     */
    public void serverGetInBackground() {
        serverAsyncOpWOCallback(this.getClass(), Baas.OpType.GET);
    }

    /**
     * 데이터를 비동기적으로 Server에 요청한다. data_name 및 objectId 가
     * 동기화 전 유효한 값인지 확인해야 한다. 권한이 존재하면 요청자와 Role 정보를 가져와서 권한 확인 후 요청을 한다. serverGet() 원격
     * 콜이 끝나면 Callback ( 백그라운드 처리 )
     */
    public void serverGetInBackground(BaasGetCallback callback) {
        serverAsyncOpWithCallback(this.getClass(), Baas.OpType.GET, callback);
    }

    /**
     * Builds one request per object under a synthetic "batches" object whose localData holds the
     * request list. Example: a PUT for a "Memo" object with id "a1" gets the path
     * "/v1/baas/data/Memo/a1"; User and Role objects go to "users" and "roles".
     */
    private static <T extends BaasObject> BaasObject makeBatcheJSONObject(List<T> objects, String method) {
        JSONArray requests = new JSONArray();
        String baastype = null;
        for (BaasObject bo : objects) {

            JSONObject jo = new JSONObject();

            if (bo.getDataName().equals("User")) {
                baastype = "users";
            } else if (bo.getDataName().equals("Role")) {
                baastype = "roles";
            } else {
                baastype = "data/" + bo.getDataName();
            }

            // Only PUT and DELETE address an existing object, so only they append the objectId. A
            // POST goes to the collection path. A null id here yields the literal text "null" in
            // the path.
            if (method.equals("PUT") || method.equals("DELETE")) {
                baastype = baastype + "/" + bo.getObjectId();
            }

            BaasJSONUtil.putOnJSONObject(jo, "method", method);
            BaasJSONUtil.putOnJSONObject(jo, "path", "/v1/baas/" + baastype);

            // Objects without localData are sent with no body, which is the normal case for
            // DELETE.
            if (bo.localData != null) {
                BaasJSONUtil.putOnJSONObject(jo, "body", new JSONObject(bo.localData));
            }

            requests.put(jo);
        }

        BaasObject bo = new BaasObject("batches");
        bo.localData = new HashMap<String, Object>();
        bo.localData.put("requests", requests);
        return bo;
    }

    private static <T extends BaasObject> void batchesSync(List<T> objects, String method) throws BaasException {

        // Batch size is capped at 50 objects. Going over it throws an unchecked exception before
        // any request is built, so nothing in the list is sent.
        if (objects.size() > 50) {
            throw new BaasRuntimeException("한 번에 최대 50개까지 가능합니다.");
        }

        BaasServerOperation<T> baasServerOperation = new BaasServerBatchOperation<T>();

        // The first call sets the synthetic batch object as the request target, and the second
        // call passes the original list, so the batch results can be matched back to the caller's
        // objects.
        baasServerOperation.setOperation((T) makeBatcheJSONObject(objects, method), true);

        baasServerOperation.setOperation(objects, null);

        baasServerOperation.apply();

        if (baasServerOperation.baasException != null) {
            throw baasServerOperation.baasException;
        }
    }

    /**
     * Unlike batchesSync, failures here reach the caller only through the callback, when one is
     * given.
     */
    private static <T extends BaasObject> void batchesAsync(List<T> objects, String method, BaasCallback callback) {

        if (objects.size() > 50) {
            throw new BaasRuntimeException("한 번에 최대 50개까지 가능합니다.");
        }

        BaasServerOperation<T> baasServerOperation = new BaasServerBatchOperation<T>();

        // The no-callback overload is used when callback is null, so a null callback is never
        // registered for the request.
        if (callback == null) {
            baasServerOperation.setOperation((T) makeBatcheJSONObject(objects, method));
        } else {
            baasServerOperation.setOperation((T) makeBatcheJSONObject(objects, method), callback);
        }
        baasServerOperation.setOperation(objects, callback);
        baasServerOperation.apply();
    }

    /**
     * 데이터를 동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 save 한다.
     *
     * @throws BaasException
     */
    public static <T extends BaasObject> void serverSaveAll(List<T> objects) throws BaasException {

        batchesSync(objects, "POST");
    }


    /**
     * 데이터를 비동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 save 한다.
     */
    public static <T extends BaasObject> void serverSaveAllInBackground(List<T> objects) {
        batchesAsync(objects, "POST", null);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 save 한다. 요청이 끝났을 때 호출할
     * Callback(백그라운드 처리
     */
    public static <T extends BaasObject> void serverSaveAllInBackground(List<T> objects, BaasSaveCallback callback) {
        batchesAsync(objects, "POST", callback);
    }

    /**
     * 데이터를 동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 upsert 한다.
     *
     * @throws BaasException
     */
    public static <T extends BaasObject> void serverUpsertAll(List<T> objects) throws BaasException {

        batchesSync(objects, "PUT");
    }


    /**
     * 데이터를 비동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 upsert 한다.
     */
    public static <T extends BaasObject> void serverUpsertAllInBackground(List<T> objects) {
        batchesAsync(objects, "PUT", null);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 upsert 한다. 요청이 끝났을 때 호출할
     * Callback(백그라운드 처리
     */
    public static <T extends BaasObject> void serverUpsertAllInBackground(List<T> objects, BaasUpsertCallback callback) {
        batchesAsync(objects, "PUT", callback);
    }

    /**
     * 데이터를 동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 삭제한다.
     *
     * @throws BaasException
     */
    public static <T extends BaasObject> void serverDeleteAll(List<T> objects) throws BaasException {

        batchesSync(objects, "DELETE");
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 삭제한다.
     */
    public static <T extends BaasObject> void serverDeleteAllInBackground(List<T> objects) {
        batchesAsync(objects, "DELETE", null);
    }

    /**
     * 데이터를 비동기적으로 Server에 전달한다. List 안에 들어있는 데이터를 삭제한다. 요청이 끝났을 때 호출할
     * Callback(백그라운드 처리
     */
    public static <T extends BaasObject> void serverDeleteAllInBackground(List<T> objects, BaasDeleteCallback callback) {
        batchesAsync(objects, "DELETE", callback);
    }

    /**
     * localData HashMap에 columnName 값으로 object를 삽입한다.
     *
     * @param columnName
     * @param object
     */
    public void set(String columnName, Object object) {
        // localData is created lazily on the first set, so objects that were never set keep it
        // null.
        if (localData == null) {
            localData = new HashMap<String, Object>();
            localData.put(columnName, object);
        } else {
            localData.put(columnName, object);
        }
    }

    /**
     * localData HashMap에 key 값에 해당하는 value값만 삭제한다.
     *
     * @param columnName
     */
    public void remove(String columnName) {
        if (localData != null) {
            localData.remove(columnName);
        }
    }

    /**
     * objectId 값을 등록한다.
     *
     * @param objectid
     */
    public void setObjectId(String objectid) {
        this.objectId = objectid;
    }

    /**
     * 현재 등록되어있는 objectId 값을 반환한다.
     *
     * @return objectid 값
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * 현재 등록되어있는 DataName 값을 반환한다.
     *
     * @return DataName 값
     */
    public String getDataName() {
        return dataName;
    }

    /**
     * 현재 등록되어있는 TargetName 값을 반환한다.
     *
     * @return
     */
    public String getTargetDataName() {
        return targetDataName;
    }


    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date date) {
        this.createdAt = date;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date date) {
        this.updatedAt = date;
    }

    /**
     * Data의 ACL 정보를 가져온다.
     *
     * @return BaasACL object
     */
    public BaasACL getACL() {
        // localData must be non-null, or this throws a NullPointerException. The stored ACL is
        // reparsed from its string form, so the returned BaasACL is separate from the stored
        // value.
        Object acl = localData.get("ACL");

        if (acl == null) {
            return null;
        }

        BaasACL baasAcl = new BaasACL();
        try {
            baasAcl.setACL(new JSONObject(acl.toString()));
        } catch (JSONException e) {
            throw new BaasRuntimeException(e.getMessage());
        }
        return baasAcl;
    }

    /**
     * 등록할 data 에 대한 ACL 정보를 삽입한다.
     *
     * @param acl BaasACL object
     */
    public void setACL(BaasACL acl) {
        this.set("ACL", acl.getACLToJSONObjet());
    }

    String getColumnName() {
        return columnName;
    }

    /**
     * Adds the child reference to any pending relation op already stored in the column, so several
     * adds are sent together in one upsert. The "__op" value is overwritten with the current
     * function, so mixing adds and removes in the column before an upsert sends every listed child
     * under the last op.
     */
    private <T extends BaasObject> void addOrRemoveRelational(String columnName, T child, String function) {
        JSONObject opName = new JSONObject();
        JSONObject objects = new JSONObject();
        JSONArray objectList = null;

        BaasJSONUtil.putOnJSONObject(objects, "__type", "Relation");
        BaasJSONUtil.putOnJSONObject(objects, "dataName", child.getDataName());
        BaasJSONUtil.putOnJSONObject(objects, "objectId", child.getObjectId());

        if (localData != null && localData.containsKey(columnName)) {

            // Assumes a value already stored in this column is a JSONObject; a plain value set
            // earlier raises ClassCastException.
            JSONObject columnNameObj = (JSONObject) localData.get(columnName);

            if (columnNameObj.has("objects")) {
                objectList = (JSONArray) BaasJSONUtil.getOnJSONObject(columnNameObj, "objects");
            } else {
                objectList = new JSONArray();
            }

            objectList.put(objects);
        } else {
            objectList = new JSONArray();
            objectList.put(objects);
        }

        BaasJSONUtil.putOnJSONObject(opName, "__op", function);
        BaasJSONUtil.putOnJSONObject(opName, "objects", objectList);

        // 새롭게 set해주어야한다.
        set(columnName, opName);
    }

    /**
     * column name에 child 값을 넣는다.
     *
     * @param columnName
     * @param child
     * @throws BaasException
     */
    public <T extends BaasObject> void addRelationalWithoutCreate(String columnName, T child) throws BaasException {

        if (child.getObjectId() == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : child objectId is not null");
        }

        if (child.getDataName() == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : child dataName is not null");
        }

        if (objectId == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : parent is not null");
        }

        addOrRemoveRelational(columnName, child, "AddRelation");

        this.serverUpsert();
    }



    /**
     * column name에 child 값을 넣는다.
     *
     * @param columnName
     * @param child
     * @throws BaasException
     */
    public <T extends BaasObject> void addRelationalWithoutCreate(String columnName, Collection<T> child) throws BaasException {

        // The parent id is checked before the loop, but each child is checked inside it. An
        // invalid child partway through leaves the earlier children already merged into localData,
        // with no upsert sent.
        if (objectId == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : parent is not null");
        }

        for (T t : child) {
            if (t.getObjectId() == null) {
                throw new BaasRuntimeException("addRelationalWithoutCreate function : child objectId is not null");
            }

            if (t.getDataName() == null) {
                throw new BaasRuntimeException("addRelationalWithoutCreate function : child dataName is not null");
            }

            addOrRemoveRelational(columnName, t, "AddRelation");
        }

        this.serverUpsert();
    }

    /**
     * column name에 child 값을 비동기로 넣는다.
     *
     * @param columnName
     * @param child
     * @param callback
     */
    public <T extends BaasObject> void addRelationalWithoutCreateInBackground(String columnName, T child, BaasUpsertCallback callback) {

        if (child.getObjectId() == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : child objectId is not null");
        }

        if (child.getDataName() == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : child dataName is not null");
        }

        if (objectId == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : parent is not null");
        }

        addOrRemoveRelational(columnName, child, "AddRelation");

        this.serverUpsertInBackground(callback);
    }

    /**
     * column name에 child 값을 비동기로 넣는다.
     *
     * @param columnName
     * @param child
     * @param callback
     */
    public <T extends BaasObject> void addRelationalWithoutCreateInBackground(String columnName, Collection<T> child, BaasUpsertCallback callback) {

        if (objectId == null) {
            throw new BaasRuntimeException("addRelationalWithoutCreate function : parent is not null");
        }

        for (T t : child) {
            if (t.getObjectId() == null) {
                throw new BaasRuntimeException("addRelationalWithoutCreate function : child objectId is not null");
            }

            if (t.getDataName() == null) {
                throw new BaasRuntimeException("addRelationalWithoutCreate function : child dataName is not null");
            }

            addOrRemoveRelational(columnName, t, "AddRelation");
        }

        this.serverUpsertInBackground(callback);
    }


    /**
     * column name에 child 값을 생성 후 추가한다.
     *
     * @param columnName
     * @param child
     * @throws BaasException
     */
    public <T extends BaasObject> void addRelationalWithCreate(String columnName, T child) throws BaasException {
        // The parent must have an id before a relation can point from it, so an unsaved parent is
        // saved first, synchronously. A failure is rethrown as an unchecked exception.
        if (objectId == null) {
            try {
                this.serverSave();
            } catch (BaasException e) {
                throw new BaasRuntimeException(e.getMessage());
            }
        }

        if (child.getObjectId() == null) {
            try {
                child.serverSave();
            } catch (BaasException e) {
                throw new BaasRuntimeException(e.getMessage());
            }
        }

        addOrRemoveRelational(columnName, child, "AddRelation");

        this.serverUpsert();
    }

    /**
     * column name에 각 child 값을 생성 후 추가한다.
     *
     * @param columnName
     * @param child
     * @throws BaasException
     */
    public <T extends BaasObject> void addRelationalWithCreate(String columnName, Collection<T> child) throws BaasException {
        if (objectId == null) {
            try {
                this.serverSave();
            } catch (BaasException e) {
                throw new BaasRuntimeException(e.getMessage());
            }
        }

        // Each unsaved child is saved before it is added to the relation. If one child fails, the
        // children already saved stay saved, and no relation is upserted.
        for (T t : child) {
            if (t.getObjectId() == null) {
                try {
                    t.serverSave();
                } catch (BaasException e) {
                    throw new BaasRuntimeException(e.getMessage());
                }
            }
            addOrRemoveRelational(columnName, t, "AddRelation");
        }

        this.serverUpsert();
    }

    /**
     * column name에 child 값을 생성 후 비동기로 추가한다.
     *
     * @param columnName
     * @param child
     * @param callback
     */
    public <T extends BaasObject> void addRelationalWithCreateInBackground(final String columnName, final T child,
                                                                           final BaasUpsertCallback callback) {

        // The saves are chained through callbacks so that the relation is added only after both
        // ids exist. When the parent is saved first, the child is saved only after the parent's
        // save succeeds. Any error goes to callback.onSuccess with the exception, and nothing more
        // is sent.
        if (objectId == null && child.getObjectId() == null) {
            this.serverSaveInBackground(new BaasSaveCallback() {
                public void onSuccess(BaasException e) {
                    if (e != null) {
                        callback.onSuccess(e);
                    }
                    else {
                        child.serverSaveInBackground(new BaasSaveCallback() {
                            public void onSuccess(BaasException e) {
                                if (e != null) {
                                    callback.onSuccess(e);
                                } else {
                                    addOrRemoveRelational(columnName, child, "AddRelation");
                                    serverUpsertInBackground(callback);
                                }
                            }
                        });
                    }
                }
            });
        } else if (child.getObjectId() == null) {
            child.serverSaveInBackground(new BaasSaveCallback() {
                public void onSuccess(BaasException e) {
                    if (e != null) {
                        callback.onSuccess(e);
                    } else {
                        addOrRemoveRelational(columnName, child, "AddRelation");
                        serverUpsertInBackground(callback);
                    }

                }
            });
        } else if (objectId == null) {
            this.serverSaveInBackground(new BaasSaveCallback() {
                public void onSuccess(BaasException e) {
                    if (e != null) {
                        callback.onSuccess(e);
                    }
                    else {
                        addOrRemoveRelational(columnName, child, "AddRelation");
                        serverUpsertInBackground(callback);
                    }
                }
            });
        } else {
            addOrRemoveRelational(columnName, child, "AddRelation");
            this.serverUpsertInBackground(callback);
        }
    }

    public <T extends BaasObject> void removeRelational(String columnName, T child) throws BaasException {

        if (child.getObjectId() == null) {
            throw new BaasRuntimeException("removeRelational function : child objectId is not null");
        }

        if (child.getDataName() == null) {
            throw new BaasRuntimeException("removeRelational function : child dataName is not null");
        }

        if (objectId == null) {
            throw new BaasRuntimeException("removeRelational function : objectId is not null");
        }

        addOrRemoveRelational(columnName, child, "RemoveRelation");

        this.serverUpsert();

    }

    /**
     * column name에 각 child 값을 삭제처리한다.
     *
     * @param columnName
     * @param child
     * @throws BaasException
     */
    public <T extends BaasObject> void removeRelational(String columnName, Collection<T> child) throws BaasException {

        if (objectId == null) {
            throw new BaasRuntimeException("removeRelational function : objectId is not null");
        }

        for (T t : child) {
            if (t.getObjectId() == null) {
                throw new BaasRuntimeException("removeRelational function : child objectId is not null");
            }

            if (t.getDataName() == null) {
                throw new BaasRuntimeException("removeRelational function : child dataName is not null");
            }

            addOrRemoveRelational(columnName, t, "RemoveRelation");
        }

        this.serverUpsert();
    }

    /**
     * column name에 child 값을 삭제 비동기처리한다.
     *
     * @param columnName
     * @param child
     * @param callback
     */
    public <T extends BaasObject> void removeRelationalInBackground(String columnName, T child, BaasUpsertCallback callback) {
        if (child.getObjectId() == null) {
            throw new BaasRuntimeException("removeRelational function : child objectId is not null");
        }

        if (child.getDataName() == null) {
            throw new BaasRuntimeException("removeRelational function : child dataName is not null");
        }

        if (objectId == null) {
            throw new BaasRuntimeException("removeRelational function : objectId is not null");
        }

        addOrRemoveRelational(columnName, child, "RemoveRelation");

        this.serverUpsertInBackground(callback);
    }

    /**
     * column name에 각 child 값을 삭제 비동기처리한다.
     *
     * @param columnName
     * @param child
     * @param callback
     */
    public <T extends BaasObject> void removeRelationalInBackground(String columnName, Collection<T> child, BaasUpsertCallback callback) {

        if (objectId == null) {
            throw new BaasRuntimeException("removeRelational function : objectId is not null");
        }

        for (T t : child) {
            if (t.getObjectId() == null) {
                throw new BaasRuntimeException("removeRelational function : child objectId is not null");
            }

            if (t.getDataName() == null) {
                throw new BaasRuntimeException("removeRelational function : child dataName is not null");
            }

            addOrRemoveRelational(columnName, t, "RemoveRelation");
        }

        this.serverUpsertInBackground(callback);
    }

    /**
     * relation을 전부 삭제한다.
     *
     * @param columnName
     * @throws BaasException
     */
    public void removeAllRelational(String columnName) throws BaasException {
        if (objectId == null) {
            throw new BaasRuntimeException("removeRelational function : objectId is not null");
        }

        // An op with no "objects" list stands for clearing the whole relation column.
        JSONObject jo = new JSONObject();
        BaasJSONUtil.putOnJSONObject(jo, "__op", "RemoveRelation");
        set(columnName, jo);
        this.serverUpsert();
    }

    /**
     * relation을 전부 삭제한다. ( 비동기)
     *
     * @param columnName
     * @param callback
     */
    public void removeAllRelationalInBackground(String columnName, BaasUpsertCallback callback) {
        if (objectId == null) {
            throw new BaasRuntimeException("removeRelational function : objectId is not null");
        }

        JSONObject jo = new JSONObject();
        BaasJSONUtil.putOnJSONObject(jo, "__op", "RemoveRelation");
        set(columnName, jo);
        this.serverUpsertInBackground(callback);
    }

    /**
     * columnName을 column에서 완전 삭제 ( 데이터에서 삭제됨 ~!! )
     *
     * @param columnName
     */
    public void remvoeColumn(String columnName) {
        JSONObject jo = new JSONObject();
        BaasJSONUtil.putOnJSONObject(jo, "__op", "Delete");
        set(columnName, jo);
    }

    /**
     * array 타입에 해당하는 데이터 array를 추가한다.
     *
     * @param columnName
     * @param object
     */
    public void addToArray(String columnName, Object object) {
        // Arrays.asList wraps the single value, so a Collection passed here is sent as one nested
        // element, not spread into the array.
        addToArray(columnName, Arrays.asList(object));
    }

    /**
     * array 타입에 해당하는 데이터 array를 추가한다.
     *
     * @param columnName
     * @param values
     */
    public void addToArray(String columnName, Collection<?> values) {
        // Replaces any op stored earlier for this column, so two addToArray calls before a save
        // send only the second set of values.
        JSONObject arr = new JSONObject();
        BaasJSONUtil.putOnJSONObject(arr, "__op", "Add");
        BaasJSONUtil.putOnJSONObject(arr, "objects", new JSONArray(values));
        // 새롭게 set해주어야한다.
        set(columnName, arr);
    }

    /**
     * array 타입에 해당하는 데이터 array를 추가한다. (중복제거)
     *
     * @param columnName
     * @param object
     */
    public void addToArrayUnique(String columnName, Object object) {
        addToArrayUnique(columnName, Arrays.asList(object));
    }

    /**
     * array 타입에 해당하는 데이터 array를 추가한다. (중복제거)
     *
     * @param columnName
     * @param values
     */
    public void addToArrayUnique(String columnName, Collection<?> values) {
        JSONObject arr = new JSONObject();
        BaasJSONUtil.putOnJSONObject(arr, "__op", "AddUnique");
        BaasJSONUtil.putOnJSONObject(arr, "objects", new JSONArray(values));
        // 새롭게 set해주어야한다.
        set(columnName, arr);
    }

    /**
     * array 타입에 해당하는 데이터 array를 삭제한다.
     *
     * @param columnName
     * @param object
     */
    public void removeToArray(String columnName, Object object) {
        removeToArray(columnName, Arrays.asList(object));
    }

    /**
     * array 타입에 해당하는 데이터 array를 삭제한다.
     *
     * @param columnName
     * @param values
     */
    public void removeToArray(String columnName, Collection<?> values) {
        JSONObject arr = new JSONObject();
        BaasJSONUtil.putOnJSONObject(arr, "__op", "Remove");
        BaasJSONUtil.putOnJSONObject(arr, "objects", new JSONArray(values));
        // 새롭게 set해주어야한다.
        set(columnName, arr);
    }

    /**
     * 해당 columnName에 대한 값을 1증가한다. ( 숫자)
     *
     * @param columnName
     */
    public void increase(String columnName) {
        increase(columnName, 1);
    }

    /**
     * 해당 columnName에 대한 값을 Number 값을 증가한다. ( 숫자 )
     *
     * @param columnName
     * @param value      ( + 3.0 또는 -3.0 은 증가한다. )
     */
    public void increase(String columnName, Number value) {
        JSONObject inc = new JSONObject();
        BaasJSONUtil.putOnJSONObject(inc, "__op", "Increment");
        // The amount is forced to be non-negative, so increase(col, -3) still adds 3.0. The value
        // is always sent as a double.
        BaasJSONUtil.putOnJSONObject(inc, "amount", Math.abs(value.doubleValue()));
        set(columnName, inc);
    }

    /**
     * 해당 columnName의 값을 1감소한다. ( 숫자 )
     *
     * @param columnName
     */
    public void decrease(String columnName) {
        // -1 is already negative, so it is sent as the integer -1, not converted to a double.
        decrease(columnName, -1);
    }

    /**
     * 해당 columnName의 값을 Number 감소한다. ( 숫자 )
     *
     * @param columnName
     * @param value      ( + 3.0 또는 -3.0 은 감소한다. )
     */
    public void decrease(String columnName, Number value) {
        // Positive amounts are negated, so decrease(col, 3) and decrease(col, -3) both send -3.0.
        // A negative value passes through unchanged in its original Number type.
        if (value.doubleValue() > 0) {
            value = value.doubleValue() * -1;
        }
        JSONObject dec = new JSONObject();
        BaasJSONUtil.putOnJSONObject(dec, "__op", "Increment");
        BaasJSONUtil.putOnJSONObject(dec, "amount", value);
        set(columnName, dec);
    }

    /**
     * column이름을 가지고 있는지 확인하는 함수이다.
     *
     * @param columnName
     * @return
     */
    public boolean containsColumn(String columnName) {
        // Like get and the typed getters, this throws a NullPointerException if set was never
        // called.
        return localData.containsKey(columnName);
    }

    /**
     * value 값을 포함하고 있는지를 확인하는 함수이다.
     *
     * @param value
     * @return
     */
    public boolean containsValue(Object value) {
        return localData.containsValue(value);
    }

    /**
     * classname, key를 이용하여 특정 Relation Data를 가져온다.
     *
     * @param key
     * @param targetQuery 가져오고자 하는 Class
     * @return Java에 존재하는 BaasQuery 객체인스턴스
     * @throws BaasRuntimeException "objectId가 존재하지 않습니다.
     */
    public <T extends BaasObject> BaasQuery<T> getRelation(String key, BaasQuery<T> targetQuery) {
        // A relation query needs the parent's id, so an unsaved object is rejected here.
        if (objectId == null) {
            throw new BaasRuntimeException("objectId가 존재하지 않습니다.");
        }
        targetQuery.whereRelatedTo(key, this);
        return targetQuery;
    }

    /**
     * Column Name을 이용해서 Value 값 Object 형태로 받아온다.
     *
     * @param columnName
     * @return no data : null
     */
    public Object get(String columnName) {
        return localData.get(columnName);
    }

    /**
     * Column Name을 이용해서 String 코드 형식으로 받아온다
     *
     * @param columnName
     * @return no data : null
     */
    public String getString(String columnName) {
        // The typed getters cast without converting, so a column holding a different type throws
        // ClassCastException. An Integer column read with getDouble is one such case.
        return (String) get(columnName);
    }

    /**
     * Column Name을 이용해서 Boolean 코드 형식으로 받아온다
     *
     * @param columnName
     * @return no data : null
     */
    public Boolean getBoolean(String columnName) {
        return (Boolean) get(columnName);
    }

    /**
     * Column Name을 이용해서 int 코드 형식으로 받아온다
     *
     * @param columnName
     * @return no data : null
     */
    public Integer getInt(String columnName) {
        return (Integer) get(columnName);
    }

    /**
     * Column Name을 이용해서 float 코드 형식으로 받아온다
     *
     * @param key
     * @return no data : null
     */
    public Float getFloat(String key) {
        return (Float) get(key);
    }

    /**
     * Column Name을 이용해서 double 코드 형식으로 받아온다
     *
     * @param columnName
     * @return no data : null
     */
    public Double getDouble(String columnName) {
        return (Double) get(columnName);
    }

    /**
     * Column Name을 이용해서 date 코드 형식으로 받아온다
     *
     * @param columnName
     * @return no data : null
     */
    public Date getDate(String columnName) {
        return (Date) get(columnName);
    }

    /**
     * Column Name을 이용해서 JSONObject 코드 형식으로 받아온다
     *
     * @param columnName
     * @return no data : null
     */
    public JSONObject getJSONObject(String columnName) {
        return (JSONObject) get(columnName);
    }

    /**
     * Column Name을 이용해서 JSONArray 코드 형식으로 받아온다
     *
     * @param columnName
     * @return no data : null
     */
    public JSONArray getJSONArray(String columnName) {
        return (JSONArray) get(columnName);
    }

    /**
     * Wraps the fields as {"data": {...}, "dataName": ...}; getFromDisk reads exactly these two
     * keys back. objectId, createdAt and updatedAt are written after localData, so they override
     * columns of the same name.
     */
    JSONObject toJSONObjectForBaasObject() {

        JSONObject dataJSON = new JSONObject();

        // localData must be non-null here; an object on which set was never called fails in this
        // loop.
        for (String key : localData.keySet()) {
            Object keyValue = localData.get(key);

            BaasJSONUtil.putOnJSONObject(dataJSON, key, keyValue);
        }

        if (createdAt != null) {
            BaasJSONUtil.putOnJSONObject(dataJSON, "createdAt", createdAt);
        }

        if (updatedAt != null) {
            BaasJSONUtil.putOnJSONObject(dataJSON, "updatedAt", updatedAt);
        }

        if (objectId != null) {
            BaasJSONUtil.putOnJSONObject(dataJSON, "objectId", objectId);
        }

        JSONObject objectJSON = new JSONObject();

        BaasJSONUtil.putOnJSONObject(objectJSON, "data", dataJSON);
        BaasJSONUtil.putOnJSONObject(objectJSON, "dataName", dataName);

        return objectJSON;
    }


    static synchronized JSONObject getDiskObject(Context context, String baasObject) {
        File file = new File(Baas.getBaasDir(), baasObject);
        return getDiskObject(file);
    }

    /**
     * Returns null when the file is absent, cannot be read, or does not hold a JSON object;
     * callers cannot tell these cases apart. Synchronized on the class, so it never interleaves
     * with saveDiskObject or deleteDiskObject.
     */
    static synchronized JSONObject getDiskObject(File file) {

        if (!file.exists()) {
            return null;
        }

        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            // Reads the whole file in one buffer; the cast to int assumes the file is under 2 GB,
            // and an empty file yields an empty string, which fails JSON parsing and returns null.
            byte[] bytes;
            try {
                bytes = new byte[(int) f.length()];
                f.readFully(bytes);
            } finally {
                f.close();
            }

            String written = new String(bytes, "UTF-8");

            try {
                return new JSONObject(written);
            } catch (JSONException e) {
                // unreadable content: treated as missing
            }
        } catch (IOException e) {
            // read failure: treated as missing
        }

        return null;
    }

    /**
     * Returns null when the stored JSON lacks dataName, data or objectId (and the keys the
     * subtypes read), or when the server refresh throws a BaasException.
     */
    static BaasObject getFromDisk(Context context, String baasObject) {
        BaasObject tempBaasObject;

        JSONObject object = getDiskObject(context, baasObject);

        if (object == null) {
            return null;
        }

        try {
            tempBaasObject = new BaasObject(object.getString("dataName"));

            JSONObject dataJSON = object.getJSONObject("data");

            // The subtype is picked after a plain BaasObject was already built, so User, Role and
            // Installation records are restored as their own classes and any other dataName stays
            // a plain BaasObject.
            if (object.getString("dataName").equals("User")) {
                tempBaasObject = new BaasUser();
                ((BaasUser) tempBaasObject).setSessionToken(dataJSON.getString("sessionToken"));

                // Restoring a User record also sets the global session token and the current user
                // before the server refresh, so that refresh request runs under the restored
                // session.
                BaasRequest.internalSessionToken = dataJSON.getString("sessionToken");
                BaasUser.setCurrentUser((BaasUser) tempBaasObject);
            } else if (object.getString("dataName").equals("Role")) {
                tempBaasObject = new BaasRole();
            } else if (object.getString("dataName").equals("Installation")) {
                tempBaasObject = new BaasInstallation();
                // Restoring an Installation record sets the current installation id as a side
                // effect, even if the server refresh below fails.
                BaasInstallation.setCurrentInstallationId(dataJSON.getString("installationId"));
            }

            // Only the objectId is taken from disk; the other fields are reloaded by the
            // synchronous serverGet, so this call blocks on the network.
            tempBaasObject.setObjectId(dataJSON.getString("objectId"));
            tempBaasObject.serverGet();

            return tempBaasObject;
        } catch (JSONException e) {

        } catch (BaasException e) {

        }

        return null;
    }

    static synchronized void saveDiskObject(Context context, String filename, JSONObject object) {
        File file = new File(Baas.getBaasDir(), filename);
        saveDiskObject(file, object);
    }

    /**
     * Write failures surface as BaasRuntimeException, an unchecked exception, unlike reads, which
     * return null.
     */
    static synchronized void saveDiskObject(File file, JSONObject object) {
        try {
            // Opening with FileOutputStream truncates the existing file, so each save fully
            // replaces the stored object rather than appending to it.
            FileOutputStream out = new FileOutputStream(file);

            try {
                out.write(object.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }

        } catch (UnsupportedEncodingException e) {
            throw new BaasRuntimeException("파일 생성 실패하였습니다. : UnsupportedEncodingException : " + e.getMessage());
        } catch (IOException e) {
            throw new BaasRuntimeException("파일 생성 실패하였습니다. IOException" + e.getMessage());
        }
    }

    static synchronized void deleteDiskObject(Context context, String baasObject) {
        File file = new File(Baas.getBaasDir(), baasObject);
        // Deleting a missing file is not an error. File.delete returns false, and the result is
        // ignored.
        if ( file != null )
            file.delete();
    }


    /**
     * Writes the local state only; the server is not contacted.
     */
    void saveToDisk(Context context, String baasObject) {
        JSONObject object = toJSONObjectForBaasObject();
        saveDiskObject(context, baasObject, object);
    }
}
