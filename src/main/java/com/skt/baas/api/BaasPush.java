package com.skt.baas.api;

import com.skt.baas.callback.BaasDeleteReservedPushCallback;
import com.skt.baas.callback.BaasReservedPushCallback;
import com.skt.baas.callback.BaasSendCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸쉬를 전송하기 위한 클래스이며 발송 대상을 {@link BaasInstallation} 의 조회결과나 channel로 지정가능.
 *
 */
public class BaasPush {
	/**
	 * Holds the "alert", "title" and "badge" keys written by setMessage, setTitle and setBadge.
	 */
	private JSONObject data;
	/**
	 * query and channelSet are exclusive targets: setting one clears the other.
	 */
	private BaasQuery<BaasInstallation> query = null;
	private Set<String> channelSet = null;
	private Date pushtime;
	private String pushSendId;
	private Date startDate;
	private Date endDate;
	private JSONObject customData;
	
	/**
	 * 푸쉬를 전송하기 위한 정적 메서드.
	 * @param message 전송할 메시지
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 */
	public static void sendMessageInBackground(String message, BaasQuery<BaasInstallation> query) {
		sendMessageInBackground(message, query, null);
	}
	
	/**
	 * 푸쉬를 전송하기 위한 정적 메서드.
	 * @param title 전송할 푸쉬의 제목
	 * @param message 전송할 메시지
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 */
	public static void sendMessageInBackground(String title, String message, BaasQuery<BaasInstallation> query) {
		sendMessageInBackground(title, message, query, null);
	}
	
	/**
	 * 푸쉬를 전송하기 위한 정적 메서드.
	 * @param message 전송할 메시지
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 * @param cb 푸쉬의전송여부를 서버로 부터 응답받으면 호출 되는 콜백
	 */
	public static void sendMessageInBackground(String message,
			BaasQuery<BaasInstallation> query, BaasSendCallback cb) {
		sendMessageInBackground(null, message, query, cb);
	}
	
	/**
	 * 푸쉬를 전송하기 위한 정적 메서드.
	 * @param title 전송할 푸쉬의 제목
	 * @param message 전송할 메시지
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 * @param cb 푸쉬의전송여부를 서버로 부터 응답받으면 호출 되는 콜백
	 */
	public static void sendMessageInBackground(String title, String message,
			BaasQuery<BaasInstallation> query, BaasSendCallback cb) {
		// setQuery throws IllegalArgumentException for a null query or one not on "Installation",
		// before anything is sent. A null title or message is left out rather than written.
		BaasPush push = new BaasPush();
		push.setQuery(query);
		if(title != null){
			push.setTitle(title);
		}
		if(message != null){
			push.setMessage(message);
		}
		push.sendInBackground(cb);
	}
	
	/**
	 * @deprecated
	 * 푸쉬를 전송하기 정적메서드.
	 * @param data 전송할 푸쉬의 내용
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 */
	@Deprecated
	public static void sendDataInBackground(JSONObject data,
			BaasQuery<BaasInstallation> query) {
		sendDataInBackground(data, query, null);
	}
	
	/**
	 * @deprecated
	 * 푸쉬를 전송하기 위한 정적 메서드.
	 * @param data 전송할 푸쉬의 내용
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 * @param cb 푸쉬의전송여부를 서버로 부터 응답받으면 호출 되는 콜백
	 */
	@Deprecated
	public static void sendDataInBackground(JSONObject data,
			BaasQuery<BaasInstallation> query, BaasSendCallback cb) {
		// setData replaces the whole payload, so this path carries no separate title or custom
		// data.
		BaasPush push = new BaasPush();
		push.setQuery(query);
		push.setData(data);
		push.sendInBackground(cb);
	}
	
	/**
	 * 시스템에서 사용자에게 푸시 메시지를 전송할 때, 단순한 텍스트메시지 외에,
	 * message 와 함께 따라가는 부가정보를 전달하려면 사용합니다.
	 * @param message 수신자에게 전달할 메시지 내용
	 * @param customData 푸시메시지와 함께 전달할 부가 정보
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 */
	public static void sendDataInBackground(String message, JSONObject customData, BaasQuery<BaasInstallation> query) {
		sendDataInBackground(null, message, customData, query, null);
	}
	
