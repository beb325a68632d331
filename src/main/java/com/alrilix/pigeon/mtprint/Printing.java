/*
 * Prints one page per entry of pages. Each page redraws the given template text fields, with every
 * @@ placeholder in their text replaced by fields of the score whose rank that entry names.
 * domodify does the substitution, doPulsZero pads the date parts, and print places the text using
 * each field's font, colour and location.
 */
package com.alrilix.pigeon.mtprint;

import com.alrilix.pigeon.entity.Score;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Calendar;
import java.util.List;

import javax.swing.JTextField;

public class Printing implements Printable{
	Component[] recs;
	/**
	 * Rank printed on each page. Rank r reads the score at list position r-1, so Scores must be in
	 * rank order and each rank must lie within 1 to size.
	 */
	private int[] pages;
	private List<Score> Scores;
	public Printing(Component[] rec, int[] pps,List<Score> ss) {
		this.recs = rec;
		this.pages = pps;
		this.Scores = ss;
	}
	public String doPulsZero(String _s){
		// Pads a one-character value to two, e.g. "7" becomes "07"; longer or empty strings pass
		// through unchanged.
		String r =  _s.length()==1 ? "0"+_s : _s;
		return r;
	}

	public String domodify(String text,int _index){
		int index = pages[_index] - 1;
		System.out.print("_index:"+_index+" mc:"+pages[_index]+" index="+index);
		// These three lines replace @@mc with itself unless the rank is 1, 2 or 3, in which case a
		// fixed title is put in. The fourth line then writes any remaining @@mc as the number, so
		// rank 5 gives "5". This order must be kept.
		text = text.replaceAll("@@mc", pages[_index]==1?"冠军":"@@mc");
		text = text.replaceAll("@@mc", pages[_index]== 2?"亚军":"@@mc");
		text = text.replaceAll("@@mc", pages[_index]== 3?"季军":"@@mc");
		text = text.replaceAll("@@mc", String.valueOf(pages[_index]));
		text = text.replaceAll("@@xm", Scores.get(index).getMemberName());
		text = text.replaceAll("@@ghh", Scores.get(index).getRingNumber());
		text = text.replaceAll("@@xb", Scores.get(index).getGender()==null?"":Scores.get(index).getGender().toString());
		text = text.replaceAll("@@ys", Scores.get(index).getColor()==null?"":Scores.get(index).getColor().toString());
		text = text.replaceAll("@@sy", Scores.get(index).getIris()==null?"":Scores.get(index).getIris().toString());
		text = text.replaceAll("@@fxsj_mm", Scores.get(index).getReadableFlyTime_mm());
		text = text.replaceAll("@@fxsj_ss", Scores.get(index).getReadableFlyTime_ss());
		// Rounds speed to four decimals: 1234.567891 × 10000 rounds to 12345679, which divided
		// back gives 1234.5679.
		text = text.replaceAll("@@fs", String.valueOf((int) Math.round(Scores.get(index).getSpeed()*10000.0)/10000.0));
		text = text.replaceAll("@@gcys", String.valueOf(Scores.size()));
		text = text.replaceAll("@@xm", Scores.get(index).getMemberName());
		text = text.replaceAll("@@bsmc", Scores.get(index).getRaceName());
		text = text.replaceAll("@@fxjl", String.valueOf(Scores.get(index).getDistance()));
		text = text.replaceAll("@@sfsj_yy", String.valueOf(Scores.get(index).getDepartureTime().get(Calendar.YEAR)));
		// Calendar.MONTH counts from zero, hence the +1: January yields 0 and is printed as "01".
		text = text.replaceAll("@@sfsj_mm", doPulsZero(String.valueOf(Scores.get(index).getDepartureTime().get(Calendar.MONTH)+1)));
		text = text.replaceAll("@@sfsj_dd", doPulsZero(String.valueOf(Scores.get(index).getDepartureTime().get(Calendar.DAY_OF_MONTH))));
		text = text.replaceAll("@@sfsj_hh", doPulsZero(String.valueOf(Scores.get(index).getDepartureTime().get(Calendar.HOUR_OF_DAY))));
		text = text.replaceAll("@@sfsj_ff", doPulsZero(String.valueOf(Scores.get(index).getDepartureTime().get(Calendar.MINUTE))));
		text = text.replaceAll("@@sfsj_ss", doPulsZero(String.valueOf(Scores.get(index).getDepartureTime().get(Calendar.SECOND))));
		text = text.replaceAll("@@gcsj_yy", String.valueOf(Scores.get(index).getHomeTime().get(Calendar.YEAR)));
		text = text.replaceAll("@@gcsj_mm", doPulsZero(String.valueOf(Scores.get(index).getHomeTime().get(Calendar.MONTH)+1)));
		text = text.replaceAll("@@gcsj_dd", doPulsZero(String.valueOf(Scores.get(index).getHomeTime().get(Calendar.DAY_OF_MONTH))));
		text = text.replaceAll("@@gcsj_hh", doPulsZero(String.valueOf(Scores.get(index).getHomeTime().get(Calendar.HOUR_OF_DAY))));
		text = text.replaceAll("@@gcsj_ff", doPulsZero(String.valueOf(Scores.get(index).getHomeTime().get(Calendar.MINUTE))));
		text = text.replaceAll("@@gcsj_ss", doPulsZero(String.valueOf(Scores.get(index).getHomeTime().get(Calendar.SECOND))));
		return text;
	}

	public int print(Graphics g, PageFormat pf, int PageIndex)
			throws PrinterException {
		// Page indexes start at 0, so exactly one page exists per entry of pages.
		if(PageIndex == pages.length ) return Printable.NO_SUCH_PAGE;
		Graphics2D g2d = (Graphics2D) g;
		System.out.println("Page Index=="+ PageIndex);
		for(int i = 0; i<recs.length; i++){
			try{
				// Components that are not JTextField, or whose substitution fails, throw and are
				// skipped by the empty catch.
				JTextField oneText =(JTextField) recs[i];
				String text = oneText.getText();
				text = domodify(text,PageIndex);
				Font _font = oneText.getFont();
				Color _c = oneText.getForeground();
				int X = oneText.getX();
				int Y = oneText.getY();
				g2d.setColor(_c);
				g2d.setFont(_font);
				// Each field's location in its container is used as the page position, with Y as
				// the text baseline.
				g2d.drawString(text, X, Y);
				// Draws the text a second time, lowered by page height times page index; e.g.
				// index 2 with height 842 gives Y+1684. On page 0 this overlaps the first drawing.
				g2d.drawString(text, X, Y+(int)pf.getHeight()*PageIndex);
			}catch (Exception e){
				
			}
		}
		
		
		return Printable.PAGE_EXISTS;
	}

}
