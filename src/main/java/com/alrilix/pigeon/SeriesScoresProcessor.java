package com.alrilix.pigeon;

import com.alrilix.pigeon.service.local.DataManager;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Label that loads series scores in the background shortly after creation and fires SWT.END to its
 * listeners when done.
 */
public class SeriesScoresProcessor extends CLabel implements IProgress {

	private List<Listener> listeners = new ArrayList<Listener>();
	
	private int start;
	private int end;
	
	public SeriesScoresProcessor(Composite parent, int style) {
		super(parent, style);
		
		//run task async
		Timer tm = new Timer();
		// The Timer is not a daemon and is never cancelled, so its thread outlives the single
		// task.
		tm.schedule(new SeriesScoresInitializer(), 500);
	}
	
	class SeriesScoresInitializer extends TimerTask {
		@Override
		public void run() {
				// Runs on the timer thread; every widget update must go through asyncExec.
				DataManager dm = (DataManager)ServiceFactory.getService();
				//update UI thread
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						SeriesScoresProcessor.this.setText(Messages.getString("SeriesScoresProcessor.message.loading_series_scores"));
					}
				});				
				// Blocks the timer thread for the whole load, with this label as the progress
				// sink.
				dm.reCalculateSeriesGameScore();
				//update UI thread
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						SeriesScoresProcessor.this.setText("");						
						//fire event
						for(Listener listener : listeners) {
							final Event evt = new Event();
							evt.widget = SeriesScoresProcessor.this;
							evt.type = SWT.END;
							listener.handleEvent(evt);
						}
					}
				});				
		}
	}
	
	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public void updateProgress(String message, int value) {
	}

	/**
	 * Range is stored, but updateProgress ignores it.
	 */
	@Override
	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	@Override
	public void close() {
	}
}