	/**
	 * 시스템에서 사용자에게 푸시 메시지를 전송할 때, 단순한 텍스트메시지 외에,
	 * message 와 함께 따라가는 부가정보를 전달하려면 사용합니다.
	 * @param message 수신자에게 전달할 메시지 내용
	 * @param customData 푸시메시지와 함께 전달할 부가 정보
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 * @param cb 푸쉬의전송여부를 서버로 부터 응답받으면 호출 되는 콜백
	 */
	public static void sendDataInBackground(String message, JSONObject customData, BaasQuery<BaasInstallation> query, BaasSendCallback cb) {
		sendDataInBackground(null, message, customData, query, cb);
	}
	
	/**
	 * 시스템에서 사용자에게 푸시 메시지 및 헤더 메시지를  전송할 때 사용합니다.
	 * @param title 수신자에게 전달할 푸시메시지의 헤더 메시지 내용
	 * @param message 수신자에게 전달할 메시지 내용
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 */
	public static void sendDataInBackground(String title, String message, BaasQuery<BaasInstallation> query) {
		sendDataInBackground(title, message, null, query, null);
	}
	
	/**
	 * 시스템에서 사용자에게 푸시 메시지 및 헤더 메시지를 비동기로 전송할 때 사용합니다.
	 * @param title 수신자에게 전달할 푸시메시지의 헤더 메시지 내용
	 * @param message 수신자에게 전달할 메시지 내용
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 * @param cb 푸쉬의전송여부를 서버로 부터 응답받으면 호출 되는 콜백
	 */
	public static void sendDataInBackground(String title, String message, BaasQuery<BaasInstallation> query, BaasSendCallback cb) {
		sendDataInBackground(title, message, null, query, cb);
	}
	
	/**
	 * 시스템에서 사용자에게 푸시 메시지 및 헤더 메시지와 함께 부가정보를 전달할 때 사용합니다.
	 * @param title 수신자에게 전달할 푸시메시지의 헤더 메시지 내용
	 * @param message 수신자에게 전달할 메시지 내용
	 * @param customData 푸시메시지와 함께 전달할 부가 정보
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 */
	public static void sendDataInBackground(String title, String message, JSONObject customData, BaasQuery<BaasInstallation> query) {
		sendDataInBackground(title, message, customData, query, null);
	}
	
	/**
	 * 시스템에서 사용자에게 푸시 메시지 및 헤더 메시지와 함께 부가정보를 전달할 때 사용합니다.
	 * @param title 수신자에게 전달할 푸시메시지의 헤더 메시지 내용
	 * @param message 수신자에게 전달할 메시지 내용
	 * @param customData 푸시메시지와 함께 전달할 부가 정보
	 * @param query 발송 대상 {@link BaasInstallation} 의 조회결과를 지정
	 * @param cb 푸쉬의전송여부를 서버로 부터 응답받으면 호출 되는 콜백
	 */
	public static void sendDataInBackground(String title, String message, JSONObject customData, BaasQuery<BaasInstallation> query, BaasSendCallback cb) {
		// Only non-null title, message and customData are set, so a null argument leaves that key
		// absent.
		BaasPush push = new BaasPush();
		push.setQuery(query);
		if(title != null){
			push.setTitle(title);
		}
		if(message != null){
			push.setMessage(message);
		}
		if(customData != null){
			push.setCustomData(customData);
		}
		push.sendInBackground(cb);
	}
	
