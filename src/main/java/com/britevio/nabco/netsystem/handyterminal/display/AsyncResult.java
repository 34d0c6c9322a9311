package com.britevio.nabco.netsystem.handyterminal.display;

/**
 * 検索などの少しかかる処理系について、実行終了まで待ち合わせするためのクラスです
 *
 * @param <T>
 <pre>
 AsyncResult<Integer> asyncResult = new AsyncResult<Integer>() ;
 doAsyncExecution(asyncResult);// 動作を開始する
 int result = asyncResult.awaitResult(); // 待ち合わせて
 Log.d("result:", "" + result);// 実行結果に応じた処理
 </pre>
 */
public class AsyncResult<T> {
	private T result = null;
	private volatile boolean pending = true;

	/**
	 * Returns once setResult has run, polling every 100 ms. The waiter thread can only be started
	 * once, so call this once per instance.
	 */
	public T awaitResult() throws InterruptedException {
		waiter.start();
		waiter.join();
		return result;
	}

	private Thread waiter = new Thread() {
		@Override
		public void run() {
			while (pending) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	};

	/**
	 * 非同期実行する処理側が実行終了時に実行します。
	 *
	 * @param result
	 */
	public void setResult(T result) {
		this.result = result;
		// pending is written after result, so the volatile write publishes result to the waiting
		// thread.
		this.pending = false;
	}

}
