package com.skt.baas.api;

import com.skt.baas.exception.BaasRuntimeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACL (Access-Control List) 정보를 담고 있어 오브젝트별로 접근을 제어 할 수 있습니다.<br>
 * BaasUser 의 readAccess, writeAccess를 설정 할 수 있습니다.<br>
 * - "*"가 public 접근 임을 명시 합니다. 만약에 이 키가 지정된다면, 이 ACL은 로그인이 되었든 되지 않았든 공개 접근을 제공합니다.<br>
 */
public class BaasACL {

	/**
	 * Maps an id ("*", an objectId or "role:"+name) to an object holding "read" and/or "write" set
	 * to true.
	 */
	private JSONObject permissions;

	private static final String PUBLIC_KEY = "*";

	/**
	 * BaasACL의 생성자
	 */
	public BaasACL() {
		permissions = new JSONObject();
	}

	/**
	 * BaasACL을 JSONObject로 반환합니다.
	 * @return BaasACL을  JSONObject로 return
	 */
	public JSONObject getACLToJSONObjet() {
		return permissions;
	}

	/**
	 * Replaces the whole map with the given object without copying it, so later edits go to that
	 * object.
	 */
	void setACL(JSONObject acl) {
		permissions = acl;
	}

	/**
	 * A missing id or access key reads as false, so a denied right and an unset right look the
	 * same.
	 */
	private boolean getAccess(String accessType, String id) {
		try {
			JSONObject temp = permissions.optJSONObject(id);
			if (null == temp)
				return false;

			if (!temp.has(accessType))
				return false;
			return temp.getBoolean(accessType);
		} catch (JSONException e) {
			throw new BaasRuntimeException("convert acl to JSONObject fail : " + e.getMessage());
		}
	}

	/**
	 * Only true is ever stored; false removes the key, and removes the id entry once it is empty,
	 * so revoking never leaves empty objects behind.
	 */
	private void setAccess(String accessType, String id, boolean isAllowed) {
		try {
			JSONObject temp = permissions.optJSONObject(id);
			if (null == temp) {
				// Revoking on an unknown id is a no-op rather than creating an empty entry.
				if (!isAllowed)
					return;
				temp = new JSONObject();
				permissions.put(id, temp);
			}
			if (isAllowed) {
				temp.put(accessType, true);
				permissions.put(id, temp);
			} else {
				temp.remove(accessType);
				if (temp.length() == 0)
					permissions.remove(id);
			}
		} catch (JSONException e) {
			throw new BaasRuntimeException("convert acl to JSONObject fail : " + e.getMessage());
		}
	}

	/**
	 * public 접근의 read 권한을 셋팅합니다.
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setPublicReadAccess(boolean isAllowed) {
		setReadAccess(PUBLIC_KEY, isAllowed);
	}

	/**
	 * public 접근의 read 권한을 가져옵니다.
	 * @return public 접근의 read 권한
	 */
	public boolean getPublicReadAccess() {
		return getReadAccess(PUBLIC_KEY);
	}

	/**
	 * public 접근의 write 권한을 셋팅합니다.
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setPublicWriteAccess(boolean isAllowed) {
		setWriteAccess(PUBLIC_KEY, isAllowed);
	}

	/**
	 * public 접근의 write 권한을 가져옵니다.
	 * @return public 접근의 write 권한
	 */
	public boolean getPublicWriteAccess() {
		// Goes through the String overload of getWrtieAccess, which has no null check, unlike
		// getReadAccess.
		return getWrtieAccess(PUBLIC_KEY);
	}

	/**
	 * 지정된 유저의 read 권한을 셋팅합니다.
	 * @param bu 유저객체
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setReadAccess(BaasUser bu, boolean isAllowed) {
		validateUser("setReadAccess", bu);
		setReadAccess(bu.getObjectId(), isAllowed);
	}

	/**
	 * 지정된 read 권한을 셋팅합니다.
	 * @param objectId 오브젝트 아이디
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setReadAccess(String objectId, boolean isAllowed) {
		setAccess("read", objectId, isAllowed);
	}

	/**
	 * 지정된 유저의 read 권한을 가져옵니다.
	 * @param bu 유저 객체
	 * @return 지정된 유저의 read 권한
	 */
	public boolean getReadAccess(BaasUser bu) {
		validateUser("getReadAccess", bu);
		return getReadAccess(bu.getObjectId());
	}
	
	/**
	 * 지정된 오브젝트 아이디의 read 권한을 가져옵니다.
	 * @param objectId 오브젝트 아이디
	 * @return 지정된 오브젝트 아이디의 read 권한
	 */
	public boolean getReadAccess(String objectId) {
		// optJSONObject on a null key would fail inside org.json, so null is rejected here with a
		// clear message.
		if (objectId == null) {
			throw new IllegalArgumentException("getReadAccess : userId가 null 일 수 없습니다.");
		}
		return getAccess("read", objectId);
	}

