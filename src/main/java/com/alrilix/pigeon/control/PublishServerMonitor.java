/*
 * A status label that polls the publish server every five seconds on its own thread and shows an
 * online or offline text, with a red background when offline. The volatile flags are shared
 * between that polling thread and the UI thread. stopMonitor ends the loop after the current sleep
 * finishes.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

public class PublishServerMonitor extends CLabel {

	private IDataService service = ServiceFactory.getService();
	private volatile boolean isPublishServerAvailable = false;
	private volatile boolean stop = false;
	
	public PublishServerMonitor(Composite parent, int style) {
		super(parent, style);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (!stop) {
					try {
						isPublishServerAvailable = service.testPublishServer();
						updateLabel();
					} catch (Exception e) {
						isPublishServerAvailable = false;
						updateLabel();
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
			private void updateLabel() {
				// Widget changes must run on the UI thread. The flag is read when the runnable
				// executes, not when it is posted, so the label shows the latest result.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// The label may have been disposed between polls.
						if (PublishServerMonitor.this.isDisposed()) {
							return;
						}
						if (isPublishServerAvailable) {
							PublishServerMonitor.this.setText(Messages.getString("PublishServerMonitor.online"));
							PublishServerMonitor.this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
						} else {
							PublishServerMonitor.this.setText(Messages.getString("PublishServerMonitor.offline"));
							PublishServerMonitor.this.setBackground(SWTResourceManager.getColor(SWT.COLOR_RED));
						} 							
					}
				});

			}
		}).start();
		
	}
	
	public synchronized void stopMonitor()  {
		this.stop = true;
	}
}
