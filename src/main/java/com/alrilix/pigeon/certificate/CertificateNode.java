/*
 * A label for one template field on a certificate, which the user can drag with the mouse.
 * Pressing records the start bounds and turns the label green. Moving shifts it, writes the
 * unscaled position back into its TemplateNode and marks the parent Certification dirty. Releasing
 * turns it white. updateView rebuilds the font, size and position from the node at the current
 * scale, so a scale change shows only after updateView.
 */
package com.alrilix.pigeon.certificate;

import com.alrilix.pigeon.certificate.CertificateTemplate.TemplateNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

public class CertificateNode extends CLabel {
	private TemplateNode templateNode;
	private boolean canMove = false;
	private Point originPosition;
	private Rectangle originBounds;
	private double scale = 1;
	
	public CertificateNode(Composite parent, TemplateNode templateNode, int style) {
		super(parent, style);
		this.templateNode = templateNode;
		
		// Without a node no listeners are added and the label stays inert; updateView still needs
		// a node.
		if( templateNode == null ) {
			return;
		}
		
		addListener(SWT.MouseMove, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				Control label = (Control) event.widget;
				if ( canMove ) {
					// Event coordinates are relative to the label, which moves with each step, so
					// originBounds is refreshed after every move to keep the deltas incremental.
					// Example: pressed at x 5 with the label at 100, an event at x 8 moves it to
					// 103.
					int xDelta = event.x - originPosition.x;
					int yDelta = event.y - originPosition.y;
					label.setBounds(originBounds.x + xDelta,
							    	originBounds.y + yDelta,
							    	originBounds.width,
							    	originBounds.height);
					
					// store the location unscaled in the template
					Rectangle rect = new Rectangle(
							(int) ((originBounds.x + xDelta) / scale),
							(int) ((originBounds.y + yDelta) / scale),
							(int) (originBounds.width / scale),
							(int) (originBounds.height / scale)
							);
					// Dividing by the scale maps back to template space, e.g. x 103 at scale 0.5
					// stores 206; the int cast drops fractions.
					templateNode.setLocation( new Point(rect.x, rect.y));
					originBounds = ((CLabel) event.widget).getBounds();
					// The parent must be a Certification, or this cast throws.
					Certification cert = (Certification) getParent();
					cert.setDirty(true);
				}
			}
		});
		
		addMouseListener(new MouseListener(){

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
			}

			@Override
			public void mouseDown(MouseEvent e) {
				canMove = true;
				originBounds = ((Control) e.widget).getBounds();
				originPosition = new Point(e.x, e.y);
				setBackground(getDisplay().getSystemColor(SWT.COLOR_GREEN));
			}

			@Override
			public void mouseUp(MouseEvent e) {
				canMove = false;
				setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
			}
		}
		);
	}

	@Override
	public void dispose() {
		templateNode = null;
		super.dispose();
	}

	public void updateView() {
		String text = templateNode.getText() == null ? "(N/A)" : templateNode.getText();
		Font font;
		if (templateNode.getFontName() == null || "".equalsIgnoreCase(templateNode.getFontName())) {
			font = Display.getDefault().getSystemFont();
		} else {
			// The font size is scaled and rounded, e.g. size 12 at scale 0.75 gives 9; a blank
			// font name falls back to the unscaled system font.
			font = SWTResourceManager.getFont(templateNode.getFontName(),
					(int)Math.round(templateNode.getFontSize() * scale), 
					templateNode.getFontStyle());
		}
		// The text is measured with a short-lived GC in the chosen font; the label gets that width
		// plus 10 pixels and exactly the text height.
		GC gc = new GC(Display.getDefault(), SWT.NONE);
		gc.setFont(font);
		Point dim = gc.textExtent(text);
		gc.dispose();
		
		Rectangle rect = new Rectangle(
				(int) Math.round(templateNode.getLocation().x * scale),
				(int) Math.round(templateNode.getLocation().y * scale),
				dim.x + 10,
				dim.y
				);
		setBounds(rect);
		setFont(font);
		setText(text);
		setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	public TemplateNode getTemplateNode() {
		return templateNode;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}
}
