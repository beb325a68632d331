/*
 * Shows a certificate template as a white composite whose data is the CertificateTemplate, with a
 * scaled background image and one draggable CertificateNode per template node. refreshView
 * rebuilds the nodes from the template, and resizing rescales the background and passes the shared
 * scale to every node. Releasing the mouse on a node selects it and notifies the registered
 * SelectionAdapters; the setSelectedItem methods then edit that node's font. Node drags set the
 * dirty flag, and callers read it.
 */
package com.alrilix.pigeon.certificate;

import com.alrilix.pigeon.certificate.CertificateTemplate.TemplateNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.wb.swt.SWTResourceManager;

public class Certification extends Composite {

	private Rectangle bound;
	private Point mouseClickLocation;
	private double scale;
	private Control selection;
	private boolean dirty = false;
	private Point originalSize;

	private Image image;
	private MouseListener selectionListener; 
	private List<SelectionAdapter> selectionListeners = new ArrayList<SelectionAdapter>();

	
	public Certification(Composite parent, int style) {
		super(parent, style);
		
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent e) {
				Object model = getData();
				if (model == null) return;
				CertificateTemplate template = (CertificateTemplate) model;
				
				// rescale the background to the new width, keeping the template's aspect ratio
				int newWidth = getSize().x ;
				// The height follows the width through the template ratio, e.g. width 400 and
				// ratio 0.75 give 300.
				int newHeight = (int)(getSize().x * template.getRatio());
				if (image != null && newWidth > 0 && newHeight > 0) {
					ImageData data = image.getImageData();
					// The previous scaled image is disposed before the new one replaces it,
					// because SWT images hold native resources.
					if (getBackgroundImage() != null) 
						getBackgroundImage().dispose();
					setBackgroundImage(new Image(getDisplay(), data.scaledTo(newWidth, newHeight)));
				}
				

				if (originalSize != null) {
					// Scale is the current width over the original width, e.g. 500 over 1000 gives
					// 0.5; until setOriginalSize is called, resizing does not rescale the nodes.
					scale = (double)getSize().x / originalSize.x;
					for (int i = 0; i < getChildren().length; i++) {
						// Every child must be a CertificateNode for this cast.
						CertificateNode child = (CertificateNode) getChildren()[i];
						child.setScale(scale);
						child.updateView();
						
					}
				}
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
				
			}
		});
		
		selectionListener = new MouseAdapter(){

			@Override
			public void mouseUp(MouseEvent e) {
				if (selection != null && !selection.isDisposed()) 
					selection.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
				// Each node adds its own mouse-up handler in its constructor, before refreshView
				// adds this one, so the node turns white first and this handler then applies the
				// selection color.
				selection = (Control) e.widget;
				selection.setBackground(SWTResourceManager.getColor(60, 179, 113));
				// Each listener gets an event whose item is the selected node and whose widget is
				// this composite.
				for (SelectionAdapter listener : selectionListeners) {
					Event event = new Event();
					event.item = selection;
					event.widget = Certification.this;
					SelectionEvent se = new SelectionEvent(event);
					listener.widgetSelected(se);
				}
			}
			
		};
	}

	
	
	
	@Override
	public void setBackgroundImage(Image image) {
		super.setBackgroundImage(image);
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public void setSize(Point size) {
		super.setSize(size);
	}

	
	public void setSelectedItemFont(String fontName) {
		if(selection == null){
			return;
		}
		((CertificateNode) selection).getTemplateNode().setFontName(fontName);
		((CertificateNode) selection).updateView();
	}

	public void setSelectedItemFontSize(String fontSize) {
		if(selection == null){
			return;
		}
		// Text that is not an integer is ignored and leaves the size unchanged.
		try{
			((CertificateNode) selection).getTemplateNode().setFontSize(Integer.parseInt(fontSize));
			((CertificateNode) selection).updateView();
		} catch (NumberFormatException e){
			
		}
		
	}

	public boolean isDirty() {
		return dirty;
	}

	public void refreshView() {
		Object model = getData();
		if (model == null) return;
		CertificateTemplate tpl = (CertificateTemplate) model;
		// All nodes are disposed and the selection cleared before new nodes are made, so no
		// disposed node stays selected.
		for(Control label : getChildren() ) {
			label.dispose();
		}
		selection = null;
		
		for( TemplateNode node : tpl.getNodes() ) {
			CertificateNode item = new CertificateNode(this, node, SWT.NONE);
			// New nodes take the current scale; the updateView call below then sizes and places
			// them all.
			item.setScale(scale);
			item.addMouseListener(selectionListener);
		}
		updateView();
		
	}

	public void updateView() {
		for(Control control : getChildren() ) {
			((CertificateNode)control).updateView();
		}
		redraw();
	}

	public void setOriginalSize(Point originalSize) {
		this.originalSize = originalSize;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void removeSelectionListener(SelectionAdapter selectionListener) {
		selectionListeners.remove(selectionListener);
	}

	public void addSelectionListener(SelectionAdapter selectionListener) {
		selectionListeners.add(selectionListener);
	}

}
