/*
 * Runs an upload or download of a BaasFile through the BaasOperation flow. A setFile overload is
 * called first, either to mark the run as synchronous or to attach a callback. The file's op type
 * then picks the branch in the background step. An upload posts to "Files" and copies the server's
 * reply onto the file. A download fills the file's bytes inside BaasFileRequest. After the task
 * ends, the kind of callback decides what is reported.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasGetDataCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import org.json.JSONObject;

class BaasFileOperation extends BaasOperation {

	protected BaasFile baasFile;

	public void setFile(BaasFile baasFile, boolean isSync) {
		this.isSync = isSync;
		this.baasFile = baasFile;
	}

	public void setFile(BaasFile baasFile) {
		this.baasFile = baasFile;
	}

	public void setFile(BaasFile baasFile, BaasGetDataCallback callback) {
		this.baasFile = baasFile;
		this.callback = callback;
	}

	public void setFile(BaasFile baasFile, BaasSaveCallback callback) {
		this.baasFile = baasFile;
		this.callback = callback;

	}

	@Override
	protected void validateCustom() throws BaasRuntimeException {
	}

	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		// optString yields an empty string for a missing key, so after an upload these fields are
		// empty rather than null when the reply lacks them.
		baasFile.result = resultJson;
		baasFile.url = resultJson.optString("url");
		baasFile.name = resultJson.optString("name");
		baasFile.createdAt = resultJson.optString("createdAt");
	}

	protected void handleResult(String res) {
		BaasLogger.log(res);
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {

			@Override
			public void workOnBackground() {
				// The op type is read from the BaasFile, which its caller sets, so any type other
				// than these two leaves the task doing nothing.
				if (baasFile.getOpType() == Baas.OpType.UPLOADFILE) {
					String res = new BaasFileRequest(baasFile.getOpType(), "Files", baasFile).makeRequest();
					handleResultCommon(res);
				}

				else if (baasFile.getOpType() == Baas.OpType.DOWNLOADFILE) {
					String res = new BaasFileRequest(baasFile.getOpType(), baasFile).makeRequest();
					// The download request returns only the string "true", because the bytes are
					// already stored on baasFile. That string is therefore only logged.
					handleResult(res);
				}

			}

			@Override
			public void afterDone() {
				if (callback != null) {
					// The callback type comes from the setFile overload used. A download callback
					// gets the file's current byte array, and a save callback gets only the
					// exception.
					if (callback instanceof BaasGetDataCallback) {
						((BaasGetDataCallback) callback).onSuccess(baasFile.getByteData(), baasException);
					} else if (callback instanceof BaasSaveCallback) {
						((BaasSaveCallback) callback).onSuccess(baasException);
					}
				}
			}

		};
	}
}
