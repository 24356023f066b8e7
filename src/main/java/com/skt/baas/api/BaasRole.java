package com.skt.baas.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaasRole extends BaasObject {
	/**
	 * The name must start with a letter and continue with letters, digits or underscores, for
	 * example "admin_1" but not "1admin".
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w*");
	
	/**
	 * BaasRole 생성자입니다.
	 */
	public BaasRole(){
		// All roles are stored under the "Role" data name.
		super("Role");
	}
	public BaasRole(String roleName){
		super("Role");
		setName(roleName);
	}
	
	public BaasRole(String roleName, BaasACL acl){
		super("Role");
		setName(roleName);
		setACL(acl);
	}

	/**
	 * Role 클래스에 대해 Query를 생성합니다.
	 * @return Role 클래스의 BaasQuery
	 */
	public static BaasQuery<BaasRole> makeQuery(){
		return new BaasQuery<BaasRole>("Role", Baas.ObjectType.ROLE);
	}
	
	/**
	 * 해당 Role의 이름을 가져옵니다.
	 * @return role 이름
	 */
	public String getName(){
		return getString("name");
	}
	/**
	 * 해당 Role의 이름을 설정합니다.
	 * @param roleName
	 */
	public void setName(String roleName){
		set("name", roleName);
	}

	/**
	 * 값을 설정합니다. "name" 키의 값은 알파벳으로 시작하는 String이어야 하며
	 * 알파벳 대소문자, 숫자, "_"만 가능합니다.
	 */
	@Override
	public void set(String key, Object value) {
		
		// Only "name" is checked; other keys go straight through to BaasObject.
		if("name".equals(key)){
			if(!(value instanceof String)){
				throw new IllegalArgumentException("roleName은 String 형만 가능합니다.");
			}
			Matcher matcher = NAME_PATTERN.matcher((String)value);
			if (!matcher.matches()) {
				throw new IllegalArgumentException(
						"roleName은 알파벳 대소문자, 숫자, \"_\"만 가능합니다.");
			}
		}
		super.set(key, value);
	}
	
	/**
	 * 해당 자식 Role들에 대해 BaasQuery를 생성하여 리턴합니다.
	 * @return Child Role에 대한 BaasQuery
	 */
	public BaasQuery<BaasRole> getRoles(){
		// Child roles and member users are relations on this role, queried as Role and user
		// queries.
		return super.getRelation("roles", makeQuery());
	}
	
	/**
	 * 해당 Role을 가진 유저들에 대해 BaasQuery를 생성하여 리턴합니다.
	 * @return BaasUser에 대한 BaasQuery
	 */
	public BaasQuery<BaasUser> getUsers(){
		return super.getRelation("users", BaasUser.makeQuery());
	}
	

}
