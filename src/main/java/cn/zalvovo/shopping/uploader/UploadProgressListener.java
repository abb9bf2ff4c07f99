/*
 * Callbacks for an upload: a failure, a progress size, and the resulting bytes on success.
 */
package cn.zalvovo.shopping.uploader;

public interface UploadProgressListener {
    void onError();

    void onProgress(long curSize);

    void onSucceed(byte[] content);
}
