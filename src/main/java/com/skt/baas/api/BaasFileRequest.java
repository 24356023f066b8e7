/*
 * Sends a BaasFile over HTTP. An upload posts a multipart body, whose content is first written to
 * a temporary file under the app's files directory. A download streams the body at the file's url
 * into the BaasFile's byte array. The op type given to the constructor picks the path in
 * makeRequest. Each constructor fills the fields for one path only, so pairing a constructor with
 * the other op type leaves needed fields unset. Every failure surfaces as a BaasRuntimeException.
 */
package com.skt.baas.api;

import com.skt.baas.exception.BaasRuntimeException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

class BaasFileRequest extends BaasRequest {

	private String dataName;
	private String url;
	private String filename;
	private byte[] data;
	protected Baas.OpType opType;

	private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	BaasFile baasFile;

	public BaasFileRequest(Baas.OpType opType, String dataName, BaasFile baasFile) {
		this.opType = opType;
		this.dataName = dataName;

		// The data is uploaded again even when a url is present; the name is then taken from the
		// url's last path segment.
		this.data = baasFile.getByteData();
		if (baasFile.getUrl() != null) {
			// For example, a url ending in "/files/photo.png" splits so that the last element,
			// "photo.png", becomes the name.
			String[] temp = baasFile.getUrl().split("/");
			this.filename = temp[temp.length - 1]; // filename
		} else {
			this.filename = baasFile.getName();
		}

	}

	public BaasFileRequest(Baas.OpType opType, BaasFile baasFile) {
		// This needs a non-null url, which BaasFile checks before building a download request.
		String[] temp = baasFile.getUrl().split("/");

		this.opType = opType;
		this.url = baasFile.getUrl();
		this.filename = temp[temp.length - 1]; // fileStorage filename
		this.baasFile = baasFile;
	}

	@Override
	String makeRequest() {
		String res = null;

		BaasLogger.log("Operation Type : " + opType);

		// Any other op type skips both branches, so null is logged and returned.
		if (this.opType == Baas.OpType.UPLOADFILE) {
			res = uploadFile();
		} else if (this.opType == Baas.OpType.DOWNLOADFILE) {
			res = downloadFile();
		}

		BaasLogger.log("Http Response : " + res);

		return res;
	}

	String uploadFile() {
		String resp = null;
		// The same boundary is passed to the header and to the entity, so the Content-Type
		// boundary matches the one separating the body parts.
		String boundary = generateBoundary();
		HttpClient httpClient = getHttpClient();
		String url = BaasURLUtil.makeUrl(this.dataName);
		HttpPost httpPost = new HttpPost(url);
		makeHeader(httpPost, true, boundary);

		try {
			MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, Charset.forName("UTF-8"));

			File filesDir = Baas.applicationContext.getFilesDir();
			String tmpPath = filesDir.getAbsolutePath() + "/";
			File tmpFile = new File(tmpPath + this.filename);
			// Canonical paths resolve "..", so a name like "../x" lands outside filesDir and is
			// rejected before anything is written.
			if (!tmpFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
				throw new BaasRuntimeException("invalid file name : " + this.filename);
			}
			// If the file already exists, createNewFile just returns false, and the stream below
			// overwrites it.
			tmpFile.createNewFile();

			FileOutputStream fos = new FileOutputStream(tmpFile);
			fos.write(data);
			fos.close();

			ContentBody cb = new FileBody(tmpFile, "", "utf-8");

			mpe.addPart("uploadfile", cb);
			httpPost.setEntity(mpe);

			HttpResponse res = httpClient.execute(httpPost);
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			res.getEntity().writeTo(outstream);

			resp = outstream.toString();
			outstream.close();
			httpClient.getConnectionManager().shutdown();

			tmpFile.delete();
		} catch (Exception e) {
			// Checked I/O errors, the file-name check and HTTP failures all leave here as one
			// BaasRuntimeException carrying only the message.
			throw new BaasRuntimeException(e.getMessage());
		}

		return resp;
	}

	String downloadFile() {
		HttpClient httpClient = getHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse res = httpClient.execute(httpGet);
			InputStream is = res.getEntity().getContent();

			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];
			int len = 0;
			// Reads in 4096-byte chunks until -1; a 10000-byte body arrives as 4096, 4096 and
			// 1808.
			while ((len = is.read(buffer)) != -1) {
				outstream.write(buffer, 0, len);
			}

			// The result goes straight onto the BaasFile, which is why the return value below
			// carries no data.
			baasFile.byteData = outstream.toByteArray();

			is.close();
			outstream.close();
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			throw new BaasRuntimeException(e.getMessage());
		}

		return "true";
	}

	String generateBoundary() { // 멀티파트 경계설정
		StringBuilder buffer = new StringBuilder();
		Random rand = new Random();
		int count = rand.nextInt(11) + 30; // a random size from 30 to 40
		for (int i = 0; i < count; i++) {
			// Each character is drawn from the 64-symbol set of dash, underscore, digits and both
			// letter cases.
			buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
		}
		return buffer.toString();
	}
}
