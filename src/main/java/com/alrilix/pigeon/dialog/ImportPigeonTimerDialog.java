/*
 * Imports pigeon arrival times from a timing device on a serial port and saves them as scores for
 * one race. Opening pauses the shared COM port listener, and the shell's dispose listener resumes
 * it. If a record file from an earlier read exists, its serialized list of Calendar home times is
 * loaded and the input panel is shown at once. Otherwise the read panel appears: a background
 * thread fills the port list, and the toggle button starts a PigeonTimer whose callback swaps in
 * the input panel and writes the times to that record file. The record file is deleted once every
 * selected score is saved, or when the user confirms cancel.
 */
package com.alrilix.pigeon.dialog;

import com.alrilix.pigeon.Messages;
import com.alrilix.pigeon.control.PigeonTimerItem;
import com.alrilix.pigeon.device.CommPortListener;
import com.alrilix.pigeon.device.pigeontimer.IPigeonTimerListener;
import com.alrilix.pigeon.device.pigeontimer.PigeonTimer;
import com.alrilix.pigeon.device.pigeontimer.PigeonTimerEvent;
import com.alrilix.pigeon.entity.EntityFactory;
import com.alrilix.pigeon.entity.HomeRecordSource;
import com.alrilix.pigeon.entity.Member;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.IDataService;
import com.alrilix.pigeon.service.local.ServiceFactory;
import com.alrilix.pigeon.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Modal SWT dialog; open() blocks until the shell is disposed, and setRace should be called before
 * open() because the race label and the saved scores read the race field.
 */
public class ImportPigeonTimerDialog extends Dialog {

    /**
     * Name of the file under ALLUSERSPROFILE/.pigeon that holds the last home times read;
     * createContents, saveLastPigeonTimerRecords and removeLastPigeonTimerRecords all build the
     * same path.
     */
    public static final String PIGEON_TIMER_DATA_FILE_NAME = "record";
    protected Object result;
    protected Shell shell;
    /**
     * Read panel; set from createReadDeviceComposite's return value and disposed by the timer
     * callback before the input panel replaces it.
     */
    private Composite composite_read;
    private Composite composite_input;
    /**
     * Replaced by a new instance on every doStart; the dispose listener and doStop stop whichever
     * instance is current.
     */
    private PigeonTimer timer;
    private Race       race;
    /**
     * Stays null when the dialog opens straight to the input panel from the record file, which is
     * why the dispose listener checks it.
     */
    private SearchSerailThread searchSerailThread;
    /**
     * One row per home time, in the list's order; the OK, Enter and focus handlers all walk this
     * array.
     */
    private PigeonTimerItem[] items;
    /**
     * Shows "name(number)" of the member found by the member number field, or is blank when none
     * is matched.
     */
    private Label memberLabel;

    /**
     * Create the dialog.
     * 
     * @param parent
     * @param style
     */
    public ImportPigeonTimerDialog( Shell parent,
                                    int style ) {
        super( parent, style );
        setText( Messages.getString( "ImportPigeonTimerDialog.title" ) ); //$NON-NLS-1$
    }

