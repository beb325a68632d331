/*
 * Builds a Swing editor, shown in a modal dialog, for laying out a print template of text fields
 * on a page-sized panel with millimetre rulers, then saving it, loading it, and printing it
 * against a list of scores. New or Open first runs a page-setup dialog that fills pj, pf and aset.
 * doruler then adds the rulers to showPan and wraps showPan in a scroll pane. Print does nothing
 * until pf is set. The font, style and size lists restyle whatever component the static
 * FsAdapter.curJC holds, while Center moves DnDAdapter.curJC, so these handlers share that static
 * state with the listeners attached to each field. Templates are stored as a serialized Serobjs
 * holding one StringItem per field.
 */
package com.alrilix.pigeon.mtprint;

import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.mtprint.components.TemplateScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Extends JPanel so showDialog can put the whole editor into a JDialog. init places every child by
 * explicit coordinates, so moving a control means editing its setBounds values.
 */
public class JFontChooser extends JPanel{
	/**
	 * pj, pf and aset are filled together by the New or Open page dialog. While pf is null no page
	 * has been set up, and doruler and printing both depend on it.
	 */
	PrinterJob pj=null;
	PageFormat pf=null;
	PrintRequestAttributeSet aset=null;
	/**
	 * US symbols force '.' as the decimal separator, so pxTomm can parse the formatted text back
	 * in any default locale; "#.##" keeps at most two decimals.
	 */
	DecimalFormat df=new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * Text listing the pages to print, shown under the print button in lbPrint.
	 */
	private String _noToPrint ="";
	private int PaperHeightpx=0;//纸张高度 点
	private int PaperWidthpx=0;//纸张宽度 点
	private int PapeHmm=0;//纸张高度mm
	private int PaperWmm=0;//纸张宽度mm
	private double mmPerinc=25.40;//1英寸对应的mm数
	private double dy=0;//y轴打印原点处
	private double dx=0;//x轴打印原点处
	/**
	 * 72 points per inch divided by 25.4 mm per inch is about 2.8346 points per millimetre; the
	 * rulers use this for their tick spacing.
	 */
	private double XpointsPmm=72/mmPerinc;
	private double YpointsPmm=72/mmPerinc;
	private JFileChooser fileChooser;
	
	/**
	 * Incremented before each insert, so the first inserted field is named "qwe_1"; Save keeps
	 * only components whose names start with "qwe_".
	 */
	private int xx=0;//增加textField计数器
	
    private String current_fontName = "宋体";//选定的字体
    private String showStr = "李明，测试。 AaBb,CcDd.123";//显示框字符串
    private int current_fontStyle = Font.PLAIN;//选定的字型风格
    /**
     * Holds the point value looked up in sizeMap, not the list label; for example, "小四" stores 12.
     */
    private int current_fontSize = 20;//选定的字号（以列表中数字为准）
    private Color current_color = Color.BLACK;//选定的颜色

    private JDialog dialog;//对话框

    private JLabel lblFont;//字体标签
    private JLabel lblStyle;//字型标签
    private JLabel lblSize;//大小标签
    private JLabel lblColor;//颜色选择
    private JLabel otherColor;//另外的颜色
    private JLabel lbEquHeight;//行间距调整
    private JLabel lbHelp1;//帮助说明
    private JLabel lbHelp2;//帮助说明
    private JLabel lbHelp3;//帮助说明
    private JLabel lbPrint;//将要打印的页面索引数
    
    private JTextField txtFont;//第一组左边文本框，用于表现字体
    private JTextField txtStyle;//第2组左边文本，用于表现字型
    private JTextField txtSize;//第3组左边文本，用于表现字号
    private JTextField showTF;//显示选定字体效果
    private JTextField txtHeight;//显示等高线

    private JList lstFont;//第1组中间列表框--显示所有可用的字体
    private JList lstStyle;//第2组中间列表框--显示所有的字型
    private JList lstSize;//第3组中间列表框--显示所有可选的字号
    private JList lstHeight;//设计等高线
    
    private JComboBox cbColor;//第4组下拉列表框，用于颜色选择

    private JButton ok;//表现"确定"
    private JButton cancel;//表现"取消"
    
    private JScrollPane spFont;//第1组中间第2层滚动面板
    private JScrollPane spSize;//第3组中间第2层滚动面板
    private JScrollPane spLine;//第5组第2层滚动面板
    private myScrollablePan myS;//显示模板
    private JScrollPane A4;//模板面板，A4尺寸
    
    private JPanel showPan;//用于显示std区域
    private JPanel demo;//背景
    
    /**
     * Keys are the size-list labels and values are point sizes; it is filled in init from two
     * parallel arrays.
     */
    private Map sizeMap;//储存大小信息
    private Map colorMap;
    private Map lineMap;//储存行间距信息
    private Font selectedfont;
    private Color selectedcolor;
    
