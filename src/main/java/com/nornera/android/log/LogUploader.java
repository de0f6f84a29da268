/*
 * Sends one batch of stored entries from a LogStore and then removes those entries from the store.
 */
package com.nornera.android.log;

import android.content.Context;
import android.support.annotation.Nullable;

import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.EncryptedSetCodec;
import com.nornera.android.private_.IdValueList;
import com.nornera.android.private_.KinesisPutRecords;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.resources.exception.NotFoundException;

public class LogUploader {

	private static final String logTag = LogTagUtils.getTag(LogUploader.class);

	private static LogUploader instance;

	LogUploader() {
	}

	/**
	 * Creates the shared uploader on first use; every upload goes through it.
	 */
	public static void upload(Context context, LogStore store, @Nullable ResultListener<Void> resultListener) {

		if (instance == null) {
			instance = new LogUploader();
		}

		instance.uploadEntries(context, store, resultListener);
	}

	void uploadEntries(Context context, LogStore store, @Nullable ResultListener<Void> resultListener) {

		// A null store does nothing and leaves the listener uncalled.
		if (store != null) {
			try {
				// At most 500 entries are sent per call; any beyond that wait for a later upload.
				IdValueList<String> dbEntries = store.readEntries(context, 500);
				// A null result from readEntries throws here and reaches the listener as a
				// NotFoundException.
				CommonUtils.checkNotNull(dbEntries, "Database dump: " + store.getClass().getSimpleName());
				if (dbEntries.isEmpty()) {
					if (resultListener != null) {
						resultListener.onSuccess(null);
					}
				} else {
					KinesisPutRecords.putRecords(context,
							"log-central-main-stream",
							String.valueOf(System.currentTimeMillis()),
							dbEntries.getValues(),
							"us-east-1",
							EncryptedSetCodec.decodeValue("no4Abp7A9/2niNwro/UCM17FuJTcS/Bg9ciDOJkysv0="),
							EncryptedSetCodec.decodeValue("QUipyT/TLo210xTFMvdLapKjMMOVxKPo3xQ3uobeHv3gl+3QvDYXPB5NQ9KbpaXD")
					);
					// Deletion follows the send, so entries stay stored if putRecords throws;
					// trimming runs last, on the rows that were not sent.
					store.deleteEntries(dbEntries.getIds());
					store.trimEntries();
					if (resultListener != null) {
						resultListener.onSuccess(null);
					}
				}
			} catch (Throwable throwable) {
				if (resultListener != null) {
					resultListener.onError(new NotFoundException(throwable));
				}
			}
		}
	}
}