	/**
	 * 기간 내 예약된 푸시 리스트를 조회 하기 위한 정적 메서드.
	 * @param startDate 예약된 푸시를 조회할 범위의 시작 날짜.
	 * @param endDate 예약된 푸시를 조회할 범위의 끝 날짜.
	 * @return 기간 내 예약된 푸시의 리스트
	 */
	public static List<BaasPush> getReservedPushList(Date startDate, Date endDate) throws BaasException {
		
		// Blocks until the server replies. A server error recorded by the operation is rethrown;
		// otherwise the operation's list is returned.
		BaasPush baasPush = new BaasPush();
		baasPush.setStartDate(startDate);
		baasPush.setEndDate(endDate);
		BaasServerPushReserveOperation pushReservOp = new BaasServerPushReserveOperation();
		pushReservOp.setOperation(baasPush, true);
		pushReservOp.apply();
		if(pushReservOp.baasException != null) {
			throw pushReservOp.baasException;
		}
		
		return pushReservOp.baasPushList;
	}
	
	/**
	 * 기간 내 예약된 푸시 리스트를 비동기로 조회 하기 위한 정적 메서드.
	 * @param startDate 예약된 푸시를 조회할 범위의 시작 날짜.
	 * @param endDate 예약된 푸시를 조회할 범위의 끝 날짜.
	 */
	public static void getReservedPushListInBackground(Date startDate, Date endDate, BaasReservedPushCallback cb) {
		
		BaasPush baasPush = new BaasPush();
		baasPush.setStartDate(startDate);
		baasPush.setEndDate(endDate);
		baasPush.getReservedPushInBackground(cb);
	}
	
	void getReservedPushInBackground(BaasReservedPushCallback cb) {
		
		BaasServerPushReserveOperation pushReservOp = new BaasServerPushReserveOperation();
		pushReservOp.setOperation(this, cb);
		pushReservOp.apply();
	}
	
	/**
	 * 예약된 푸시를 삭제하기 위한 정적 메서드.
	 * @param pushSendId 예약된 푸시를 삭제하기 위한 고유번호(Push sending ID).
	 */
	public static void deleteReservedPushByStatic(String pushSendId) throws BaasException {
		// A null id is rejected before any request is built.
		if(pushSendId == null) {
			throw new BaasRuntimeException("pushSendId는 필수 입니다.");
		}
		
		BaasPush bp = new BaasPush();
		bp.setPushSendId(pushSendId);
		BaasServerDeleteReservedPushOperation pushDelOp = new BaasServerDeleteReservedPushOperation();
		pushDelOp.setOperation(bp, true);
		pushDelOp.apply();
		
		if(pushDelOp.baasException != null) {
			throw pushDelOp.baasException;
		}
	}
	
	/**
	 * 예약된 푸시를 비동기로 삭제하기 위한 정적 메서드.
	 * @param pushSendId 예약된 푸시를 삭제하기 위한 고유번호(Push sending ID).
	 */
	public static void deleteReservedPushInBackgroundByStatic(String pushSendId, BaasDeleteReservedPushCallback cb) {
		if(pushSendId == null) {
			throw new BaasRuntimeException("pushSendId는 필수 입니다.");
		}
		
		BaasPush bp = new BaasPush();
		bp.setPushSendId(pushSendId);		
		BaasServerDeleteReservedPushOperation pushDelOp = new BaasServerDeleteReservedPushOperation();
		pushDelOp.setOperation(bp, cb);
		pushDelOp.apply();
	}
	
	/**
	 * 예약된 푸시를 삭제하기 위한 메서드.
	 */
	public void deleteReservedPush() throws BaasException {
		if(pushSendId == null) {
			throw new BaasRuntimeException("pushSendId는 필수 입니다.");
		}
		
		BaasServerDeleteReservedPushOperation pushDelOp = new BaasServerDeleteReservedPushOperation();
		pushDelOp.setOperation(this, true);
		pushDelOp.apply();
		if(pushDelOp.baasException != null) {
			throw pushDelOp.baasException;
		}
	}
	
	/**
	 * 예약된 푸시를 비동기로 삭제하기 위한 메서드.
	 */
	public void deleteReservedPushInBackground(String pushSendId, BaasDeleteReservedPushCallback cb) {
		// Overwrites this instance's pushSendId before delegating, so the new id stays on the
		// object.
		this.pushSendId = pushSendId;
		deleteReservedPushInBackground(cb);
	}
	
