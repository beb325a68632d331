/*
 * Lets the user pick a start and an end date and time, and shows the span between them, warning
 * when it is shorter than 24 hours. Each of the four DateTime widgets recomputes the length text
 * on change, and the shared DateTimeChangeListener also toggles the warning icon that isValid
 * reads. setPeriod loads two Calendar objects into the widgets and keeps them; getStart and getEnd
 * write the widget values back into those same objects, so setPeriod must be called before either
 * of them.
 */
package com.alrilix.pigeon.control;

import com.alrilix.pigeon.Messages;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PeriodControl extends Composite {
    private DateTime startDate;
    private DateTime startTime;
    private DateTime endDate;
    private DateTime endTime;
    /**
     * Set only by setPeriod. getStart and getEnd overwrite and return these very instances, so the
     * caller's Calendars change as well.
     */
    private Calendar start, end;
    private Text lengthText;

    /**
     * Visible exactly when the last widget change found a span under 24 hours.
     */
    private CLabel warning;
    /**
     * One instance is attached to all four date and time widgets.
     */
    private DateTimeChangeListener listener = new DateTimeChangeListener();

    /**
     * Create the composite.
     */
    public PeriodControl(Composite parent, int style) {
        super(parent, style);
        // Eight columns. Row one holds the from label, start date, start time, the length label
        // spanning four and the warning (1+1+1+4+1). Row two holds the to label, end date, end
        // time and the length text spanning five (1+1+1+5).
        GridLayout gridLayout = new GridLayout(8, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);

        CLabel formLabel = new CLabel(this, SWT.NONE);
        formLabel.setText(Messages.getString("PeriodControl.label.form")); //$NON-NLS-1$

        startDate = new DateTime(this, SWT.BORDER | SWT.LONG);
        startDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
                false, 1, 1));
        startDate.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLengthLabel();
            }
        });
        
        startTime = new DateTime(this, SWT.BORDER | SWT.TIME | SWT.SHORT);
        startTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));
        startTime.addSelectionListener( new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLengthLabel();
            }
        });

        Label totalLen = new Label(this, SWT.NONE);
        totalLen.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,
                4, 1));
        totalLen.setText(Messages.getString("PeriodControl.text.time_length")); //$NON-NLS-1$

        warning = new CLabel(this, SWT.NONE);
        warning.setToolTipText(Messages
                .getString("PeriodControl.err.less_than_24_hours")); //$NON-NLS-1$
        warning.setImage(SWTResourceManager.getImage(PeriodControl.class,
                "/com/alrilix/pigeon/icons/question.png")); //$NON-NLS-1$
        // Hidden at first, so isValid returns true until a widget change finds a short span.
        warning.setVisible(false);

        CLabel toLabel = new CLabel(this, SWT.NONE);
        toLabel.setText(Messages.getString("PeriodControl.label.to")); //$NON-NLS-1$

        endDate = new DateTime(this, SWT.BORDER | SWT.LONG);
        endDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));
        endDate.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLengthLabel();
            }
        });
        
        endTime = new DateTime(this, SWT.BORDER | SWT.TIME | SWT.SHORT);
        endTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                1, 1));
        endTime.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateLengthLabel();
            }
        });

        lengthText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
        GridData gd_lengthText = new GridData(SWT.FILL, SWT.CENTER, false,
                false, 5, 1);
        gd_lengthText.widthHint = 120;
        lengthText.setLayoutData(gd_lengthText);
        lengthText.setText("-");
        
        // At this point the widgets still show their initial values, not a period from setPeriod.
        updateLengthLabel();
        
        // These listeners are added after the per-widget ones, so on each change the length is
        // computed first, then again with the warning check.
        addListeners(listener);
    }
    
    private void addListeners(SelectionAdapter listener) {
        this.startDate.addSelectionListener(listener);
        this.startTime.addSelectionListener(listener);
        this.endDate.addSelectionListener(listener);
        this.endTime.addSelectionListener(listener);
    }
    
    
    private void updateLengthLabel() {
        // Seconds are forced to 0, so the span counts whole minutes. Separate Calendars from Clock
        // are used, which leaves the stored start and end untouched.
        Calendar start = Clock.getCurrentTime();
        start.set(startDate.getYear(), 
                startDate.getMonth(), startDate.getDay(), startTime.getHours(),
                startTime.getMinutes(), 0);
        long startTime = start.getTimeInMillis();

        Calendar end = Clock.getCurrentTime();
        end.set(endDate.getYear(), 
                 endDate.getMonth(), endDate.getDay(), this.endTime.getHours(),
                this.endTime.getMinutes(), 0);
        long endTime = end.getTimeInMillis();

        // Integer division truncates. A span of 100 hours gives 100 > 72, so it shows "4" with the
        // day label. A span of exactly 72 hours shows "72" with the hour label, and 90 minutes
        // shows "1". A negative span shows negative hours.
        long delta = endTime - startTime;
        // convert milliseconds to hours and days
        long hours = delta/1000/60/60;
        long days = hours/24;
        if(hours > 72)
            lengthText.setText(days +  Messages.getString("PeriodControl.label.day"));
        else
            lengthText.setText(hours + Messages.getString("PeriodControl.label.hour"));
        // Resizes the text to fit the new value.
        Point size = lengthText.computeSize(-1, -1);
        lengthText.setSize(size);
    }
    
    /**
     * Copies both Calendars into the widgets and keeps the references for getStart and getEnd. It
     * refreshes the length text but leaves the warning as it was.
     */
    public void setPeriod(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
        startDate.setDate(start.get(Calendar.YEAR), 
                start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        startTime.setTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
        
        endDate.setDate(end.get(Calendar.YEAR), 
                end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        endTime.setTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND));
        updateLengthLabel();
    }
    
    /**
     * Unlike updateLengthLabel, this reads the seconds from the time widget too, and it returns
     * the Calendar stored by setPeriod.
     */
    public Calendar getStart() {
        start.set(startDate.getYear(), 
                startDate.getMonth(), startDate.getDay(), startTime.getHours(),
                startTime.getMinutes(), startTime.getSeconds());
        return start;
    }
    
    public Calendar getEnd() {
        end.set(endDate.getYear(), 
                endDate.getMonth(), endDate.getDay(), endTime.getHours(),
                endTime.getMinutes(), endTime.getSeconds());
        return end;
    }
 
    /**
     * Shows the warning when end minus start is under 86,400,000 ms (24*60*60*1000, which fits in
     * an int). A span of 23h59m shows it; 24h00m hides it.
     */
    class DateTimeChangeListener extends SelectionAdapter {
        @Override
public void widgetSelected(SelectionEvent e) {
            updateLengthLabel();
            if (PeriodControl.this.getEnd().getTimeInMillis()
                    - PeriodControl.this.getStart().getTimeInMillis() < 24 * 60 * 60 * 1000) {
                PeriodControl.this.warning.setVisible(true);
            } else {
                PeriodControl.this.warning.setVisible(false);
            }
        }
    }
    
    /**
     * Reflects only the last check made by DateTimeChangeListener, not a fresh comparison of the
     * widgets.
     */
    public boolean isValid() {
        return !this.warning.isVisible();
    }

    /**
     * Adds the given listener to all four widgets, so it fires once per date or time change, after
     * the internal listeners.
     */
    public void addSelectionListener(SelectionAdapter selectionAdapter) {
        this.addListeners(selectionAdapter);
    }
    
    
    @Override
    public void setFont(Font font){
        Control[] children = getChildren();
        for( int i=0;i<children.length;i++){
            children[i].setFont(font);
            Point p = children[i].computeSize(-1, -1);
            p = children[i].computeSize(p.x, p.y);
            children[i].setSize(p);
        }
        Point p = computeSize(-1, -1);
        setSize(p);
    }

    @Override
    public void setEnabled(boolean enabled) {
        startDate.setEnabled(enabled);
        startTime.setEnabled(enabled);
        endDate.setEnabled(enabled);
        endTime.setEnabled(enabled);
    }
}
