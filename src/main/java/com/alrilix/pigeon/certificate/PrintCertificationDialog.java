/*
 * An SWT dialog for building certificate templates and printing race certificates with them, one
 * per entry. The user picks or creates a template (a background image plus named text fields) and
 * ticks fields in the table, which adds or removes template nodes. The user can set each node's
 * font, page through entries for a preview and print a rank range. createContents builds every
 * widget and wires every listener. Selecting a template rebuilds the shared certification widget
 * and sets screenScale, which printing later divides out. getText turns a field's localized label
 * into the value for one entry. setRace and setEntries must be called before open, because the
 * listeners read race and entries.
 */
package com.alrilix.pigeon.certificate;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.certificate.CertificateTemplate.TemplateNode;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PrintCertificationDialog extends Dialog {

	/**
	 * Per-user preference node that remembers the last font name, font size and rank range between
	 * sessions, under the keys used below.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(PrintCertificationDialog.class);

	/**
	 * A4 paper size in millimetres (width 210, height 297); a new template gets it as portrait or
	 * as swapped landscape.
	 */
	private static final Point A4 = new Point(210,297);
	protected Object result;
	protected Shell shell;
	private Table table;
	/**
	 * Preview widget for the selected template. It is replaced on each template selection, so code
	 * holding an old reference must check isDisposed.
	 */
	private Certification certification;
	private Combo fontNames;
	private Combo fontSize;
	private Composite rangeComp;
	private Composite previewComp;
	private Button printBtn;
   private Race race;
   private List<Score> entries;
   /**
    * Zero-based index into entries of the entry now shown in the preview; the arrow buttons move
    * it and it feeds getText.
    */
   private int entryIndex;
   /**
    * Preview pixels per template unit, set on template selection. For example, a client area 594
    * pixels wide and a template 297 units wide give 2.0. Printing divides by it to get back to
    * template units.
    */
   private double screenScale;
   private Text issuer;
   private Text localWeather;
   private DateTime issueDate;
   private ScrolledComposite scrolledComposite;
   private Combo templateCombo;
   private CertificateTemplate selectedTemplate;
   private Button saveTemplateBtn;
   /**
    * Listener attached to every Certification so that picking a node shows that node's font in the
    * combos. It is only assigned at the end of createContents.
    */
   private SelectionAdapter selectionAdapter;
   /**
    * Placeholder message shown on the right until a template is chosen; it is disposed on the
    * first selection.
    */
   private CLabel msgLabel;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public PrintCertificationDialog(Shell parent, int style) {
		// The title comes from the message bundle and is copied onto the shell in createContents.
		super(parent, style);
		setText(Messages.getString("PrintCertificationDialog_title"));
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The widgets must exist before the shell opens, and race and entries must already be set,
		// because createContents sizes the rank spinners from entries.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Modal loop that blocks the caller and dispatches events until the shell is disposed,
		// then returns result.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	/**
	 * Race whose values getText supplies for race-wide fields; it is needed before any template is
	 * previewed.
	 */
	public void setRace(Race race){
	   this.race = race;
	}
	
	/**
	 * Ranked scores, in order: rank N is element N-1. The list sizes the range spinners and
	 * supplies each entry's fields.
	 */
	public void setEntries(List<Score> entries){
	   this.entries = entries;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// Builds the widget tree and then registers every listener. The selectionAdapter used by
		// template selection is created last, which works because listeners only fire after this
		// method returns.
		shell = new Shell(getParent(), getStyle());
		// Screen width is read only to be logged; the dialog size depends on height alone.
		int screenWidth = Display.getDefault().getBounds().width;
		int screenHeight = Display.getDefault().getBounds().height;
		Util.getErrorLogger().log(Level.INFO, "Screen dimension: {0} x {1}", new Object[]{screenWidth, screenHeight});
		// Two thirds of the screen height, at a 16:9 shape. For a 1080-pixel screen: 1080*2/3 =
		// 720 high, and 720*16/9 = 1280 wide. The integer arithmetic runs left to right.
		shell.setSize(screenHeight * 2/3 * 16/9, (screenHeight * 2/3));
		shell.setText(getText());
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
        
        // Splits the dialog into a control column (left) and a preview area (right), weighted
        // 25:75 further down.
        SashForm sashForm = new SashForm(shell, SWT.NONE);
        
        Composite left = new Composite(sashForm, SWT.NONE);
        left.setLayout(new GridLayout(1, false));
        
        // Row holding the template combo and the create, remove and save buttons. Remove and save
        // stay disabled until a template is selected.
        Composite templateComp = new Composite(left, SWT.NONE);
        templateComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        GridLayout gl_templateComp = new GridLayout(4, false);
        gl_templateComp.marginWidth = 0;
        gl_templateComp.marginHeight = 0;
        gl_templateComp.verticalSpacing = 0;
        templateComp.setLayout(gl_templateComp);
        
        // Each entry's data holds its CertificateTemplate, keyed by the displayed name, so
        // selection looks the template up by text.
        templateCombo = new Combo(templateComp, SWT.NONE);
        GridData gd_templateCombo = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_templateCombo.widthHint = 70;
        templateCombo.setLayoutData(gd_templateCombo);
        templateCombo.setToolTipText(Messages.getString("PrintCertificationDialog_message_choose_a_template"));
        
        Button createTemplateBtn = new Button(templateComp, SWT.NONE);
        GridData gd_createTemplateBtm = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_createTemplateBtm.widthHint = 30;
        createTemplateBtn.setLayoutData(gd_createTemplateBtm);
        createTemplateBtn.setToolTipText(Messages.getString("PrintCertificationDialog_message_create_a_template"));
        createTemplateBtn.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/plus_16.png"));
        
        Button removeTemplateBtn = new Button(templateComp, SWT.NONE);
        removeTemplateBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        removeTemplateBtn.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/minus_16.png"));
        removeTemplateBtn.setEnabled(false);
                  
        saveTemplateBtn = new Button(templateComp, SWT.NONE);
        saveTemplateBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        saveTemplateBtn.setImage(SWTResourceManager.getImage(getClass(), "/com/alrilix/pigeon/icons/Save_black-16.png"));  
        saveTemplateBtn.setEnabled(false);
        saveTemplateBtn.setToolTipText(Messages.getString("PrintCertificationDialog_message_save_template"));        
        
        
        // Font name and size combos that edit the node selected in the preview and store the
        // choice in preferences.
        Composite composite_2 = new Composite(left, SWT.NONE);
        composite_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        GridLayout gl_composite = new GridLayout(2, false);
        gl_composite.marginHeight = 0;
        gl_composite.marginWidth = 0;
        composite_2.setLayout(gl_composite);
        
        fontNames = new Combo(composite_2, SWT.NONE);
        GridData gd_fontNames = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_fontNames.widthHint = 100;
        fontNames.setLayoutData(gd_fontNames);
        // Restores the last font name; an empty string is used when none is stored.
        fontNames.setText(prefs.get("default_template_font", ""));
        
        fontSize = new Combo(composite_2, SWT.NONE);
        GridData gd_fontSize = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        fontSize.setLayoutData(gd_fontSize);
        // Restores the last size, or 12 when none is stored. addNode falls back to the same key
        // when the box does not hold a number.
        fontSize.setText(prefs.get("default_template_font_size", "12"));

        // Checkable list of fields that a certificate can show. A tick adds a node of that name to
        // the template and removing the tick removes it.
        table = new Table(left, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Free-text and date inputs whose current values are read by getText for the issuer, local
		// weather and issue date fields.
		Composite composite_1 = new Composite(left, SWT.NONE);
        composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        GridLayout gl_custom = new GridLayout(2, false);
        gl_custom.verticalSpacing = 5;
        gl_custom.marginWidth = 0;
        gl_custom.marginHeight = 0;
        gl_custom.horizontalSpacing = 0;
        composite_1.setLayout(gl_custom);
		
		Label lbWeather = new Label(composite_1, SWT.NONE);
		lbWeather.setText(Messages.getString("PrintCertificate.label.local_weather")); //$NON-NLS-1$
		lbWeather.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		
		localWeather = new Text(composite_1, SWT.BORDER);
		localWeather.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		Label lbIssuer = new Label(composite_1, SWT.NONE);
		lbIssuer.setText(Messages.getString("PrintCertificate.label.issuer")); //$NON-NLS-1$
		lbIssuer.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		
		issuer = new Text(composite_1, SWT.BORDER);
		issuer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		Label lbIssueTime = new Label(composite_1, SWT.NONE);
		lbIssueTime.setText(Messages.getString("PrintCertificate.label.issue_time")); //$NON-NLS-1$
		lbIssueTime.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		
		// The date picker supplies the issue year, month and day fields.
		issueDate = new DateTime(composite_1, SWT.BORDER | SWT.DATE | SWT.LONG);
		issueDate.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// One-based rank range, from and to, that bounds both printing and the preview arrows.
		rangeComp = new Composite(left, SWT.NONE);
        rangeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        GridLayout gl_rangeComp = new GridLayout(3, false);
        gl_rangeComp.verticalSpacing = 0;
        gl_rangeComp.marginWidth = 0;
        gl_rangeComp.marginHeight = 0;
        gl_rangeComp.horizontalSpacing = 0;
        rangeComp.setLayout(gl_rangeComp);
        
        Spinner from = new Spinner(rangeComp, SWT.BORDER);
        from.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label spacer = new Label(rangeComp, SWT.NONE);
        spacer.setAlignment(SWT.CENTER);
        GridData gd_spacer = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_spacer.widthHint = 16;
        spacer.setLayoutData(gd_spacer);
        spacer.setText("-");
        
        Spinner to = new Spinner(rangeComp, SWT.BORDER);
        to.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        // Preview arrows that step entryIndex through the rank range.
        previewComp = new Composite(left, SWT.NONE);
        previewComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        GridLayout gl_composite_1 = new GridLayout(2, false);
        gl_composite_1.marginWidth = 0;
        previewComp.setLayout(gl_composite_1);
        
        Button leftBtn = new Button(previewComp, SWT.NONE);
        leftBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        leftBtn.setText("<");

        Button rightBtn = new Button(previewComp, SWT.NONE);
        rightBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        rightBtn.setText(">");

        // Fixed 10-pixel gap above the print button.
        Label vSpacer = new Label(left, SWT.NONE);
        GridData gd_lblNewLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblNewLabel.heightHint = 10;
        vSpacer.setLayoutData(gd_lblNewLabel);
        
        printBtn = new Button(left, SWT.NONE);
        GridData gd_printBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_printBtn.heightHint = 30;
        printBtn.setLayoutData(gd_printBtn);
        printBtn.setText(Messages.getString("PrintCertification_button_print")); //$NON-NLS-1$
        
        // FillLayout container on the right; it first holds msgLabel and later the
        // ScrolledComposite with the preview.
        Composite composite = new Composite(sashForm, SWT.NONE);
        composite.setLayout(new FillLayout());
        
        msgLabel = new CLabel(composite, SWT.CENTER);
        msgLabel.setText(Messages.getString("PrintCertification_msg_choose_or_create_a_template")); //$NON-NLS-1$

        // The table rows follow getAvailableItems order. Each row's text is the name that nodes
        // carry and that getText matches.
        String[] listItems = getAvailableItems();
        
        for (String availableCol : listItems) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(availableCol);
        }       
        
        
        // Only names are registered here, with a null image and dimension. The template is read
        // from disk later, when it is selected.
        File[] templateFiles = getTemplates();
        for (File tf : templateFiles) {
            // The name is cut at the first dot, so "gold.cert.tpl" becomes "gold".
            String fileName = tf.getName().substring(0, tf.getName().indexOf('.'));
            templateCombo.add(fileName);
            CertificateTemplate tpl = new CertificateTemplate(fileName, null, null);
            templateCombo.setData(tpl.getTemplateName(), tpl);
        }

        // Choosing a font from the list stores it and applies it to the preview's selected item;
        // typing a name only takes effect on Enter (below).
        fontNames.addSelectionListener(new SelectionAdapter(){
            
           public void widgetSelected(SelectionEvent e) {
              prefs.put("default_template_font", fontNames.getText());
              certification.setSelectedItemFont(fontNames.getText());
            }
            
        });
        
        fontNames.addKeyListener(new KeyAdapter() {
            
           @Override
           public void keyPressed(KeyEvent e) {
              // Typed names take effect only when Enter is pressed, not on every keystroke.
              if(e.keyCode == SWT.CR){
                 prefs.put("default_template_font", fontNames.getText());
                 certification.setSelectedItemFont(fontNames.getText());
              }
           }
            
        });

        // Choosing a size from the list stores it and applies it to the selected item without
        // range checks; the list only offers 7 to 47.
        fontSize.addSelectionListener(new SelectionAdapter() {
            
           @Override
           public void widgetSelected(SelectionEvent e) {
                prefs.put("default_template_font_size", fontSize.getText());
                certification.setSelectedItemFontSize(fontSize.getText());
            }
            
        });
        
        // Typed sizes are applied on Enter, after clamping to 7..48.
        fontSize.addKeyListener(new KeyAdapter() {
           
           @Override
           public void keyPressed(KeyEvent e) {
              if(e.keyCode == SWT.CR){
                 try{
                    int size = Integer.parseInt(fontSize.getText());
                    // For example, "3" becomes "7" and "60" becomes "48"; the clamped text is then
                    // stored and applied.
                    if(size < 7){
                       fontSize.setText("7");
                    }
                    else if(size > 48){
                       fontSize.setText("48");
                    }
                    
                    prefs.put("default_template_font_size", fontSize.getText());
                    certification.setSelectedItemFontSize(fontSize.getText());
                 } catch(NumberFormatException e1){
                    // not a number: ignore the input
                 }
                 
              }
           }
        });

        // A checkbox toggle arrives with detail SWT.CHECK; plain row selection has another detail
        // and falls through the switch with no effect.
        table.addSelectionListener(new SelectionAdapter() {
        
            @SuppressWarnings("incomplete-switch")
            public void widgetSelected(SelectionEvent e) {
                // Adding or removing a node marks the certification dirty and refreshes it, so the
                // preview shows the change at once.
                switch (e.detail) {
                case SWT.CHECK:
                    TableItem item = (TableItem) e.item;
                    if(item.getChecked()){
                       // Add items
                       addNode(item.getText());
                       certification.setDirty(true);
                       certification.refreshView();
                    }
                    else{
                       // remove items
                       removeNode(item.getText());
                       certification.setDirty(true);
                       certification.refreshView();
                    }
                }
            }
            
        });
        
        
        
        // Loads the chosen template, rebuilds the preview, syncs the table ticks to the template's
        // nodes and shows the first entry.
        templateCombo.addSelectionListener(new SelectionAdapter() {
        
            public void widgetSelected(SelectionEvent e) {
                // A typed name that matches no registered template gives null, which takes the
                // else branch and disables removal.
                Object selection = templateCombo.getData(templateCombo.getText());
                if(selection != null){
                    CertificateTemplate template = (CertificateTemplate) selection;
                    // Nodes are cleared before load, so selecting the same template twice does not
                    // duplicate its nodes.
                    template.getNodes().clear();
                    try {
                        template.load();
                        selectedTemplate = template;
                        
                        // The placeholder is removed so that the FillLayout parent gives the
                        // scroller the whole area.
                        if(msgLabel != null && !msgLabel.isDisposed()){
                           msgLabel.dispose();
                        }
                        
                        // The scroller is created once and then reused; only the Certification
                        // inside it is replaced per template.
                        if(scrolledComposite == null || scrolledComposite.isDisposed()){
                           scrolledComposite = new ScrolledComposite(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
                           scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
                           scrolledComposite.setExpandHorizontal(true);
                           scrolledComposite.setExpandVertical(false);
                           scrolledComposite.getParent().layout();
                           // Keeps the preview's height at its width times the template ratio
                           // whenever the scroller is resized. It does nothing while there is no
                           // live certification or selected template.
                           scrolledComposite.addControlListener(new ControlAdapter() {
                              
                              @Override
                              public void controlResized(ControlEvent e) {
                                 if(certification == null || certification.isDisposed()){
                                    return;
                                 }
                                 
                                 if(selectedTemplate == null){
                                    return;
                                 }
                                 
                                 // The current width is kept and only the height is recomputed,
                                 // for example 594 wide times a ratio of 0.7 gives 415 high.
                                 int newWidth = certification.getSize().x;
                                 int newHeight = (int) (certification.getSize().x * selectedTemplate.getRatio());
                                 certification.setSize(new Point(newWidth, newHeight));
                              }
                           });
                        }
                        
                        // The old preview is detached from its template and from selectionAdapter
                        // before disposal, so no event reaches the dialog through it.
                        if(certification != null && !certification.isDisposed()) {
                           certification.setData(null);
                           certification.removeSelectionListener(selectionAdapter);
                           certification.dispose();
                        }
                        
                        // The new preview holds the template as data; the save button later reads
                        // it back from there.
                        certification = new Certification(scrolledComposite, SWT.NONE);
                        
                        certification.setImage(template.getBgImage());
                        certification.setData(template);
                        certification.addSelectionListener(selectionAdapter);
                        
                        // calculate scale factor
                        screenScale = ((double)scrolledComposite.getClientArea().width / (double)template.getDimension().x) ;
                        // The template is scaled to fill the scroller's width. For example, a 297
                        // x 210 template at a screenScale of 2.0 gives a 594 x 420 preview, and
                        // that width is also the scroll minimum.
                        Point initSize = new Point((int)(template.getDimension().x * screenScale), (int)(template.getDimension().y * screenScale));
                        certification.setOriginalSize(initSize);
                        certification.setSize(initSize);
                        scrolledComposite.setContent(certification);
                        scrolledComposite.setMinWidth(initSize.x);

                        // The refresh runs after the size is set, so nodes are laid out at the
                        // preview's scale.
                        certification.refreshView();
                        
                        // Every tick is cleared first, then only fields with a node of the same
                        // exact name are ticked again, so ticks left from the previous template
                        // disappear.
                        for (TableItem item : table.getItems()) {
                           item.setChecked(false);
                        }
                        
                        for (TemplateNode node : template.getNodes()) {
                           for (TableItem item : table.getItems()) {
                              if(item.getText().equals(node.getName())){
                                 item.setChecked(true);
                                 break;
                              }                      
                           }
                        }
                        
                        // The editing controls are enabled only now that certification and
                        // selectedTemplate exist, since their listeners use both.
                        enableControls();
                        // The first entry is previewed, but entryIndex is not changed here.
                        if(entries != null && entries.size() > 0){
                           updateCertification(0, entries.get(0));
                        }
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    
                    // Removal is enabled even if load threw, because the template name is still
                    // registered in the combo.
                    removeTemplateBtn.setData(template);
                    removeTemplateBtn.setEnabled(true);
                }
                else{
                   // With no matching template, the remove button loses its target and is
                   // disabled.
                   removeTemplateBtn.setData(null);
                   removeTemplateBtn.setEnabled(false);
                }
            }
            
        });
        
        
        // Creates a template from a chosen image file, saves it, puts it first in the combo and
        // selects it.
        createTemplateBtn.addSelectionListener(new SelectionAdapter() {
           
        public void widgetSelected(SelectionEvent e) {
          FileDialog fd = new FileDialog(shell);
          // One filter entry that accepts jpg, png and gif files together.
          fd.setFilterExtensions(new String[]{"*.jpg;*.png;*.gif"});
          fd.setText(Messages.getString("PrintCertification.message.select_a_certificate_image"));
          String imageFile = fd.open();
          if(imageFile != null){
             // The name is the file name without its extension, for example "/img/Gold.png" gives
             // "Gold".
             String templateName = imageFile.substring(imageFile.lastIndexOf(File.separator) + 1, imageFile.lastIndexOf('.'));
             // A wider-than-tall image gets landscape A4 (297 x 210), anything else portrait A4
             // (210 x 297).
             Image bgImage = SWTResourceManager.getImage(imageFile);
             Point dimension = (bgImage.getImageData().width > bgImage.getImageData().height) ? 
                   new Point(A4.y, A4.x) : new Point(A4.x, A4.y);
             CertificateTemplate tpl = new CertificateTemplate(templateName, bgImage, dimension);
             try {
                tpl.save();
                // Inserted at index 0 and selected there, so the new template sits at the top of
                // the list.
                templateCombo.add(tpl.getTemplateName(), 0);
                templateCombo.setData(tpl.getTemplateName(), tpl);
                templateCombo.select(0);
                // trigger selection
                Event evt = new Event();
                // Programmatic select does not send SWT selection events, so one is raised by hand
                // to run the loading path above.
                evt.widget = templateCombo;
                templateCombo.notifyListeners(SWT.Selection, evt);
             }
             catch (IOException e1) {
                // When saving fails, the error is shown and the template is not added to the
                // combo.
                e1.printStackTrace();
                Util.showErrorBox(Messages.getString("PrintCertificationDialog_message_save_template_failed"), e1);
             }
          }
        }
        
     });
        
     // After confirmation, deletes the selected template's files and resets the dialog to its
     // no-template state.
     removeTemplateBtn.addSelectionListener(new SelectionAdapter() {
         
        public void widgetSelected(SelectionEvent e) {
           if(Util.showConfirmBox(String.format(Messages.getString("PrintCertification.message.delete_certificate"), 
                 templateCombo.getText()))){
              // The template comes from the combo's data for the current text, not from
              // selectedTemplate.
              Object obj = templateCombo.getData(templateCombo.getText());
              if(obj != null){
                 CertificateTemplate tpl = (CertificateTemplate) obj;
                 // The background image and the preview are disposed before the files are deleted.
                 if(tpl.getBgImage() != null && !tpl.getBgImage().isDisposed()){
                    tpl.getBgImage().dispose();
                 }
                 if(certification != null && !certification.isDisposed()){
                    certification.dispose();
                 }
                 // Templates live in a "Templates" folder relative to the working directory, the
                 // same folder that getTemplates lists.
                 File path = new File("Templates");
                 if(path.exists() || path.mkdirs()){
                    // Both the image (.jpg) and the template (.tpl) file named after the template
                    // are removed if present; a failed delete only logs a warning.
                    File imageFile = new File(path + File.separator + tpl.getTemplateName() + ".jpg"); //$NON-NLS-1$
                    File templateFile = new File(path + File.separator + tpl.getTemplateName() + ".tpl"); //$NON-NLS-1$
                    if(imageFile.exists() && !imageFile.delete()){
                       Util.getErrorLogger().log(Level.WARNING, "Failed to remove certification image file");
                    }
                    if(templateFile.exists() && !templateFile.delete()){
                       Util.getErrorLogger().log(Level.WARNING, "Failed to remove certification image file");
                    }
                    // All ticks are cleared and the scroller is emptied, so the disposed preview
                    // is no longer its content.
                    for (TableItem item : table.getItems()) {
                       item.setChecked(false);
                    }
                    // set content to null
                    scrolledComposite.setContent(null);
                    
                    // The item is removed by its text, which is the current combo text.
                    templateCombo.remove(templateCombo.getText());
                    disableControls();
                    
                    removeTemplateBtn.setData(null);
                    removeTemplateBtn.setEnabled(false);
                    
                    Util.showInformationBox(String.format(Messages.getString("PrintCertification.message.certificate_template_removed"), tpl.getTemplateName()));
                 }
              }
           }
         }
      
      });
     
     // Writes the template held by the current preview back to disk, including node edits made
     // since it was loaded.
     saveTemplateBtn.addSelectionListener(new SelectionAdapter() {
        
        @Override
        public void widgetSelected(SelectionEvent e) {
           try {
              if(certification != null && !certification.isDisposed()){
                 CertificateTemplate tpl = (CertificateTemplate) certification.getData();
                 tpl.save();
                 Util.showInformationBox(String.format(Messages.getString("PrintCertificationDialog_message_template_saved"), ((CertificateTemplate) certification.getData()).getTemplateName()));
              }
           }
          catch (IOException e1) {
             // A failed save shows an error box with no exception detail and prints the stack
             // trace.
             Util.showErrorBox(Messages.getString("PrintCertificationDialog_message_save_template_failed"), null);
             e1.printStackTrace();
          }
        }
     });
        
        
        // Gives the controls a quarter of the width and the preview three quarters.
        sashForm.setWeights(new int[] {25, 75});
        
        // Init data for controls
        
        FontData[] fonts = Display.getDefault().getFontList(null, true);
        // Lists scalable fonts; a family offered in several styles may appear more than once.
        for (FontData font : fonts) {
           fontNames.add(font.getName());
        }
              
        // Offers sizes 7 through 47.
        for(int i = 7; i < 48; i++){
           fontSize.add(String.format("%d", i));;
        }
        
        // The spinners run from 1 to the number of entries, or 1 to 1 when there are none.
        from.setMinimum(1);
        from.setMaximum((entries == null || entries.isEmpty()) ? 1 : entries.size());
        to.setMinimum(1);
        to.setMaximum((entries == null || entries.isEmpty()) ? 1 : entries.size());
        // SWT spinners clamp out-of-range values, so a stored "to" of 10 becomes 7 when only 7
        // entries exist.
        from.setSelection(prefs.getInt("default_rank_range_from", 1)); 
        to.setSelection(prefs.getInt("default_rank_range_to", 10)); 
        
        // Each spinner change is saved right away, so the range is restored next time.
        from.addSelectionListener(new SelectionAdapter() {
         
         @Override
         public void widgetSelected(SelectionEvent e) {
            prefs.putInt("default_rank_range_from", from.getSelection());
         }
      });
        
        to.addSelectionListener(new SelectionAdapter() {
           
           @Override
           public void widgetSelected(SelectionEvent e) {
              prefs.putInt("default_rank_range_to", to.getSelection());
           }
        });
        
        
        // Moves the preview back one entry, stopping at zero-based index from-1; for example, with
        // from = 3 it stops at index 2.
        leftBtn.addSelectionListener(new SelectionAdapter() {
           
           @Override
           public void widgetSelected(SelectionEvent e) {
              if(entryIndex > from.getSelection() - 1){
                 entryIndex--;
                 updateCertification(entryIndex, entries.get(entryIndex));
              }
           }
        });
        
        // Moves the preview forward one entry, stopping at zero-based index to-1; with to = 10,
        // index 9 is the last one shown.
        rightBtn.addSelectionListener(new SelectionAdapter() {
           @Override
           public void widgetSelected(SelectionEvent e) {
              if(entryIndex < to.getSelection() - 1){
                 entryIndex++;
                 updateCertification(entryIndex, entries.get(entryIndex));
              }
           }
        });
        
        
        // Prints ranks from..to with the selected template.
        printBtn.addSelectionListener(new SelectionAdapter() {
         
         @Override
         public void widgetSelected(SelectionEvent e) {
            // A cancelled print dialog returns null, which printCertifications treats as "do
            // nothing".
            PrintDialog dial = new PrintDialog(shell, SWT.DIALOG_TRIM);
            PrinterData printData = dial.open();
            printCertifications(printData, from.getSelection(), to.getSelection(), selectedTemplate);
           // this will print each entry according to a certificate template
         }
      });

        // Disabled until a template is selected, because these controls act on certification and
        // selectedTemplate.
        disableControls();
        
        
        // Mirrors the selected node's font in the combos. Names match ignoring case, and sizes
        // match their decimal text.
        selectionAdapter = new SelectionAdapter() {
           
           @Override
           public void widgetSelected(SelectionEvent e) {
              // The event item is the node widget that was selected inside the Certification.
              CertificateNode item = (CertificateNode) e.item;
              String fontName = item.getTemplateNode().getFontName();
              int fSize = item.getTemplateNode().getFontSize();
              
              // idx stays -1 when no combo item matches the node's font name.
              int idx = -1;
              String[] fnames = fontNames.getItems();
              for(int i = 0; i < fnames.length; i++){
                 if(fnames[i].equalsIgnoreCase(fontName)){
                    idx = i;
                    break;
                 }
              }
              // Combo.select with -1 is out of range and does not change the selection.
              fontNames.select(idx);
              
              // The same lookup is repeated for the size, comparing for example "12" with the
              // node's size 12.
              idx = -1;
              String[] fSizes = fontSize.getItems();
              for(int i = 0; i < fSizes.length; i++){
                 if(fSizes[i].equalsIgnoreCase("" + fSize)){
                    idx = i;
                    break;
                 }
              }
              fontSize.select(idx);
           }
        };
	}
   
   /**
    * Adds a node named after a table row to the selected template, with its text filled for the
    * previewed entry; entries must contain entryIndex.
    */
   private void addNode(String name){
      // New nodes start at the origin with the current font choice. If the size box does not hold
      // a number, the last stored size is used.
      int size;
      try {
         size = Integer.parseInt(fontSize.getText());
      } catch (NumberFormatException e) {
         size = Integer.parseInt(prefs.get("default_template_font_size", "12"));
      }
      // TemplateNode is an inner class, so it is created through selectedTemplate to belong to
      // that template.
      TemplateNode node = selectedTemplate.new TemplateNode(name,
            new Point(0, 0), fontNames.getText(), size, SWT.NONE);
      // The node's text is filled at once, so the new node shows a real value for the previewed
      // entry.
      node.setText(getText(entryIndex, entries.get(entryIndex), node.getName()));
      selectedTemplate.getNodes().add(node);
   }
   
   /**
    * Removes every node of the selected template whose name matches, ignoring case.
    */
   private void removeNode(String name){
      // Matches are gathered first and removed afterwards, because removing from the list while
      // iterating it would throw ConcurrentModificationException.
      List<TemplateNode> remove = new ArrayList<CertificateTemplate.TemplateNode>();
      List<TemplateNode> nodes = selectedTemplate.getNodes();
      for (TemplateNode node : nodes) {
         if(node.getName().equalsIgnoreCase(name)){
            remove.add(node);
         }
      }
      nodes.removeAll(remove);
   }
   
   
   /**
    * Runs one print job with a page per rank from "from" to "to" (one-based), ending early at the
    * last entry.
    */
   private void printCertifications(PrinterData printData, int from, int to, CertificateTemplate template){
      if(printData == null){
         return;
      }
      
      // The page orientation follows the preview's shape, so a wider-than-tall preview prints
      // landscape.
      if(certification.getSize().x > certification.getSize().y){
	      printData.orientation = PrinterData.LANDSCAPE;
	   }
	   else{
	      printData.orientation = PrinterData.PORTRAIT;
	   }
      
      // If startJob throws or returns false, no pages are printed; the printer is disposed
      // afterwards in both cases.
      Printer printer = new Printer(printData);
	   boolean result = false;
	   try{
	      result = printer.startJob("Race Certificates ...");
	   } catch(Exception e) {
	      e.printStackTrace();
	   }
	   if (result) {
	      Rectangle clientArea = printer.getClientArea();
	      // The bound i <= entries.size() cuts the range to the entries that exist; with from = 1,
	      // to = 10 and 7 entries, ranks 1 through 7 are printed.
	      for (int i = from; i <= to && i <= entries.size(); i++) {
	         // Printer pixels per preview pixel. For example, a client area 3300 wide, a template
	         // 297 wide and a screenScale of 2.0 give 3300/297/2 ≈ 5.56.
	         printCertificate(printer, i, (double)clientArea.width / (double)template.getDimension().x / screenScale);
	      }
	      printer.endJob();
	      Util.showInformationBox(Messages.getString("PrintCertification.message.printing_finished"));
	   }
	   printer.dispose();
   }
   
   /**
    * Draws one page for a one-based rank, using the preview's nodes for layout and fresh text from
    * getText.
    */
   private void printCertificate(Printer printer, int index, double scale){
      // A new GC is used per page and disposed after endPage; advanced mode with text antialiasing
      // smooths the printed text.
      GC gc = new GC(printer);
      gc.setAdvanced(true);
      gc.setTextAntialias(SWT.ON);
      printer.startPage();
      // Every child of the preview is assumed to be a CertificateNode; the cast would fail for any
      // other widget.
      Control[] nodes = certification.getChildren();
      for (Control control : nodes) {
         CertificateNode ctfn = (CertificateNode) control;
         // Text is computed for this rank, index - 1 being the zero-based entry, rather than taken
         // from what the preview shows.
         String text = getText(index - 1, entries.get(index - 1), ctfn.getTemplateNode().getName());
         // Node positions are stored in preview pixels and scaled to printer pixels; an x of 100
         // at a scale of 5.56 becomes 556.
         int x = (int) (ctfn.getTemplateNode().getLocation().x * scale); 
         int y = (int) (ctfn.getTemplateNode().getLocation().y * scale);
         // The size is scaled and then corrected by the ratio of screen to printer DPI. For
         // example, 12 * 5.56 * 96 / 300 ≈ 21.3, truncated to 21.
         int fontHeight = (int) (ctfn.getTemplateNode().getFontSize() * scale
               * certification.getDisplay().getDPI().y / printer.getDPI().y);
         String fontName = ctfn.getTemplateNode().getFontName();
         int fontStyle = ctfn.getTemplateNode().getFontStyle();
         // Fonts come from the shared resource manager, so they are not disposed here.
         Font font = SWTResourceManager.getFont(fontName, fontHeight, fontStyle);
         gc.setFont(font);
         gc.drawText(text, x, y);
      }
      printer.endPage();
      gc.dispose();
   }
	
	/**
	 * Rewrites every node's text for the given entry and redraws the preview; index is zero-based
	 * and used for the rank.
	 */
	private void updateCertification(int index, Score score){
	   for (Control control : certification.getChildren()) {
	      CertificateNode node = (CertificateNode) control;
	      node.getTemplateNode().setText(getText(index, score, node.getTemplateNode().getName()));
	   }
	   certification.updateView();
	}
	
	/**
	 * Maps a field label to its value by comparing it, ignoring case, with each localized label in
	 * turn. The first match wins, and an unknown label gives "". Race fields come from race, entry
	 * fields from score, and issuer, weather and date fields from the form inputs.
	 */
	private String getText(int index, Score score, String fieldName){
	   if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.race_name"))){
         return race.getName(); 
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.club_name"))){
         return Context.getClubName();
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.total_pigeons"))){
         return String.format("%d", race.getTotalPigeons());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.total_homed_pigeons"))){
         return String.format("%d", race.getTotalHomedPigeons());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.start_time"))){
         // %tD formats the date as month/day/two-digit year.
         return String.format("%tD", race.getStart().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.end_time"))){
         return String.format("%tD", race.getEnd().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.release_time_year"))){
         // %ty gives the two-digit year; %tm, %td, %tH, %tM and %tS below give zero-padded month,
         // day, hour, minute and second.
         return String.format("%ty", race.getDepartureTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.release_time_month"))){
         return String.format("%tm", race.getDepartureTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.release_time_day"))){
         return String.format("%td", race.getDepartureTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.release_time_hour"))){
         return String.format("%tH", race.getDepartureTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.release_time_minute"))){
         return String.format("%tM", race.getDepartureTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.release_time_second"))){
         return String.format("%tS", race.getDepartureTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.release_station"))){
         return String.format("%s", race.getLocation());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.weather"))){
         return String.format("%s", race.getWeather());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.text.hint.wind_power"))){
         return String.format("%s", race.getWindPower());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.text.hint.wind_direction"))){
         return String.format("%s", race.getWindDirection());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.text.label_distance"))){
         // %8.4f pads to width 8 with four decimals, so 123.45678 becomes "123.4568".
         return String.format("%8.4f", score.getDistance());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.text.hint.wind_speed"))){
         return String.format("%f", race.getWindSpeed());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.rank"))){
         // The rank is the zero-based index plus one.
         return String.format("%d", index + 1);
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.ring_number"))){
         return String.format("%s", score.getRingNumber());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.home_time_year"))){
         return String.format("%ty", score.getHomeTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.home_time_month"))){
         return String.format("%tm", score.getHomeTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.home_time_day"))){
         return String.format("%td", score.getHomeTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.home_time_hour"))){
         return String.format("%tH", score.getHomeTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.home_time_minute"))){
         return String.format("%tM", score.getHomeTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.home_time_second"))){
         return String.format("%tS", score.getHomeTime().getTime());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.fly_time_minute"))){
         return String.format("%s", score.getReadableFlyTime_mm());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.fly_time_second"))){
         return String.format("%s", score.getReadableFlyTime_ss());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.speed"))){
         return String.format("%8.4f", score.getSpeed());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.owner"))){
         return String.format("%s", score.getMemberName());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.color"))){
         return String.format("%s", score.getColor());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.gender"))){
         return String.format("%s", score.getGender());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.EntryTable.header.iris"))){
         return String.format("%s", score.getIris());
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.issuer"))){
         return issuer.getText();
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.local_weather"))){
         return localWeather.getText();
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.issue_time_year"))){
         // The issue date is read from the picker at call time, so changes show up on the next
         // preview update or print.
         return issueDate.getYear() + "";
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.issue_time_month"))){
         // SWT DateTime months are zero-based, hence the +1 (January is 0).
         return (issueDate.getMonth() + 1) + "";
      }
      else if(fieldName.equalsIgnoreCase(Messages.getString("PrintCertificate.label.issue_time_day"))){
         return issueDate.getDay() + "";
      }
      
      // Labels with no branch above produce empty text on the certificate.
      return "";
	}
	
	/**
	 * Returns the first preview child whose "name" data equals name, ignoring case, or null when
	 * none does.
	 */
	private Control findLabel(String name){
	   Control label = null;
	   Control[] items = certification.getChildren();
	   for (Control item : items) {
         if(item.getData("name") != null && name.equalsIgnoreCase((String) item.getData("name"))){
            label = item;
            break;
         }
      }
	   return label;
	}
	
	
	
    /**
     * Locks every editing and printing control; rangeComp and previewComp are disabled as whole
     * containers, which blocks their spinners and arrows.
     */
    private void disableControls() {
       fontNames.setEnabled(false);
       fontSize.setEnabled(false);
       table.setEnabled(false);
       rangeComp.setEnabled(false);
       previewComp.setEnabled(false);
       printBtn.setEnabled(false);
       
       
       saveTemplateBtn.setEnabled(false);
    }
    
    /**
     * Unlocks the same set of controls; the two methods must be kept in step.
     */
    private void enableControls() {
       fontNames.setEnabled(true);
       fontSize.setEnabled(true);
       table.setEnabled(true);
       rangeComp.setEnabled(true);
       previewComp.setEnabled(true);
       printBtn.setEnabled(true);
  
       saveTemplateBtn.setEnabled(true);
    }
    
    /**
     * Lists the .tpl files in the "Templates" folder under the working directory, creating the
     * folder first if it is missing.
     */
    private File[] getTemplates(){
       File path = new File("Templates");
       // A failed mkdirs is only logged, and listing still runs on the missing folder.
       if(!path.exists() && !path.mkdirs()){
          Util.getErrorLogger().log(Level.SEVERE, "Can't create template folder");
       }
       // The filter keeps only names ending in ".tpl", so a template's image files are not listed.
       return path.listFiles(new FileFilter() {
        
          public boolean accept(File pathname) {
              return pathname != null && pathname.getName().endsWith(".tpl");
          }
        });

    }
    
    /**
     * Fields offered in the table, in display order. Each label needs a matching branch in
     * getText, or its nodes print empty.
     */
    private String[] getAvailableItems(){
       return new String[]{
       Messages.getString("PrintCertificate.label.club_name"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.race_name"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.total_pigeons"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.total_homed_pigeons"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.start_time"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.end_time"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.release_time_year"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.release_time_month"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.release_time_day"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.release_time_hour"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.release_time_minute"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.release_time_second"), //$NON-NLS-1$
         
       Messages.getString("PrintCertificate.label.release_station"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.weather"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.local_weather"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.text.hint.wind_power"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.text.hint.wind_direction"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.text.label_distance"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.text.hint.wind_speed"), //$NON-NLS-1$
         
       Messages.getString("PrintCertificate.EntryTable.header.ring_number"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.home_time_year"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.home_time_month"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.home_time_day"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.home_time_hour"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.home_time_minute"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.home_time_second"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.fly_time_minute"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.fly_time_second"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.rank"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.speed"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.owner"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.color"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.gender"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.EntryTable.header.iris"), //$NON-NLS-1$
       
       Messages.getString("PrintCertificate.label.issuer"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.issue_time_year"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.issue_time_month"), //$NON-NLS-1$
       Messages.getString("PrintCertificate.label.issue_time_day"), //$NON-NLS-1$
       };
    }
    
    

	/**
	 * Opens the dialog on its own shell with no race or entries set.
	 */
	public static void main(String[] args) {
		try {
			Shell shell = new Shell();
			PrintCertificationDialog window = new PrintCertificationDialog(shell, SWT.DIALOG_TRIM | SWT.RESIZE);
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