	/**
	 * 예약된 푸시를 비동기로 삭제하기 위한 메서드.
	 */
	public void deleteReservedPushInBackground(BaasDeleteReservedPushCallback cb) {
		
		if(pushSendId == null) {
			throw new BaasRuntimeException("pushSendId는 필수 입니다.");
		}
		BaasServerDeleteReservedPushOperation pushDelOp = new BaasServerDeleteReservedPushOperation();
		pushDelOp.setOperation(this, cb);
		pushDelOp.apply();
	}
	
	void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	Date getStartDate() {
		return startDate;
	}
	
	void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	Date getEndDate() {
		return endDate;
	}
	
	void setPushSendId(String pushSendId) {
		this.pushSendId = pushSendId;
	}
	
	public String getPushSendId() {
		return pushSendId;
	}
	
	/**
	 * 전송할 대상 채널을 설정한다. 
	 * 채널은 {@link BaasInstallation} 의 channels 속성에 지정한 값과 매칭된다.
	 * @param channel 전송할 대상 채널
	 */
	public void setChannel(String channel) {
		if (channel == null) {
			throw new IllegalArgumentException("channel은 Null 일 수 없습니다.");
		}
		// Replaces any earlier channels instead of adding to them, and drops a previously set
		// query.
		channelSet = new HashSet<String>();
		channelSet.add(channel);
		query = null;
	}
	
	/**
	 * 전송할 대상 채널을 설정한다. 
	 * 채널은 {@link BaasInstallation} 의 channels 속성에 지정한 값과 매칭된다.
	 * @param channels 전송할 대상 채널의 리스트
	 */
	public void setChannels(Collection<String> channels) {
		if (channels == null) {
			throw new IllegalArgumentException("channels는 Null 일 수 없습니다.");
		}
		// Every element is checked before channelSet is touched. A null anywhere throws and leaves
		// the earlier target unchanged.
		Iterator<String> itr = channels.iterator();
		while(itr.hasNext()) {
			String channel = itr.next();
			if (channel == null) {
				throw new IllegalArgumentException("channel은 Null 일 수 없습니다.");
			}
		}
		// Copying into a HashSet drops duplicate channel names.
		channelSet = new HashSet<String>();
		channelSet.addAll(channels);
		query = null;
	}
	
	/**
	 * 발송할 대상을 지정한다. 
	 * 대상은 {@link BaasInstallation} 의 조회결과를 의미한다.
	 * @param query 발송할 대상에 대한 {@link BaasInstallation} 의 조회결과
	 */
	public void setQuery(BaasQuery<BaasInstallation> query) {
		if (query == null) {
			throw new IllegalArgumentException("query는 Null 일 수 없습니다.");
		}
		// The query's data name must be exactly "Installation".
		if(!query.getDataName().equals("Installation")){			
			throw new IllegalArgumentException("query의 테이블명이 Installation 이 아닙니다.");
		}
		channelSet = null;
		this.query = query;
	}
	
	/**
	 * 발송할 시스템 사용자에게 push를 전송할 시간을 지정한다.
	 * @param pushtime 지정한 시간에 전송
	 */
	public void setPushTime(Date pushtime) {
		this.pushtime = pushtime;
	}
	
	/**
	 * 시스템 사용자가 푸시를 전송하도록 지정한 시간을 반환합니다.
	 * @return Push Time
	 */
	public Date getPushTime() {
		return pushtime;
	}
	
	/**
	 * @deprecated
	 * 푸쉬객체 Push 내용을 설정한다.
	 * @param data 전송할 데이터 객체 
	 * 예) sendData.put("alert","조건이 있는 알림");
     * 	  sendData.put("url","http://www.android.com");
	 */
	@Deprecated
	public void setData(JSONObject data) {
		this.data = data;
	}
	
	public void setCustomData(JSONObject customData) {
		this.customData = customData;
	}
	
	public JSONObject getCustomData() {
		return customData;
	}
	