    /**
     * Open the dialog.
     * 
     * @return the result
     */
    public Object open() {
        // 暂停COM口的监听线程
        CommPortListener.setPaused( true );

        // The pause just above is undone only in the dispose listener registered inside
        // createContents, so every way out of the dialog must go through shell disposal.
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        // Standard SWT modal loop: events are dispatched until some handler disposes the shell,
        // then the method returns.
        while ( !shell.isDisposed() )
        {
            if ( !display.readAndDispatch() )
            {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        shell = new Shell( getParent(), getStyle() );
        // Initial size for the read panel; the input panel later packs the shell to fit its rows,
        // replacing this size.
        shell.setSize( 550, 200 );
        shell.setText( getText() );
        FillLayout layout = new FillLayout();
        shell.setLayout( layout );

        // 窗口居中
        Util.centerShell( shell.getDisplay(), shell );

        // 查找是否存在上次输入的数据
        String dataPath = System.getenv().get( "ALLUSERSPROFILE" ) + File.separator + ".pigeon";
        // If ALLUSERSPROFILE is unset, the map returns null and string concatenation turns the
        // prefix into the text "null", so the path becomes relative.
        File f = new File( dataPath + File.separator + ImportPigeonTimerDialog.PIGEON_TIMER_DATA_FILE_NAME );
        // The existence of the file alone decides which panel is shown first.
        if ( !f.exists() )
        {
            composite_read = createReadDeviceComposite();
        }
        else
        {
            try
            {
                // Anonymous subclass that checks every class descriptor in the stream, including
                // the list class and the calendar's internal classes, against isRecordClass before
                // it is resolved.
                ObjectInputStream ois = new ObjectInputStream( new FileInputStream( f ) ) {

                    @Override
                    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
                        // A rejected name throws InvalidClassException, an IOException, so the
                        // catch below falls back to the read panel.
                        if ( !isRecordClass( desc.getName() ) )
                        {
                            throw new InvalidClassException( desc.getName(), "Unexpected class in record file" );
                        }
                        return super.resolveClass( desc );
                    }

                    @Override
                    protected Class<?> resolveProxyClass( String[] interfaces ) throws IOException, ClassNotFoundException {
                        // Dynamic proxy classes are never accepted from the record file.
                        throw new InvalidClassException( "Unexpected proxy class in record file" );
                    }
                };
                @SuppressWarnings( "unchecked" )
                List<Calendar> homeTimes = (List<Calendar>) ois.readObject();
                // Builds the rows directly from the stored times; the read panel and search thread
                // are never created on this path.
                createInputComposite( homeTimes );
                // 窗口居中
                Util.centerShell( shell.getDisplay(), shell );
                // Closed only after readObject and the panel succeed.
                ois.close();
            }
            catch ( FileNotFoundException e1 )
            {
                // Must be caught before IOException because it is a subclass of it; it arises when
                // the file exists but cannot be opened, and this branch builds no panel.
                e1.printStackTrace();
            }
            catch ( IOException e1 )
            {
                // Covers corrupt streams and classes rejected by resolveClass; the user gets the
                // read panel as though no file existed.
                e1.printStackTrace();
                composite_read = createReadDeviceComposite();
            }
            catch ( ClassNotFoundException e1 )
            {
                e1.printStackTrace();
                composite_read = createReadDeviceComposite();
            }
        }

        // Cleanup runs on every way of closing the shell, including the OK and cancel handlers'
        // dispose calls.
        this.shell.addDisposeListener( new DisposeListener() {

            public void widgetDisposed( DisposeEvent e ) {
                // 恢复COM口的监听线程
                CommPortListener.setPaused( false );
                // Stops the port polling loop if it is still running.
                if ( searchSerailThread != null )
                {
                    searchSerailThread.setStop();
                }
                // Releases the serial port if the dialog is closed while a read is in progress.
                if ( timer != null && timer.isListening() )
                {
                    timer.stopListening();
                }
            }
        } );
    }

    /**
     * 判断记录文件中的类是否为计时记录所用的类型
     */
    private static boolean isRecordClass( String name ) {
        // Accepts array names of primitives, or names in java.util, java.lang or
        // sun.util.calendar. Examples: "[I" strips to "I", which has length 1, so true;
        // "[Ljava.lang.String;" becomes "java.lang.String", so true; "java.util.concurrent.Foo"
        // has a dot after the prefix, so false.
        String n = name;
        boolean isArray = false;
        // Strips every leading bracket, so "[[J" reduces to "J" just as "[J" does.
        while ( n.startsWith( "[" ) )
        {
            n = n.substring( 1 );
            isArray = true;
        }
        if ( isArray )
        {
            // A single remaining character is a primitive element type code.
            if ( n.length() == 1 )
            {
                return true;
            }
            // Only array names carry the "L...;" wrapper; plain class names are left as they are.
            if ( n.startsWith( "L" ) && n.endsWith( ";" ) )
            {
                n = n.substring( 1, n.length() - 1 );
            }
        }
        if ( n.startsWith( "java.util." ) )
        {
            // Only classes directly in java.util pass; any further dot means a subpackage and is
            // rejected.
            return n.indexOf( '.', "java.util.".length() ) < 0;
        }
        if ( n.startsWith( "java.lang." ) )
        {
            // The same direct-package rule applies to java.lang.
            return n.indexOf( '.', "java.lang.".length() ) < 0;
        }
        // Unlike the two checks above, any class under this prefix passes, including subpackages.
        return n.startsWith( "sun.util.calendar." );
    }

    /**
     * 创建输入图形界面组件
     * @wbp.parser.entryPoint
     */
    private void createInputComposite( List<Calendar> homeTimes ) {
        // 创建二次输入窗口组件
        composite_input = new Composite( shell, SWT.NONE );
        composite_input.setLayout( new GridLayout( 1, false ) );
        Label lbRace = new Label( composite_input, SWT.NONE );
        // With no race set, the label stays empty.
        if ( race != null )
        {
            lbRace.setText( String.format( Messages.getString( "ImportPigeonTimerDialog.label.race" ), race.getName(), race.getNumber() ) );
        }

        // 输入会员信息
        Composite group = new Composite( composite_input, SWT.NONE );
        group.setLayout( new GridLayout( 3, false ) );
        group.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );

        Label lbMember = new Label( group, SWT.NONE );
        lbMember.setText( Messages.getString( "ImportPigeonTimerDialog.label.member" ) );

        final Text memberNo = new Text( group, SWT.BORDER );
        GridData gd = new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 );
        gd.widthHint = 120;
        memberNo.setLayoutData( gd );

