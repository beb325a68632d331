/*
 * Edits one geographic coordinate as three text fields for degrees, minutes and seconds, with a
 * warning label beside them. setGeoCoordinate splits a decimal value into the three parts and
 * writes them through updateControl. getGeoCoordinate returns that stored value until the user
 * edits a field, and after that it sums the fields back into decimal degrees. Each field has a
 * verify listener that refuses keystrokes leaving it non-numeric or out of range, and a shared
 * modify listener flags user edits and reruns validation. The updating flag, together with
 * detaching and reattaching the verify listeners, keeps programmatic writes from counting as
 * edits.
 */
package com.alrilix.pigeon.control.XtudeInput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alrilix.pigeon.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class XtudeDMS extends AbstractXtudeInput {
    /**
     * 度、分、秒单位输入控件
     * 
     */

    private Text degreeText;
    private Text minuteText;
    private Text secondText;
    private Label typeLabel;

    // warning
    private CLabel warning;

    // listener
    private DegreeVerityListener degreeVerityListener;
    private MinuteVerifyListener minuteVerifyListener;
    private SecondVerifyListener secondVerifyListener;
    private ChinaGEOModifyListener chinaGEOModifyListener;

    /**
     * Coordinate last passed to setGeoCoordinate. While valueChanged is false it is returned
     * unchanged, so rounding in the displayed fields never alters it.
     */
    private double value = 0.0;
    /**
     * Set only by the internal modify listener on a user edit, and cleared by setGeoCoordinate. It
     * decides whether getGeoCoordinate reads the text fields or the stored value.
     */
    private boolean valueChanged = false;
    /**
     * True while updateControl writes the fields, so the internal modify listener ignores those
     * changes.
     */
    private boolean updating = false;

    /**
     * Create the composite.
     */
    public XtudeDMS(Composite parent, int style, int type) {
        // The style argument is not forwarded, so the composite is always created with SWT.BORDER;
        // type is passed on to the superclass.
        super(parent, SWT.BORDER, type);
    }

    @Override
    protected void createContent() {
        // The eight columns hold, left to right, the type label, degree field, degree sign, minute
        // field, minute sign, second field, second sign and warning label, all in one row.
        GridLayout gridLayout = new GridLayout(8, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        typeLabel = new Label(this, SWT.NONE);
        typeLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
        typeLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        typeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        typeLabel.setText(getLabelText());

        degreeText = new Text(this, SWT.RIGHT);
        degreeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblNewLabel = new Label(this, SWT.NONE);
        lblNewLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNewLabel.setText("°");

        minuteText = new Text(this, SWT.RIGHT);
        minuteText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label label_1 = new Label(this, SWT.NONE);
        label_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label_1.setText("'");

        secondText = new Text(this, SWT.RIGHT);
        secondText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblNewLabel_1 = new Label(this, SWT.NONE);
        lblNewLabel_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblNewLabel_1.setText("\"");

        warning = new CLabel(this, SWT.NONE);
        warning.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        warning.setImage(SWTResourceManager.getImage(XtudeDMS.class,
                "/com/alrilix/pigeon/control/XtudeInput/message_warning.gif"));
        warning.setVisible(false);

        // createListeners must already have filled these listener fields, because SWT refuses a
        // null listener. Each field gets its own range check, but all three share one modify
        // listener.
        degreeText.addVerifyListener(degreeVerityListener);
        degreeText.addModifyListener(chinaGEOModifyListener);
        minuteText.addVerifyListener(minuteVerifyListener);
        minuteText.addModifyListener(chinaGEOModifyListener);
        secondText.addVerifyListener(secondVerifyListener);
        secondText.addModifyListener(chinaGEOModifyListener);

        // Fills the fields with zeros while updating is set, so valueChanged stays false and value
        // stays 0.0.
        updateControl(0.0, 0.0, 0.0);
    }

    /**
     * Outside listeners go on all three fields and are not silenced by the updating flag, unlike
     * the internal one. They therefore also fire for each field that setGeoCoordinate writes.
     */
    @Override
    public void addModifyListener(ModifyListener modifyListener) {
        degreeText.addModifyListener(modifyListener);
        minuteText.addModifyListener(modifyListener);
        secondText.addModifyListener(modifyListener);
    }

    @Override
    public void removeModifyListener(ModifyListener modifyListener) {
        degreeText.removeModifyListener(modifyListener);
        minuteText.removeModifyListener(modifyListener);
        secondText.removeModifyListener(modifyListener);

    }

    @Override
    protected void createListeners() {
        // Builds the listener instances that createContent attaches, so this method has to run
        // before createContent.
        degreeVerityListener = new DegreeVerityListener();
        minuteVerifyListener = new MinuteVerifyListener();
        secondVerifyListener = new SecondVerifyListener();
        chinaGEOModifyListener = new ChinaGEOModifyListener();
    }

    @Override
    protected CLabel getWarningLabel() {
        return this.warning;
    }

    @Override
    public double getGeoCoordinate() {
        // Example: fields 30, 15 and 36 give 30 + 15/60 + 36/3600 = 30.26. An empty field counts
        // as zero.
        if (valueChanged) {
            double result = 0.0;
            result = result + Double.parseDouble(degreeText.getText().isEmpty() ? "0.0" :
                    degreeText.getText());
            result = result + Double.parseDouble(minuteText.getText().isEmpty() ? "0.0" :
                    minuteText.getText()) / 60;
            double sValue;
            try {
                // A comma in the seconds text is read as a decimal point. If parsing still fails,
                // the field is reset to 0 and counts as zero.
                sValue = Double.parseDouble(secondText.getText().isEmpty() ? "0.0" :
                        secondText.getText().replaceAll(",", "."));
            } catch (Exception e) {
                sValue = 0;
                secondText.setText("0");
            }
            result = result + sValue / 60 / 60;
            return result;
        } else {
            // The fields have not been edited since the last setGeoCoordinate, so the exact stored
            // value is returned rather than one rebuilt from the formatted text.
            return value;
        }
    }

    @Override
    public void setGeoCoordinate(double value) {
        this.value = value;
        this.valueChanged = false;
        double degree = 0.0, minute = 0.0, second = 0.0;
        // Degrees are the truncated integer part, and minutes and seconds come from the fractional
        // remainder. Example: 30.26 gives degree 30 and a remainder of about 0.26. Times 60 that
        // is about 15.6, so minute is 15, and (15.6 % 15) * 60 gives about 36 seconds.
        degree = (int) value;
        if (degree == 0) {
            // Below one degree, the remainder is the value itself. For example, 0.5 gives minute
            // 30 and second 0, and 0.001 gives minute 0 and second about 3.6.
            minute = (int) (value * 60);
            if (minute == 0) {
                second = value * 60 * 60;

            } else {
                second = (value * 60) % (int) minute * 60;
            }

        } else {
            minute = (int) (value % (int) degree * 60);
            if (minute == 0) {
                second = (value % (int) degree * 60) * 60;
            } else {
                second = (value % degree * 60) % (int) minute * 60;
            }
        }
        // 59.995，四舍五入为60秒
        if ((int) minute == 60) {
            degree++;
            minute = 0;
        }
        // Seconds within 1e-6 of 60 are carried into the minute. For a value just under 60, second
        // % 60 equals second, so the subtraction leaves 0.
        if (Math.abs(second - 60) < .000001) {
            minute++;
            second = second - second % 60;
        }

        updateControl(degree, minute, second);
    }

    private void updateControl(double degree2, double minute2, double second2) {
        // Verify listeners are detached during programmatic setText so that filling in values does
        // not trip the range checks, and the updating flag keeps it from setting valueChanged.
        updating = true;
        degreeText.removeVerifyListener(degreeVerityListener);
        degreeText.setText(NF_DEGREE_SHORT.format(degree2));
        degreeText.addVerifyListener(degreeVerityListener);

        minuteText.removeVerifyListener(minuteVerifyListener);
        minuteText.setText(NF_MINUTE_SHORT.format(minute2));
        minuteText.addVerifyListener(minuteVerifyListener);

        secondText.removeVerifyListener(secondVerifyListener);
        secondText.setText(NF_SECOND_LONG.format(second2));
        secondText.addVerifyListener(secondVerifyListener);
        updating = false;

        // Validation runs once here, because the internal modify listener skipped the three writes
        // while updating was true.
        validateChinaGeoCoordinate();
    }

    /**
     * Runs on every text change in any of the three fields. Only user edits get past the updating
     * check, and they switch getGeoCoordinate over to reading the fields.
     */
    class ChinaGEOModifyListener implements ModifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            if (updating) {
                return;
            }
            valueChanged = true;
            validateChinaGeoCoordinate();
        }

    }

    /**
     * Accepts an insert only if it is all digits and the field's resulting text parses to a value
     * strictly between 0 and 180 when getType() is 0, or strictly between 0 and 90 when it is 1.
     * For any other type, doit is left as SWT set it. Deletions carry empty text, fail the pattern
     * and are always allowed.
     */
    class DegreeVerityListener implements VerifyListener {

        @Override
        public void verifyText(VerifyEvent e) {
            // 数字
            Pattern pattern = Pattern.compile("[0-9]\\d*");
            Matcher matcher = pattern.matcher(e.text);
            if (matcher.matches()) {
                try {
                    // The value is built from the current text with the replaced range swapped for
                    // the insert.
                    double value = Double.parseDouble(Util.textAfterEdit(degreeText.getText(), e));
                    // 取值必须在（0--180）或（0--90）
                    if (getType() == 0) {
                        if (value > 0 && value < 180) {
                            e.doit = true;
                        } else {
                            e.doit = false;
                        }
                    } else if (getType() == 1) {
                        if (value > 0 && value < 90) {
                            e.doit = true;
                        } else {
                            e.doit = false;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    e.doit = false;
                }
            } else {
                if (e.text.length() > 0) {
                    // not number
                    e.doit = false;
                } else {
                    e.doit = true;
                }
            }
        }
    }

    /**
     * Follows the same digit-only rule as the degree field, but the result must lie strictly
     * between 0 and 60, so a keystroke that would make the field read 0 or 60 is refused. Empty
     * inserts, as from deletion, pass.
     */
    class MinuteVerifyListener implements VerifyListener {

        @Override
        public void verifyText(VerifyEvent e) {
            // 数字
            Pattern pattern = Pattern.compile("[0-9]\\d*");
            Matcher matcher = pattern.matcher(e.text);
            if (matcher.matches()) {
                try {
                    double value = Double.parseDouble(Util.textAfterEdit(minuteText.getText(), e));
                    // 取值必须在（0--60）
                    if (value > 0 && value < 60) {
                        e.doit = true;
                    } else {
                        e.doit = false;
                    }
                } catch (NumberFormatException nfe) {
                    e.doit = false;
                }
            } else {
                if (e.text.length() > 0) {
                    // not number
                    e.doit = false;
                } else {
                    e.doit = true;
                }
            }
        }
    }

    /**
     * An insert may be digits or a single point, and the result must satisfy 0 <= value < 60.
     * Example: typing a point after 12 gives "12.", which parses to 12.0 and is accepted. A point
     * typed into an empty field gives ".", which throws NumberFormatException and is refused.
     * Pasted text that mixes digits and a point fails the pattern.
     */
    class SecondVerifyListener implements VerifyListener {

        @Override
        public void verifyText(VerifyEvent e) {
            // 数字
            Pattern pattern = Pattern.compile("[0-9]\\d*|\\.");
            Matcher matcher = pattern.matcher(e.text);
            if (matcher.matches()) {
                try {
                    double value = Double.parseDouble(Util.textAfterEdit(secondText.getText(), e));
                    // 取值必须在（0--60）
                    if (value >= 0 && value < 60) {
                        e.doit = true;
                    } else {
                        e.doit = false;
                    }
                } catch (NumberFormatException nfe) {
                    e.doit = false;
                }
            } else {
                if (e.text.length() > 0) {
                    // not number
                    e.doit = false;
                } else {
                    e.doit = true;
                }
            }
        }
    }

    /**
     * Demo window using type 1, whose degree range is 0 to 90. Typing a number in the text field
     * calls setGeoCoordinate. TEST writes getGeoCoordinate back into that field, which sets the
     * control again through the same listener.
     */
    public static void main(String[] args) {
        final Display display = Display.getDefault();
        Shell shell = new Shell();
        shell.setSize(400, 200);
        shell.setLayout(new RowLayout());
        final XtudeDMS geo = new XtudeDMS(shell, SWT.NONE, 1);

        final Text text = new Text(shell, SWT.NONE);
        text.setText("           ");
        text.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                geo.setGeoCoordinate(Double.parseDouble(text.getText()));

            }
        });
        Button btn = new Button(shell, SWT.NONE);
        btn.setText("TEST");
        btn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                text.setText(geo.getGeoCoordinate() + "");
            }

        });
        shell.open();
        shell.layout();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        System.exit(0);
    }
}
