/*
 * Shows one race entry in a 640 by 200 window: the race name, a large ring number, the owner name
 * and a chip ring number, with placeholder dashes until data arrives. setRaceEntry queues the
 * label update on the UI thread, so it can be called while open is blocking in its event loop. The
 * window has no buttons. Dragging on it moves it, through mouse listeners attached to the shell
 * and its descendants, with the drag state kept in static fields between press, move and release.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.RacingPigeon;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class RingNumberView  extends Dialog{

	protected Shell shell;
	private CLabel raceLabel;
	private CLabel ringNumberLabel;
	private CLabel ownerNameLabel;
	private CLabel chipRingLabel1;
	/**
	 * These are static, so the pressed flag and the cursor position at press time are shared by
	 * every RingNumberView instance.
	 */
	static Boolean blnMouseDown = false;
	static int xPos = 0;
	static int yPos = 0;	

	/**
	 * Shell position at the last press; mouseMove reads it only while blnMouseDown is true, and
	 * mouseDown sets both together.
	 */
	private Point shllLocation;

	private MouseListener mouseListener;
	private MouseMoveListener mouseMoveListener;
	private RingNumberViewMouseTrackListener mouseTrackListener;

	
	public RingNumberView(Shell parent, int style) {
		super(parent, style);
	}

	public int open() {
		createContents();
		shell.open();
		shell.layout();
		
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// Returns SWT.OK in every case, once the shell is disposed.
		return SWT.OK;
	}

	private void createContents() {
		
		shell = new Shell(getParent(), getStyle());
		shell.setSize(640, 200);
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		shell.setImage(SWTResourceManager.getImage(RingNumberView.class, "/com/alrilix/loft/app/icons/login16.png"));
		
		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.verticalSpacing = 5;
		gl_composite.marginBottom = 3;
		gl_composite.marginTop = 3;
		gl_composite.marginRight = 3;
		gl_composite.marginLeft = 3;
		composite.setLayout(gl_composite);
		composite.setCapture(true);

		raceLabel = new CLabel(composite, SWT.NONE);
		raceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		ringNumberLabel = new CLabel(composite, SWT.NONE);
		ringNumberLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		ownerNameLabel = new CLabel(composite, SWT.NONE);
		ownerNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		chipRingLabel1 = new CLabel(composite, SWT.NONE);
		chipRingLabel1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		Font smallFont = SWTResourceManager.getFont("Microsoft YaHei", 20, SWT.NORMAL);
		raceLabel.setFont(smallFont);
		ownerNameLabel.setFont(smallFont);
		ownerNameLabel.setAlignment(SWT.LEFT);
		chipRingLabel1.setFont(smallFont);
		chipRingLabel1.setAlignment(SWT.RIGHT);
		ringNumberLabel.setFont(SWTResourceManager.getFont("Courier New", 52, SWT.BOLD));
		ringNumberLabel.setAlignment(SWT.CENTER);

		shell.setBackground(SWTResourceManager.getColor(102, 205, 170));
		composite.setBackground(SWTResourceManager.getColor(102, 205, 170));
		raceLabel.setBackground(SWTResourceManager.getColor(102, 205, 170));
		ringNumberLabel.setBackground(SWTResourceManager.getColor(102, 205, 170));
		chipRingLabel1.setBackground(SWTResourceManager.getColor(102, 205, 170));
		ownerNameLabel.setBackground(SWTResourceManager.getColor(102, 205, 170));

		// Placeholder text that stays until setRaceEntry's update runs.
		raceLabel.setText("----------");
		ringNumberLabel.setText("--------");
		ownerNameLabel.setText("---");		
		chipRingLabel1.setText("--------");
		
		mouseListener = new RingNumberViewMouseListener();
		mouseMoveListener = new RingNumberViewMouseMoveListener();
		mouseTrackListener = new RingNumberViewMouseTrackListener();
		addListeners(shell);
		
	}
	
	/**
	 * 监听控制
	 */
	private void addListeners(Composite control) {
		
		// Recursion gives nested composites and their labels the same listeners, so a drag can
		// start on any widget; the track listener goes on each descendant but not on the control
		// passed in at the top.
		control.addMouseListener(mouseListener);
		control.addMouseMoveListener(mouseMoveListener);
		
        for (int i = 0; i < control.getChildren().length; i++){
        	if(control.getChildren()[i] instanceof Composite){
        		addListeners((Composite) control.getChildren()[i]);
        	}
            control.getChildren()[i].addMouseListener(mouseListener);
            control.getChildren()[i].addMouseMoveListener(mouseMoveListener);
            control.getChildren()[i].addMouseTrackListener(mouseTrackListener);
        }

	}
	
	/**
	 * 鼠标监听
	 *
	 */
	class RingNumberViewMouseListener implements MouseListener{

		@Override
		public void mouseUp(MouseEvent e) {
			blnMouseDown = false;
		}

		@Override
		public void mouseDown(MouseEvent e) {
			// Records the shell position and the cursor's screen position, so mouseMove can apply
			// the cursor's offset from this point.
			blnMouseDown = true;
			shllLocation = shell.getLocation();
			xPos = shell.getDisplay().getCursorLocation ().x;
			yPos = shell.getDisplay().getCursorLocation ().y;
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
		
		}
		
	}
	
	/**
	 * 鼠标监听
	 *
	 */
	class RingNumberViewMouseMoveListener implements MouseMoveListener{

		@Override
		public void mouseMove(MouseEvent e) {
			
			if(blnMouseDown)
			{
				// Uses screen coordinates because event coordinates are relative to the widget
				// under the cursor, which moves with the shell. Example: with the shell at (100,
				// 50) and a press at (300, 200), moving to (320, 190) places the shell at (120,
				// 40).
				int x = shell.getDisplay().getCursorLocation ().x;
				int y = shell.getDisplay().getCursorLocation ().y;
				shell.setLocation(shllLocation.x + (x - xPos), shllLocation.y + (y - yPos));
			}
			
		}
		
	}

	/**
	 * 鼠标监听
	 *
	 */
	class RingNumberViewMouseTrackListener implements MouseTrackListener{

		@Override
		public void mouseEnter(MouseEvent e) {
			// Sets the cursor on the shell while the pointer is over one of its descendants;
			// mouseExit restores the arrow.
			shell.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		}

		@Override
		public void mouseExit(MouseEvent e) {
			shell.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_ARROW));
		}

		@Override
		public void mouseHover(MouseEvent e) {
			
		}

		
	}
	
	public void close(){
		// The check lets close be called again after the window has already been disposed.
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	};
	
	public void setRaceEntry(final RacingPigeon entry){
		// asyncExec runs the update later on the UI thread, which widget access requires; the
		// labels are created in createContents, so the update must run after open has built them.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				Race race = ServiceFactory.getService().getRace(entry.getRaceId());
				// A race the service cannot find shows as empty text.
				raceLabel.setText(race == null ? "" : race.getName());
				ringNumberLabel.setText(Util.formatRingNo(entry.getRingNumber()));
				ownerNameLabel.setText(entry.getOwnerName());
				chipRingLabel1.setText(Util.formatChipRingNo(entry.getRaceRingNumber()));
				// Lays the shell out again so the new, possibly longer texts get room.
				shell.layout();
			}
		});
		
	}

}
