package com.skt.baas.api;

import com.skt.baas.callback.BaasGetDataCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import org.json.JSONObject;

/**
 * 이 클래스는 BaasFile 을 저장하고 불러오기 위한 API 클래스 입니다. 
 * 불러올 시 바이트 스트림 형태로 받게 되니 String 형태로 사용하시려면 
 * new String(...) 형태로 캐스팅 하셔서 사용하면 됩니다.
 * 그 예로 String 값을  getBytes() 형태로 BaasFile 생성자에 넣어 
 * 서버에 저장 후 getData() 로 다시 받으면 바이트 스트림 형태로 받게 되니 
 * new String 형태로 사용.
 */

public class BaasFile {

	String name = null;
	String url = null;
	String createdAt = null;
	JSONObject result = null;

	private Baas.OpType opType = null;

	/**
	 * 10 MB limit: 1024 * 1024 * 10 = 10485760 bytes.
	 */
	static int maxBaasFileSize = 1024 * 1024 * 10;

	byte[] byteData = null;
	/**
	 * Shared across all instances and not synchronized, so names like "NoNameFile1", "NoNameFile2"
	 * count up for the whole process.
	 */
	static int fileNameNumber = 0;

	/**
	 * 이 생성자는 file의 바이트 배열을 받는 생성자로서 file의 이름은 "NoNameFile"+n 형식으로 자동으로 생성됩니다.
	 * @param data file 의 바이트 배열
	 */
	public BaasFile(byte[] data) {
		byteData = data;
		// Pre-increment makes the first generated name "NoNameFile1", not "NoNameFile0".
		name = "NoNameFile" + ++fileNameNumber;
	}

	/**
	 * 이 생성자는 파일의 바이트 배열과 이름을 받는 생성자로서 파일의 이름은 개발자가 임의로 변경이 가능한 생성자 입니다. 
	 * @param fileName 파일의 이름
	 * @param data 파일의 바이트 배열 데이터
	 */
	public BaasFile(String fileName, byte[] data) {
		byteData = data;
		name = fileName;
	}

	/**
	 * Used for files that already exist on the server; byteData stays null until a download fills
	 * it.
	 */
	BaasFile(String url, String name, String createdAt) {
		this.url = url;
		this.name = name;
		this.createdAt = createdAt;
	}

	/**
	 * 서버에 동기로 file 을 저장합니다.
	 * @throws BaasException 파일 저장 시 발생되는 예외 처리
	 */
	public void serverSave() throws BaasException {
		// opType is set on the file before the operation is built, because BaasFileOperation and
		// BaasFileRequest read it from here.
		this.opType = Baas.OpType.UPLOADFILE;

		// An oversize file is not sent and ends in a BaasException. A null byteData throws
		// NullPointerException here.
		if (validateFile(byteData)) {
			BaasFileOperation bfo = new BaasFileOperation();
			bfo.setFile(this, true);
			bfo.apply();
		} else {
			throw new BaasException("BaasFile must be less than 10MB");
		}

	}

	/**
	 * 서버에 비동기로 file 을 저장합니다.
	 */
	public void serverSaveInBackground() {
		this.opType = Baas.OpType.UPLOADFILE;

		if (validateFile(byteData)) {
			BaasFileOperation bfo = new BaasFileOperation();
			bfo.setFile(this);
			bfo.apply();
		}
	}

	/**
	 * 서버에 비동기로 file 을 저장합니다. callback 으로 서버에 저장 시 Exception 을 받아올 수 있습니다.
	 * @param callback 파일 저장 시 수행될 콜백을 결과 처리하는 객체
	 */
	public void serverSaveInBackground(BaasSaveCallback callback) {
		this.opType = Baas.OpType.UPLOADFILE;

		if (validateFile(byteData)) {
			BaasFileOperation bfo = new BaasFileOperation();
			bfo.setFile(this, callback);
			bfo.apply();
		} else if (callback != null) {
			callback.onSuccess(new BaasException("BaasFile must be less than 10MB"));
		}
	}

	/**
	 * 동기로 BaasFile 출력 byte[]을 갖어오게 됩니다.
	 * @throws BaasException 파일 데이터 읽기 시 발생되는 예외 처리
	 */
	public void getData() throws BaasException {
		// Downloading needs the url that a successful save writes into this object.
		if (url != null) {
			this.opType = Baas.OpType.DOWNLOADFILE;
			BaasFileOperation bfo = new BaasFileOperation();
			bfo.setFile(this, true);
			bfo.apply();
		} else {
			throw new BaasRuntimeException("url이 존재하지 않습니다. 먼저 파일을 save하신 후 다시 시도해주십시오.");
		}
	}

	/**
	 * 비동기로 BaasFile 출력 byte[]을 갖어오게 됩니다.
	 */
	public void getDataInBackground() {
		if (url != null) {
			this.opType = Baas.OpType.DOWNLOADFILE;
			BaasFileOperation bfo = new BaasFileOperation();
			bfo.setFile(this);
			bfo.apply();
		} else {
			throw new BaasRuntimeException("url이 존재하지 않습니다. 먼저 파일을 save하신 후 다시 시도해주십시오.");
		}
	}

	/**
	 * 비동기로 BaasFile 출력 byte[]을 갖어오게 됩니다. callback 으로 파일 데이터 받기 시 Exception 및 Data를 받아올 수 있습니다.
	 * @param callback 파일 읽기 시 수행될 콜백을 결과 처리하는 객체
	 */
	public void getDataInBackground(BaasGetDataCallback callback) {
		if (url != null) {
			this.opType = Baas.OpType.DOWNLOADFILE;
			BaasFileOperation bfo = new BaasFileOperation();
			bfo.setFile(this, callback);
			bfo.apply();
		} else {
			throw new BaasRuntimeException("url이 존재하지 않습니다. 먼저 파일을 save하신 후 다시 시도해주십시오.");
		}
	}

	private boolean validateFile(byte[] data) {
		// Exactly maxBaasFileSize bytes is still accepted; only larger data is rejected.
		if (data.length > maxBaasFileSize) {
			BaasLogger.log("BaasFile must be less than 10MB");
			return false;
		}

		return true;
	}

	/**
	 * BaasFile 이름을 반환 합니다.
	 * @return 파일 이름
	 */
	public String getName() {
		return name;
	}

	/**
	 * BaasFile 생성 시간을 반환합니다.
	 * @return 파일 생성 시간
	 */
	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * BaasFile url 을 반환합니다.
	 * @return 파일의 URL
	 */
	public String getUrl() {
		return url;
	}

	Baas.OpType getOpType() {
		return this.opType;
	}

	/**
	 * result 값을 JSONObject 형태로 받습니다. 
	 * <br>서버에 저장된 파일의 URL, 파일명, 생성일자를 담은 응답입니다.
	 * @return 파일 데이터 해당 json 값 반환
	 */
	public JSONObject getFileToJSONObject() {
		return this.result;
	}

	byte[] getByteData() {
		return byteData;
	}
}