    private JPanel FileOptPan;//文件操作面板
    private JPanel FuncOptPan;//功能操作面板
    private JPanel HelpPan;//帮助面板之一,系统关键字
    private JPanel PrintPan;
    private JButton File_new;
    private JButton File_save;
    private JButton File_open;
    private JButton File_gen;
    private JButton Func_insert;
    private JButton Func_center;
    private JButton Func_del;
    private JButton Func_toPrint;
    /**
     * pages and Scores are passed unchanged to Printing together with the template components when
     * Print is pressed.
     */
    private int[] pages;//打印的流水号
    private List<Score> Scores;//打印的数据
    /**
     * Sets the system look and feel before any control is built; if that fails, the error is
     * printed and the default look is kept.
     */
    public JFontChooser(String noToPrint,int[] prints,List<Score> ss){
    	try {
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	} catch(Exception e) {
	    	e.printStackTrace();
    	}
    	this._noToPrint=noToPrint;
    	this.pages=prints;
    	this.Scores=ss;
        this.selectedfont=null;
        this.selectedcolor=null;
        // No starting font is given, so init preselects 宋体, 常规 and 20.
        init(null, null);
    }
    public JFontChooser(){
        try {
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
	    	e.printStackTrace();
    	}
        this.selectedfont=null;
        this.selectedcolor=null;
        init(null, null);
    }

    /**
     * With a null font, an error box is shown and the constructor returns before init, so the
     * panel gets no controls. Otherwise the current_* fields are seeded from the font so the first
     * OK returns it unchanged.
     */
    public JFontChooser(Font font,Color color){
    	try {
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	} catch(Exception e) {
	    	e.printStackTrace();
    	}
    	if(font==null){
    		JOptionPane.showMessageDialog(this, "没有被选择的控件", "错误", JOptionPane.ERROR_MESSAGE);
        	return;
    	}else{
    		this.selectedfont=font;
        	this.selectedcolor=color;
        	this.current_fontName=font.getName();
        	this.current_fontSize=font.getSize();
        	this.current_fontStyle=font.getStyle();
        	this.current_color=color;
    		init(font, color);
    	}
    }
    public Font getSelectedfont() {
		return selectedfont;
	}

	public void setSelectedfont(Font selectedfont) {
		this.selectedfont = selectedfont;
	}

	public Color getSelectedcolor() {
		return selectedcolor;
	}

	public void setSelectedcolor(Color selectedcolor) {
		this.selectedcolor = selectedcolor;
	}

