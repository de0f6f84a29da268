/*
 * Contract used by LogUploader: read a batch of id and text pairs, delete the sent ids, then trim
 * what is left.
 */
package com.nornera.android.log;

import android.content.Context;

import com.nornera.android.private_.IdValueList;

import java.util.List;

public interface LogStore {
    IdValueList<String> readEntries(Context context, int maxBatchSize);
    void trimEntries();
    void deleteEntries(List<Long> savedLogIds);
}
