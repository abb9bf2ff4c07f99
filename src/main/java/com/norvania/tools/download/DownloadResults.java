package com.norvania.tools.download;

/**
 * The results of a synchronous download: {@link Downloader#addTaskSync(android.content.Context, String)}.
 */
public enum DownloadResults {
	/**
	 * Reordering changes ordinal() values, and renaming breaks callers that match these names.
	 */
	Complete, TaskExist, FileExist, NetworkDisconnected, NotWifiConnection, TotalSizeError,
	FilePositionOverRangeError, NotEnoughSpaceError, UnReadableFileBlockError, ServiceError, IOException, Unknown
}
