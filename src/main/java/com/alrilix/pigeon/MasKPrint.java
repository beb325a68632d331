/*
 * Swing dialog that reads ranks to print as comma-separated numbers and ranges and turns them into
 * an int array. showDialog builds the form; pressing the button parses the text into the 100-slot
 * toPrintPges buffer. The ranks before its first zero are then copied into pages by makePages,
 * which closes the dialog. Callers read getPages afterwards, and it stays null if the dialog
 * closes without a valid entry.
 */
package com.alrilix.pigeon;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import java.util.Arrays;

public class MasKPrint extends JDialog {

	JTextField jTpages;
	JLabel jLname;
	JButton jBprint;
	private String inputString;

	public MasKPrint(Frame parent, boolean modal) {
		super(parent, modal);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	}

	public int[] getToPrintPges() {
		return toPrintPges;
	}

	/**
	 * A zero ends the list, so input "3,0,5" yields pages {3}. Going past 100 entries hits the
	 * array bound, which ends in the error message.
	 */
	private int[] toPrintPges = new int[100];

	private int pageslength = 0;

	private int[] pages;

	public int[] getPages() {
		return pages;
	}

	public String getInputString() {
		return inputString;
	}

	/**
	 * Copies the first pageslength entries, equal to length at the only call, and then closes the
	 * dialog.
	 */
	private void makePages(int length) {
		pages = new int[length];
		for (int x=0;x<pageslength;x++) {
			pages[x] = toPrintPges[x];
		}
		dispose();
	}

	public void showDialog() {

		jTpages = new JTextField();
		jTpages.setPreferredSize(new Dimension(100,20));
		jTpages.setToolTipText("1,3,5,x,10-20,30-50 （只允许数字 英文逗号和英文‘-’,一次最多打印100份）");
		
		jLname = new JLabel("输入要打印的名次:");

		jBprint = new JButton("确定");
		
		setPreferredSize(new Dimension(500, 200));

		jBprint.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				inputString = jTpages.getText();

				// "1,3,10-12" splits into three tokens; "10-12" fails parseInt and takes the range
				// branch, adding 10, 11 and 12.
				String[] strToken = inputString.split(",");
				int number = 0;
				int index = 0;
				for (int x = 0; x < strToken.length; x++) {
					try {
						// 数字
						number = Integer.parseInt(strToken[x]);
						toPrintPges[index] = number;
						index++;
					} catch (Exception ex) {
						
						ex.printStackTrace();
						//区间
						String[] token2 = strToken[x].split("-");
						try {
							int start = Integer.parseInt(token2[0]);
							int end = Integer.parseInt(token2[1]);
							// When end is below start, e.g. "20-10", length is zero or negative
							// and nothing is added.
							int length = (end -start)+1;
							for (int xx =0 ;xx<length;xx++) {
								number = start;
								toPrintPges[index] = number;
								start++;
								index++;
							}
							
						} catch (Exception ey) {
							System.out.println("SO MANAY ERRORS!");
							ey.printStackTrace();
							JOptionPane.showMessageDialog(MasKPrint.this, "输入的名次有误或超过100个，请重新输入: " + strToken[x]);
							// Clears the buffer so a retry starts empty; the dialog stays open.
							Arrays.fill(toPrintPges, 0);
							return;
						}
					}
					System.out.println(strToken[x]);
				}
				// 第一个0之前的项数即为名次个数
				for (int x = 0; x < toPrintPges.length; x++) {
					System.out.println("=pageslength=" + pageslength);
					pageslength = x;
					if(toPrintPges[x]==0)break;
					pageslength = x + 1;
					System.out.println(toPrintPges[x]);
				}
				
				makePages(pageslength);
			}
		});
		getContentPane().setLayout(new FlowLayout());
		add(jLname);
		add(jTpages);
		add(jBprint);
		setLocationRelativeTo(null);
		pack();
		validate();
		setVisible(true);
	}

	public static void main(String[] args) {
		MasKPrint mp = new MasKPrint(new JFrame(), true);
		mp.showDialog();
	}
}
