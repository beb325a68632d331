/*
 * Lets the user enter a coordinate as degrees, degrees and minutes, or degrees, minutes and
 * seconds, chosen in a read-only combo. Three XtudeControl children share a StackLayout, and only
 * the top one answers the longitude and latitude getters and setters. When the combo selection
 * changes, the visible control's values are copied into the other two before the new one is
 * raised, so the coordinate carries across formats. Modify listeners are registered on all three
 * children so they keep firing after a switch.
 */
package com.alrilix.pigeon.control.XtudeInput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class XtudeInput extends Composite {

    // style selector
    private Combo styleSelector;
    private XtudeInputType inputType = XtudeInputType.DMS;

    /**
     * After construction, topControl holds one of d, dm or dms, which the casts in the accessors
     * below rely on.
     */
    StackLayout stackLayout = new StackLayout();

    // container
    private Composite inputGroup;

    // 度控件
    private XtudeControl d;
    // 度、分控件
    private XtudeControl dm;
    // 度、分、秒控件
    private XtudeControl dms;

    public XtudeInput(Composite parent, int style, XtudeInputType inputType) {
        super(parent, style);

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);
        this.inputType = inputType;
        createContents();
    }

    /**
     * Only the visible control receives the value. The hidden ones pick it up when the combo
     * switches.
     */
    public void setLongitude(double longitude) {
        ((XtudeControl) stackLayout.topControl).setLongitude(longitude);
    }

    public void setLatitude(double latitude) {
        ((XtudeControl) stackLayout.topControl).setLatitude(latitude);
    }

    public double getLongitude() {
        return ((XtudeControl) stackLayout.topControl).getLongitude();
    }

    public double getLatitude() {
        return ((XtudeControl) stackLayout.topControl).getLatitude();
    }

    public boolean isCoordinateValid() {
        return ((XtudeControl) stackLayout.topControl).validateCoordinate();
    }

    /**
     * Added to all three controls so a listener keeps working whichever format is shown.
     */
    public void addModifyListener(ModifyListener modifyListener) {
        d.addModifyListener(modifyListener);
        dm.addModifyListener(modifyListener);
        dms.addModifyListener(modifyListener);
    }

    public void removeModifyListener(ModifyListener modifyListener) {
        d.removeModifyListener(modifyListener);
        dm.removeModifyListener(modifyListener);
        dms.removeModifyListener(modifyListener);
    }

    private void createContents() {
        inputGroup = new Composite(this, SWT.NONE);
        inputGroup.setLayout(stackLayout);
        inputGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        styleSelector = new Combo(this, SWT.READ_ONLY);
        styleSelector.select(0);
        styleSelector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        // Each combo item shows the type's localized label. setData, keyed by that same label,
        // maps the chosen text back to the enum constant.
        for (XtudeInputType t : XtudeInputType.values()) {
            styleSelector.add(t.toString());
            styleSelector.setData(t.toString(), t);
        }
        // Index 0 is the first enum constant, DMS.
        styleSelector.select(0);
        styleSelector.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                XtudeInputType selection = (XtudeInputType) styleSelector
                        .getData(styleSelector.getText());

                // Example: with dm on top, switching to D first writes dm's longitude and latitude
                // into d and dms, then raises d.
                Composite active = (Composite) stackLayout.topControl;
                if (active.equals(d)) {
                    dm.setLongitude(d.getLongitude());
                    dm.setLatitude(d.getLatitude());
                    dms.setLongitude(d.getLongitude());
                    dms.setLatitude(d.getLatitude());
                } else if (active.equals(dm)) {
                    d.setLongitude(dm.getLongitude());
                    d.setLatitude(dm.getLatitude());
                    dms.setLongitude(dm.getLongitude());
                    dms.setLatitude(dm.getLatitude());
                } else if (active.equals(dms)) {
                    d.setLongitude(dms.getLongitude());
                    d.setLatitude(dms.getLatitude());
                    dm.setLongitude(dms.getLongitude());
                    dm.setLatitude(dms.getLatitude());
                }
                selectActiveControl(selection);
            }
        });

        // The three controls must exist before selectActiveControl assigns one of them as
        // topControl.
        createGEOInpts();

        selectActiveControl(inputType);

    }

    private void selectActiveControl(XtudeInputType active) {
        if (active.equals(XtudeInputType.D)) {
            stackLayout.topControl = d;
        } else if (active.equals(XtudeInputType.DM)) {
            stackLayout.topControl = dm;
        } else if (active.equals(XtudeInputType.DMS)) {
            stackLayout.topControl = dms;
        }
        // StackLayout shows the new top control only after the container is laid out again.
        inputGroup.layout();
    }

    private void createGEOInpts() {
        // 度
        d = new XtudeControl(inputGroup, SWT.NONE, XtudeInputType.D);

        // 度、分
        dm = new XtudeControl(inputGroup, SWT.NONE, XtudeInputType.DM);

        // 度、分、秒
        dms = new XtudeControl(inputGroup, SWT.NONE, XtudeInputType.DMS);
    }

    /**
     * Applies the font to the combo and the container, then to each format control inside the
     * container.
     */
    @Override
    public void setFont(Font font) {
        Control[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].setFont(font);
        }
        children = inputGroup.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].setFont(font);
        }
    }

    /**
     * Demo window showing the input in DMS format.
     */
    public static void main(String[] args) {
        final Display display = Display.getDefault();
        Shell shell = new Shell();
        shell.setSize(400, 200);
        shell.setLayout(new RowLayout());

        @SuppressWarnings("unused")
        final XtudeInput geo = new XtudeInput(shell, SWT.NONE, XtudeInputType.DMS);

        shell.open();
        shell.layout();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        System.exit(0);
    }

}
