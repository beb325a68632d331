/*
 * A white search strip with a filter field, a search button and a close button, which hands the
 * typed filter to an ISearchable. setSearchable must be called with a non-null target, because it
 * reads the hint at once; without a target, the button only changes colour. While a search is
 * pending, the field shows a searching message on green, so getFilter returns that message rather
 * than the filter until doSearch finishes.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.ISearchable;
import com.alrilix.pigeon.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchBar extends Composite {
	private Text text;
	private ISearchable searchable;
	
	public SearchBar(Composite parent, int style) {
		super(parent, style);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Columns are: blank label, filter field, search button, spacer, close button. The blank
		// label and the spacer both grab extra width, which keeps the field and button together
		// between them.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		Label label = new Label(this, SWT.NONE);
		label.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		
		text = new Text(this, SWT.BORDER);
		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_text.widthHint = 300;
		text.setLayoutData(gd_text);
		
		final CLabel searchBtn = new CLabel(this, SWT.NONE);
		searchBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				searchBtn.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				searchBtn.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
				if (searchable != null) {
					// The filter is captured before the field is overwritten with the searching
					// message.
					final String tmp = text.getText();
					text.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
					text.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
					text.setText(Messages.getString("SearchBar.text.searching"));
					// The new thread immediately hands the work back with syncExec. As a result,
					// doSearch and the restore run on the UI thread after this handler returns,
					// and the thread waits until they finish.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Display.getDefault().syncExec(new Runnable() {
								@Override
								public void run() {
									searchable.doSearch(tmp);
									// doSearch may dispose this bar, so the field is checked
									// before it is restored to the captured filter.
									if (!text.isDisposed()) {
										text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
										text.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
										text.setText(tmp);
									}
								}
							});
						}
					}, "Searching Thread").start();
				}
			}
		});
		searchBtn.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		searchBtn.setImage(SWTResourceManager.getImage(SearchBar.class, "/com/alrilix/pigeon/icons/find.png"));
		searchBtn.setText(Messages.getString("SearchBar.text.find"));
		
		Label spacer = new Label(this, SWT.NONE);
		spacer.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		CLabel closeBtn = new CLabel(this, SWT.NONE);
		closeBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Disposes the whole bar, not only the button.
				dispose();
			}
		});
		closeBtn.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		closeBtn.setImage(SWTResourceManager.getImage(SearchBar.class, "/com/alrilix/pigeon/icons/delete_2.png"));
		
		Control[] children = getChildren();
		for (Control control : children) {
			control.setFont(SWTResourceManager.getFont("微软雅黑", 10, 0));
		}
	}
	
	public String getFilter() {
		return text.getText();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	public void setSearchable(ISearchable searchable) {
		this.searchable = searchable;
		text.setMessage(searchable.getHint());
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}

}