	/**
	 * Creates every control, places it with absolute bounds, preselects the lists from font when
	 * it is non-null, and then registers all handlers. The handlers are registered only after the
	 * preselection, so those initial selections do not run the code that touches FsAdapter.curJC.
	 */
	private void init(Font font,Color color) {
    	
        lblFont = new JLabel("字体:");
        lblStyle = new JLabel("字型:");
        lblSize = new JLabel("大小:");
        lblColor = new JLabel("颜色:");
        lbEquHeight = new JLabel("行间距：");
        otherColor=new JLabel("<html><U>其它颜色</U></html>");
        
        txtFont = new JTextField("宋体");
        txtStyle = new JTextField("常规");
        txtSize = new JTextField("20");
        txtHeight=new JTextField("1倍");
        
        lbHelp1=new JLabel();
        lbHelp1.setBounds(575,15, 250, 300);
        lbHelp1.setText("<html>@@mc 名次<br>"
		        		+"@@xm 姓名<br>"
		        		+"@@ghh 鸽环号<br>"
		        		+"@@xb 性别<br>"
		        		+"@@ys 羽色<br>"
		        		+"@@sy 眼砂<br>"
		        		+"@@fxsj_mm 飞行<br>"
		        		+"@@fxsj_ss 时间<br>"
		                +"</html>");
        lbHelp2=new JLabel();
        lbHelp2.setBounds(650,15, 250, 300);
        lbHelp2.setText("<html>@@sfsj_yy 司<br>"
        		+"@@sfsj_mm 放<br>"
        		+"@@sfsj_dd 时<br>"
        		+"@@sfsj_hh 间<br>"
        		+"@@sfsj_ff<br>"
        		+"@@sfsj_ss<br>"
        		+"@@fs 获奖分速<br><br>"
                +"</html>");
        lbHelp3=new JLabel();
        lbHelp3.setBounds(775,15, 250, 300);
        lbHelp3.setText(
        		"<html>@@gcsj_yy 归<br>"
        		+"@@gcsj_mm 巢<br>"
        		+"@@gcsj_dd 时<br>"
        		+"@@gcsj_hh 间<br>"
        		+"@@gcsj_ff<br>"
        		+"@@gcsj_ss<br>"
        		+"@@fxjl 飞行距离<br>"
        		+"@@gcys 归巢羽数</html>");
        lbPrint=new JLabel();
        lbHelp2.setBounds(710, 15, 80, 200);
        lbPrint.setText("<html>将要打印的页面:<br>"+_noToPrint+"</html>");
        
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Family names of the fonts installed on this machine; 宋体 is selected below only if it is
        // among them.
        String[] fontNames = ge.getAvailableFontFamilyNames();//获取可用字体列表
        lstFont = new JList(fontNames);
        // The list order matches the Font style constants PLAIN=0, BOLD=1, ITALIC=2 and
        // BOLD|ITALIC=3, which lets the code below select by index from font.getStyle().
        lstStyle = new JList(new String[]{"常规", "粗休", "斜休", "粗斜休"});
        String[] sizeStr = {"8", "9", "10", "11", "12", "14", "16", "18",
                "20", "22", "24", "26", "28", "36", "48", "72","初号", "小初", "一号",
                "小一", "二号", "小二", "三号","小三", "四号", "小四", "五号", "小五", "六号", "小六", "七号",
                "八号"};
        // Parallel to sizeStr, with 32 entries each, so index i of one pairs with index i of the
        // other. For example, index 25 pairs "小四" with 12. Both arrays must stay the same length
        // and order.
        int[] sizeVal = {8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26,
                28, 36, 48, 72, 42,36,26,24,22,18,16,15,14,12,11,9,8,7,6,5};
        sizeMap = new HashMap<String, Integer>();
        for(int i = 0; i < sizeStr.length; i++)
            sizeMap.put(sizeStr[i], sizeVal[i]);
        lstSize = new JList(sizeStr);//也可以使用sizeMap.keySet().toArray()
        spFont = new JScrollPane(lstFont);
        spSize = new JScrollPane(lstSize);
        
        // lineMap maps each label to its multiplier, for example "0.5倍" to 0.5f.
        String[] lineHeightStr={"2倍","1倍","0.5倍","0.3倍","0.2倍","0.1倍"};
        float[]lineVal={2,1,(float) 0.5,(float) 0.3,(float) 0.2,(float) 0.1};
        lineMap = new HashMap<String, Float>();
        for(int i = 0; i < lineHeightStr.length; i++)
            lineMap.put(lineHeightStr[i],lineVal[i]);
        lstHeight= new JList(lineHeightStr);//高度lineSpace
        spLine=new JScrollPane(lstHeight);
        
        //用于选择颜色
        String[] colorStr = {"黑色", "蓝色", "青色", "深灰", "灰色", "绿色", "浅灰", "洋红",
                "桔黄", "粉红", "红色", "白色", "黄色"};
        Color[] colorVal = {Color.BLACK, Color.BLUE, Color.CYAN, Color.DARK_GRAY,
                Color.GRAY, Color.GREEN, Color.LIGHT_GRAY, Color.MAGENTA,
                Color.ORANGE, Color.PINK, Color.RED, Color.WHITE, Color.YELLOW};
        // Maps each colour name in the combo box to its Color constant; the colour handler looks
        // up the selected item here.
        colorMap = new HashMap<String, Color>();
        for(int i = 0; i < colorStr.length; i++)
            colorMap.put(colorStr[i], colorVal[i]);
        cbColor = new JComboBox(colorStr);
        showPan=new JPanel();
        ok = new JButton("确定");
        cancel = new JButton("取消");
        
        //加入到附面板中,以下的控件都是继承于JComponent的,具有绝对布局的类.
        this.setLayout(null);

        //加入字体标签位置
        add(lblFont);
        lblFont.setBounds(97, 10, 30, 20);
        txtFont.setEditable(false);
        //加入字体文本框
        add(txtFont);
        txtFont.setBounds(95, 30, 155, 20);
        txtFont.setText("宋体");
        lstFont.setSelectedValue("宋体", true);
        if(font!=null){
        	txtFont.setText(font.getName());
        	lstFont.setSelectedValue(font.getName(), true);
        }
        add(spFont);
        spFont.setBounds(95, 50, 155, 100);

        add(lblStyle);
        lblStyle.setBounds(265, 10, 30, 20);
        txtStyle.setEditable(false);
        add(txtStyle);
        txtStyle.setBounds(265, 30, 130, 20);
        lstStyle.setBorder(BorderFactory.createLineBorder(Color.gray));
        add(lstStyle);
        lstStyle.setBounds(265, 50, 130, 100);
        txtStyle.setText("常规");
        lstStyle.setSelectedValue("常规", true);
        if(font!=null){
        	// Selects by the style integer, using the index match noted at the list; for example,
        	// a bold font (style 1) selects "粗休".
        	lstStyle.setSelectedIndex(font.getStyle());
        	if(font.getStyle()==Font.PLAIN){
        		txtStyle.setText("常规");
        	}else if(font.getStyle()==Font.BOLD){
        		txtStyle.setText("粗体");
        	}else if(font.getStyle()==Font.ITALIC){
        		txtStyle.setText("斜体");
        	}else if(font.getStyle()==(Font.BOLD|Font.ITALIC)){
        		txtStyle.setText("粗斜体");
        	}
        }

        add(lblSize);
        lblSize.setBounds(410, 10, 30, 20);
        txtSize.setEditable(false);
        add(txtSize);
        txtSize.setBounds(410, 30, 60, 20);
        add(spSize);
        spSize.setBounds(410, 50, 60, 100);
        lstSize.setSelectedValue("20", true);
        txtSize.setText("20");
        if(font!=null){
        	// Matches by the size as text, so a size that has no numeric label, such as 15 from
        	// "小三", selects nothing new, while txtSize still shows 15.
        	lstSize.setSelectedValue(Integer.toString(font.getSize()), false);
        	txtSize.setText(Integer.toString(font.getSize()));
        }
        
        //加入显示模板的面板
        showPan.setLayout(null);
        showTF=new JTextField();
        showTF.setName("qwe_"+"1");
        showTF.setLayout(null);
	    // Builds the sample field from the current font values. Its bounds are then reset to its
	    // preferred size, so the box fits the sample text.
	    showTF.setFont(new Font(current_fontName, current_fontStyle, current_fontSize));
		showTF.setBounds(0, 100, 100, 100);
		showTF.setText(showStr);
		Dimension _2d=showTF.getPreferredSize();
	    showTF.setBounds(0, 0,_2d.width,_2d.height);
	    showTF.setBackground(Color.white);
	    showTF.setEditable(true);
	    showTF.setLocation(20, 20);
	    showTF.setBorder(BorderFactory.createRaisedBevelBorder());
	    showTF.addMouseMotionListener(new DnDAdapter());
	    showTF.getLocation();
	    showPan.setBorder(BorderFactory.createTitledBorder("模板设计:"));
	    showPan.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				System.out.println("char="+e.getKeyChar());
				super.keyPressed(e);
			}
	    });
	    // pf is still null while init runs, so showPan starts with 0×0 bounds until New or Open
	    // sizes it to the page.
	    int showpanW=0;
	    int showpanH=0;
	    if(pf!=null){
	    	showpanW=(int) pf.getWidth();
	    	showpanH=(int) pf.getHeight();
	    }
	    showPan.setBounds(0, 0, showpanW, showpanH);
	    //===========================新增文件和操作面板===========================
	    FileOptPan=new JPanel();
	    FileOptPan.setBounds(5, 15, 80, 140);
	    FileOptPan.setBorder(BorderFactory.createTitledBorder("模板文件:"));
	    add(FileOptPan);
	    
	    File_new=new JButton("新建");
	    File_new.setBounds(10, 20, 50, 10);
	    File_open=new JButton("打开");
	    File_open.setBounds(10, 30, 50, 10);
	    File_save=new JButton("保存");
	    File_save.setBounds(10, 40, 50, 10);
	    File_gen=new JButton("关闭");
	    File_gen.setBounds(10, 50, 50, 10);
	    FileOptPan.add(File_new);
	    FileOptPan.add(File_open);
	    FileOptPan.add(File_save);
	    FileOptPan.add(File_gen);
	    Func_insert=new JButton("插入");
	    Func_insert.setBounds(485, 20, 50, 10);
	    Func_del=new JButton("删除");
	    Func_del.setBounds(485, 30, 50, 10);
	    Func_center=new JButton("居中");
	    Func_center.setBounds(555, 40, 50, 10);
	    Func_toPrint=new JButton("打印");
	    Func_center.setBounds(855, 50, 50, 10);
	    FuncOptPan=new JPanel();
	    FuncOptPan.add(Func_insert);
	    FuncOptPan.add(Func_del);
	    FuncOptPan.setBounds(480, 15, 80, 80);
	    FuncOptPan.setBorder(BorderFactory.createTitledBorder("操作:"));
	    add(FuncOptPan);
	    
	    HelpPan=new JPanel();
	    HelpPan.setBounds(570, 15, 280, 150);
	    HelpPan.setBorder(BorderFactory.createTitledBorder("帮助(替换参数):"));
	    HelpPan.add(lbHelp1);
	    HelpPan.add(lbHelp2);
	    HelpPan.add(lbHelp3);
	    add(HelpPan);
	    
	    PrintPan=new JPanel();
	    PrintPan.setBounds(860, 15, 140, 130);
	    PrintPan.setBorder(BorderFactory.createTitledBorder("打印:"));
	    PrintPan.add(lbPrint);
	    PrintPan.add(Func_toPrint);
	    add(PrintPan);
	    //===========================end新增文件和操作面板===========================
	    lstFont.addListSelectionListener(new ListSelectionListener() {
            //使用内部类
            @Override
            public void valueChanged(ListSelectionEvent e) {
            	current_fontName = (String)lstFont.getSelectedValue();//选定的字体
                txtFont.setText(current_fontName);
                FsAdapter.curJC.setFont(new Font(current_fontName, FsAdapter.curJC.getFont().getStyle(), FsAdapter.curJC.getFont().getSize()));
                
                Point org=FsAdapter.curJC.getLocation();
                System.out.println("_x="+org.x+"  _y="+org.y);
                Dimension _2d=FsAdapter.curJC.getPreferredSize();//此句可以读取真实文本的高宽
                FsAdapter.curJC.setBounds(org.x,org.y,_2d.width,_2d.height);
            }

        });

        lstStyle.addListSelectionListener(new ListSelectionListener(){// 定义样式的操作方法
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // txtStyle is set to the list label itself, so it shows the label text rather than
                // the wording used for the preselection in init.
                String value = (String)((JList)e.getSource()).getSelectedValue();
                
                
                if(value.equals("常规")){
                	current_fontStyle=Font.PLAIN;
                }    
                if(value.equals("斜休")){
                	current_fontStyle=Font.ITALIC;
                }    
                if(value.equals("粗休")){
                	current_fontStyle=Font.BOLD;
                }   
                if(value.equals("粗斜休")){
                	// BOLD+ITALIC is 1+2=3, the same value as BOLD|ITALIC.
                	current_fontStyle=Font.BOLD+Font.ITALIC;
                }
                
                txtStyle.setText(value);
                
                // Uses getName (the name the font was made with) rather than the face name, so the
                // family picked in the list is kept.
                FsAdapter.curJC.setFont(new Font(FsAdapter.curJC.getFont().getName(), current_fontStyle, FsAdapter.curJC.getFont().getSize()));
                
                Point org=FsAdapter.curJC.getLocation();
                System.out.println("_x="+org.x+"  _y="+org.y);
                Dimension _2d=FsAdapter.curJC.getPreferredSize();//此句可以读取真实文本的高宽
                FsAdapter.curJC.setBounds(org.x,org.y,_2d.width,_2d.height);
            }

        });

        lstSize.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e){
                // The label is mapped through sizeMap; for example, "小二" gives 18 and txtSize then
                // shows "18".
                current_fontSize = (Integer)sizeMap.get(lstSize.getSelectedValue());//字号（以列表中数字为准）
                txtSize.setText(String.valueOf(current_fontSize));
                
                FsAdapter.curJC.getFont().getFontName();
                FsAdapter.curJC.getFont().getStyle();
                FsAdapter.curJC.getFont().getSize();
                
                FsAdapter.curJC.setFont(new Font(FsAdapter.curJC.getFont().getName(), FsAdapter.curJC.getFont().getStyle(), current_fontSize));
                Point org=FsAdapter.curJC.getLocation();
                System.out.println("_x="+org.x+"  _y="+org.y);
                Dimension _2d=FsAdapter.curJC.getPreferredSize();//此句可以读取真实文本的高宽
                FsAdapter.curJC.setBounds(org.x,org.y,_2d.width,_2d.height);
            }

        });

        //设定颜色
        cbColor.addActionListener(new ActionListener(){//使用内部类
		    @Override
		    public void actionPerformed(ActionEvent e) {
		        // The chosen colour goes into current_color and onto the sample field showTF;
		        // fields placed on the template keep their own foreground.
		        current_color = (Color)colorMap.get(cbColor.getSelectedItem());
		        showTF.setForeground(current_color);
		    }});
        
        //显示颜色选择器
        otherColor.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseClicked(MouseEvent e) {
				JColorChooser jc=new JColorChooser();
				// showDialog returns null when the chooser is cancelled, and in that case
				// current_color is left unchanged; pink is only the colour the chooser starts on.
				Color col_temp=jc.showDialog(null, null, Color.pink);
				if(col_temp!=null){
					current_color=col_temp;
					showTF.setForeground(current_color);
					super.mouseClicked(e);
				}
			}
        	
        });
        
        // Only OK stores a font and colour for the getters. Nulling dialog after dispose means the
        // next showDialog call builds a new dialog.
        ok.addActionListener(new ActionListener() {//使用内部类

            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedfont(new Font(current_fontName,current_fontStyle,current_fontSize));//当前字体设定
                setSelectedcolor(current_color);//当前颜色设定
                dialog.dispose();
                dialog = null;
            }

        });

        cancel.addActionListener(new ActionListener(){//使用内部类
            @Override
            public void actionPerformed(ActionEvent e){
                dialog.dispose();
                dialog = null;
            }
        });

        File_gen.addActionListener(new ActionListener(){//使用内部类
            @Override
            public void actionPerformed(ActionEvent e){
                dialog.dispose();
                dialog = null;
            }
        });

        // Adds a new editable field named "qwe_"+xx at (20,20), sized to fit "新条目" in the current
        // font. It gets one FsAdapter focus listener and two separate DnDAdapter instances, one
        // for mouse events and one for motion events.
        Func_insert.addActionListener(new ActionListener(){//使用内部类

			@Override
			public void actionPerformed(ActionEvent e) {
				xx++;
			   JTextField show_new=new JTextField();
			   show_new.setName("qwe_"+xx);
			   show_new.setLayout(null);
			   show_new.setFont(new Font(current_fontName, current_fontStyle, current_fontSize));
			   show_new.setBounds(0, 100, 100, 100);
			   show_new.setText("新条目");
			   Dimension _2d=show_new.getPreferredSize();//此句可以读取真实文本的高宽
		       show_new.setBounds(0, 0,_2d.width,_2d.height);
		       show_new.setBackground(Color.white);
		       show_new.setEditable(true);
		       
		       show_new.enableInputMethods(true);
		       show_new.setLocation(20, 20);
		       
		       show_new.setBorder(BorderFactory.createRaisedBevelBorder());
		       show_new.addFocusListener(new FsAdapter());
		       show_new.addMouseListener(new DnDAdapter());
		       show_new.addMouseMotionListener(new DnDAdapter());
               showPan.add(show_new);
			}
        	
        });
        
        
        Func_del.addActionListener(new ActionListener(){//使用内部类

			@Override
			public void actionPerformed(ActionEvent e) {
				  // Removes FsAdapter.curJC from showPan. Hiding and then showing the panel again
				  // forces a repaint, so the removed field disappears from the screen.
				  showPan.remove(FsAdapter.curJC);
	              showPan.revalidate();
	              showPan.setVisible(false);
	              showPan.setVisible(true);
			}
        	
        });
        
        
        Func_center.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Centres the dragged component on x=315 while keeping its y; for example, a
        		// 100-pixel-wide field moves to x=265.
        		Dimension _2d=DnDAdapter.curJC.getPreferredSize();
        		int x=_2d.width;
        		DnDAdapter.curJC.setLocation(315-x/2,DnDAdapter.curJC.getY());
        	}
        });
        
      
        // Open makes sure a page is set up first: if pf is null it runs the same page setup as
        // New, and cancelling that page dialog aborts the open. Then a file chooser picks a
        // template to load.
        File_open.addActionListener(new ActionListener(){//使用内部类
			@Override
			public void actionPerformed(ActionEvent e) {
				//初始化页面设定
				if(pf==null){
					 // pageDialog returns null when the user cancels, which is checked next.
					 pj = PrinterJob.getPrinterJob();
					 aset = new HashPrintRequestAttributeSet();
					 pf=pj.pageDialog(aset);
					 if(pf==null){
					 	return;
					 }
					 // The ratio is 72 points per inch divided by 25.4, about 2.83, which the
					 // rulers then use as points per
					 // millimetre.
					 XpointsPmm=72/mmPerinc;
					 YpointsPmm=72/mmPerinc;
					 // The panel is sized as the page size in points. A 595-point-wide page
					 // gives 595 pixels.
					 showPan.setBounds(0, 0, (int)pf.getWidth(), (int)pf.getHeight());
					 doruler();
				     double ph = pf.getHeight();//返回物理纸张高度
				     double pw = pf.getWidth();//返回物理纸张宽度
				        pf.getImageableHeight();
				        pf.getImageableWidth();
				        double dy = pf.getImageableY();
				        double dx = pf.getImageableX();
				        double dmm=mmPerinc;
				        // The integer parse and pxTomm results are thrown away. A zero imageable
				        // offset would make the ratio infinite, with no "." in its text, so the
				        // parse is skipped then.
				        if(dy!=0) Integer.parseInt(Double.toString((ph/dy*dmm+0.5)).substring(0, Double.toString((ph/dy*dmm+0.5)).indexOf("."))   );
				        if(dx!=0) Integer.parseInt(Double.toString((pw/dx*dmm+0.5)).substring(0, Double.toString((pw/dx*dmm+0.5)).indexOf(".")) );
				        pxTomm(ph);
				        pxTomm(pw);
				}
				// The chooser's result is not checked. If no file is chosen or the read fails, the
				// exception is printed and allr stays null; the loop below then throws, the outer
				// catch handles it, and no fields are added.
				fileChooser=new JFileChooser();
				fileChooser.showDialog(null, "选择");
				File fopen=fileChooser.getSelectedFile();
				Serobjs allr=null;
				try{
				FileInputStream fos = new FileInputStream(fopen);
		        // Before any class is loaded, resolveClass strips array markers:
		        // lastIndexOf('[')+1 counts the dimensions, one-letter elements are primitive
		        // arrays and pass, and "L...;" is unwrapped. The remaining name must start with
		        // one of the four listed package prefixes, or InvalidClassException stops the
		        // read. For example, "[[Lcom.x.Foo;" reduces to "com.x.Foo" and is rejected.
		        ObjectInputStream  si = new ObjectInputStream(fos) {
		        	@Override
		        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		        		String name = desc.getName();
		        		int dims = name.lastIndexOf('[') + 1;
		        		String element = name.substring(dims);
		        		if (!(dims > 0 && element.length() == 1)) {
		        			if (dims > 0 && element.startsWith("L") && element.endsWith(";")) {
		        				element = element.substring(1, element.length() - 1);
		        			}
		        			if (!(element.startsWith("com.alrilix.pigeon.mtprint.")
		        					|| element.startsWith("java.lang.")
		        					|| element.startsWith("java.util.")
		        					|| element.startsWith("java.awt."))) {
		        				throw new InvalidClassException(name, "unexpected class in template file");
		        			}
		        		}
		        		return super.resolveClass(desc);
		        	}
		        };
		        // A file that holds any other top-level type fails this cast; the catch above
		        // prints it and leaves allr null.
		        allr=(Serobjs) si.readObject();
		        si.close();
				}catch (Exception ex) {
					System.out.println(ex);
				}
				try{
					// Each stored item is rebuilt as a JTextField with its saved name, font, text,
					// position and size, plus the same listeners Insert attaches. The inner try
					// means a bad item skips only that item and not the rest.
					for(int x=0;x<allr.items.size();x++){
						try{
						StringItem si=allr.items.get(x);
						JTextField oneText=new JTextField();
						oneText.setName(si.getName());
						oneText.setFont(si.getFont());
						oneText.setText(si.getText());
						oneText.setLocation(si.getX(), si.getY());
						// The saved size came from getPreferredSize at save time, so it is
						// restored both as the preferred size and in the bounds.
						oneText.setPreferredSize(si.getSize());
						oneText.enableInputMethods(true);
						oneText.setBounds(si.getX(), si.getY(), si.getSize().width, si.getSize().height);
						oneText.setBackground(Color.white);
						oneText.setBorder(BorderFactory.createRaisedBevelBorder());
						oneText.addFocusListener(new FsAdapter());
						oneText.addMouseListener(new DnDAdapter());
						oneText.addMouseMotionListener(new DnDAdapter());
						oneText.setEditable(true);
						oneText.setVisible(true);
						oneText.validate();
						showPan.add(oneText);
						}catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}catch (Exception e3) {
					e3.printStackTrace();
				}
				// Xruler and Yruler are already children after doruler. Adding them again moves
				// them to the end of showPan's component list, which Swing paints beneath the
				// fields.
				showPan.add(Xruler);
				showPan.add(Yruler);
				showPan.revalidate();
				showPan.setVisible(false);
				showPan.setVisible(true);
				// The scroll pane made by doruler is removed and added back with the same bounds,
				// so this panel lays it out again after loading.
				if(SD!=null){
            		remove(SD);
            	}
	            SD.setOpaque(true);
	            SD.setBounds(5, 155, 1000, 500);
	            add(SD);
	            SD.validate();
			}
        });
        
        
       
        // Saves each child of showPan whose name starts with "qwe_" as a StringItem holding its
        // font, text, position, name, preferred size and foreground colour. A child with a null
        // name, or one that is not a JTextField, throws inside the try and is skipped by the empty
        // catch.
        File_save.addActionListener(new ActionListener(){//使用内部类

			@Override
			public void actionPerformed(ActionEvent e) {
				System.out.println();
				Component[] allc=showPan.getComponents();
		        Serobjs Sobj=new Serobjs();
				for(int x=0;x<allc.length;x++){
					try{
					if(allc[x].getName().startsWith("qwe_")){
					System.out.println();
					StringItem si=new StringItem();
					si.setFont(((JTextField) allc[x]).getFont());
					System.out.print(((JTextField) allc[x]).getFont());
					si.setText(((JTextField) allc[x]).getText());
					si.setX(((JTextField) allc[x]).getX());
					si.setY(((JTextField) allc[x]).getY());
					si.setName(((JTextField) allc[x]).getName());
					si.setSize(((JTextField) allc[x]).getPreferredSize());
					System.out.print("X = "+((JTextField) allc[x]).getX());
					System.out.print("Y = "+((JTextField) allc[x]).getY());
					System.out.print("Color = "+((JTextField) allc[x]).getForeground());
					si.setC( ((JTextField) allc[x]).getForeground());
					Sobj.items.add(si);
					}
					}catch (Exception e1) {
					}
				}
				fileChooser=new JFileChooser();
				try{
					// The dialog's return value is ignored. If the dialog is cancelled, f is null
					// and f.getName() throws; the outer catch prints that, and nothing is written.
					fileChooser.showSaveDialog(null);
					File f=fileChooser.getSelectedFile();
					System.out.print("fileNametoSave:"+f.getName());
					FileOutputStream fo = new FileOutputStream(f);
					ObjectOutputStream  so = new ObjectOutputStream(fo);
					try {
						// The whole Serobjs, with all its items, is written as one object, which
						// is the form Open reads back with readObject.
						so.writeObject(Sobj);
						so.close();
					} catch(IOException fe) {
							System.out.println(fe);
					}
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        	
        });
       
        // Runs the page setup dialog and, if it is not cancelled, resizes showPan to the page and
        // rebuilds the rulers through doruler. Fields already on the panel stay where they are.
        File_new.addActionListener(new ActionListener(){//使用内部类
			@Override
			public void actionPerformed(ActionEvent e) {
				 pj = PrinterJob.getPrinterJob();
				 aset = new HashPrintRequestAttributeSet();
				 pf=pj.pageDialog(aset);
				 if(pf==null){
				 	return;
				 }
				 XpointsPmm=72/mmPerinc;
				 YpointsPmm=72/mmPerinc;
				 showPan.setBounds(0, 0, (int)pf.getWidth(), (int)pf.getHeight());
				 doruler();
			     double ph = pf.getHeight();//返回物理纸张高度
			     double pw = pf.getWidth();//返回物理纸张宽度
			        pf.getImageableHeight();
			        pf.getImageableWidth();
			        double dy = pf.getImageableY();
			        double dx = pf.getImageableX();
			        double dmm=mmPerinc;
			        if(dy!=0) Integer.parseInt(Double.toString((ph/dy*dmm+0.5)).substring(0, Double.toString((ph/dy*dmm+0.5)).indexOf(".")));
			        if(dx!=0) Integer.parseInt(Double.toString((pw/dx*dmm+0.5)).substring(0, Double.toString((pw/dx*dmm+0.5)).indexOf(".")));
			        pxTomm(ph);
			        pxTomm(pw);
			}
        	
        });
        
        Func_toPrint.addActionListener(new ActionListener(){//使用内部类

			@Override
			public void actionPerformed(ActionEvent e) {
				Component[] all_TXT=showPan.getComponents();
				// Printing uses pj, pf and aset, which only New or Open set; before either has
				// run, nothing is printed.
				if(pf==null){
					return;
				}
				// Printing receives every current child of showPan, including the ruler panels,
				// along with the page numbers and scores. A PrinterException from print is only
				// printed.
				pj.setPrintable(new Printing(all_TXT,pages,Scores), pf);
				try {
					pj.print(aset);
				} catch (PrinterException e1) {
					e1.printStackTrace();
				}
			}
        	
        });
		
	}
	
	/**
	 * Converts points to millimetres and rounds through df; for example, 595 points is 595/72*25.4
	 * = 209.90…, which formats as "209.9".
	 */
	public double pxTomm(int px){
		 return Double.parseDouble(df.format(px/72.0*25.4));   
	}
	 public double pxTomm(double px){
		 return Double.parseDouble(df.format(px/72.0*25.4));   
	}
	 
	 /**
	  * Divides millimetres by 25.4 to get inches, multiplies by the dx field, and rounds by adding
	  * 0.5 before truncating to int.
	  */
	 public int mmTopx(double mm){//返回的是须设定点数像素
		 return (int)(mm/25.4*dx+0.5);
	}
	
	/**
	 * The dialog is modal, so setVisible(true) blocks until OK, Cancel, Close or the window's
	 * close box disposes it. The caller can therefore read the getters right after this returns.
	 */
	public void showDialog(Frame parent, int x, int y) {
        String title = "套打";

        dialog = new JDialog(parent, title, true);
        dialog.add(this);
        dialog.setResizable(true);
        dialog.setSize(1024, 768);
        dialog.setLocation(x, y);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window empties the dialog, disposes it and nulls dialog, the same
                // end state that the buttons reach.
                dialog.removeAll();
                dialog.dispose();
                dialog = null;
            }
        });
        dialog.setVisible(true);
    }
 
    /**
     * Opens the editor with default values. Only OK sets the selected font and colour, so after
     * Cancel, Close or the close box both getters are null and nothing is printed.
     */
    public static void main(String[] args)
    {
        JFontChooser one=new JFontChooser();
        one.showDialog(null,500,200);
        Font font=one.getSelectedfont();
        Color color=one.getSelectedcolor();
        if(font!=null&&color!=null){
           System.out.println(font+"!");
           System.out.println(color+"!");
        }
    }
    
    private JPanel Xruler;//X尺寸用于显示的
    private JPanel Yruler;//Y尺寸用于显示的
    private TemplateScrollPane SD;
    /**
     * Needs pf to be set, since both rulers and the panel size are taken from the page. Each call
     * adds a new pair of rulers to showPan and replaces the scroll pane SD with a new one.
     */
    public void doruler(){
    	 Xruler=new JPanel() {
		        protected void paintComponent(Graphics g) {
		            // The rulers draw on a copy of the Graphics object, so the colour change stays
		            // local; the copy is disposed at the end.
		            Graphics2D gg = (Graphics2D) g.create();
		            int hh = gg.getFontMetrics().getAscent();
		            // The number of millimetre ticks is the page width in points divided by points
		            // per mm; for example, 595/2.8346 gives 209.
		            int rulerW = (int)(pf.getWidth()/XpointsPmm);
		            gg.setColor(Color.black);
		            for (int x = 0; x < rulerW; x++)
		            {
		                // Every millimetre gets an 8-pixel tick; every tenth one gets a 20-pixel
		                // tick with its number centred under it, at the ascent below the tick.
		                boolean hi = (x % 10) == 0;
		                gg.drawLine((int)(x * XpointsPmm), 0, (int)(x * XpointsPmm), hi ? 20 : (x % 25 == 0 ? 8 : 8));
		                if (hi)
		                {
		                    String number = Integer.toString(x);
		                    int ww = gg.getFontMetrics().stringWidth(number);
		                    gg.drawString(number, (int)(x * XpointsPmm) - ww / 2, 20+ hh);
		                }
		            }
		            gg.dispose();
		        }
		    };
		    // The horizontal ruler is 40 pixels tall and as wide as the page, and sits 10 pixels
		    // below the panel top.
		    Xruler.setBounds(0, 10, (int)pf.getWidth(), 40);
		    showPan.add(Xruler);
    

		    Yruler=new JPanel() {//Y尺寸用于显示的
	            protected void paintComponent(Graphics g) {
	                Graphics2D gg = (Graphics2D) g.create();
	                int hh = gg.getFontMetrics().getAscent();
	                gg.setColor(Color.black);
	                // The same millimetre count as for the X ruler is used, but measured down the
	                // page height; labels are drawn to the right of the long ticks.
	                int rulery = (int)(pf.getHeight()/YpointsPmm);
	                for (int y = 0; y < rulery; y++)
	                {
	                    boolean hi = (y % 10) == 0;
	                    gg.drawLine(0,  (int)(y * YpointsPmm),(hi ? 20 : (y % 25 == 0 ? 8 : 8)),(int)(y * YpointsPmm));
	                    if (hi)
	                    {
	                        String number = Integer.toString(y);
	                        int ww = gg.getFontMetrics().stringWidth(number);
	                        gg.drawString(number,  10+hh,(int)(y * YpointsPmm) + ww / 2);
	                    }
	                }
	                gg.dispose();
	            }
	        };
	        // The vertical ruler is 40 pixels wide and as tall as the page, and starts at the same
	        // y of 10 as the horizontal ruler.
	        Yruler.setBounds(0, 10, 40, (int)pf.getHeight());
	        showPan.add(Yruler);
	            
	        // Removes the scroll pane from a previous page setup, so only one wrapper of showPan
	        // stays in this panel.
	        if(SD!=null){
            		remove(SD);
            	}
	        // TemplateScrollPane wraps showPan, so it must be made after showPan has its size and rulers.
	        SD=new TemplateScrollPane(showPan);
            // The new scroll pane fills the area below the control panels, 1000×500 starting at
            // (5,155).
            SD.setOpaque(true);
            SD.setBounds(5, 155, 1000, 500);
            add(SD);
            SD.validate();
   	 	}
    
    
}
