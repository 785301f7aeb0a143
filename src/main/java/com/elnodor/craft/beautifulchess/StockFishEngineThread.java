/*
 * Runs the native engine on its own looper thread. When the looper is ready, a start message calls
 * startStockfish, then creates EngineHandler and replays the commands queued before that point;
 * later sendCommand calls post straight to the handler, which passes each line to updateEngine.
 * receiveEngineOutput forwards engine output to the listener until stopEngine, which posts a
 * message that calls quitStockfish and then ends the looper. The handler callbacks hold the thread
 * through weak references.
 */
package com.elnodor.craft.beautifulchess;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import unnamed.MessageListener;

class StockFishEngineThread extends HandlerThread {

	/** Queue posts to the stockfish hander thread */
	private EngineHandler engineHandler;

    private final MessageListener outputListener;

    /**
     * Holds, in first-in first-out order, the commands sent before the engine has started.
     */
    private final Queue<String> pendingCommands;

    /**
	 * @param outputListener
	 *            the receiver of responses from the native interface
	 * 
	 */
	StockFishEngineThread(MessageListener outputListener) {
		super("MyStockfishHandlingThread");
		this.outputListener = outputListener;
		pendingCommands = new LinkedList<>();
	}

	@Override
	protected void onLooperPrepared() {
		Looper looper = getLooper();
		Handler startHandler = new Handler(looper, new StartHandler(this));
		// Until this handler exists, stopEngine quits the looper directly.
		quitHandler = new Handler(looper, new QuitHandler(this));
		stopped = false;
		// The start runs as a message on this thread's looper, so startStockfish runs on the
		// engine thread.
		startHandler.sendEmptyMessage(0);
	}

    private Handler quitHandler;

    private boolean stopped;

    /**
     * Output arriving after stopEngine is dropped.
     */
    public synchronized void receiveEngineOutput(String response) {
        if (!stopped)
            outputListener.showMessage(response);
	}

	/**
	 * Null commands are ignored; before the engine starts, commands are queued instead of posted.
	 */
	synchronized void sendCommand(String command) {
		if (command == null)
		    return;

		if (engineHandler == null)
			pendingCommands.offer(command);
		else {
			Message msg = Message.obtain(engineHandler);
			msg.getData().putString("input", command);
			engineHandler.sendMessage(msg);
		}
	}

	private synchronized void flushPending() {
		// commands sent until now were queued; later ones go straight to the handler, after these
		engineHandler = new EngineHandler(getLooper(), this);
		// Holding the lock for the whole replay keeps other threads' sendCommand calls waiting,
		// and each replayed command now takes the handler branch.
		for (String cmd = pendingCommands.poll();
            cmd != null;
            cmd = pendingCommands.poll()) {
			sendCommand(cmd);
		}
	}

	static class QuitHandler implements Handler.Callback {

		final WeakReference<StockFishEngineThread> threadRef;

		QuitHandler(StockFishEngineThread thread) {
			threadRef = new WeakReference<>(thread);
		}

		@Override
		public boolean handleMessage(Message msg) {
			StockFishEngineThread thread = threadRef.get();
			if (thread != null) {
				thread.quitStockfish();
				thread.quit();
			}
			return true;
		}
	}

	void stopEngine() {
		// Set before the quit message, so commands still waiting are skipped and further output is
		// suppressed.
		stopped = true;
		if (quitHandler != null)
            quitHandler.sendEmptyMessage(0);
		else
            quit();
	}

	private native void quitStockfish();

	static class StartHandler implements Handler.Callback {

		final WeakReference<StockFishEngineThread> threadRef;

		StartHandler(StockFishEngineThread thread) {
			threadRef = new WeakReference<StockFishEngineThread>(thread);
		}

		@Override
		public boolean handleMessage(Message msg) {
			StockFishEngineThread thread = threadRef.get();
			if (thread != null) {
				thread.startStockfish();
				thread.flushPending();
			}
			return true;
		}
	}

	private native void startStockfish();

	static class EngineHandler extends Handler {

		final WeakReference<StockFishEngineThread> threadRef;

		EngineHandler(Looper looper, StockFishEngineThread thread) {
			super(looper);
			threadRef = new WeakReference<StockFishEngineThread>(thread);
		}

		@Override
		public void handleMessage(Message msg) {
			String inputLine = msg.getData().getString("input");
			StockFishEngineThread thread = threadRef.get();
			// Commands still queued when stopEngine was called are dropped here instead of
			// reaching the engine.
			if (thread != null
					&& !thread.stopped
					&& inputLine != null)
				thread.updateEngine(inputLine);
	
		}

	}

	/*
	 * "native" method calls
	 */
	public native void updateEngine(String input);

}