        memberLabel = new Label( group, SWT.NONE );
        memberLabel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );

        // 创建输入窗口组件
        items = new PigeonTimerItem[homeTimes.size()];
        int i = 0;
        for ( Object homeTime : homeTimes )
        {
            items[i] = new PigeonTimerItem( composite_input, SWT.NONE );
            items[i].setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
            // Sequence numbers shown to the user start at 1.
            items[i].setSequence( 1 + i );
            items[i].setHomeTime( (Calendar) homeTime );
            items[i].setRace( race );
            i++;
        }

        // 提示信息
        Label prompt = new Label( composite_input, SWT.CENTER );
        prompt.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
        // 按钮
        Composite buttonBar = new Composite( composite_input, SWT.NONE );
        buttonBar.setLayout( new GridLayout( 2, false ) );
        buttonBar.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
        final Button okButton = new Button( buttonBar, SWT.NONE );
        okButton.setText( Messages.getString( "button_face_OK" ) );
        GridData gd_btn = new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 );
        gd_btn.widthHint = 100;
        okButton.setLayoutData( gd_btn );
        // OK stays disabled until Enter in the member number field finds a member.
        okButton.setEnabled( false );
        Button cancelButton = new Button( buttonBar, SWT.NONE );
        cancelButton.setText( Messages.getString( "button_face_CANCEL" ) );
        gd_btn = new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 );
        gd_btn.widthHint = 100;
        cancelButton.setLayoutData( gd_btn );

        okButton.addSelectionListener( new SelectionAdapter() {

            public void widgetSelected( SelectionEvent e ) {
                String conflictRingNo = null;
                boolean hasSelection = false;
                // Scans only selected rows. An invalid ring number returns at once with a prompt,
                // and the first conflict ends the scan.
                for ( int j = 0; j < items.length; j++ )
                {
                    if ( items[j].getSelected() )
                    {
                        // 检查脚环号是否有效
                        String ringNo = items[j].getPigeon().getRingNumber();
                        // Rejects null, empty and short ring numbers; for example "12345" has
                        // length 5 and is refused, while any 12-character value passes this check.
                        if ( ringNo == null || "".equals( ringNo ) || ringNo.length() < 12 )
                        {
                            prompt.setText( String.format( Messages.getString( "ImportPigeonTimerDialog.prompt.invalid_ring_no" ), ringNo ) );
                            return;
                        }

                        hasSelection = true;
                        // validate returns a conflicting ring number, or null when the row is
                        // acceptable.
                        conflictRingNo = items[j].validate();
                        if ( null != conflictRingNo )
                        {
                            break;
                        }
                    }
                }

                // With nothing selected the dialog closes without saving and keeps the record
                // file, so the next open shows these times again.
                if ( !hasSelection )
                {
                    shell.dispose();
                }
                else if ( conflictRingNo == null )
                {
                    // The selected rows passed validation above, so their ring numbers are already
                    // non-empty here.
                    List<Score> results = createNewGameResults( items, race );
                    IDataService service = ServiceFactory.getService();
                    int count = 0;
                    // Each score is saved on its own; a failure shows an error box and the loop
                    // goes on with the rest.
                    for ( Score result : results )
                    {
                        try
                        {
                            service.saveScore( result );
                            count++;
                        }
                        catch ( DataAccessException e1 )
                        {
                            e1.printStackTrace();
                            Util.showErrorBox( Messages.getString( "ImportPigeonTimerDialog.msg.save_error" ), e1 );
                        }
                    }
                    // 删除上次输入的记录
                    if ( count == results.size() )
                    {
                        // The file is removed only when every score was saved: 3 of 3 deletes it,
                        // while 2 of 3 keeps it so the times can be imported again.
                        removeLastPigeonTimerRecords();
                    }
                    // Reports how many scores were actually stored, which may be fewer than the
                    // rows selected.
                    Util.showInfomationBox( String.format( Messages.getString( "ImportPigeonTimerDialog.msg.imported_number" ), count ) );
                    shell.dispose();
                }
                else
                {
                    // A conflict keeps the dialog open so the user can change the selection.
                    prompt.setText( String.format( Messages.getString( "ImportPigeonTimerDialog.prompt.conflict_ring_no" ), conflictRingNo ) );
                    return;
                }
            }

            // 生成成绩数据
            private List<Score> createNewGameResults( PigeonTimerItem[] items, Race race ) {
                // Builds one Score per selected row with a ring number. The departure time and
                // place come from the race, the home place and contact data from the matched
                // member, and the home time from the row.
                List<Score> results = new ArrayList<Score>();
                for ( PigeonTimerItem item : items )
                {
                    Member m = item.getMember();
                    Pigeon p = item.getPigeon();
                    if ( !item.getSelected() ||// 没被选
                            p.getRingNumber() == null || "".equals( p.getRingNumber() ) )// 脚环号为空
                    {
                        continue;
                    }
                    Calendar homeTime = item.getHomeTime();

                    // New scores are created through EntityFactory rather than a constructor, then
                    // filled field by field.
                    Score res = (Score) EntityFactory.getNewObject( Score.class );
                    res.setMemberName( m.getName() );
                    res.setMemberNumber( m.getNumber() );
                    res.setRaceItems( "1000000000000000" );
                    res.setRaceNumber( race.getNumber() );
                    res.setChipRingNumber( race.getNumber() );
                    res.setRegisterPhone( m.getRegisterPhone() );
                    res.setRingNumber( p.getRingNumber() );
                    res.setDepartureTime( race.getDepartureTime() );
                    res.setHomeTime( homeTime );
                    res.setDepartureLongitude( race.getLongitude() );
                    res.setDepartureLatitude( race.getLatitude() );
                    res.setHomeLongitude( m.getLongitude() );
                    res.setHomeLatitude( m.getLatitude() );
                    res.setColor( p.getColor() );
                    res.setGender( p.getGender() );
                    res.setIris( p.getIris() );
                    res.setPublished( false );
                    // Marks the record as read from the timing device and left unpublished.
                    res.setSource( HomeRecordSource.MACHINE );
                    results.add( res );
                }
                return results;
            }
        } );

        cancelButton.addSelectionListener( new SelectionAdapter() {

            public void widgetSelected( SelectionEvent e ) {
                // Confirming discards the stored times by deleting the record file; declining
                // leaves the dialog as it is.
                if ( Util.showConfirmBox( Messages.getString( "ImportPigeonTimerDialog.msg.confirm_abroad_importing" ) ) )
                {
                    removeLastPigeonTimerRecords();
                    shell.dispose();
                }
                else
                {
                    return;
                }
            }
        } );

        // 回车时按会员编号查找会员
        memberNo.addKeyListener( new KeyListener() {

            public void keyReleased( KeyEvent e ) {
                // Reacts when the Enter key is released.
                if ( e.character == '\r' )
                {
                    Text source = (Text) e.getSource();
                    Member m = ServiceFactory.getService().getMemberByNumber( source.getText() );

                    if ( m != null )
                    {
                        // All rows get the same member, since one device read belongs to one
                        // member.
                        for ( PigeonTimerItem item : items )
                        {
                            memberLabel.setText( String.format( "%s(%s)", m.getName(), m.getNumber() ) );
                            item.setMember( m );
                        }
                        // Only this Enter path enables or disables OK; a lookup on focus loss
                        // never changes it.
                        okButton.setEnabled( true );
                    }
                    else
                    {
                        for ( PigeonTimerItem item : items )
                        {
                            memberLabel.setText( "" );
                            item.setMember( null );
                        }
                        okButton.setEnabled( false );
                    }
                }
            }

            public void keyPressed( KeyEvent e ) {
            }
        } );

        // 失去焦点时按会员编号查找会员
        memberNo.addFocusListener( new FocusListener() {

            // Unlike Enter, a failed lookup here leaves the rows' previous member and the label
            // unchanged.
            public void focusLost( FocusEvent e ) {
                Text source = (Text) e.getSource();
                Member m = ServiceFactory.getService().getMemberByNumber( source.getText() );

                if ( m != null )
                {
                    for ( PigeonTimerItem item : items )
                    {
                        memberLabel.setText( String.format( "%s(%s)", m.getName(), m.getNumber() ) );
                        item.setMember( m );
                    }
                }
            }

            public void focusGained( FocusEvent e ) {
            }
        } );

        // 会员编号清空时清除会员显示
        memberNo.addModifyListener( new ModifyListener() {

            // Clearing the field blanks only the label; the rows keep the member they had and OK
            // keeps its state.
            public void modifyText( ModifyEvent e ) {
                Text source = (Text) e.getSource();
                if ( "".equals( source.getText() ) )
                {
                    memberLabel.setText( "" );
                }
            }
        } );

        // 统一字体
        Control[] controls = composite_input.getChildren();
        for ( i = 0; i < controls.length; i++ )
        {
            controls[i].setFont( SWTResourceManager.getFont( "微软雅黑", 10, SWT.NORMAL ) );
        }

        // Packing sizes the shell to fit the number of rows, so many times give a tall dialog.
        composite_input.pack();
        shell.pack();
        shell.layout();
    }

    /**
     * 创建读取设备界面
     */
    private Composite createReadDeviceComposite() {
        // 创建搜索数据组件
        Composite composite_read = new Composite( shell, SWT.NONE );
        // Form attachments below place the widgets with fixed pixel offsets from the panel's edges
        // and from one another.
        composite_read.setLayout( new FormLayout() );

        // A toggle button, so its selection state tells the handler whether a click starts or
        // stops reading.
        final Button readButton = new Button( composite_read, SWT.TOGGLE );
        FormData fd_btnNewButton = new FormData();
        fd_btnNewButton.right = new FormAttachment( 100, -104 );
        readButton.setLayoutData( fd_btnNewButton );
        readButton.setText( Messages.getString( "ImportPigeonTimerDialog.readButton.text_read" ) );

        final Label prompt = new Label( composite_read, SWT.CENTER );
        FormData fd_lblNewLabel = new FormData();
        fd_lblNewLabel.top = new FormAttachment( 0, 98 );
        fd_lblNewLabel.left = new FormAttachment( 100, -434 );
        fd_lblNewLabel.right = new FormAttachment( 100, -10 );
        prompt.setLayoutData( fd_lblNewLabel );
        prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.text" ) );

        final Combo portCombo = new Combo( composite_read, SWT.READ_ONLY );
        // The button is placed just to the right of the port combo and aligned with its top.
        fd_btnNewButton.top = new FormAttachment( portCombo, -1, SWT.TOP );
        fd_btnNewButton.left = new FormAttachment( portCombo );
        FormData fd_combo = new FormData();
        fd_combo.left = new FormAttachment( 0, 100 );
        fd_combo.right = new FormAttachment( 100, -254 );
        fd_combo.bottom = new FormAttachment( prompt, -35 );
        portCombo.setLayoutData( fd_combo );
        // 填充串口号列表
        fillPortCombo( portCombo, prompt );

        readButton.addSelectionListener( new SelectionAdapter() {

            public void widgetSelected( SelectionEvent e ) {
                final Button btn = (Button) e.getSource();
                // The toggle has already changed state when this runs, so a selected button means
                // reading should begin.
                if ( btn.getSelection() )
                { // 开始读取数据
                    doStart( btn, portCombo, prompt );
                }
                else
                { // 停止读取数据
                    doStop( btn, portCombo, prompt );
                }
            }
        } );

        // 统一字体
        Control[] controls = composite_read.getChildren();
        // Direct children only, as in the input panel.
        for ( int i = 0; i < controls.length; i++ )
        {
            controls[i].setFont( SWTResourceManager.getFont( "微软雅黑", 10, SWT.NORMAL ) );
        }
        return composite_read;
    }

    /**
     * 搜索可用的通讯端口
     */
    class SearchSerailThread extends Thread {

        /**
         * Set by setStop from the dispose listener and by the UI runnable once a port is found;
         * the loop ends after its current pass.
         */
        boolean stop = false;

        Label   prompt;
        Combo   portCombo;

        public SearchSerailThread( Combo portCombo, Label prompt ) {
            this.portCombo = portCombo;
            this.prompt = prompt;
        }

        public void setStop() {
            this.stop = true;
        }

        public void run() {
            // Polls every 500 ms until a port appears or the dialog closes.
            while ( !stop )
            {
                // syncExec runs the block on the UI thread and blocks this thread until it
                // finishes, so widget access here is legal.
                Display.getDefault().syncExec( new Runnable() {

                    public void run() {
                        // The dialog may have been closed between polls, leaving these widgets
                        // disposed.
                        if ( prompt.isDisposed() || portCombo.isDisposed() )
                        {
                            return;
                        }
                        prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.search_available_serails" ) );
                        // 查找可用的通讯端口
                        int[] portNumbers = CommPortListener.getAvaliablePortNumbers();
                        portCombo.removeAll();
                        for ( int i = 0; i < portNumbers.length; i++ )
                        {
                            // Port numbers become display names, for example 3 becomes "COM3";
                            // doStart passes this exact text to the timer.
                            String serialName = "COM" + portNumbers[i];
                            portCombo.add( serialName );
                        }
                        // The first port is preselected and polling ends; with no ports the combo
                        // stays empty and polling goes on.
                        if ( portNumbers.length > 0 )
                        {
                            portCombo.select( 0 );
                            stop = true;
                            prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.text" ) );
                        }
                    }
                } );
                try
                {
                    Thread.sleep( 500 );
                }
                catch ( InterruptedException e )
                {
                    e.printStackTrace();
                }
            }
            System.out.println( "STOPED" );
        }
    }

    /**
     * 填充端口号
     * @param portCombo
     * @param prompt
     */
    private void fillPortCombo( final Combo portCombo, final Label prompt ) {
        // Each call replaces the field, and only the thread held in the field is stopped on
        // dispose.
        this.searchSerailThread = new SearchSerailThread( portCombo, prompt );
        this.searchSerailThread.start();
    }

    /**
     * 停止读取
     * @param btn
     * @param portCombo
     * @param prompt
     */
    private void doStop( Button btn, Combo portCombo, Label prompt ) {
        // Clears the toggle itself so that a stop triggered by the timer callback, not a click,
        // leaves the button in sync.
        btn.setSelection( false );
        btn.setText( Messages.getString( "ImportPigeonTimerDialog.readButton.text_read" ) );
        prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.text" ) );
        // Null when reading was never started.
        if ( timer != null )
        {
            timer.stopListening();
        }
    }

    /**
     * 开始读取
     * @param btn
     * @param portCombo
     * @param prompt
     */
    private void doStart( final Button btn, final Combo portCombo, final Label prompt ) {
        // Empty text means the search thread has not found a port yet; the toggle is reset so it
        // does not look active.
        if ( "".equals( portCombo.getText() ) )
        {
            btn.setSelection( false );
            prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.text_no_port_selected" ) );
            return;
        }
        btn.setText( Messages.getString( "ImportPigeonTimerDialog.readButton.text_stop_read" ) );
        prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.text_reading" ) );

        boolean readSuccess = false;
        // A fresh timer per start; the field is what doStop and the dispose listener later stop.
        timer = new PigeonTimer();
        timer.addPigeonTimerListener( new IPigeonTimerListener() {

            public void onReceive( PigeonTimerEvent pigeonTimerEvent ) {
                final List<Calendar> homeTimes = pigeonTimerEvent.getHomeTimes();
                // Events without times are ignored and reading continues.
                if ( homeTimes == null )
                {
                    return;
                }
                for ( Calendar tm : homeTimes )
                {
                    // Each received time is printed as its date and time on standard output.
                    System.out.println( String.format( "%1$tD %1$tT", tm ) );
                }
                // asyncExec hands the widget work to the UI thread, whichever thread delivers the
                // event.
                shell.getDisplay().asyncExec( new Runnable() {

                    public void run() {
                        // Reading is stopped before the panel swap so the port is released even
                        // when the list is empty.
                        doStop( btn, portCombo, prompt );
                        // An empty list leaves the read panel in place with reading stopped.
                        if ( homeTimes.size() > 0 )
                        {
                            // 删去显示"正在读取"的面板
                            composite_read.dispose();
                            createInputComposite( homeTimes );
                            // 记录录入数据
                            saveLastPigeonTimerRecords( homeTimes );
                            // 窗口居中
                            Util.centerShell( shell.getDisplay(), shell );
                        }
                    }
                } );
            }
        } );
        try
        {
            // Opens the port named in the combo; any exception marks the read as failed.
            timer.startListening( portCombo.getText() );
            readSuccess = true;
        }
        catch ( Exception e1 )
        {
            // Stops the timer so a half-opened port is not left listening.
            timer.stopListening();
            readSuccess = false;
            Logger.getLogger( this.getClass().getName() ).info( e1.getMessage() );
        }

        // 读取失败
        if ( !readSuccess )
        {
            btn.setSelection( false );
            btn.setText( Messages.getString( "ImportPigeonTimerDialog.readButton.text_read" ) );
            prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.text_read_fail" ) );
            // The idle prompt comes back after two seconds, scheduled on the UI thread so the
            // failure message is painted and stays visible meanwhile.
            shell.getDisplay().timerExec( 2000, new Runnable() {

                public void run() {
                    // The idle prompt is restored only if the panel still exists and a new read
                    // has not been started meanwhile.
                    if ( !prompt.isDisposed() && !btn.getSelection() )
                    {
                        prompt.setText( Messages.getString( "ImportPigeonTimerDialog.prompt.text" ) );
                    }
                }
            } );
        }
    }

    /**
     * 设置鸽环计时器引用到的赛次
     * @param race
     */
    public void setRace( Race race ) {
        // Stored only; rows receive it when the input panel is built.
        this.race = race;
    }

    /**
     * 保存上次输入的计时记录
     */
    private void saveLastPigeonTimerRecords( List<Calendar> homeTimes ) {
        // Same path as in createContents and removeLastPigeonTimerRecords.
        String dataPath = System.getenv().get( "ALLUSERSPROFILE" ) + File.separator + ".pigeon";
        File f = new File( dataPath + File.separator + ImportPigeonTimerDialog.PIGEON_TIMER_DATA_FILE_NAME );

        try
        {
            // If the .pigeon directory does not exist, this throws IOException and nothing is
            // written; the error is only printed.
            f.createNewFile();
            // Overwrites any earlier file with the serialized list, which createContents reads
            // back on the next open.
            ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( f ) );
            oos.writeObject( homeTimes );
            oos.flush();
            oos.close();
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * 删除上次输入的计时记录
     */
    private void removeLastPigeonTimerRecords() {
        String dataPath = System.getenv().get( "ALLUSERSPROFILE" ) + File.separator + ".pigeon";
        File f = new File( dataPath + File.separator + ImportPigeonTimerDialog.PIGEON_TIMER_DATA_FILE_NAME );
        // The result of delete is not checked, so a file that cannot be deleted stays and is
        // loaded again on the next open.
        if ( f.exists() )
        {
            f.delete();
        }
    }

    /**
     * Standalone launch with an empty Race for trying the dialog outside the application.
     */
    public static void main( String[] args ) {
        Display display = Display.getDefault();
        Shell shell = new Shell( display );
        ImportPigeonTimerDialog dial = new ImportPigeonTimerDialog( shell, SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL );
        Race race = new Race();
        dial.setRace( race );
        dial.open();
        // The parent shell is disposed once the dialog returns, so the loop below ends
        // immediately.
        shell.dispose();
        while ( !shell.isDisposed() )
        {
            display.readAndDispatch();
        }
    }

}
