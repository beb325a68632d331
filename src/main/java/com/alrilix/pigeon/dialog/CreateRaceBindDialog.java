/*
 * Builds an SWT dialog that creates a new Pigeon for an electronic race ring number, which must be
 * set with setRaceRingNumber before open. open builds the widgets, init fills them and wires the
 * listeners, and then an event loop runs until the shell is disposed. OK disposes it only after
 * the member lookup in verifyLoftNumber and the duplicate ring check in validateRingNo pass, and
 * open then returns the Pigeon from createPigeon; Cancel or closing the window returns null. The
 * verified Member and the completed ring number pass between methods as widget data on
 * memberNameLabel and ringNoText. Static fields carry the member number and the three combo
 * indexes over to the next dialog.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class CreateRaceBindDialog extends Dialog {
    /**
     * Static, so every instance of the dialog shares it. init restores the member field from it,
     * and each verifyLoftNumber call overwrites it, even when no member is found.
     */
    private static String lastMemberNumber = "";
    /**
     * Index into a combo that init fills in enum declaration order, so 0 selects the first
     * constant. The combo's selection listener updates it.
     */
    private static int lastGenderSelection = 0;
    private static int lastEyeSelection = 0;
    private static int lastColorSelection = 0;
    
    /**
     * Stays null unless OK passes its checks and stores the Pigeon from createPigeon; open returns
     * whatever it holds.
     */
    protected Object result;
    protected Shell shell;
    /**
     * Raw race ring number. init displays it and derives the completed ring number from it, so it
     * must be set before open.
     */
    private String elecRingNo;
    private Text elecRingNoText;
    private Text ringNoText;
    private Text memberNoText;
    private CLabel memberNameLabel;
    private Button verifyButton;
    private Button okBtn;
    private Combo genderCombo;
    private Combo eyeCombo;
    private Combo colorCombo;
    private CLabel verifyLabel;

    /**
     * Makes the next dialog start with an empty member field. The automatic verify in init then
     * looks up the empty string.
     */
    public static void clearLastMemberNumber(){
    	lastMemberNumber = "";
    }
    
    /**
     * Create the dialog.
     * @param parent
     * @param style
     */
    public CreateRaceBindDialog(Shell parent, int style) {
        super(parent, style);
        setText(Messages.getString("CreateRaceBindDialog.title"));
    }

    /**
     * Open the dialog.
     * @return the result
     */
    public Object open() {
        // Blocks the caller: the loop dispatches events until OK or Cancel disposes the shell, or
        // the user closes it, and only then returns result.
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setSize(450, 285);
        shell.setText(getText());
        Util.centerShell(shell.getDisplay(), shell);
        // Two columns: captions on the left, input controls on the right.
        shell.setLayout(new GridLayout(2, false));
        
        Label lbElecRingNo = new Label(shell, SWT.NONE);
        lbElecRingNo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lbElecRingNo.setText(Messages.getString("CreateRaceBindDialog.label_elec_ring_no"));
        
        elecRingNoText = new Text(shell, SWT.BORDER | SWT.READ_ONLY );
        elecRingNoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label lbRingNo = new Label(shell, SWT.NONE);
        lbRingNo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lbRingNo.setText(Messages.getString("CreateRaceBindDialog.label_ring_no"));
        
        ringNoText = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
        ringNoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label lbLoftNo = new Label(shell, SWT.NONE);
        lbLoftNo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lbLoftNo.setText(Messages.getString("CreateRaceBindDialog.label_number_no"));
        
        Composite memberComp = new Composite(shell,SWT.NONE);
        memberComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // Three columns put the member number field, the verify button and the member name label
        // on one row.
        GridLayout gl_memberComp = new GridLayout(3,false);
        gl_memberComp.marginWidth = 0;
        gl_memberComp.marginHeight = 0;
        memberComp.setLayout(gl_memberComp);
        memberNoText = new Text(memberComp,SWT.BORDER);
        
        memberNoText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter on either keyboard runs the same lookup as the verify button and then
				// moves focus to OK.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
				{
					verifyLoftNumber();
					okBtn.forceFocus();
				}
			}
        });
        memberNoText.setText("");
        memberNoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        verifyButton = new Button(memberComp,SWT.NONE);
        verifyButton.setText(Messages.getString("CreateRaceBindDialog.button.verify"));
        memberNameLabel = new CLabel(memberComp,SWT.NONE);
        memberNameLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true,1,1));
        
        Label lbFeature = new Label(shell, SWT.NONE);
        lbFeature.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lbFeature.setText(Messages.getString("CreateRaceBindDialog.label_pigeon_feature"));
        
        
        Composite featureComp = new Composite(shell,SWT.NONE);
        featureComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        GridLayout gl_featureComp = new GridLayout(3,false);
        gl_featureComp.marginWidth = 0;
        gl_featureComp.marginHeight = 0;
        featureComp.setLayout(gl_featureComp);
        genderCombo = new Combo(featureComp,SWT.READ_ONLY);
        genderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        eyeCombo = new Combo(featureComp,SWT.READ_ONLY);
        eyeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        colorCombo = new Combo(featureComp,SWT.READ_ONLY);
        colorCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        // Empty placeholder fills the caption column, so verifyLabel lines up under the input
        // controls.
        new Label(shell,SWT.NONE);
        verifyLabel = new CLabel(shell,SWT.NONE);
        verifyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false,1,1));
        Composite buttonBar = new Composite(shell,SWT.NONE);
        buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));
        // Spans both columns and keeps the button bar at the bottom right.
        buttonBar.setLayoutData(new GridData(SWT.RIGHT,SWT.BOTTOM,true,true, 2,1));
        okBtn = new Button(buttonBar,SWT.NONE);
        okBtn.setLayoutData(new RowData(100,SWT.DEFAULT));
        okBtn.setText(Messages.getString("button_face_OK"));
        
        Button cancelBtn = new Button(buttonBar, SWT.NONE);
        cancelBtn.setLayoutData(new RowData(100, SWT.DEFAULT));
        cancelBtn.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		result = null;
        		shell.dispose();
        	}
        });
        cancelBtn.setText(Messages.getString("button_face_CANCEL"));
        // getChildren returns only direct children, so the two nested composites are walked
        // separately below. Each control these loops reach gets the same font family at 10 points.
        Control[] children = shell.getChildren();
        for(int i = 0 ; i < children.length ; i++)
        {
        	children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        }
        children = memberComp.getChildren();
        for(int i = 0 ; i < children.length ; i++)
        {
        	children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        }
        
        children = featureComp.getChildren();
        for(int i = 0 ; i < children.length ; i++)
        {
        	children[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        }
        // Set after the loops so the bold font for the ring number is not overwritten.
        ringNoText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        init();
    }
    
    private void init()
    {
    	elecRingNoText.setText(elecRingNo);
    	// ringNoText shows the formatted number, while its data holds the completed number.
    	// validateRingNo looks up that completed number and createPigeon stores it.
    	String ringNo = Util.completeRingNo(elecRingNo);
    	ringNoText.setText(Util.formatRingNo(elecRingNo));
    	ringNoText.setData(ringNo);
    	for(PigeonGender gender : PigeonGender.values())
    	{
    		genderCombo.add(gender.toString());
    		// Keying each constant by its toString text lets createPigeon map the selected text
    		// back to the constant. If two constants had the same text they would share a key, and
    		// the later one would win.
    		genderCombo.setData(gender.toString(),gender);
    	}
    	for(PigeonIris iris : PigeonIris.values())
    	{
    		eyeCombo.add(iris.toString());
    		eyeCombo.setData(iris.toString(), iris);
    	}
    	for(PigeonFeatherColor color : PigeonFeatherColor.values())
    	{
    		colorCombo.add(color.toString());
    		colorCombo.setData(color.toString(), color);
    	}
    	genderCombo.select(lastGenderSelection);
    	eyeCombo.select(lastEyeSelection);
    	colorCombo.select(lastColorSelection);
   
    	// Set before the verify listener is added further down, so the restored number is not
    	// filtered.
    	memberNoText.setText(lastMemberNumber);
    	verifyButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			verifyLoftNumber();
    			okBtn.forceFocus();
    		}
		});
    	
    	// Verify the remembered member number right away
    	verifyButton.setSelection(true);
    	// The verify listener above must already be registered for this synthetic event to run
    	// verifyLoftNumber. Its forceFocus on OK is undone by the forceFocus on memberNoText at
    	// the end of init.
    	Event event = new Event();
    	event.widget = verifyButton;
    	verifyButton.notifyListeners(SWT.Selection, event);
    	
    	okBtn.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
				// validateRingNo runs first and, on success, clears verifyLabel, so the final
				// empty-text check then passes. On failure its message stays shown and the dialog
				// stays open with result unchanged.
				if (validateRingNo() && memberNameLabel.getData() != null && ringNoText.getData() != null && !"".equals(ringNoText.getData())
						&& "".equals(verifyLabel.getText())) {
					result = createPigeon();
					shell.dispose();
				}
			}
		});
    	// Both verify listeners are added after init has set the field texts, so those
    	// programmatic values are not filtered.
    	memberNoText.addVerifyListener(new MemberNumberVerifyListener());
    	ringNoText.addVerifyListener(new RingNumberVerifyListener());
    	genderCombo.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			lastGenderSelection = genderCombo.getSelectionIndex();
    		}
		});
    	eyeCombo.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			lastEyeSelection = eyeCombo.getSelectionIndex();
    		}
		});
    	colorCombo.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			lastColorSelection = colorCombo.getSelectionIndex();
    		}
		});
    	memberNoText.forceFocus();
    }
    
    /**
     * Fails when no member has been verified, or when a pigeon already uses the completed ring
     * number. It shows the error in verifyLabel and returns false. A DataAccessException is only
     * printed, and p stays null, so the duplicate check is skipped.
     */
    private boolean validateRingNo()
    {
    	String verifyMsg = null;

    	// Holds the Member stored by the last verifyLoftNumber call, or null when that call found
    	// none.
    	Member m = memberNameLabel.getData() == null ? null : (Member)memberNameLabel.getData();
    	String ringNo = (String)ringNoText.getData();
    	Pigeon p = null;
		try {
			// The lookup runs even when no member is verified. In that case the missing-owner
			// message wins over the duplicate message.
			p = ServiceFactory.getService().getPigeonByRingNumber(ringNo);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
    	
    	
    	if( m == null )
    	{
    		verifyMsg = Messages.getString("CreateRaceBindDialog.msg.no_pigeon_owner"); 
    	}
    	else if( p != null )
    	{
    		
     		verifyMsg = String.format(Messages.getString("CreateRaceBindDialog.msg.pigone_exists"),ringNo);
    	}
    	
    	if( verifyMsg != null )
    	{
    		verifyLabel.setText(verifyMsg);
    		verifyLabel.setImage(SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/message_error.gif"));
    		
    		return false;
    	}

		verifyLabel.setText("");
		verifyLabel.setImage(null);
    	return true;
    	
    }
    private void verifyLoftNumber()
    {
    	Member m =ServiceFactory.getService().getMemberByNumber(memberNoText.getText());
    	// Storing null on a failed lookup clears any earlier member, so OK cannot go ahead with a
    	// stale owner.
    	memberNameLabel.setData(m);
    	if( m != null)
    	{
    		memberNameLabel.setText(m.getName());
    		memberNameLabel.setImage(null);
    	}
    	else
    	{
    		memberNameLabel.setText("");
    		memberNameLabel.setImage(SWTResourceManager.getImage(this.getClass(), "/com/alrilix/pigeon/icons/message_error.gif"));
    	}
    	// Remembered whether or not a member was found.
    	lastMemberNumber = memberNoText.getText();
    }
    
    protected Pigeon createPigeon() {
    	
		Pigeon p = (Pigeon) EntityFactory.getNewObject(Pigeon.class);
		
		// getData(getText()) turns the selected display text back into the enum constant that init
		// stored under that text.
		p.setGender((PigeonGender)genderCombo.getData(genderCombo.getText()));
		p.setColor((PigeonFeatherColor)colorCombo.getData(colorCombo.getText()));
		p.setIris((PigeonIris)eyeCombo.getData(eyeCombo.getText()));
		// Only called from the OK handler after memberNameLabel data was checked to be non-null,
		// so the cast yields a Member.
		p.setMemberId(((Member)memberNameLabel.getData()).getId());
		// Each new pigeon gets this fixed 16-character value.
		p.setRaceItems("1000000000000000");
		
		// The raw electronic number is stored as the race ring number, and the completed number
		// from ringNoText data as the ring number.
		p.setRaceRingNumber(elecRingNo);
		p.setRingNumber((String)ringNoText.getData());
		return p;
    }
    
    public void setRaceRingNumber(String elecRingNo)
    {
    	this.elecRingNo = elecRingNo;
    }
    
    class MemberNumberVerifyListener implements VerifyListener
    {
        public void verifyText(VerifyEvent e) {
            // Matches one or more digits. e.text is the inserted text, so a paste such as "12a" is
            // refused as a whole.
            Pattern pattern = Pattern.compile("[0-9]\\d*");
            Matcher matcher = pattern.matcher(e.text);
            if (matcher.matches()) {
                e.doit = true;
            } else {
                // Empty inserted text comes from a deletion, which is always allowed.
                if (e.text.length() > 0) {
                    e.doit = false;
                } else {
                    e.doit = true;
                }
            }
        }
    }
    
    /**
     * Applies the same digit rule as the member field, plus a length limit on ringNoText.
     */
    class RingNumberVerifyListener implements VerifyListener
    {

        public void verifyText(VerifyEvent e) {
            Pattern pattern = Pattern.compile("[0-9]\\d*");
            Matcher matcher = pattern.matcher(e.text);
            if (matcher.matches()) {
                // Checks the length before the insert. At 13 characters one more digit is
                // accepted, giving 14, and later digits are refused; a multi-digit paste at 13
                // characters can therefore go past 14.
                if( ringNoText.getText().length() > 13 )
                {
                	e.doit = false;
                }
                else
                {
                	e.doit = true;
                }
            } else {
                if (e.text.length() > 0) {
                    e.doit = false;
                } else {
                    e.doit = true;
                }
            }
        }
    }
}
