// Stand-in for the native core's ShareServer binding: sends shared-file URLs to the PC (kept in
// getShareUrlEvents()) and checks upload tokens against the one derived from the seed.
package com.taldevo.swig.services;

import com.taldevo.swig.common.ErrorCategory;
import com.taldevo.swig.common.IntCallbackEvent;
import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.StringCallbackEvent;
import com.taldevo.swig.common.error_code;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareServer {
	public enum ErrorCode { InvalidUploadToken }

	public static final class ShareUrlEvent {
		public final String uri, mimeType, fileName, certThumbprint;
		public final int fileSize;

		ShareUrlEvent(String uri, String mimeType, String fileName, int fileSize, String certThumbprint) {
			this.uri = uri;
			this.mimeType = mimeType;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.certThumbprint = certThumbprint;
		}
	}

	private static final ErrorCategory CATEGORY = new ErrorCategory("ShareServer", ErrorCode.values());

	private final String uploadToken;
	private final List<ShareUrlEvent> events = Collections.synchronizedList(new ArrayList<>());
	private final Signal<IntCallbackEvent> onGetHttpListeningPort = new Signal<>();
	private final Signal<StringCallbackEvent> onGetCertThumbprint = new Signal<>();

	public ShareServer(ByteBuffer seed, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) bytes[i] = seed.get(i);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
			uploadToken = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void init(BluetoothRmiServer rmiServer) {
	}

	public void sendShareUrlEvent(String uri, String mimeType, String fileName, int fileSize, String certThumbprint) {
		events.add(new ShareUrlEvent(uri, mimeType, fileName, fileSize, certThumbprint));
	}

	public List<ShareUrlEvent> getShareUrlEvents() {
		return new ArrayList<>(events);
	}

	public String getUploadToken() {
		return uploadToken;
	}

	public error_code validateUploadToken(String token) {
		return uploadToken.equals(token) ? new error_code() : CATEGORY.error_code(ErrorCode.InvalidUploadToken.ordinal() + 1);
	}

	public Signal<IntCallbackEvent> getOnGetHttpListeningPort() {
		return onGetHttpListeningPort;
	}

	public Signal<StringCallbackEvent> getOnGetCertThumbprint() {
		return onGetCertThumbprint;
	}

	public void delete() {
		onGetHttpListeningPort.disconnect_all_slots();
		onGetCertThumbprint.disconnect_all_slots();
	}
}