	/**
	 * 시스템 사용자에게 전송할 Message 내용을 설정한다.
	 * @param message 전송할 메시지 명, 필수
	 */
	public void setMessage(String message) {
		// Message, title and badge share one data object. The first setter creates it and later
		// ones add keys to it. A later setData call replaces all of them.
		if(data!=null){
			BaasJSONUtil.putOnJSONObject(data, "alert", message);
		}else{
			JSONObject data = new JSONObject();
			BaasJSONUtil.putOnJSONObject(data, "alert", message);
			this.data = data;
		}
	}
	
	/**
	 * 설정한 시스템 사용자에게 전송할 Message 내용을 반환한다.
	 * @return Message
	 */
	public String getMessage() {
		// Returns null when no data or no "alert" key has been set.
		if (this.data == null)
			return null;
		try {
			return this.data.getString("alert");
		} catch (JSONException e) {
			return null;
		} 
	}
	
	/**
	 * 시스템 사용자에게 전송할 Message의 Title 내용을 설정한다.
	 * @param title 전송할 메시지의 타이틀 명, IOS는 Null
	 */
	public void setTitle(String title) {
		if(data!=null){
			BaasJSONUtil.putOnJSONObject(data, "title", title);
		}else{
			JSONObject data = new JSONObject();
			BaasJSONUtil.putOnJSONObject(data, "title", title);
			this.data = data;
		}
	}
	
	/**
	 * 설정한 시스템 사용자에게 전송할 Message의 Title 내용을 반환한다.
	 * @return Title
	 */
	public String getTitle() {
		// Returns null when no data or no "title" key has been set.
		if (this.data == null)
			return null;
		try {
			return this.data.getString("title");
		} catch (JSONException e) {
			return null;
		} 
	}
	
	/**
	 * 시스템 사용자에게 전송할 Message의 Badge 내용을 설정한다.
	 * @param badge badge명, Android는  Null
	 */
	public void setBadge(String badge) {
		if(data!=null){
			BaasJSONUtil.putOnJSONObject(data, "badge", badge);
		}else{
			JSONObject data = new JSONObject();
			BaasJSONUtil.putOnJSONObject(data, "badge", badge);
			this.data = data;
		}
	}
	
	/**
	 * 설정한 시스템 사용자에게 전송할 Message의 Badge 내용을 반환한다.
	 * @return Badge
	 */
	public String getBadge() {
		// Returns null when no data or no "badge" key has been set.
		if (this.data == null)
			return null;
		try {
			return this.data.getString("badge");
		} catch (JSONException e) {
			return null;
		} 
	}
	
	/**
	 * 푸쉬를 전송하는 메서드. 서버에서 응답을 받을때 까지 블럭킹.
	 * @throws com.skt.baas.exception.BaasException BaasException
	 */
	public void send() throws BaasException {
		// Blocks until the reply arrives.
		BaasServerPushOperation pushOp = new BaasServerPushOperation();
		pushOp.setOperation(this, true);
		pushOp.apply();
		if(pushOp.baasException != null) {
			throw pushOp.baasException;
		}
	}
	
	/**
	 * 푸쉬를 전송하는 메서드. 비동기 방식으로 수행되며 서버로 부터 응답받으면 콜백 호출
	 * @param cb 푸쉬의전송여부를 반환받으면 호출되는 콜백
	 */
	public void sendInBackground(BaasSendCallback cb) {
		BaasServerPushOperation pushOp = new BaasServerPushOperation();
		pushOp.setOperation(this, cb);
		pushOp.apply();
	}
	
	/**
	 * 푸쉬를 전송하는 메서드. 비동기 방식으로 수행된다.
	 */
	public void sendInBackground() {
		// Sends with no callback, so the result is not reported back.
		sendInBackground(null);
	}
	
	BaasQuery<BaasInstallation> getQuery() {
		return query;
	}
	
	JSONObject getData() {
		return data;
	}
	
	Set<String> getChannels() {
		return channelSet;
	}
	
	/**
	 * Returns the same field as getPushTime.
	 */
	Date getPushTimeInternal() {
		return pushtime;
	}
}