	/**
	 * 지정된 유저 write 권한을 셋팅합니다.
	 * @param bu 유저 객체
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setWriteAccess(BaasUser bu, boolean isAllowed) {
		validateUser("setWriteAccess", bu);
		setWriteAccess(bu.getObjectId(), isAllowed);
	}

	/**
	 * 지정된 오브젝트 아이디 write 권한을 셋팅합니다.
	 * @param objectId 오브젝트 아이디
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setWriteAccess(String objectId, boolean isAllowed) {
		setAccess("write", objectId, isAllowed);
	}

	/**
	 * 지정된 유저 write 권한을 가져옵니다.
	 * @param bu 유저 객체
	 * @return 지정된 유저 write 권한
	 */
	public boolean getWrtieAccess(BaasUser bu) {
		validateUser("getWrtieAccess", bu);
		return getWrtieAccess(bu.getObjectId());
	}

	/**
	 * 지정된  오브젝트 아이디 write 권한을 가져옵니다.
	 * @param objectId 오브젝트 아이디
	 * @return 지정된  오브젝트 아이디 write 권한
	 */
	public boolean getWrtieAccess(String objectId) {
		return getAccess("write", objectId);
	}

	/**
	 * 지정된 역할(Role) 읽기 권한을 셋팅합니다.
	 * @param br 역할 
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setRoleReadAccess(BaasRole br, boolean isAllowed) {
		validateRole("setRoleReadAccess", br);
		setRoleReadAccess(br.getName(), isAllowed);
	}

	/**
	 * 지정된 역할(Role) 읽기 권한을 셋팅합니다.
	 * @param roleName 역할 명
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setRoleReadAccess(String roleName, boolean isAllowed) {
		// Role rights share the same map as user rights, keyed by the "role:" prefix, e.g.
		// "role:admin".
		setReadAccess("role:" + roleName, isAllowed);
	}

	/**
	 * 지정된 역할(Role) 읽기 권한을 가져옵니다.
	 * @param br 역할 객체
	 * @return 지정된 역할(Role) 읽기 권한
	 */
	public boolean getRoleReadAccess(BaasRole br) {
		validateRole("getRoleReadAccess", br);
		return getRoleReadAccess(br.getName());
	}

	/**
	 * 지정된 역할(Role) 읽기 권한을 가져옵니다.
	 * @param roleName 역할 명
	 * @return 지정된 역할(Role) 읽기 권한
	 */
	public boolean getRoleReadAccess(String roleName) {
		return getReadAccess("role:" + roleName);
	}

	/**
	 * 지정된 역할(Role) 쓰기 권한을 셋팅합니다.
	 * @param br 역할 객체
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setRoleWriteAccess(BaasRole br, boolean isAllowed) {
		validateRole("setRoleWriteAccess", br);
		setRoleWriteAccess(br.getName(), isAllowed);
	}

	/**
	 * 지정된 역할(Role) 쓰기 권한을 셋팅합니다.
	 * @param roleName 역할명
	 * @param isAllowed 허용하려면 true, 아니면 false
	 */
	public void setRoleWriteAccess(String roleName, boolean isAllowed) {
		setWriteAccess("role:" + roleName, isAllowed);
	}

	/**
	 * 지정된 역할(Role) 쓰기 권한을 가져옵니다.
	 * @param br 역할 객체
	 * @return 지정된 역할(Role) 쓰기 권한
	 */
	public boolean getRoleWriteAccess(BaasRole br) {
		validateRole("getRoleWriteAccess", br);
		return getRoleWriteAccess(br.getName());
	}
	
	/**
	 * 지정된 역할(Role) 쓰기 권한을 가져옵니다.
	 * @param roleName 역할 명
	 * @return 지정된 역할(Role) 쓰기 권한
	 */
	public boolean getRoleWriteAccess(String roleName) {
		return getWrtieAccess("role:" + roleName);
	}

	/**
	 * The role must be saved (have an objectId) and named, since its key is built from the name.
	 */
	private void validateRole(String functionName, BaasRole br) {
		if (br.getObjectId() == null) {
			throw new IllegalArgumentException(functionName + " : role을 먼저 생성하신 후 사용해주세요.");
		}

		if (br.getName() == null) {
			throw new IllegalArgumentException(functionName + " : roleName이 존재하지 않습니다..");
		}
	}

	/**
	 * Only users with an objectId can be keyed; a null bu throws NullPointerException here.
	 */
	private void validateUser(String functionName, BaasUser bu) {
		if (bu.getObjectId() == null) {
			throw new IllegalArgumentException(functionName + " : objectId가 존재하지 않습니다..");
		}
	}
}
