/*
 * A lazily created singleton that sends balance queries, point spending and other reports to the
 * server path named by each call. The query string is built from name and value pairs. Every
 * request is posted to the main looper, where readiness is checked at run time. The response body
 * is parsed into a `Point`. Failures reach the listener as `ERROR_NOT_READY`, `ERROR_NETWORK` or
 * `ERROR_SERVER`. A null listener still sends the request but drops the answer.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.renlara.sdk.offerwalllibrary.RenlaraOfferWallListener;
import com.renlara.sdk.offerwalllibrary.entity.Point;
import com.renlara.sdk.offerwalllibrary.other.OfferWallConfig;

import org.quatetix.library.web.HttpConnectionHelper;
import org.quatetix.library.web.HttpRequest;
import org.quatetix.library.web.HttpResponse;
import org.quatetix.library.web.IHttpReceiveListener;
import org.quatetix.library.web.exception.NetworkDisconnectedExecption;

/**
 * 积分：查询余额、扣除积分，以及其它向服务器的上报；结果都在主线程回调
 */
public class PointManager {
	private static PointManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized PointManager getInstance() {
		if (instance == null) {
			instance = new PointManager();
		}
		return instance;
	}

	public void getPoint(RenlaraOfferWallListener<Point> listener) {
		request("point", listener);
	}

	public void usePoint(int count, String orderId, RenlaraOfferWallListener<Point> listener) {
		// A count of 0 or less is refused here without contacting the server. For example,
		// `usePoint(0, ...)` gets `ERROR_PARAM`.
		if (count <= 0) {
			// The error is posted rather than called directly, so it arrives asynchronously like
			// every other answer.
			answerError(listener, OfferWallManager.ERROR_PARAM, "扣除的积分数必须大于0");
			return;
		}
		request("use_point", listener, "count", String.valueOf(count), "order_id", orderId);
	}

	/**
	 * 向服务器的 path 发送请求，服务器返回用户的积分余额
	 * 
	 * @param params 附加的参数名和参数值
	 */
	public void request(final String path, final RenlaraOfferWallListener<Point> listener, final String... params) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Readiness is checked when the posted task runs, not when `request` was called.
				if (!OfferWallConfig.getInstance().isReady()) {
					if (listener != null) {
						listener.onError(OfferWallManager.ERROR_NOT_READY, "积分墙还没准备好");
					}
					return;
				}
				Uri.Builder url = Uri.parse(OfferWallConfig.getInstance().getUrl(path)).buildUpon();
				// The params are read as name and value pairs, and an unpaired last name is
				// dropped. For example, `("a", "1", "b")` appends only `a=1`.
				for (int i = 0; i + 1 < params.length; i += 2) {
					url.appendQueryParameter(params[i], params[i + 1]);
				}
				HttpConnectionHelper.getInstance().getAsync(OfferWallManager.getInstance().getContext(),
						url.build().toString(), new HttpRequest(), HttpResponse.class, new IHttpReceiveListener() {
							@Override
							public void onReceive(HttpRequest request, HttpResponse response) {
								if (listener == null) {
									return;
								}
								Point point;
								try {
									// An unparsable body becomes `ERROR_SERVER` with the
									// exception's text.
									point = response.toModel(Point.class);
								} catch (Exception e) {
									listener.onError(OfferWallManager.ERROR_SERVER, e.toString());
									return;
								}
								listener.onSucceed(point);
							}

							@Override
							public void onError(Exception e) {
								if (listener != null) {
									// Only `NetworkDisconnectedExecption` maps to `ERROR_NETWORK`.
									// Any other failure is reported as `ERROR_SERVER`.
									listener.onError(e instanceof NetworkDisconnectedExecption
											? OfferWallManager.ERROR_NETWORK : OfferWallManager.ERROR_SERVER, e.toString());
								}
							}
						});
			}
		});
	}

	private void answerError(final RenlaraOfferWallListener<Point> listener, final int code, final String msg) {
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(code, msg);
				}
			});
		}
	}
}
